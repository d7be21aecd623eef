import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CQConnectorInterface
{
	public static String NT_VERSIONHISTORY = "nt:versionHistory";
	public static String JCR_VERSION_LABELS = "jcr:versionLabels";

	private static String m_missingFileMessage;
	
	/**
	 * Server paths checked in successfully, shared by all instances and read later to apply
	 * version labels. Nothing here removes entries.
	 */
	private static ConcurrentHashSet<String> m_newNodePathSet = 
		new ConcurrentHashSet<String>();
	/**
	 * Visit count per node path while gathering dependencies. A path already present is counted
	 * instead of traversed again, which stops dependency cycles. Shared by all instances and never
	 * cleared here.
	 */
	private static ConcurrentHashMap<String, Integer> m_nodePathMapCheckCylicDependancyDep = 
		new ConcurrentHashMap<String, Integer>();


	/**
	 * Resolves a dependent's path against its parent's folder, like a relative link. For example,
	 * base "/content/a/" with dep "../b/t.dita" gives "/content/b/t.dita". Returns null and logs
	 * when the result leaves the root or the URL cannot be built.
	 */
	private static String relativizeNodePath(String basePath, 
		String depPath)
	{
		String result = null;

		try
		{
			URL baseURL = new URL("file://" + basePath);
			URL dep = new URL(baseURL, depPath);

			result = dep.getPath();
			// URL resolution keeps ".." segments that climb above the root. For example, base
			// "/a/" with dep "../../x" gives "/../x". Such a result is rejected instead of being
			// passed on as a node path.
			if (result.contains(".."))
			{
				CQConnectorUtil.WriteStringToLog(
					"Could not relativize: " + depPath, 
					basePath);
				
				result = null;
			}
		}
		catch(Exception e)
		{
			CQConnectorUtil.WriteStackToLog(
				e, 
				"Could not relativize: " + depPath + 
					" for: " + basePath);
			
			result = null;
		}

		return result;
	}

	
	/**
	 * Walks dependents depth first, one task per dependent. The shared status turns false on the
	 * first checked-out node and makes every pending and later call return at once.
	 */
	private void removeFilesFromCQ(String cmsSession, CQNode cmsNode, 
		boolean traverseDependents, AtomicBoolean status)
	{
		if (status.get() == false)
		{
			return;
		}
		
		if (fileAlreadyProcessed(cmsNode.getPath()))
		{
			return;
		}
		
		String basePath = cmsNode.getPath();
		
		CQConnectorUtil.WriteStringToLog(
			"DELETE NODE: started...", 
			basePath);
		
		if (!cmsNode.exists())
		{
			CQConnectorUtil.WriteStringToLog(
				"DELETE NODE: Node already deleted. Success", 
				basePath);
			
			return;
		}

		if (cmsNode.isCheckedOut())
		{
			CQConnectorUtil.AlwaysWriteStringToLog(
				"DELETE NODE: Node already checkedout. Failure", 
				basePath);
		
			status.set(false);
			return;
		}
		
		if (traverseDependents)
		{
			List<String> deps = cmsNode.getFmDependents();
			
			for(final String dep : deps)
			{
				// Rechecked per dependent because tasks started earlier may have set status to
				// false meanwhile.
				if (status.get() == false)
				{
					return;
				}
	
				String absDepPath = relativizeNodePath(
					basePath.substring(0, basePath.lastIndexOf("/") + 1), 
					dep);
	
				
				// Dependents that cannot be resolved are skipped rather than failing the
				// traversal.
				if (absDepPath != null)
	            {
					class CQDeleteDependentTask extends CQTask 
	        		{
	        			private final String dependent ;
	        			
	    		        CQDeleteDependentTask(final String dependent) 
	    		        { 
	    		        	super("CQDeleteDependentTask"); 
	    		        	this.dependent = dependent;
	    		        }
	    			    
	    			    @Override 
	    			    public void RunInternal()
		                {
							CQConnectorUtil.WriteStringToLog(
								"DELETE NODE: Trying to get absolute path", 
								this.dependent);
								
							CQNode cqChildNode = new CQNode(
								cmsSession, null, this.dependent, 
								cmsNode.getUserID());
								
							removeFilesFromCQ(cmsSession, cqChildNode, 
								traverseDependents, status);
		                }
	        		}
					
					CQConnectorInterface.ExecuteTask(
						new CQDeleteDependentTask(absDepPath));
	            }
			}
		}
	}
	
	
	/**
	 * Creates every missing ancestor, nearest existing one first, then the node itself. Returns
	 * nodePath, or null when a level cannot be made. A missing path with no '/' returns null.
	 */
	public static String EnsureExist(String cmsSession, boolean isDamAsset, 
		String nodePath)
	{
		String result = null;
		boolean exists = MyHttpClient.PathExists(cmsSession, nodePath);
		
		if (exists)
		{
			result = nodePath;
		}
		else
		{
			if (nodePath.indexOf('/') != -1)
			{
				String parent = EnsureExist(cmsSession, isDamAsset, 
					nodePath.substring(0, nodePath.lastIndexOf('/')));
				
				if (parent != null)
				{
					if (MyHttpClient.CreateFolder(cmsSession, parent, 
						nodePath.substring(nodePath.lastIndexOf('/') + 1), 
						isDamAsset))
					{
						result = nodePath;
					}
					else if (MyHttpClient.PathExists(cmsSession, nodePath))
					{
						result = nodePath;
					}		
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * Returns true only when the upload path succeeded. Then the local file becomes read-only;
	 * otherwise the server path is added to the missing-file list. An exception leaves the result
	 * false and only sets the error message.
	 */
	public static boolean ExecuteCheckin(String cmsSession, 
		CQNode cqNode, String localPath, String serverPath, 
		String versionName, String[] fmDeps, 
		List<String> tokenInfo, boolean ignoreLockTockens)
	{
		boolean result = false;

		try
		{
			CQConnectorUtil.WriteStringToLog(
				"ExecuteCheckin: " + 
				"cmsSession node nodePath " +
					"versionLabel dependency lockTokenInfos" +
				cmsSession +
				cqNode.getPath() +
				versionName + 
				fmDeps.toString() +
				CQConnectorUtil.ListToString(tokenInfo));
				
			File cmsFile = new File(localPath);
			
			if (cmsFile.exists())
			{
				CQConnectorUtil.WriteStringToLog(
					"CHECKIN: Uploading file", 
					localPath);
					
				result = updateContentOfNode(cmsSession, cqNode, 
					localPath, serverPath, versionName, 
					fmDeps, tokenInfo, ignoreLockTockens);
			}
			else
			{
				CQConnectorInterface.SetErrorMessage(
					"Cannot Checkin File: " + localPath + 
					" (File is missing from the disk)");
			}
			
			if (result == false)
			{
				CQConnectorInterface.AddToMissingFile(
					"Checkin failed: " + serverPath);
			}
			else
			{
				CQConnectorUtil.makeLocalFileReadOnly(localPath);
				
				CQConnectorUtil.WriteStringToLog(
					"CHECKIN: Marked local file read only", 
					localPath);
			}
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, serverPath);
			
			CQConnectorInterface.SetErrorMessage(e.getMessage());
		}
		
		return result;
	}

	
	/**
	 * Tags every path in m_newNodePathSet with the label, one task per path, between initExecutor
	 * and exitExecutor.
	 */
	private void addVersionLabelOnAllNodes(final String cmsSession, 
		final String versionLabel, final boolean ignoreLockTockens)
	{
		initExecutor();
		
		for (final String nodePath : m_newNodePathSet)
		{
			class AddVersionLabelTask extends CQTask 
    		{
    			private final String nodePath ;
    			
    		    AddVersionLabelTask(final String nodePath) 
    		    { 
    		    	super("AddVersionLabelTask"); 
    		    	this.nodePath = nodePath;
    		    }
    			    
    		    @Override 
    			public void RunInternal()
                {
    		    	addVersionLabel(cmsSession, this.nodePath, 
    					versionLabel, ignoreLockTockens);
                }
    		}

    		CQConnectorInterface.ExecuteTask(
    			new AddVersionLabelTask(nodePath));
		}
		
		exitExecutor();
	}
	
	
	/**
	 * Finds the child of a version history whose UUID equals baseVersion. The jcr:versionLabels
	 * child is skipped. Returns null when no child matches or on any error.
	 */
	private String getBaseVersionNode(String cmsSession, 
		CQNode node, String baseVersion)
	{
		String res = null;
		
		try
		{
			String userId = MyHttpClient.GetUserID(cmsSession);
			List<String> children = node.getChildren();
			
			for (String name : children)
			{
				if (name.equals(JCR_VERSION_LABELS))
				{
					continue;
				}
				
				CQNode child = new CQNode(cmsSession, null, 
					node.getPath() + "/" + name, userId);
				
				if (child.exists())
				{
					if (child.getUUID().equals(baseVersion))
					{
						res = child.getPath();
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e);
		}
		
		return res;
	}
	
	
	/**
	 * Lock tokens honoured selects the WebDAV route; otherwise the HTTP route is used.
	 */
	public void addVersionLabel(String cmsSession, 
		String nodePath, String versionLabel, 
		boolean ignoreLockTockens)
	{
		if (ignoreLockTockens == false)
		{
			addVersionLabelWebdav(cmsSession, 
				nodePath, versionLabel);
		}
		else
		{
			addVersionLabelHttp(cmsSession, 
				nodePath, versionLabel);
		}
	}


	public void addVersionLabelHttp(String cmsSession, 
		String nodePath, String versionLabel)
	{
		CQConnectorUtil.WriteStringToLog(
			"  {addVersionLabel} Setting verion to: " + versionLabel, 
			nodePath);
		
		try
		{
			String userId = MyHttpClient.GetUserID(cmsSession);
			CQNode parentNode = new CQNode(cmsSession, null, 
				nodePath, userId);
			
			if (!parentNode.exists())
			{
				return;
			}
			
			String parentNodePath = nodePath;
			String informErrorInPath = nodePath;

            CQConnectorUtil.WriteStringToLog(
            	"  {addVersionLabel} Add Version Label", 
            	parentNodePath);

            // The label is set over HTTP only when the custom package is not installed.
            if (!CQConnectorInterface.CQIsCustomPackageInstalled(cmsSession))
            {
            	MyHttpClient.SetNodeVersionLabelHttp(
            		cmsSession, informErrorInPath, versionLabel);
            }

            CQConnectorUtil.WriteStringToLog(
            	"  {addVersionLabel} Add Version Label", 
            	parentNodePath, 
            	true);
		}
		catch(Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e);
			
			CQConnectorInterface.SetErrorMessage(e.getMessage());
		}
	}


	public void addVersionLabelWebdav(String cmsSession, String nodePath, 
		String versionLabel)
	{
		CQConnectorUtil.WriteStringToLog(
			"  {addVersionLabel} Setting verion to: " + versionLabel, 
			nodePath);
		
		try
		{
			String userId = MyHttpClient.GetUserID(cmsSession);
			CQNode parentNode = new CQNode(cmsSession, null, 
				nodePath, userId);
			
			if (!parentNode.exists())
			{
				return;
			}
			
			// A node without any version node is left unlabelled.
			String parentNodePath = MyHttpClient.GetAnyVersionNodePath(cmsSession, nodePath);
			
			if (parentNodePath == null)
			{
				return;
			}

            CQNode root = new CQNode(
				cmsSession, null, parentNodePath, userId);

            // walk up from the version node to its version history node
            while (root.exists())
            {
            	if (root.getNodeType().equals(NT_VERSIONHISTORY))
            	{
            		break;
            	}
            	
            	// Drops the last path segment. A path with no '/' makes substring throw; the catch
            	// below logs it.
            	root = new CQNode(cmsSession, null, 
            		root.getPath().substring(0, 
            			root.getPath().lastIndexOf("/")), userId);
            }

            // The label goes on the version matching the node's base version; if none matches,
            // nothing is set.
            if (root.exists() && !root.getChildren().isEmpty())
            {
            	CQConnectorUtil.WriteStringToLog(
					"  {addVersionLabel} Add Version Label", 
					nodePath);
            	
            	String baseVersionNodePath = getBaseVersionNode(
					cmsSession, root, parentNode.getBaseVersion());
            	
            	if (baseVersionNodePath != null)
            	{
            		MyHttpClient.SetNodeVersionLabelWebdav(
            			cmsSession, baseVersionNodePath, versionLabel);
            	}
            	
            	CQConnectorUtil.WriteStringToLog(
					"  {addVersionLabel} Add Version Label", 
					nodePath, 
					true);
            }
		}
		catch(Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e);
			CQConnectorInterface.SetErrorMessage(e.getMessage());
		}
	}

	
	/**
	 * Returns false when the upload reports failure or throws; cmsObjectNode is not read.
	 */
	private static boolean checkinSingleNode(String cmsSession, 
		CQNode cmsObjectNode, String serverPath, String localPath, 
		String versionLabel)
	{
		boolean result = true;
		
		try
		{
			CQConnectorUtil.WriteStringToLog(
				"  {checkinSingleNode} Upload Content", 
				serverPath);
				
			if(!MyHttpClient.PutNodeContent(
				cmsSession, serverPath, localPath, 
				versionLabel, "checkin"))
			{
				result = false;
				
				CQConnectorUtil.AlwaysWriteStringToLog(
					"  {checkinSingleNode} Upload Content failed", 
					serverPath, 
					true);
				
				return result;
			}
			
			CQConnectorUtil.WriteStringToLog(
				"  {checkinSingleNode} Upload Content", 
				serverPath, 
				true);
		}
		catch(Exception e)
		{
			result = false;
			CQConnectorUtil.WriteStackToLog(e, serverPath);
		}
		
		return result;
	}
	
	
	/**
	 * Order differs by mode. In the WebDAV mode the node is unlocked with its token before the
	 * upload; in the HTTP mode the upload comes first and the unlock after it. A failed unlock
	 * fails the checkin unless the lock/unlock menu is disabled.
	 */
	private static boolean updateContentOfNode(String cmsSession, 
		CQNode cmsObjectNode, String localFile, String serverPath, 
		String versionName, String[] fmDeps, 
		List<String> tokenInfo, boolean ignoreLockTockens)
	{
		try
		{
			String token = null;
			String userId = cmsObjectNode.getUserID();
			
			if (ignoreLockTockens == false)
			{
				CQConnectorUtil.WriteStringToLog(
					"  {updateContentOfNode} Get Token Info", 
					serverPath);
					
				token = getTokenInfoFromList(
					cmsSession, serverPath, tokenInfo);
				
				CQConnectorUtil.WriteStringToLog(
					"  {updateContentOfNode} Get Token Info", 
					serverPath, 
					true);
				
				// A missing token is tolerated only when the lock/unlock menu is disabled;
				// otherwise nothing is uploaded.
				if (token == null && !CQConnectorUtil.IsLockUnLockMenuDisabled())
				{
					CQConnectorUtil.AlwaysWriteStringToLog(
						"!!! Could not acquire token !!!", 
						serverPath);
					
					return false;
				}
			}
			
			CQConnectorUtil.WriteStringToLog(
				"  {updateContentOfNode} Set FM_DEPENDENTS Property", 
				serverPath);
			
			// Traverser files get no per node dependency property
			String fileext = FilenameUtils.getExtension(serverPath).toLowerCase();
			// The extension is lowercased before the lookup, so "T.DITA" and "t.dita" match alike.
			boolean containsext = CQConnectorUtil.TraverserExtension.contains(fileext);
			
			if (!containsext)
			{
				setFMDependentProperty(
					cmsSession, cmsObjectNode, 
					serverPath, fmDeps, 
					cmsObjectNode.isDamAsset());
			}
			
			CQConnectorUtil.WriteStringToLog(
				"  {updateContentOfNode} Set FM_DEPENDENTS Property", 
				serverPath, 
				true);
			
			// WebDAV case
			if (ignoreLockTockens == false)
			{
				CQConnectorUtil.WriteStringToLog(
					"  {updateContentOfNode} WebDav case", 
					serverPath, 
					true);
				
				if (unlockNode(cmsSession, serverPath, 
						token, ignoreLockTockens))
				{
					if (ignoreLockTockens == false)
					{
						CQNodeToken.GetNodeTokenList().add(
							new CQNodeToken(serverPath, token, userId, localFile));
					}
				}
				else if (!CQConnectorUtil.IsLockUnLockMenuDisabled())
				{
					return false;
				}

				if (!checkinSingleNode(cmsSession, cmsObjectNode, 
					serverPath, localFile, versionName))
				{
					return false;
				}
				
				// Only paths whose upload succeeded are recorded; addVersionLabelOnAllNodes labels
				// exactly this set.
				m_newNodePathSet.add(serverPath);
			}
			// Http case
			else
			{
				CQConnectorUtil.WriteStringToLog(
					"  {updateContentOfNode} HTTP case", 
					serverPath, 
					true);
					
				if (!checkinSingleNode(cmsSession, cmsObjectNode, 
					serverPath, localFile, versionName))
				{
					return false;
				}
				
				m_newNodePathSet.add(serverPath);

				if (unlockNode(cmsSession, serverPath, 
						token, ignoreLockTockens))
				{
					if (ignoreLockTockens == false)
					{
						CQNodeToken.GetNodeTokenList().add(
							new CQNodeToken(serverPath, token, userId, localFile));
					}
				}
				else if (!CQConnectorUtil.IsLockUnLockMenuDisabled())
				{
					return false;
				}
			}
			
			return true;
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(getStackTrace(e));

			CQConnectorInterface.SetErrorMessage(e.getMessage());
			
			return false;
		}
	}
	
	
	/**
	 * Builds one "node" element per unprocessed dependent, each in its own task. Tasks add to
	 * elems in parallel, hence the concurrent set.
	 */
	private void getDependencyData(CQNode cmsObjectNode,
		String cmsSession, Document dtDocument,
		boolean traverseDependents, ConcurrentHashSet<Element> elems)
	{
		final String basePath = cmsObjectNode.getPath();
		
		if (m_nodePathMapCheckCylicDependancyDep.containsKey(basePath))
		{
			CQConnectorUtil.WriteStringToLog(
				"{downloadNodeAndDependents}keyy is already present in the map" + basePath);
			
			m_nodePathMapCheckCylicDependancyDep.put(basePath, 
				m_nodePathMapCheckCylicDependancyDep.get(basePath) + 1);
			
			CQConnectorUtil.WriteStringToLog(
				"{downloadNodeAndDependents}" + 
					m_nodePathMapCheckCylicDependancyDep.get(basePath));
		}
		else
		{
			m_nodePathMapCheckCylicDependancyDep.put(basePath, 1);
		}

		try
		{
			List<String> deps = cmsObjectNode.getFmDependents();
			
			for(final String dep : deps)
			{
				class DependencyTask extends CQTask 
        		{
    				private final String dependent ;
        			
    		        DependencyTask(final String dependent) 
    		        { 
    		        	super("DependencyTask"); 
    		        	this.dependent = dependent;
    		        }
    			    
            		
        		    @Override 
        			public void RunInternal() 
        		    {
        		    	// Any exception for one dependent, including one caused by an unresolvable
        		    	// path, ends only that task, and no element is added for it.
        		    	try
        		    	{        		    	
	        		    	String serverPath = 
	        		    		relativizeNodePath(
        					basePath.substring(0, basePath.lastIndexOf("/") + 1), 
        					this.dependent);
        					
	        		    	CQConnectorUtil.WriteStringToLog(
								"  {getDependencyData} Get Child Path", 
								serverPath);
									        			
		        			if (!fileAlreadyProcessed(serverPath))
		        			{
			    				CQNode cqChildNode = new CQNode(cmsSession, null, 
			    					serverPath, cmsObjectNode.getUserID());
			    				Element elem = dtDocument.createElement("node");
			    				
			    				if (serverPath.contains("/"))
			    				{
			    					elem.setAttribute("name", 
			    						serverPath.substring(serverPath.lastIndexOf('/') + 1));
			    				}
			    				else
			    				{
			    					elem.setAttribute("name", this.dependent);
			    				}
			    				
			    				if(cqChildNode.exists())
			    				{
			    					elem.setAttribute("serverpath", serverPath);
			    				}
			    				else 
			    				{
									// Dependents that do not exist on the server carry the
									// missing-file message in place of a path.
									elem.setAttribute("serverpath", m_missingFileMessage);
			    				}	
			    				
			    				if (cqChildNode.isVersionable()) 
			    			    {
			    					elem.setAttribute("version", "Latest");
			    					
			    					CQConnectorUtil.WriteStringToLog(
										"  {getDependencyData} Get Version jcr:created", 
										serverPath);
										
			    					elem.setAttribute("createdon", cqChildNode.getCreated());
			    					
			    					CQConnectorUtil.WriteStringToLog(
										"  {getDependencyData} Get Version jcr:created", 
										serverPath, 
										true);
			    			    } 
			    			    else 
			    			    {
			    					elem.setAttribute("version", "");
			    					
			    					CQConnectorUtil.WriteStringToLog(
										"  {getDependencyData} Get Version jcr:created", 
										serverPath);
										
			    					elem.setAttribute("createdon", cqChildNode.getCreated());
			    					
			    					CQConnectorUtil.WriteStringToLog(
										"  {getDependencyData} Get Version jcr:created", 
										serverPath, 
										true);
			    			    }

			    			    if (cqChildNode.isCheckedOut()) 
			    			    {
			    					elem.setAttribute("ischeckedout", "True");
			    			    } 
			    			    else 
			    			    {
			    					elem.setAttribute("ischeckedout", "False");
			    			    }

			    			    // The text after the last '.', e.g. "c.dita" gives "dita". A name
			    			    // with no '.' yields the whole name.
			    			    int indexlenth = this.dependent.lastIndexOf(".");
			    			    
			    				String ext = this.dependent.substring(
			    					indexlenth+1, this.dependent.length());
			    				
			    			    if (cqChildNode.exists()) 
			    			    {
			    					elem.setAttribute("filetype", ext);
			    			    } 
			    			    else 
			    			    {
			    					elem.setAttribute("filetype", "");
			    			    }

			    			    if (cqChildNode.isCheckedOutByCurrentUser()) 
			    			    {
			    					elem.setAttribute("isCheckedOutByCurrentUser", "True");
			    			    } 
			    			    else 
			    			    {
			    					elem.setAttribute("isCheckedOutByCurrentUser", "False");
			    			    }

			    			    elem.setAttribute("isLatestVersion", "True");
			    				CQConnectorUtil.WriteStringToLog(
									"  {getDependencyData} Add Elems", 
									serverPath);
			    			    
			    				elems.add(elem);
	
			    				CQConnectorUtil.WriteStringToLog(
									"  {getDependencyData} Add Elems", 
									serverPath, 
									true);
	
			    				// A child seen before only has its count raised. Recursion happens
			    				// only on its first sighting and only when traverseDependents is
			    				// set.
			    				if (m_nodePathMapCheckCylicDependancyDep.containsKey(serverPath))
			    				{
			    					CQConnectorUtil.WriteStringToLog(
										"{downloadNodeAndDependents}keyy is " + 
											"already present in the map" + serverPath);
											
			    					m_nodePathMapCheckCylicDependancyDep.put(serverPath, 
			    						m_nodePathMapCheckCylicDependancyDep.get(serverPath) + 1);
			    					
			    					CQConnectorUtil.WriteStringToLog(
										"{downloadNodeAndDependents}" + 
											m_nodePathMapCheckCylicDependancyDep.get(serverPath));
			    				}
			    				else if (traverseDependents)
			    				{
									// recursively get the dependency
									getDependencyData(cqChildNode, cmsSession, 
										dtDocument, traverseDependents, elems);
			    				}
		        			}
        		    	}
        		    	catch(Exception e)
        		    	{
        		    	}
        		    }
        		}
    			
    			CQConnectorInterface.ExecuteTask(
    				new DependencyTask(dep));
			}
		}
		catch(Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e);
		}
	}
	
	/**
	 * Returns true only when the folder holds locked nodes. Any error returns false.
	 */
	public boolean CutIsNotAllowedOnNode(String cmsSession, String serverPath)
	{
		try
		{
			String userId = MyHttpClient.GetUserID(cmsSession);
		
			CQNode cmsNode = new CQNode(cmsSession, null, serverPath, userId);
			
			if (folderHasLockedNodes(cmsSession, cmsNode))
			{
				return true;
			}
		}
		catch(Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, serverPath);
		}
		
		return false;
	}
}
