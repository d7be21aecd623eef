import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FilenameUtils;

public class CQConnectorInterface 
{	
	public static String	FM_DEPENDENTS				= "fmDependents";
	public static String 	JCR_CONTENT 				= "jcr:content";
	private File			m_currentDir;
	/**
	 * Repository path of the last main node uploaded; it is written from upload tasks.
	 */
	private static String	m_uploadMainNodePath		= null;
	/**
	 * Node paths already queued for upload, shared by all instances and threads.
	 */
	private static ConcurrentHashSet<String>	m_nodePathMap	= new ConcurrentHashSet<String>();
	/**
	 * fmDependents values collected per property path ending in "/jcr:content/fmDependents".
	 */
	public static ConcurrentHashMap<String, ArrayList<String>>	m_propertyMap	= new ConcurrentHashMap<String, ArrayList<String>>();
	

	/////////////////////////////////////////////////////////////////////////
	//
	// uploadAllNodes
	//
	/////////////////////////////////////////////////////////////////////////
	private void uploadAllNodes(final String				session,
							    final CQNode 				parentNode,
							    final ArrayList<CQFileNode> files,
							    final String 				baseFilePath) 
	{		
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog("{uploadAllNodes}:parentNode " + parentNode);
		CQConnectorUtil.WriteStringToLog("{uploadAllNodes}:list of files " + CQConnectorUtil.ArrayListToStringNode(files));
		CQConnectorUtil.WriteStringToLog("{uploadAllNodes}:baseFilePath " + baseFilePath);
	
		// This check is needed because the first entry is read below as the main file.
		if (files.size() == 0)
		{
			return;
		}
		final String 						mainFileLocalPath 		= files.get(0).getFile();
		final String 						parentNodePath 			= parentNode.getPath();
		final String 						userId 					= parentNode.getUserID();
		final ConcurrentHashSet<String> 	exist	 				= new ConcurrentHashSet<String>();
		
		
		exist.add(parentNodePath);

		for (final CQFileNode fileNode : files)
		{
			String localFilePath = fileNode.getFile();
			
			// Missing local files are reported and get no upload task.
			if (new File(localFilePath).exists() == false)
			{
				CQConnectorUtil.WriteStringToLog("  {UploadAllNodes} File doesn't exists: ", localFilePath);
				
				if ((baseFilePath != null) && (baseFilePath.isEmpty() == false))
				{
					AddToMissingFile(localFilePath, baseFilePath);
				}
				else
				{
					AddToMissingFile(localFilePath);
				}
				
				continue;
			}
				
			class FileUploadWrapperTask extends CQTask
			{
				private final CQFileNode fileNode;
				
				FileUploadWrapperTask(CQFileNode fileNode)
				{
					super("FileUploadWrapperTask");
					
					this.fileNode = fileNode;
				}
				
				void AddToMissingFileWrapper(final String localPath, final String basePath)
				{					
					if ((basePath != null) && (basePath.isEmpty() == false))
					{
						CQConnectorUtil.WriteStringToLog("{uploadAllNodes}:AddToMissingFile " + localPath + " " + basePath);
						AddToMissingFile(localPath, basePath);
					}
					else
					{
						CQConnectorUtil.WriteStringToLog("{uploadAllNodes}:AddToMissingFile localPath" + localPath);
						AddToMissingFile(localPath);
					}
				}
				
				public void RunInternal() 
				{
					CQStopWatch cqstart = CQConnectorUtil.StartTime();
					
					try 
					{
						CQConnectorUtil.WriteStringToLog("{uploadAllNodes}:RunInternal");
						String curParentNodePath = parentNodePath;
						// The first file in the list is the main file, and the others are placed
						// relative to it. The comparison ignores case.
						boolean isMainNode = mainFileLocalPath.equalsIgnoreCase(fileNode.getFile());
						CQConnectorUtil.WriteStringToLog("{uploadAllNodes}:curParentNodePath " + curParentNodePath + " isMainNode " + isMainNode);
						// Escape literal "%" and "+" so that URLDecoder.decode below returns them
						// unchanged. For example, "a+b%1.xml" becomes "a%2bb%251.xml", which
						// decodes back to "a+b%1.xml". The relative path and the node name are
						// both taken from this escaped form.
						String localFilePath = fileNode.getFile().replaceAll("%","%25").replaceAll("\\+" , "%2b" );
						CQConnectorUtil.WriteStringToLog("{uploadAllNodes}:localFilePath " + localFilePath);

						String dotdot = "../";
						if (!isMainNode) 
						{
							String relNodePath = CQConnectorUtil.getRelativePath(localFilePath, mainFileLocalPath, "\\");
							CQConnectorUtil.WriteStringToLog("{uploadAllNodes}:relNodePath " + relNodePath);

							// A file with no relative path to the main file cannot be placed, so
							// it is reported as missing.
							if ((relNodePath == null) || (relNodePath.isEmpty() == true))
							{				
								AddToMissingFileWrapper(localFilePath, baseFilePath);
								return;
							}

							relNodePath = relNodePath.replace('\\', '/');

							// Move up in the relative path.
							while (relNodePath.contains(dotdot)) 
							{
								if (!curParentNodePath.contains("/")) 
								{
									curParentNodePath = null;
									break;
								}

								curParentNodePath = curParentNodePath.substring(0, curParentNodePath.lastIndexOf('/'));
								relNodePath = relNodePath.substring(relNodePath.indexOf(dotdot) + dotdot.length());
							}

							if (curParentNodePath != null) 
							{
								// Add more dirs from the relative path.
								String nodePath = curParentNodePath + "/" + relNodePath;
								// Keep only the folder part of the path. Continuing the example,
								// "/content/dam/b/x.xml" yields "/content/dam/b".
								curParentNodePath = nodePath.substring(0, nodePath.lastIndexOf('/'));

								CQConnectorUtil.WriteStringToLog("CHECKING: " + curParentNodePath);

								// Ensure that the path exists on the server.
								if (!exist.contains(curParentNodePath)) 
								{	
									curParentNodePath = EnsureExist(session, parentNode.isDamAsset(), curParentNodePath);

									if (curParentNodePath != null) 
									{
										CQConnectorUtil.WriteStringToLog("ADDING: " + curParentNodePath);
										exist.add(curParentNodePath);
									}
								}
							}
						}

						// An error occured.
						if ((curParentNodePath == null) || (curParentNodePath.isEmpty() == true)) 
						{
							AddToMissingFileWrapper(localFilePath, baseFilePath);
							return;
						}

						// Create the node object, it will be either current main node path, or a calculated path
						// if there is a relative path.
						CQNode cqNode = curParentNodePath.equals(parentNodePath) ? parentNode : new CQNode(session, null, curParentNodePath, userId);
						
						// Extract the name of the node from the file path.
						String nodeName   = localFilePath.substring(localFilePath.lastIndexOf('\\') + 1);
						String[] dependents = fileNode.getDependents().toArray(new String[fileNode.getDependents().size()]);
						
						if (CQConnectorUtil.DEBUGLOGGING == true)
						{
							String str = Arrays.toString(dependents);
							CQConnectorUtil.WriteStringToLog("dependents list: " + str);
							CQConnectorUtil.WriteStringToLog("local file path: " + localFilePath);
						}
							
						localFilePath = URLDecoder.decode(localFilePath, "UTF-8");
						String currentNodePathInCQ = cqNode.getPath() + "/" +  nodeName;
						CQConnectorUtil.WriteStringToLog("currentNodePathInCQ: " + currentNodePathInCQ);
												
						CQNode cqNewNode = new CQNode(session, null, currentNodePathInCQ, cqNode.getUserID());
						// A node checked out by another user is not uploaded; it is reported with
						// the lock message appended to its path.
						if ((cqNewNode.exists() == true) && (cqNewNode.isCheckedOut() == true) && (cqNewNode.isCheckedOutByCurrentUser() == false))
						{
							AddToMissingFileWrapper(currentNodePathInCQ + CQConnectorUtil.GetNodeIsLockedMessage(), baseFilePath);
							CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
							return;
						}						
					
						CQConnectorUtil.WriteStringToLog("  {UploadAllNodes} Upload file", localFilePath);
						// uploadSingleNode returns true only on a cache hit, so the main node path
						// is stored here only in that case. executeUploadTask stores it after a
						// successful upload.
						boolean status = uploadSingleNode(session, cqNode, localFilePath, nodeName, dependents, userId, isMainNode, baseFilePath);
						CQConnectorUtil.WriteStringToLog("  {UploadAllNodes} Upload file", localFilePath, true);
						
						if (status == true)
						{
							if (isMainNode == true)
							{
								m_uploadMainNodePath = cqNewNode.getPath();
							}
						}
					} 
					catch (Exception e) 
					{
						CQConnectorUtil.WriteStackToLog(e, fileNode.getFile());
					}
					
					CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
				}
			}
			
			ExecuteTask(new FileUploadWrapperTask(fileNode));
		}

		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
	}

	/////////////////////////////////////////////////////////////////////////
	//
	// executeUploadTask
	//
	/////////////////////////////////////////////////////////////////////////
	private static void executeUploadTask(final String		session,
										  final CQNode 		node,
			 					 		  final String		newNodesPath,
			 					 		  final String		nodeName,
			 					 		  final String 		localFilePath, 
			 					 		  final String[]	dependency,
			 					 		  final boolean		isMainNode,
			 					 		  final String		baseFilePath) 
	{
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		
		try 
		{
			CQConnectorUtil.WriteStringToLog("{executeUploadTask}:" +
									 		"newNodesPath " + newNodesPath +
									 		" localFilePath" + 
									 		" dependency " + dependency.toString() +
									 		" baseFilePath " + baseFilePath);

			
			final boolean isNodeDamAsset = node.isDamAsset();
			

			CQConnectorUtil.WriteStringToLog("  {executeUploadTask} Upload Content", newNodesPath);
			// If the PUT fails, the path is reported with "Creation failed:" and locking,
			// check-out and dependents are all skipped.
			if (!MyHttpClient.PutNodeContent(session, newNodesPath, localFilePath, node.getComment(), "upload"))				
			{
				CQConnectorUtil.WriteStringToLog("  {executeUploadTask} Upload Content failed", newNodesPath, true);
				
				if ((baseFilePath != null) && (baseFilePath.isEmpty() == false))
				{
					AddToMissingFile("Creation failed: " + newNodesPath, baseFilePath);
				}
				else
				{
					AddToMissingFile("Creation failed: " + newNodesPath);
				}
				return;
			}
			CQConnectorUtil.WriteStringToLog("  {executeUploadTask} Upload Content", newNodesPath, true);
			
			enableLocking2(session, newNodesPath);
			
			CQNode cqNewNode = new CQNode(session, null, newNodesPath, node.getUserID());

			// Do check-out.
			if (isNodeDamAsset == false && cqNewNode.isCheckedOut() == false) 
			{
				CQConnectorUtil.WriteStringToLog("executeUploadTask  setCheckOut to true");
				cqNewNode.setCheckOut(true);

			}

			// Set fmDependents property.
			CQConnectorUtil.WriteStringToLog("executeUploadTask  {setFMDependentProperty} ", cqNewNode.getPath());
			String fileext = FilenameUtils.getExtension(newNodesPath).toLowerCase();
			// Files whose lower-cased extension is in TraverserExtension get no fmDependents
			// entry.
			boolean containsext = CQConnectorUtil.TraverserExtension.contains(fileext); 
			
			if (!containsext)
			{
				setFMDependentProperty(session, cqNewNode, newNodesPath, dependency, isNodeDamAsset);
			}
	
			// Undo check-out.
			if (isNodeDamAsset == false && cqNewNode.isCheckedOut()) 
			{
				CQConnectorUtil.WriteStringToLog("executeUploadTask  setCheckOut to false");
				cqNewNode.setCheckOut(false);
			}
			
			if (isMainNode == true)
			{
				m_uploadMainNodePath = newNodesPath;
			}
		} 
		catch (Exception e) 
		{
			CQConnectorUtil.WriteStackToLog(e, newNodesPath);
		}
		
		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
	}


	/////////////////////////////////////////////////////////////////////////
	//
	// setFMDependentProperty
	//
	/////////////////////////////////////////////////////////////////////////
	 private static void setFMDependentProperty(	final String 	session,
											   	final CQNode 	node, 
												final String 	newNodesPath, 
												final String[] 	dependency, 
												final boolean 	isNodeDamAsset) 
	{
		try
		{
			CQConnectorUtil.WriteStringToLog("setFMDependentProperty  node" + node.getPath() + " newNodesPath " + newNodesPath + " dependency" + dependency.toString());
			
			if (node == null) 
			{
				return;
			}
	
			if (node.exists() == false) 
			{
				return;
			}
	
			// For example, "/content/a/b.xml/jcr:content/fmDependents".
			String key = newNodesPath + "/" + JCR_CONTENT + "/" + FM_DEPENDENTS	;
			
			CQConnectorUtil.WriteStringToLog("{setFMDependentProperty}  key " + key);
			
			// Each dependency is appended to the list for this key, which is created on first use.
			// Duplicates and entries from earlier calls are kept, and null or empty input adds
			// nothing. This only fills the map; nothing is sent to the server here.
			if (dependency != null && dependency.length > 0) 
			{
				for (int i = 0; i< dependency.length;i++)
				{
					if (m_propertyMap.containsKey(key) == false) 
					{
						m_propertyMap.put(key, new ArrayList<String>());
					}
	
					ArrayList<String> list = m_propertyMap.get(key);					
	
					list.add(dependency[i]);
	
					CQConnectorUtil.WriteStringToLog("{setFMDependentProperty}  list " + CQConnectorUtil.ArrayListToString(list));
				}
				
				return;
			}
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(CQConnectorInterface.getStackTrace(e));
		}
	}
	 
	/////////////////////////////////////////////////////////////////////////
	//
	// uploadSingleNode
	//
	/////////////////////////////////////////////////////////////////////////
	public static boolean uploadSingleNode(	final String 	session,
			 								final CQNode 	node, 
											final String 	localFilePath,  
											final String 	nodeName, 
											final String[] 	dependency, 
											final String 	userId,
											final boolean 	isMainNode,
											final String 	baseFilePath) 
	{
		try 
		{
			CQStopWatch cqstart = CQConnectorUtil.StartTime();
			
			CQConnectorUtil.WriteStringToLog("  {uploadSingleNode} Adding" + localFilePath + " dependency " + dependency.toString());
			
			final String newNodesPath = node.getPath() + "/" +  nodeName;  
			CQConnectorUtil.WriteStringToLog("  {uploadSingleNode} newNodesPath " + newNodesPath);
						
			// The check and the add run under one lock, so two tasks cannot both queue the same
			// node path. This file removes no entries, so a path is uploaded at most once while
			// the set lives.
			synchronized (m_nodePathMap)
			{				
				if (m_nodePathMap.contains(newNodesPath) == true)
				{
					CQConnectorUtil.WriteStringToLog("  {uploadSingleNode} CACHE HIT" + newNodesPath);
					CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
					return true;
				}			
				
				CQConnectorUtil.WriteStringToLog("  {uploadSingleNode} Adding" + newNodesPath);
				// The path is recorded before the name is validated, so a rejected name is cached
				// too. A later call for the same path returns true without checking the name
				// again.
				m_nodePathMap.add(newNodesPath);
				dumpNodeMap();
					
				if (checkIfNodeNameIsValid(nodeName, true) == false)
				{
					CQConnectorUtil.WriteStringToLog("  {uploadSingleNode} node name is not valid " + nodeName);
					
					if ((baseFilePath != null) && (baseFilePath.isEmpty() == false))
					{
						AddToMissingFile(newNodesPath +  " (" + CQConnectorUtil.GetNodeNameHasInvalidCharsMsg() + ")", baseFilePath);
						nodeInternalError(baseFilePath);
					}
					else
					{
						CQConnectorUtil.WriteStringToLog("  {uploadSingleNode} node name is not valid " + nodeName);
						AddToMissingFile(newNodesPath +  " (" + CQConnectorUtil.GetNodeNameHasInvalidCharsMsg() + ")");
						nodeInternalError();
					}
					
					CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());	
					return false;
				}
			}

			class CQUploadTask extends CQTask
			{
				private final String   session;
				private final CQNode   parentNode;
				private final String   nodeName;
				private final String   localFilePath;
				private final String[] dependency;
				private final boolean  isMainNode;
				private final String   baseFilePath;
				
				CQUploadTask( final String session,
							  final CQNode parentNode, 
							  final String nodeName,
							  final String localFilePath, 
							  final String[] dependency,
							  final boolean isMainNode,
							  final String 	baseFilePath)
				{
					super("CQUploadTask");
					
					CQConnectorUtil.WriteStringToLog("  {CQUploadTask} parentNode  nodeName localFilePath dependency baseFilePath "  +
																			parentNode + 
																			nodeName + 
																			localFilePath + 
																			dependency.toString() + 
																			baseFilePath); 
					
					this.session			= session;
					this.parentNode			= parentNode;
					this.nodeName			= nodeName;
					this.localFilePath		= localFilePath;
					this.dependency			= dependency;	
					this.isMainNode		    = isMainNode;
					this.baseFilePath		= baseFilePath;
				}
				
				public void RunInternal() 
				{
					try 
					{
						CQConnectorUtil.WriteStringToLog("  {RunInternal} CQUploadTask");					
						executeUploadTask(session, parentNode, parentNode.getPath()  + "/" + nodeName, nodeName, localFilePath, dependency, isMainNode, baseFilePath);
					} 
					catch (Exception e) 
					{
						CQConnectorUtil.WriteStackToLog(CQConnectorInterface.getStackTrace(e));
					}
				}
			}
			
			
			ExecuteTask(new CQUploadTask(session, node, nodeName, localFilePath, dependency, isMainNode, baseFilePath));
			
			// False is also returned after the upload has been queued, so false here does not mean
			// the upload failed. Only a cache hit returns true.
			return false;
		} 
		catch (Exception e) 
		{
			CQConnectorUtil.WriteStackToLog(CQConnectorInterface.getStackTrace(e));
			
			if ((baseFilePath != null) && (baseFilePath.isEmpty() == false))
			{
				SetErrorMessage(e.getMessage(), baseFilePath);
			}
			else
			{
				SetErrorMessage(e.getMessage());	
			}
			
			
		}
		
		return false;
	}	
	

	/////////////////////////////////////////////////////////////////////////
	//
	// executeCancelCheckout
	//
	/////////////////////////////////////////////////////////////////////////
	private void executeCancelCheckout(final String 		cmsSession,
									   final CQNode 		cmsNode, 
									   final String 		cmsNodePath, 
									   final boolean 		revertUnchangedFiles, 
									   final String 		userId, 
									   final List<String> 	tokens, 
									   final boolean 		ignoreLockTokens) 
	{

		try 
		{
			boolean ignoreFileCancelCheckout = false;
			boolean cancelCheckoutSuccess    = false;
			// This is plain concatenation; for example, "C:\work" + "/content/a.xml" gives
			// "C:\work/content/a.xml".
			String filename = m_currentDir + cmsNodePath;
			String tocken;
			
			tocken = null;
			// Unless tokens are ignored, a lock token is required. Without one, nothing is
			// unlocked. Only when the lock/unlock menu is disabled is the local copy deleted and
			// reloaded read-only.
			if (ignoreLockTokens == false)
			{
				tocken = getTokenInfoFromList(cmsSession, cmsNodePath, tokens);
				
				CQConnectorUtil.WriteStringToLog("  {executeCancelCheckout} Get token = " + tocken, cmsNodePath);
				if (tocken == null) 
				{
					CQConnectorUtil.AlwaysWriteStringToLog("  {executeCancelCheckout} !!! No Lock Token Supplied !!! ", cmsNodePath);
					if (CQConnectorUtil.IsLockUnLockMenuDisabled() == true)
					{
						CQConnectorUtil.WriteStringToLog("  {executeCancelCheckout} Delete local file", cmsNodePath);
						CQConnectorUtil.deleteLocalFile(m_currentDir + cmsNodePath);
						CQConnectorUtil.WriteStringToLog("  {executeCancelCheckout} Update local file", cmsNodePath);
						cmsNode.setCheckedOutByCurrentUser(false);
						downloadContent2(	cmsSession, 
											cmsNode, 
											cmsNodePath, 
											true,	 // read-only
											false);	 // current dir not view-only
					}	
					
					return;
				}
			}

			if (revertUnchangedFiles == true) 
			{
				File file = new File(filename);
				long fileCreationTime = getCreationTimeInfo(cmsSession, cmsNodePath, tokens);
				long fileModifiedTime = 0;

				if (file.exists() == true) 
				{
					fileModifiedTime = file.lastModified();
				}

				// With revertUnchangedFiles, a local file modified after the recorded creation
				// time stays checked out. A missing file counts as time 0, so it is reverted.
				if (fileCreationTime < fileModifiedTime) 
				{
					ignoreFileCancelCheckout = true;
				}
			}

			if (ignoreFileCancelCheckout == false) 
			{
				CQConnectorUtil.WriteStringToLog("  {executeCancelCheckout} Is checked out by current user?", cmsNodePath);
				if (cmsNode.isCheckedOutByCurrentUser() == true) 
				{
					CQConnectorUtil.WriteStringToLog("  {executeCancelCheckout} Trying to unlock", cmsNodePath);
					if (unlockNode(cmsSession, cmsNode.getPath(), tocken, ignoreLockTokens) == true) 
					{
						if (ignoreLockTokens == false) 
						{
							// After the unlock, the token is recorded again with time 0.
							CQNodeToken.GetNodeTokenList().add(new CQNodeToken(cmsNodePath, tocken, userId, 0L));
						}
						
						cancelCheckoutSuccess = true;
					}
				}

				// The local file is deleted and reloaded read-only only after a successful unlock.
				if (cancelCheckoutSuccess == true) 
				{
					CQConnectorUtil.WriteStringToLog("  {executeCancelCheckout} Delete local file", cmsNodePath);
					CQConnectorUtil.deleteLocalFile(m_currentDir + cmsNodePath);

					CQConnectorUtil.WriteStringToLog("  {executeCancelCheckout} Update local file", cmsNodePath);
					cmsNode.setCheckedOutByCurrentUser(false);
					downloadContent2(	cmsSession, 
										cmsNode, 
										cmsNodePath, 
										true, 	// read-only
										false);	// current dir not view-only
				}
			}
		} 
		catch (Exception e) 
		{
			CQConnectorUtil.WriteStackToLog(e, cmsNodePath);
		}
	}

}
