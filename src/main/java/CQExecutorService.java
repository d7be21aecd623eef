import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The connector's one task pool, with the error messages, missing files, counts and status that
 * its tasks report. The state lives in a CQErrorHandling made at construction, so it can be used
 * before any pool exists and outlives each shutdown.
 */
public class CQExecutorService {

	private ExecutorService m_pool;
	private final CQErrorHandling m_state = new CQErrorHandling();

	public CQExecutorService() {
		m_state.Initialize();
	}

	/**
	 * Starts a fresh pool whose queue has no bound, since tasks submit further tasks.
	 */
	public void initCQExecutor() {
		m_pool = Executors.newFixedThreadPool(CQConnectorInterface.MYTHREADS);
		m_state.SetStatus(false);
	}

	public void execute(Runnable task) { m_pool.execute(task); }
	public void shutdown() { m_pool.shutdown(); }
	public boolean isTerminated() { return m_pool.isTerminated(); }
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		return m_pool.awaitTermination(timeout, unit);
	}

	public void AddTaskMessage(String msg) { m_state.AddErrorMessage(msg); }
	public void AddTaskMessage(String msg, String nodeLocalPath) { m_state.AddErrorMessage(msg, nodeLocalPath); }
	public String GetTaskMessage() { return m_state.GetErrorMessage(); }
	public String GetTaskMessage(String nodeLocalPath) { return m_state.GetErrorMessage(nodeLocalPath); }
	public void ClearTaskMessage() { m_state.ClearErrorMessage(); }

	public void AddToMissingFileList(String file) { m_state.AddToStringList(file); }
	public void AddToMissingFileList(String file, String nodeLocalPath) { m_state.AddToStringList(file, nodeLocalPath); }
	public String GetMissingFileList() { return m_state.GetStringListAsString(); }
	public String GetMissingFileList(String nodeLocalPath) { return m_state.GetStringListAsString(nodeLocalPath); }
	public void ClearMissingFileList() { m_state.ClearStringList(); }
	public boolean IsMissingFileListEmpty() { return m_state.IsStringListEmpty(); }
	public boolean IsMissingFileListEmpty(String nodeLocalPath) { return m_state.IsStringListEmpty(nodeLocalPath); }

	public void InternalError() { m_state.IncrementCount(); }
	public void InternalError(String nodeLocalPath) { m_state.IncrementCount(nodeLocalPath); }
	public int GetInternalError() { return m_state.GetCount(); }
	public int GetInternalError(String nodeLocalPath) { return m_state.GetCount(nodeLocalPath); }
	public void SetInternalError(int value) { m_state.SetCount(value); }
	public void ClearCountMap() { m_state.ClearCountMap(); }

	public void SetTaskStatus(boolean status) { m_state.SetStatus(status); }
	public boolean GetTaskStatus() { return m_state.GetStatus(); }
}
