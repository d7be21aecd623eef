/*
 * Base for named Runnable jobs that log a shared count of running tasks; subclasses supply
 * RunInternal, and run logs any Exception from it with the task name before calling PostRun.
 */
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CQTask implements Runnable 
{
	
    public static AtomicInteger concurrentTasks = new AtomicInteger(0);
    private final String taskName;
    
    public CQTask(String taskName)
    {
    	this.taskName = taskName;
    }
    
    public void Prerun()
    {
    	CQConnectorUtil.WriteStringToLog("START " + this.taskName + ": NUMBER OF CONCURRENT TASKS: " + getConcurrentTasks().incrementAndGet());
    }
    
    public void PostRun()
    {
    	// getAndDecrement logs the count as it was before this task left.
    	CQConnectorUtil.WriteStringToLog("End " + this.taskName + ": NUMBER OF CONCURRENT TASKS: " + getConcurrentTasks().getAndDecrement());
    }
    
    public abstract void RunInternal();
    
    
    @Override
    public void run() 
    {
    	 try {
    		 RunInternal();
		    }
		    catch(Exception e){
		    	CQConnectorUtil.WriteStackToLog(e, "!!! Task Failed !!! Task name is: " + this.taskName);
		    }		
    	// run never calls Prerun, so the count stays balanced only if Prerun is called once before
    	// each run.
    	PostRun();
    }
    
	public static AtomicInteger getConcurrentTasks() {
		return concurrentTasks;
	}
}
