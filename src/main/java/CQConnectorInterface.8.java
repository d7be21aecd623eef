import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

public class CQConnectorInterface 
{
	private File m_currentDir;
	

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
		
		@Override
		public void RunInternal()
		{
			boolean success;
			CQStopWatch cqstart = CQConnectorUtil.StartTime();	
			success = MyHttpClient.GetNodeContent(cmsSession, nodePath, filePath);
			if (success)
			{
				File file = new File(filePath);
				if (readOnly)
				{
					// Read-only is applied only after a successful download, so a failed download
					// leaves any existing file as it was.
					file.setReadOnly();
				}
			}
			else
			{
				AddToMissingFile("Download failed: " + nodePath);
			}
			// Element 0 of a fresh stack trace is the current method, so the time is logged under
			// "RunInternal".
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());		
		}
	}
	
	// Use a concurrent set here
	private static ConcurrentHashSet<String> m_nodePathMap = new ConcurrentHashSet<String>();
	private static ConcurrentHashSet<String> m_newNodePathSet = new ConcurrentHashSet<String>();
	/**
	 * Static, so the seen state is shared by all instances and persists between calls.
	 */
	private static  ConcurrentHashMap<String,Integer> m_nodePathMapCheckCylicDependancy = new ConcurrentHashMap<String,Integer>();

	private boolean allNodeCancelCheckout(String cmsSession, CQNode cmsNode, String cmsNodePath, String userId, boolean revertAllFile, boolean revertUnchangedFiles, 
			List<String> tokens, boolean ignoreLockTokens)
	{	
		try {
			// The check and the add happen under one lock, so only the first caller for a path
			// does the work and later callers return true at once. The set is shared with
			// fileAlreadyProcessed, so a path recorded there also counts as a hit here.
			synchronized (m_nodePathMap) {
				if (m_nodePathMap.contains(cmsNodePath)) {
					CQConnectorUtil.WriteStringToLog("  {allNodeCancelCheckout} Cache Hit Successful", cmsNodePath);
					return true;
				} else {
					m_nodePathMap.add(cmsNodePath);
					dumpNodeMap();
					CQConnectorUtil.WriteStringToLog("  {allNodeCancelCheckout} Cache not hit. Adding...", cmsNodePath);
				}
			}
			
			executeCancelCheckout(cmsSession, cmsNode, cmsNodePath, revertUnchangedFiles, userId, tokens,ignoreLockTokens);	

			// Also revert the existing dependents, resolved relative to this node's folder
			if (revertAllFile) {
				List<String> fmDependents = cmsNode.getFmDependents();

				if (fmDependents == null || fmDependents.size() == 0) {
					return true;
				}

				for (String depPath : fmDependents) {
					// Dependents are resolved against the parent's folder, e.g. "/a/b/x.doc" and
					// "y.doc" give "/a/b/y.doc". With no '/', lastIndexOf gives -1 and the prefix
					// is empty.
					String currentDirPath = cmsNodePath.substring(0, cmsNodePath.lastIndexOf("/") + 1);					
					String absDepPath = currentDirPath + depPath;
					CQNode cqChildNode = new CQNode(cmsSession, null, absDepPath, userId);
					if (false == cqChildNode.exists()) {
						continue;
					}

					// The path set stops a node from being handled twice, so dependency cycles
					// end.
					allNodeCancelCheckout(cmsSession, cqChildNode, absDepPath, userId, revertAllFile, revertUnchangedFiles, tokens,ignoreLockTokens);
				}

			}
			return true;
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, cmsNodePath);
			SetErrorMessage(e.getMessage());
			return false;
		}
	}



	private static boolean unlockNode(String cmsSession, String nodePath, String lockToken, boolean ignoreLockTokens)
	{
		boolean result = true;
		CQConnectorUtil.WriteStringToLog("  {unlockNode} nodePath lockToken" + nodePath + lockToken);
		// When tokens are in use, a null or empty token returns false without a server call.
		if (!ignoreLockTokens) {
			if ((lockToken != null) && !lockToken.isEmpty()) {
				CQConnectorUtil.WriteStringToLog("Unlocking using token: " + lockToken, nodePath);
			}
			else
			{
				return false;
			}
		}
		else
		{
			CQConnectorUtil.WriteStringToLog("Unlocking without using token", nodePath);
		}

		result = MyHttpClient.UnlockNode(cmsSession, nodePath, lockToken, ignoreLockTokens);
		if (result)
		{
			CQConnectorUtil.WriteStringToLog("Unlocking Success", nodePath);
		}
		else
		{
			CQConnectorUtil.WriteStringToLog("Unlocking Failure", nodePath);
		}

		return result;
	}



	/**
	 * Returns true when a lock token was obtained, or when no token came back but the lock/unlock
	 * menu is disabled.
	 */
	private boolean NodeTryCheckout(String cmsSession, CQNode node, String nodePath, boolean isNodeDamAsset, String userId, String filePath, boolean ignoreLockTokens) 
	{
		CQStopWatch cqstart = CQConnectorUtil.StartTime();	
		String lockToken = null;
		try {
			CQConnectorUtil.WriteStringToLog("{NodeTryCheckout} cmsSession node nodePath isNodeDamAsset userId filePath ignoreLockTokens isLockable " +cmsSession + node.getPath() + isNodeDamAsset + userId + filePath + ignoreLockTokens+ node.isLockable());

			if(!node.isLockable())
			{
				CQConnectorUtil.WriteStringToLog("{NodeTryCheckout} enableLocking");
				// Locking is enabled first so that the lock request below can succeed.
				enableLocking(cmsSession, nodePath);
			}

			CQConnectorUtil.WriteStringToLog("{NodeTryCheckout} lockNode");
			lockToken = lockNode(cmsSession, nodePath, userId, CQConnectorUtil.IsLockUnLockMenuDisabled(), ignoreLockTokens) ;
			CQConnectorUtil.AlwaysWriteStringToLog("{NodeTryCheckout} lockToken " + lockToken);


			// Keep the retrieved token in the node token list
			if (lockToken != null) {
				// Tokens are stored only when they are in use. Storing them adds to the shared
				// list from CQNodeToken.GetNodeTokenList.
				if (!ignoreLockTokens)
				{
					CQConnectorUtil.WriteStringToLog("{NodeTryCheckout} appendLockToken " + lockToken);
					appendLockToken(nodePath, lockToken, userId, filePath);
				}
			} else {
				if (CQConnectorUtil.IsLockUnLockMenuDisabled()) {
					CQConnectorUtil.WriteStringToLog("{NodeTryCheckout} IsLockUnLockMenuDisabled is true ");
					CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
					return true;
				} else {
					CQConnectorUtil.WriteStringToLog("{NodeTryCheckout} can't be locked." + nodePath);
					setListOfMissingFile(nodePath + " can't be locked.");
				}
			}
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			if( lockToken != null)
				return true;
			else
				return false;

		} catch (Exception ex) {
			CQConnectorUtil.WriteStackToLog(getStackTrace(ex));
			String lockOwner = node.getLockOwner();
			CQConnectorUtil.WriteStringToLog("{NodeTryCheckout} lockOwner" + lockOwner);
			// If the lock owner matches the session user, the message names the owner. Otherwise
			// the exception text is recorded.
			if ((lockOwner != null) && (lockOwner.equals(MyHttpClient.GetUserID(cmsSession)))) {
				CQConnectorUtil.WriteStringToLog("{NodeTryCheckout} is locked by " + lockOwner);
				setListOfMissingFile(nodePath + " is locked by " + lockOwner);
			} else {

				CQConnectorUtil.WriteStringToLog("{NodeTryCheckout}" + ex.getMessage());
				setListOfMissingFile(ex.getMessage());
			}
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			return false;
		}

	}



	private void appendLockToken(String nodePath, String lockToken, String userId, String filePath) {
		List<CQNodeToken> tokenList = CQNodeToken.GetNodeTokenList();
		CQNodeToken token = new CQNodeToken(nodePath, lockToken, userId, filePath);
		tokenList.add(token);
	}




	/**
	 * With downloadcontent false, the existing local file is kept and only its write permission is
	 * updated before checkout.
	 */
	private String checkoutFiles(String cmsSession, CQNode node, String objectNodePath, boolean curDirIsViewOnly, String userId, boolean checkoutWithDependents,
								 boolean ignoreLockTokens, boolean downloadcontent) 

	{
		// Ensure that we do not unnecessarily download the same file again and again.
		String nodeDownloadedFilePath;
		// fileAlreadyProcessed records the path the first time it sees it, so it returns false
		// once and true on every later call with that path.
		if (fileAlreadyProcessed(objectNodePath)) {
			CQConnectorUtil.WriteStringToLog("{checkoutFiles} file is already processed" +objectNodePath);
			CQConnectorUtil.WriteStringToLog("{checkoutFiles} file is already processed" +(m_currentDir + objectNodePath).replace('/', '\\'));
			// This is the same path downloadContent2 builds, returned without checking that the
			// file exists.
			return (m_currentDir + objectNodePath).replace('/', '\\');
		}
		m_newNodePathSet.add(objectNodePath);

		CQConnectorUtil.WriteStringToLog("UNMARKED ENTRIES: new size is: " + m_newNodePathSet.size(), objectNodePath);

		boolean isNodeDamAsset = node.isDamAsset();

		nodeDownloadedFilePath = "";
		//Download the content
		if( downloadcontent) {
			nodeDownloadedFilePath = downloadContent2(cmsSession, node, objectNodePath, false, curDirIsViewOnly);
			CQConnectorUtil.WriteStringToLog("{checkoutFiles} have to download the content" + nodeDownloadedFilePath);
		}
		else
		{
			// use the local file and only update its write permission
			CQConnectorUtil.WriteStringToLog("checkoutFiles: ", objectNodePath);
			nodeDownloadedFilePath = CQNodeGetLocalFilePath(cmsSession, objectNodePath);
			CQConnectorUtil.WriteStringToLog("{checkoutFiles} local file path" + nodeDownloadedFilePath);
			CQConnectorUtil.WriteStringToLog("checkoutFiles: RemoveReadOnlyLock ", objectNodePath);
			RemoveReadOnlyLock(cmsSession, node, objectNodePath, false, curDirIsViewOnly);

		}

		// check out the node in a task
		CQCheckoutTask checkoutTask = new CQCheckoutTask(cmsSession, node, isNodeDamAsset, nodeDownloadedFilePath, curDirIsViewOnly, true, checkoutWithDependents,ignoreLockTokens);
		// The checkout task gets the local path that was just resolved, so the file has to be in
		// place before this step.
		ExecuteTask(checkoutTask);
		return nodeDownloadedFilePath;
	}
	private static void dumpNodeMap() {
	}


	private boolean fileAlreadyProcessed(String absDepPath) {
		CQStopWatch cqstart = CQConnectorUtil.StartTime();			    	        
		try{
			CQConnectorUtil.WriteStringToLog("fileAlreadyProcessed: ",absDepPath);
			printStringMap(m_nodePathMap);
			synchronized (m_nodePathMap) {
				if (m_nodePathMap.contains(absDepPath)) {
					CQConnectorUtil.WriteStringToLog("  {syncronizeMap} CACHE HIT ", absDepPath);
					CQConnectorUtil.EndTime(cqstart,new Exception().getStackTrace()[0].getMethodName());
					return true;
				}
				else 
				{
					m_nodePathMap.add(absDepPath);
					dumpNodeMap();
				}
			}
		}
		catch(Exception e)
		{

		}
		CQConnectorUtil.EndTime(cqstart,new Exception().getStackTrace()[0].getMethodName());
		return false;
	}
	
	private void nodeIsSeen(String path)
	{
		 try{
			 if(m_nodePathMapCheckCylicDependancy.containsKey(path)){
	        	 // This counts sightings per path. IsnodeIsSeen checks only that the path is
	        	 // present.
	        	 m_nodePathMapCheckCylicDependancy.put(path, m_nodePathMapCheckCylicDependancy.get(path)+1);
	         }
	         else
	         {
	        	 m_nodePathMapCheckCylicDependancy.put(path, 1);
	         }
	     }
	     catch(Exception e)
	     {
	    	
	     }
	  }
	private boolean IsnodeIsSeen(String path)
	{
	    	try{
	           if(m_nodePathMapCheckCylicDependancy.containsKey(path)){
	              return true;
	           }
	           else
	           {
	              return false;
	           }
	        }
	        catch(Exception e)
	        {
	           return false;
	         
	        }
	    }

	private String downloadNodeAndDependents(String cmsSession, CQNode node, String objectNodePath, boolean curDirIsViewOnly, boolean isUUID) 
	{
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		String rootNodePath = "";
		try {
			CQNode cqChildNode = null;
			String userId = MyHttpClient.GetUserID(cmsSession);


			int firstlevel = 0;
			boolean isroot = false;
			Queue<CQNode> queueBFS = new LinkedList<CQNode>();
			// The seen map is static, so a root already seen by an earlier call in this process
			// makes the method return null.
			if (null != node && !IsnodeIsSeen(node.getPath()) && node.exists()) {
				queueBFS.add(node);
				firstlevel = 0;				
				nodeIsSeen(node.getPath());
				CQConnectorUtil.WriteStringToLog("{downloadNodeAndDependents}Adding root to queue " + node.getPath());
			}
			else
			{
				return null;
			}
			// A root path with no parent gives null here. The exception that follows is caught
			// below, and the method returns null.
			Path rootFolder = Paths.get(node.getPath()).getParent();
			String rootfolderPath = rootFolder.toString();
			// breadth-first walk over the node and its dependents
			while(!queueBFS.isEmpty())
			{
				CQNode currentNode = queueBFS.remove();

				String pathfordownload = isUUID ? rootfolderPath + currentNode.getNodeUUid() : currentNode.getPath();
				pathfordownload = downloadNodeAndDependentsImpl(cmsSession, currentNode, pathfordownload, curDirIsViewOnly);

				// The root is always dequeued first, so its local path is the one returned.
				if(!isroot) {
					isroot = true;
					rootNodePath = pathfordownload;
				}

				List<String> dependents = currentNode.getFmDependents();
				try
				{
					CQConnectorUtil.WriteStringToLog("{downloadNodeAndDependents}All DEPS-- ");
					for( int i =0 ; i<dependents.size(); i++) {
						CQConnectorUtil.WriteStringToLog("{downloadNodeAndDependents}list of dependants " + dependents.get(i));
					}
				}
				catch(Exception e)
				{

				}
				if (null != dependents && dependents.size() > 0) {
					CQConnectorUtil.WriteStringToLog("{downloadNodeAndDependents}processing current node dependants " + currentNode.getPath());
					for (String currentDep : dependents) {
						String parentNodePath = currentNode.getPath().substring(0, currentNode.getPath().lastIndexOf("/") +  1);
						String depPath = "";
						// This checks the root node, not the current one. If the root's dependents
						// came from the API, every dependent name is taken as a full path.
						if (null != node  && true  == node.isusedApiForDependats() )
						{
							depPath = currentDep;
						}
						else
						{
							depPath = parentNodePath + currentDep;
						}
						CQConnectorUtil.WriteStringToLog("{downloadNodeAndDependents}current dep path " + depPath);
						cqChildNode = null;
						try {
							if(getResolveLevelOneDep()  ) {
								cqChildNode = new CQNode(cmsSession, null, depPath, userId,false);
							}
							else
							{
								cqChildNode = new CQNode(cmsSession, null, depPath, userId,false );
							}
						} catch (Exception e) {
							CQConnectorUtil.WriteStackToLog(e, depPath);
						}
						// A child is marked seen before it is queued, so it can enter the queue
						// only once.
						if (null !=  cqChildNode && (false == IsnodeIsSeen(cqChildNode.getPath())) && cqChildNode.exists() )
						{
							if (false == cqChildNode.exists()) {
								CQConnectorUtil.WriteStringToLog("{downloadNodeAndDependents}missing child node" + depPath);
								
								AddToMissingFile(depPath);
								continue;
							}
							nodeIsSeen(cqChildNode.getPath());
							// firstlevel is 0 only while the root is being processed. With
							// one-level resolution, only the root's direct dependents are queued.
							if(firstlevel<1  && getResolveLevelOneDep()  )  // only the root's direct dependents when resolving one level
							{
								queueBFS.add(cqChildNode);
							}
							else	if (! getResolveLevelOneDep()) // otherwise follow dependents at every level
							{
								queueBFS.add(cqChildNode);
							}
						}
						else
						{
							// Only a child that could not be constructed is reported missing. An
							// already-seen or non-existing child is passed over.
							if (cqChildNode == null) {
								CQConnectorUtil.WriteStringToLog("{downloadNodeAndDependents}missing child node" + depPath);
								AddToMissingFile(depPath);
							}
						}
					}
				}
				firstlevel = firstlevel +1;
			}
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			return rootNodePath;
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, node.getPath());
			SetErrorMessage(e.getMessage());
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			return null;
		}
	}

	private String downloadNodeAndDependentsImpl(String cmsSession, CQNode node, String objectNodePath, boolean curDirIsViewOnly) {
		CQStopWatch cqstart = CQConnectorUtil.StartTime();	
		// A node handled earlier gets its computed local path back without another download.
		if (fileAlreadyProcessed(node.getPath())) {
			return (m_currentDir + objectNodePath).replace('/', '\\');
		}
		String nodeDownloadedFilePath = null;
		try {
			CQConnectorUtil.WriteStringToLog("{downloadNodeAndDependentsImpl}downloading file" + objectNodePath);
			CQConnectorUtil.WriteStringToLog("{downloadNodeAndDependentsImpl}downloading file" + objectNodePath);
			nodeDownloadedFilePath = downloadContent2(cmsSession, node, objectNodePath, true, curDirIsViewOnly);
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			return nodeDownloadedFilePath;
		}
		catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, node.getPath());
			SetErrorMessage(e.getMessage());
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			return null;
		}
	}

	private String RemoveReadOnlyLock(String cmsSession, CQNode cmsObjectNode, String nodePath, boolean isReadOnly, boolean curDirIsViewOnly){

        String newFilePath = (m_currentDir + nodePath).replace('/', '\\');
        CQConnectorUtil.WriteStringToLog("{RemoveReadOnlyLock} newFilePath" + newFilePath);
        File file = new File(newFilePath);

        if (!isInsideCurrentDir(file)) {
            CQConnectorUtil.WriteStringToLog("{RemoveReadOnlyLock} path outside working directory" + newFilePath);
            return null;
        }

        // check if node still exists
        if (false == cmsObjectNode.exists()) {
            CQConnectorUtil.WriteStringToLog("{RemoveReadOnlyLock} no object return");
            return null;
        }

        boolean readOnly = false;
        // lock as read only in case folder is read only or the node is checked out by another user
        if (curDirIsViewOnly || isReadOnly || (cmsObjectNode.isCheckedOut() && !cmsObjectNode.isCheckedOutByCurrentUser())) {
            CQConnectorUtil.WriteStringToLog(" RemoveReadOnlyLock readOnly = true");
            readOnly = true;
        }


        // A missing file still returns its path. Nothing is downloaded here.
        if (file.exists()) {
            CQConnectorUtil.WriteStringToLog(" RemoveReadOnlyLock file.exists");
            file.setWritable(!readOnly);
            CQConnectorUtil.WriteStringToLog(" RemoveReadOnlyLock file.setWritable to " + !readOnly);
            CQConnectorUtil.WriteStringToLog(" RemoveReadOnlyLock" + newFilePath);
            return newFilePath;
        } else {
            CQConnectorUtil.WriteStringToLog(" RemoveReadOnlyLock file does not exist" + newFilePath);
            return newFilePath;
        }
    }
	
	private String downloadContent2(String cmsSession, CQNode cmsObjectNode, String nodePath, boolean isReadOnly, boolean curDirIsViewOnly) {

		CQStopWatch cqstart = CQConnectorUtil.StartTime();


		// The local path is m_currentDir's text plus the node path with '/' turned into '\', e.g.
		// "C:\w" + "/content/a.txt" gives "C:\w\content\a.txt". Any path that builds or compares
		// local file names must use the same formula.
		String newFilePath = (m_currentDir + nodePath).replace('/', '\\');
		CQConnectorUtil.WriteStringToLog(" downloadContent2 newFilePath" + newFilePath);
		File file = new File(newFilePath);

		if (!isInsideCurrentDir(file)) {
			CQConnectorUtil.WriteStringToLog(" downloadContent2 path outside working directory" + newFilePath);
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			return null;
		}

		// check if node still exists before downloading
		if (false == cmsObjectNode.exists()) {
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			return null;
		}

		boolean readOnly = false;
		// lock as read only in case folder is read only, or the file is requested read only and not checked out by the current user
		if (curDirIsViewOnly || (isReadOnly && !cmsObjectNode.isCheckedOutByCurrentUser())) {
			CQConnectorUtil.WriteStringToLog(" downloadContent2 curDirIsViewOnly isReadOnly == true");
			readOnly = true;
		}


		if (file.exists()) {
			// A file checked out by the current user is never downloaded again, even if the node
			// is newer, so local edits are kept.
			if (cmsObjectNode.isCheckedOutByCurrentUser()) {
				// checked out by the current user: keep the local file, only update its write permission
				file.setWritable(!readOnly);
				CQConnectorUtil.WriteStringToLog(" downloadContent2 file.setWritable " + !readOnly);
				return newFilePath;
			} else if (cmsObjectNode.getLastModified().getTime() <= file.lastModified()) {
				// do not download again if the local file is not older than the node
				CQConnectorUtil.WriteStringToLog(" downloadContent2 file.setWritable " +  cmsObjectNode.getLastModified().getTime() + file.lastModified() + " "+ !readOnly);
				file.setWritable(!readOnly);
				CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
				return newFilePath;
			}
		}

		CQConnectorUtil.WriteStringToLog("  {downloadContent} Get content", nodePath);
		// newFilePath is returned whether or not the download succeeds. The task records a failure
		// through AddToMissingFile.
		ExecuteTask(new CQDownloadTask(cmsSession, cmsObjectNode.getPath(), newFilePath, readOnly));
		CQConnectorUtil.WriteStringToLog("  {downloadContent} Get content", nodePath, true);
		CQConnectorUtil.EndTime(cqstart,new Exception().getStackTrace()[0].getMethodName());
		return newFilePath;	

	}

	private boolean isInsideCurrentDir(File file) {
		try {
			File baseDir = (m_currentDir != null) ? m_currentDir : new File("");
			Path base = baseDir.getCanonicalFile().toPath();
			// Both paths are canonicalized first, so ".." segments and symlinks are resolved
			// before the check, and Path.startsWith compares whole name elements, so "C:\work2"
			// does not count as inside "C:\work". A null m_currentDir falls back to the process
			// working directory, and an IOException counts as outside.
			return file.getCanonicalFile().toPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}


	
}
