import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The executor, the marked-node map and the new-node set are static, so every instance shares
 * them. Only m_currentDir belongs to an instance.
 */
public class CQConnectorInterface  {


	private File m_currentDir;

	private static CQExecutorService m_executor = new CQExecutorService();	
	private static ConcurrentHashSet<String> m_newNodePathSet = new ConcurrentHashSet<String>();
	/**
	 * Keys are node paths as given by the caller. Each value carries the file path, the readOnly
	 * and withDeps flags, and a visited flag.
	 */
	private static Map<String, CQFileCache> m_markNodePathMap = new ConcurrentHashMap<String, CQFileCache>();
	
	///////////////////
	/* Actual Tasks */
	///////////////////
	private static class CQDownloadTask extends CQTask 
	{
		private final String nodePath;
		private final String filePath;
		private final String cmsSession;
		private final boolean readOnly;

		CQDownloadTask(String cmsSession, String nodePath, String filePath, boolean readOnly)
		{
			super("Download");
			this.nodePath = nodePath;			
			this.filePath = filePath;
			this.cmsSession = cmsSession;
			this.readOnly = readOnly;
		}

		public void RunInternal() 
		{
			CQStopWatch cqstart = CQConnectorUtil.StartTime();
			if(MyHttpClient.GetNodeContent(cmsSession, nodePath, filePath))
			{
				File file = new File(filePath);
				if(readOnly) 
				{
					// The file is made read-only only after a successful download. A failed
					// download leaves no attribute change.
					file.setReadOnly();
				}		
			}
			else
			{
				// A failure does not throw. It is recorded through AddToMissingFile and the task
				// ends normally.
				AddToMissingFile("Download failed: " + nodePath);
			}                  
			// The stack trace's top frame is the enclosing method, so this timing is logged under
			// "RunInternal".
			CQConnectorUtil.EndTime(cqstart,new Exception().getStackTrace()[0].getMethodName());
		}
	}

	public boolean CRXCopyNode(String cmsSession, String srcPath, String destPath, boolean toMove)
	{
		try{
			if(toMove){
				CQConnectorUtil.WriteStringToLog("{MoveNode}", srcPath);							
				CQConnectorUtil.WriteStringToLog("{MoveNode}", srcPath, true);
				CQConnectorUtil.WriteStringToLog("{MoveNode} Session save");	
				CQConnectorUtil.WriteStringToLog("{MoveNode} Session save", true);	
			}
			else{
				try{
					CQConnectorUtil.WriteStringToLog("{CopyNode}", srcPath);	
					CQConnectorUtil.WriteStringToLog("{CopyNode}", srcPath, true);

				}catch(Exception e){
					CQConnectorUtil.WriteStackToLog(e, srcPath);
					CQConnectorUtil.WriteStringToLog("{CopyNode}", srcPath);	
					CQConnectorUtil.WriteStringToLog("{CopyNode}", srcPath, true);
				}
				CQConnectorUtil.WriteStringToLog("{CopyNode} Session save");
				CQConnectorUtil.WriteStringToLog("{CopyNode} Session save", true);	
			}

			return true;
		}
		catch(Exception e){	
			CQConnectorUtil.WriteStackToLog(e);		
			SetErrorMessage(e.getMessage());
			return false;			
		}
	}

	public void CQMarkNodeForOperation(String cmsSession, 
			String nodePath,
			boolean readOnly,
			boolean withDeps
			)
	{
		CQConnectorUtil.WriteStringToLog("{CQMarkNodeForOperation} nodePath "+ nodePath  + " readOnly " + readOnly + " withDeps" +  withDeps);	

		// A path that is already marked and visited is ignored. Because the loops set visited
		// before they dispatch a task, a node is handled at most once while its entry stays in the
		// map, whether or not its task succeeded. A path that is marked but not yet visited is
		// replaced by a new entry carrying the latest readOnly and withDeps.
		if(m_markNodePathMap.containsKey(nodePath) && m_markNodePathMap.get(nodePath).isVisited() )
		{
			return;
		}

		String newFilePath = CQConnectorUtil.getWorkingApplicationDir(cmsSession) + nodePath;
		CQConnectorUtil.WriteStringToLog("{CQMarkNodeForOperation} newFilePath "+ newFilePath);	

		// The file path uses backslash separators. The map key keeps the caller's nodePath
		// unchanged, so later code turns backslashes in the key back into '/'.
		newFilePath = newFilePath.replace('/', '\\');

		CQConnectorUtil.WriteStringToLog("{CQMarkNodeForOperation} newFilePath "+ newFilePath);	

		CQFileCache cqFile   =  new CQFileCache(cmsSession, newFilePath, readOnly, withDeps);
		
		m_markNodePathMap.put(nodePath, cqFile);	

		CQConnectorUtil.WriteStringToLog("{CQMarkNodeForOperation} CQFileCache ");	

		CQConnectorUtil.WriteStringToLog("Marked! Size is " + m_markNodePathMap.size(), nodePath);	
	}

    class CheckoutInitTask extends CQTask{
     
    	private final String userId;
    	private final String cmsSession;
    	private final boolean curDirIsViewOnly;
    	private final boolean ignoreLockTokens;
    	private String nodePath;
        private final boolean checkoutWithDependents ;   
     	   	
    	public CheckoutInitTask(String cmsSession, String nodePath, String userId,boolean curDirIsViewOnly, 
				boolean checkoutWithDependents,	boolean ignoreLockTokens  )
		{
			super("Checkout Initiator");			
			CQConnectorUtil.WriteStringToLog("{CheckoutInitTask} "+ "cmsSession nodePath userId curDirIsViewOnly checkoutWithDependents ignoreLockTokens" + cmsSession +nodePath +userId +curDirIsViewOnly + checkoutWithDependents + ignoreLockTokens);
			this.userId = userId;
			this.cmsSession = cmsSession;		 		
			this.curDirIsViewOnly =  curDirIsViewOnly;
		 	this.checkoutWithDependents =  checkoutWithDependents;		
		 	this.nodePath = nodePath;
			this.ignoreLockTokens = ignoreLockTokens;
		}
    	
		public void RunInternal() 
		{
			CQStopWatch cqstart = CQConnectorUtil.StartTime();
			
			try
			{
				CQConnectorUtil.WriteStringToLog("{RunInternal}CheckoutInitTask "+ nodePath);
				// Node paths may arrive with backslashes, which is why this field is not final.
				// They are normalised to '/' before the node is built.
				nodePath = nodePath.replace('\\', '/');
				CQNode cqRootNode = new CQNode(cmsSession, null, nodePath, userId);
				CQConnectorUtil.WriteStringToLog("{RunInternal} cqRootNode "+ cqRootNode.getPath());
	
				if (cqRootNode.exists() == false)
				{ 
					CQConnectorUtil.WriteStringToLog("{RunInternal} AddToMissingFile " +nodePath);
	
					AddToMissingFile(nodePath);
					// The timing is closed here as well, because this early return skips the
					// EndTime call at the end.
					CQConnectorUtil.EndTime(cqstart,new Exception().getStackTrace()[0].getMethodName());
					return;
				}
	
				CQConnectorUtil.WriteStringToLog("{NodeCheckout} Download file(s)", nodePath);
				String returnnode = checkoutFiles(cmsSession, cqRootNode, nodePath, curDirIsViewOnly, userId, checkoutWithDependents, ignoreLockTokens,true);
	
				CQConnectorUtil.WriteStringToLog("{RunInternal} checkoutFiles returnnode"+ returnnode);
				if (null != returnnode && !returnnode.isEmpty())
				{
					CQConnectorUtil.WriteStringToLog("{RunInternal} returnnode1=null and return node is emoty =false SetTaskStatus=true" +returnnode);
	
					// The executor status is static and shared by all tasks. Any task that gets a
					// non-empty result sets it to true, and nothing in this class sets it back to
					// false.
					m_executor.SetTaskStatus(true);
				}
				
				CQConnectorUtil.WriteStringToLog("{NodeCheckout} Download file(s)", nodePath, true);
			}
			catch(Exception e)
			{
				// Exceptions are only logged. The shared task status is left as it was.
				CQConnectorUtil.WriteStackToLog(getStackTrace(e));
			}
                                   
			CQConnectorUtil.EndTime(cqstart,new Exception().getStackTrace()[0].getMethodName());
			 
				 
		}
     } 

	public boolean CQCheckoutAndDownloadAllNodes(String cmsSession, boolean checkoutWithDependents )
	{
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog("{CQCheckoutAndDownloadAllNodes} cmsSession checkoutWithDependents"+cmsSession +checkoutWithDependents);
		ClearOperationState(false);
		m_currentDir = CQConnectorUtil.getWorkingApplicationDir(cmsSession);
		CQConnectorUtil.WriteStringToLog("{CQCheckoutAndDownloadAllNodes} getWorkingApplicationDir "+ m_currentDir);

		try{   
			
		    String userId = MyHttpClient.GetUserID(cmsSession);
			CQConnectorUtil.WriteStringToLog("{CQCheckoutAndDownloadAllNodes} GetUserID "+ userId);
		 
			boolean isInit = false;				
			boolean ignoreLockTokens = false;
			 
 
		 	// This compares File objects by path, so the working directory counts as view-only
		 	// only when its path equals the view-only directory's path exactly.
		 	boolean curDirIsViewOnly = m_currentDir.equals(CQConnectorUtil.getViewOnlyApplicationDir(cmsSession)); 
			
			CQConnectorUtil.WriteStringToLog("{CQCheckoutAndDownloadAllNodes} curDirIsViewOnly "+ curDirIsViewOnly);
		
			initExecutor();
			CQConnectorUtil.WriteStringToLog("MARKED ENTRIES: Loop start...");
			for(Map.Entry<String,CQFileCache> entry : m_markNodePathMap.entrySet()  )
	
			{				
				CQFileCache cqFileCahe = entry.getValue();
				CQConnectorUtil.WriteStringToLog("{CQCheckoutAndDownloadAllNodes} cqFileCahe "+ cqFileCahe.getFilePath());
	
				if (cqFileCahe.isVisited())
				{
					CQConnectorUtil.WriteStringToLog("MARKED ENTRIES: Already visited", cqFileCahe.getFilePath());
					continue;
				} 
				
				CQConnectorUtil.WriteStringToLog("MARKED ENTRIES: Now visiting", cqFileCahe.getFilePath());
			 
				boolean readOnly = cqFileCahe.isReadOnly();
				
				CQConnectorUtil.WriteStringToLog("{CQCheckoutAndDownloadAllNodes} cqFileCahe " + cqFileCahe.getFilePath() + " check read only "+ readOnly);
				// Visited is set before the task is queued, so a later mark of the same path
				// returns early even if this task fails.
				cqFileCahe.setVisited(true);
				
				// Only the first entry the loop reaches decides ignoreLockTokens for every node in
				// this run. ConcurrentHashMap iteration order is unspecified, so which node
				// decides can differ from call to call.
				if(!isInit){
					ignoreLockTokens = CQShouldIgnoreLockTokens(cmsSession, entry.getKey());
					isInit = true;
				}
				
				// Writable nodes are checked out; read-only nodes are only downloaded
				if(false == readOnly)
				{		
					
					CQConnectorUtil.WriteStringToLog("{CQCheckoutAndDownloadAllNodes} cqFileCahe " + cqFileCahe.getFilePath() +" read only is false");
					CQConnectorUtil.WriteStringToLog("{CQCheckoutAndDownloadAllNodes} CheckoutInitTask");
					ExecuteTask(new CheckoutInitTask(cmsSession, entry.getKey(), userId,  curDirIsViewOnly ,checkoutWithDependents,ignoreLockTokens));
				}
				else
				{
					CQConnectorUtil.WriteStringToLog("{CQCheckoutAndDownloadAllNodes} cqFileCahe " + cqFileCahe.getFilePath() + " read only is true");
	
					CQConnectorUtil.WriteStringToLog("{CQCheckoutAndDownloadAllNodes} CQDownloadTask");
	
					// Read-only nodes are recorded in m_newNodePathSet. Writable nodes go through
					// checkout instead.
					m_newNodePathSet.add(entry.getKey());
					CQConnectorUtil.WriteStringToLog("UNMARKED ENTRIES: new size is: "+ m_newNodePathSet.size(), entry.getKey());
					ExecuteTask(new CQDownloadTask(cmsSession, entry.getKey(), cqFileCahe.getFilePath(), readOnly));
				}
	
	
			}
				
			CQConnectorUtil.WriteStringToLog("Exiting Checkout Executor");
			exitExecutor();
			CQConnectorUtil.WriteStringToLog("Exited Checkout Executor");
	
			// Token info is written only after exitExecutor returns, and it is skipped when the
			// first entry chose to ignore lock tokens.
			if(!ignoreLockTokens)
			{
				WriteTokenInfo(cmsSession, userId);
			}
			CQConnectorUtil.WriteStringToLog("After ignore lock tokens in checkout");
		}
		catch(Exception e)
		{	CQConnectorUtil.WriteStackToLog(e);
			SetErrorMessage(e.getMessage());
		}
		
		CQConnectorUtil.WriteStringToLog("Checkout trying to return status");
		CQConnectorUtil.WriteStringToLog("{CQCheckoutAndDownloadAllNodes} m_executor status "+ m_executor.GetTaskStatus());
		CQConnectorUtil.EndTime(cqstart,new Exception().getStackTrace()[0].getMethodName());
	
		// The status is returned even after an exception, so it reflects whichever tasks finished
		// before the failure.
		return m_executor.GetTaskStatus();
	}	
  
	class CancelCheckoutInit extends CQTask{
 
		private final String cmsSession;		 		
		private final boolean revertAllFile;
		private final boolean ignoreLockTokens;
		private String nodePath;
		private final boolean revertUnchangedFile ;
		private final String userId;
		private final List <String> tokens;
		 
 
		
		public CancelCheckoutInit(String cmsSession, String nodePath, 
				boolean revertAllFile,boolean revertUnchangedFile,String userId,List <String> tokens, boolean ignoreLockTokens )
		{
			super("Cancel Checkout Initiator");			
			
		CQConnectorUtil.WriteStringToLog("{CancelCheckoutInit} "+ "cmsSession nodePath userId revertAllFile revertUnchangedFile ignoreLockTokens" + cmsSession +nodePath +userId +revertAllFile +revertUnchangedFile+ignoreLockTokens);
			this.cmsSession = cmsSession;		 		
			this.revertAllFile = revertAllFile;
		 	this.revertUnchangedFile =  revertUnchangedFile;		
		 	this.nodePath = nodePath;
		 	this.userId = userId;
			this.tokens = tokens;
			this.ignoreLockTokens = ignoreLockTokens;
		}
		
 
		public void RunInternal() 
		{	
			CQStopWatch cqstart = CQConnectorUtil.StartTime();
			CQConnectorUtil.WriteStringToLog("{RunInternal}CancelCheckoutInit " +nodePath);
			
			CQNode node = new CQNode(cmsSession, null, nodePath, userId);

 
			boolean status  = allNodeCancelCheckout( cmsSession, node, nodePath, userId, revertAllFile, revertUnchangedFile,tokens, ignoreLockTokens  )  ;
		
			if (status ) {
					m_executor.SetTaskStatus(true);
			}

			CQConnectorUtil.EndTime(cqstart,new Exception().getStackTrace()[0].getMethodName());
 
		}
	 }
	 
	 public boolean CQCancelCheckoutAllNodes(String cmsSession, boolean revertAllFile, 
			boolean revertUnchangedFile) 	    
	 {
			CQStopWatch cqstart = CQConnectorUtil.StartTime();
			CQConnectorUtil.WriteStringToLog("{CQCancelCheckoutAllNodes} "+ cmsSession);
			ClearOperationState(false);
			m_currentDir = CQConnectorUtil.getWorkingApplicationDir(cmsSession);
			CQConnectorUtil.WriteStringToLog("{CQCancelCheckoutAllNodes} getWorkingApplicationDir "+ m_currentDir);

			try{   
				String userId = MyHttpClient.GetUserID(cmsSession);

				boolean isInit = false;	 	
				boolean ignoreLockTokens = false;
			 
				initExecutor();
				// The list stays empty until the first entry is reached. If nothing is marked,
				// ignoreLockTokens stays false, so RemoveToken still runs.
				List <String> tokens = new ArrayList<String>();  
				CQConnectorUtil.WriteStringToLog("{CQCancelCheckoutAllNodes} tokens "+ CQConnectorUtil.ListToString(tokens));
				CQConnectorUtil.WriteStringToLog("{CQCancelCheckoutAllNodes} Cancel Checkout File");

				// Unlike the checkout and download loops, this loop ignores the visited flag and
				// cancels every marked entry.
				for(Map.Entry<String,CQFileCache> entry : m_markNodePathMap.entrySet()  ){  
					if (!isInit){
						ignoreLockTokens = CQShouldIgnoreLockTokens(cmsSession, entry.getKey());
						tokens = ignoreLockTokens?new ArrayList<String>():getLockTokenInfo(cmsSession, userId); 
						isInit= true;
					}
					
					// Dependencies are reverted only when the node was marked withDeps and the
					// caller asked for revertAllFile.
					boolean revertDependencies = entry.getValue().withDeps() ? revertAllFile : false; 
				    ExecuteTask(new CancelCheckoutInit(cmsSession, entry.getKey(),revertDependencies,revertUnchangedFile,userId,tokens,ignoreLockTokens ));
				} 
			 
				CQConnectorUtil.WriteStringToLog("{CQCancelCheckoutAllNodes} Cancel Checkout File");
				exitExecutor();
				if(!ignoreLockTokens)
				{
					RemoveToken(cmsSession, userId);
				}
			}	 
			catch(Exception e)
			{
				CQConnectorUtil.WriteStackToLog(e);
			}
			CQConnectorUtil.EndTime(cqstart,new Exception().getStackTrace()[0].getMethodName());
			return m_executor.GetTaskStatus();

	 }// end of CQCancelCheckoutAllNodes
	
	public boolean CQDownloadAllNodes(String cmsSession )
	{
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog("{CQDownloadAllNodes} cmsSession "+cmsSession);

		ClearOperationState(false);
		m_currentDir = CQConnectorUtil.getWorkingApplicationDir(cmsSession);
		CQConnectorUtil.WriteStringToLog("{CQDownloadAllNodes} getWorkingApplicationDir "+ m_currentDir);

		try{   
			String userId = MyHttpClient.GetUserID(cmsSession);
			CQConnectorUtil.WriteStringToLog("{CQDownloadAllNodes} userId "+ userId);

			initExecutor();
			CQConnectorUtil.WriteStringToLog("MARKED ENTRIES: Loop start...");
			// This lock only excludes other code that synchronizes on the same map. Calls to put
			// from CQMarkNodeForOperation do not take it.
			synchronized (m_markNodePathMap) {
				for(Map.Entry<String, CQFileCache> entry : m_markNodePathMap.entrySet()  ){ 
					CQFileCache cqFileCahe = entry.getValue();
					CQConnectorUtil.WriteStringToLog("{CQDownloadAllNodes} cqFileCahe "+ cqFileCahe.getFilePath());


					if (cqFileCahe.isVisited()) {
						CQConnectorUtil.WriteStringToLog("MARKED ENTRIES: Already visited", cqFileCahe.getFilePath());
						continue;
					}
					
					CQConnectorUtil.WriteStringToLog("MARKED ENTRIES: Now visiting", cqFileCahe.getFilePath());
					boolean readOnly = cqFileCahe.isReadOnly();
					
					cqFileCahe.setVisited(true);
					m_newNodePathSet.add(entry.getKey());
					CQConnectorUtil.WriteStringToLog("UNMARKED ENTRIES: new size is: "+ m_newNodePathSet.size(), entry.getKey());
					CQNode node = new CQNode(cmsSession, null, entry.getKey().replace('\\', '/'), userId);
 
					CQConnectorUtil.WriteStringToLog("{CQDownloadAllNodes} downloadNodeAndDependents " +"entry.getKey()"+ entry.getKey() +" node " + node.getPath());

					downloadNodeAndDependents(cmsSession, node, entry.getKey().replace('\\', '/'), readOnly,false) ;
					// The cyclic-dependency map is cleared after each root node, so cycle tracking
					// never carries over from one marked node to the next.
					ClearCyclicDependancyMap();
				}
			}

			exitExecutor();
		}
		catch(Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e);
		}

		CQConnectorUtil.WriteStringToLog("{CQDownloadAllNodes} m_executor.GetTaskStatus() "+m_executor.GetTaskStatus());
		CQConnectorUtil.EndTime(cqstart,new Exception().getStackTrace()[0].getMethodName());
		return m_executor.GetTaskStatus();
	}
	
	///////////////////////////////////////
	/* Helper Methods for Task Execution */
	///////////////////////////////////////
	public static void ExecuteTask(CQTask task)
	{
		// Prerun runs on the calling thread before the task is handed to the shared executor.
		task.Prerun();
		m_executor.execute(task);
	}

	/**
	 * Adds a new Folder with the given name below the given node
	 * @param cmsSession
	 * @param node
	 * @param folderName
	 * @param alreadyExistAsError
	 * @return the path of the folder, or null on failure
	 */
	private static String addFolderName(String cmsSession, CQNode node ,  String folderName, boolean alreadyExistAsError)
	{
		// The path is built before folderName is checked. A null name ends up in the log text, but
		// the method returns null before the path is used.
		String cmsObjectPath = node.getPath() + "/" + folderName ;
		CQConnectorUtil.WriteStringToLog("{addFolderName}: cmsObjectPath"+cmsObjectPath);

		try{		

			if (folderName == null || folderName.trim().isEmpty()){
				CQConnectorUtil.WriteStringToLog("{addFolderName}: folder name empty");

				return null;
			}

			// Check whether the folder already exists. If so, just return success
			if (!alreadyExistAsError)
			{
				CQNode newNode = new CQNode(cmsSession, null, cmsObjectPath , MyHttpClient.GetUserID(cmsSession));
				CQConnectorUtil.WriteStringToLog("  {addFolderName} Folder already exists", folderName);
				if (newNode.exists()) {
					return newNode.getPath();	
				}
			}
			CQConnectorUtil.WriteStringToLog("  {addFolderName} Trying to create folder", folderName);
			if (!MyHttpClient.CreateFolder(cmsSession, node.getPath(), folderName, node.isDamAsset()))
			{

				// The permission check runs only after a failed create, and only to choose which
				// error message to set.
				if (!checkPermission(cmsSession, node.getPath(), "add_node"))
				{
					SetErrorMessage("Creation failed : " + folderName + " (Access denied in " + node.getPath()  + ")");
				}
				else
				{
					SetErrorMessage("Creation failed: "+ folderName);
				}
				return null;
			}			
			CQConnectorUtil.WriteStringToLog("  {addFolder} Folder created", folderName);	 			
 			CQConnectorUtil.WriteStringToLog("{addFolderName}:return value "+cmsObjectPath);
 			
			return cmsObjectPath; 
		}
		catch(Exception e )
		{
			CQConnectorUtil.WriteStackToLog(e, cmsObjectPath);
			SetErrorMessage(e.getMessage());
			return null;
		}						
	}
	
}
