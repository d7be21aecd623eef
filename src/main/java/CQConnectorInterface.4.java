import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Connector entry points. The executor, the set of node paths to delete and the property map are
 * static, so all instances share them. m_currentDir is per instance and is re-read from the
 * session on each call that uses it.
 */
public class CQConnectorInterface {
	private static CQExecutorService m_executor = new CQExecutorService();
	/**
	 * CRXNodeDelete submits one delete task for every path in this set once the collection pass
	 * has succeeded.
	 */
	private static ConcurrentHashSet<String> m_nodePathMap = new ConcurrentHashSet<String>();
	private File m_currentDir;

	/**
	 * Sent to the server in one update after the checkin loop, against the node path of the first
	 * listed file.
	 */
	public static ConcurrentHashMap<String, ArrayList<String>> m_propertyMap = 
			new ConcurrentHashMap<String, ArrayList<String>>();

	public static String JCR_VERSION_STORAGE = "/jcr:system/jcr:versionStorage";
	public static String JCR_VERSION_LABELS  = "jcr:versionLabels";
	
	/// <summary>
	/// Clears the in memory information of the connector.
	/// Cancel checksout the file in the specified path
	/// </summary>
	/// <param name="cmsSession">String - session used for the server calls.</param>
	/// <param name="nodePath">String - relative server object file path, can be file/resource or folder.</param>
	/// <param name="revertAllFile">bool - passed on to the cancel checkout task</param>
	/// <param name="revertUnchangedFiles">bool - passed on to the cancel checkout task</param>
	/// <returns>bool - task status of the executor, false if the node does not exist</returns>
	public boolean CRXNodeCancelCheckout (String cmsSession, String nodePath, boolean revertAllFile, boolean revertUnchangedFiles)
	{
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog("{CRXNodeCancelCheckout} nodePath " + nodePath +"revertAllFile "  + revertAllFile + " revertUnchangedFiles" + revertUnchangedFiles);

		ClearOperationState();
		boolean status = false;
		m_currentDir = CQConnectorUtil.getWorkingApplicationDir(cmsSession);
		CQConnectorUtil.WriteStringToLog("{CRXNodeCancelCheckout} appdir" + m_currentDir);

		try
		{
			String userId = MyHttpClient.GetUserID(cmsSession);
			CQConnectorUtil.WriteStringToLog("{CRXNodeCancelCheckout} userid" + userId);
			 // Decided once per call. Tokens are fetched and later removed only when they are not
			 // ignored, so the fetch and the removal stay paired.
			 boolean ignoreLockTokens = CQShouldIgnoreLockTokens(cmsSession, nodePath);

			CQNode node = new CQNode(cmsSession, null, nodePath, userId);
			if (!node.exists())
			{
				// Each return path closes the stopwatch. The name comes from the top stack frame
				// of a new exception, which is the current method.
				CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
				return status;
			}

			CQNodeToken.ClearNodeTokenList();
			CQConnectorUtil.WriteStringToLog("{NodeCancelCheckout} Cancel Checkout File");
			initExecutor();
			List<String> tokens = new ArrayList<String>();
			if (!ignoreLockTokens)
			{				
				tokens = getLockTokenInfo(cmsSession, userId);
			}
			ExecuteTask(new CancelCheckoutInit(cmsSession, nodePath,revertAllFile, revertUnchangedFiles, 
					userId, tokens , ignoreLockTokens));
			exitExecutor();
			CQConnectorUtil.WriteStringToLog("{NodeCancelCheckout} Cancel Checkout File", true);
			// Token removal follows exitExecutor, the same order that CRXNodeCheckin uses.
			if (!ignoreLockTokens)
			{
				RemoveToken(cmsSession, userId);
			}
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, nodePath);
			SetErrorMessage(e.getMessage());
		}
		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		// Reports the executor's task status, not the local flag. The exception path reports it as
		// well; only a missing node returns false early.
		return m_executor.GetTaskStatus();
	}

	/// <summary>
	/// Get the local file path of a node under the working directory
	/// </summary>
	/// <param name="cmsSession">String - session used to find the working directory.</param>
	/// <param name="nodePath">String - relative server CQ node path.</param>
	/// <returns>String - local file path with backslash separators.</returns>
	public String CQNodeGetCheckedOutFilePath (String cmsSession, String nodePath)
	{
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog("{CQNodeGetCheckedOutFilePath} nodePath" + nodePath);
		String filePath = CQConnectorUtil.getWorkingApplicationDir(cmsSession) + nodePath;
		CQConnectorUtil.WriteStringToLog("{CQNodeGetCheckedOutFilePath} filePath " + filePath);

		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		// Example: a working dir of C:\work plus /content/a.txt gives C:\work/content/a.txt, then
		// C:\work\content\a.txt.
		return filePath.replace('/', '\\');
	}

	/// <summary>
	/// Get the local path under the working dir for a given node path
	/// </summary>
	/// <param name="cmsSession">String - session used for the server calls.</param>
	/// <param name="nodePath">String - cq node path.</param>
	/// <returns>String - local path of the node, null if the node does not exist.</returns>

	public String CMSNodeCheckinGetNode (String cmsSession, String nodePath)
	{
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog("{CMSNodeCheckinGetNode} nodePath " + nodePath);
		m_currentDir = CQConnectorUtil.getWorkingApplicationDir(cmsSession);
		CQConnectorUtil.WriteStringToLog("{CMSNodeCheckinGetNode} working dir " + m_currentDir);

		String returnnode = null;
		try
		{
			CQConnectorUtil.WriteStringToLog("{NodeGetPath} Get Node", nodePath);
			CQNode rootNode = new CQNode(cmsSession, null, nodePath, MyHttpClient.GetUserID(cmsSession));
			CQConnectorUtil.WriteStringToLog("{NodeGetPath} Get Node", nodePath, true);
			CQConnectorUtil.WriteStringToLog("{CMSNodeCheckinGetNode} rootnode " + rootNode.getPath());
			if (!rootNode.exists())
			{
				CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
				return returnnode;
			}
			// Same join and separator flip as CQNodeGetCheckedOutFilePath. A missing node or an
			// exception leaves null.
			returnnode = m_currentDir + rootNode.getPath();
			returnnode = returnnode.replace('/', '\\');
			
			CQConnectorUtil.WriteStringToLog("{CMSNodeCheckinGetNode} returnnode " + returnnode);
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			return returnnode;
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, nodePath);
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		}
		return returnnode;
	}

	/// <summary>
	/// Update Node Properties
	/// </summary>
	/// <param name="cmsSession">String - session used for the server calls.</param>
	/// <param name="nodePath">String - relative path to the nodePath.</param>
	/// <param name="propsMap">Map - Map of Property keys and values</param>
	/// <returns>bool - true for success.</returns>
	private boolean updateProperties(String cmsSession, String nodePath, ConcurrentHashMap<String, ArrayList<String>> propsMap) 
	{
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog("{updateProperties} propsMap ");
		printStringPropertyMap(propsMap);
		CQConnectorUtil.WriteStringToLog("{updateProperties} nodePath " + nodePath);
		// The stopwatch stops before the server update runs, so the logged time does not include
		// that call.
		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		return MyHttpClient.UpdateProperties(cmsSession, nodePath, propsMap);
	}//updateProperties
	
	/// <summary>
	/// Checks in the files listed in the xml file
	/// </summary>
	/// <param name="cmsSession">String - session used for the server calls.</param>
	/// <param name="xmlFileName">String - xml file listing the files to check in.</param>
	/// <param name="versionLabel">String - Optional - Label for checked in files.</param>
	/// <param name="originalnodepath">String - node path at which a checkin without dependencies stops.</param>
	public void CRXNodeCheckin (String cmsSession, String xmlFileName, String versionLabel, String originalnodepath)
	{
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog("{CRXNodeCheckin} cmsSession " + cmsSession + " xmlFileName " + xmlFileName + " versionLabel" + versionLabel);

		ClearOperationState();

		m_currentDir = CQConnectorUtil.getWorkingApplicationDir(cmsSession);
		
		CQConnectorUtil.WriteStringToLog("{CRXNodeCheckin} working dir " + m_currentDir);

		try
		{
			ArrayList<CQFileNode> files = CQXmlParser.parseXML(xmlFileName);
			CQConnectorUtil.WriteStringToLog("{CRXNodeCheckin} files " + CQConnectorUtil.ArrayListToStringNode(files));

			CQConnectorUtil.WriteStringToLog("{NodeCheckin} Checkin file(s)");
			initExecutor();
			boolean isDam = false;
			String nodePath = null;
			String userId = MyHttpClient.GetUserID(cmsSession);
			//if there are files in the xml then check if the first file path is marked as a dam node
			String curDirPath = m_currentDir.getPath();
			CQConnectorUtil.WriteStringToLog("{CRXNodeCheckin} curDirPath " + curDirPath);
			// Only the first file decides isDam and the node path used for the lock-token check
			// and the property update. With an empty list, nodePath stays null.
			if (files.size() > 0)
			{
				nodePath = CQConnectorUtil.getRelativePath(files.get(0).getFile(), curDirPath, "\\");
				CQConnectorUtil.WriteStringToLog("{CRXNodeCheckin} filenodepath " + nodePath);
				// A relative path starting with ".." means the file lies outside the working
				// directory, so it is recorded as a missing file.
				if (nodePath == null || nodePath.isEmpty() || nodePath.startsWith(".."))
				{
					CQConnectorUtil.WriteStringToLog("{CRXNodeCheckin} AddToMissingFile " + nodePath);
					
					AddToMissingFile("Checkin failed (Cannot resolve node): " + nodePath);
				}
				// getRelativePath uses backslashes; the server path uses forward slashes.
				nodePath = nodePath.replace('\\', '/');
				CQNode bpNode = new CQNode(cmsSession, null, nodePath, userId);
				isDam = bpNode.isDamAsset();
			}
			
			 boolean ignoreLockTokens = CQShouldIgnoreLockTokens(cmsSession, nodePath);
			//get lock tokens
			List<String> tokens  = new ArrayList<String>();
			
			if (!ignoreLockTokens)
			{
				tokens = getLockTokenInfo(cmsSession, userId);
			}	
			
			CQConnectorUtil.WriteStringToLog("{CRXNodeCheckin} getLockTokenInfo " + CQConnectorUtil.ListToString(tokens));
		
			
			for (CQFileNode fileNode : files)
			{
				//skip files that were already processed
				if (fileAlreadyProcessed(fileNode.getFile()))
				{
					CQConnectorUtil.WriteStringToLog("CHECKIN: Already processed: " + fileNode.getFile());
					continue;
				}
				CQConnectorUtil.WriteStringToLog("CHECKIN: Now processing: " + fileNode.getFile());
				ExecuteTask(new CheckinOrUploadTask(cmsSession, fileNode, versionLabel, userId, curDirPath, isDam, tokens  , ignoreLockTokens));
				
				//without dependencies, stop once the original node has been checked in
				if (!CQConnectorUtil.GetCheckInWithDep())
				{
					String nodePathActual = CQNodeGetServerPathFromLocalPath(cmsSession, fileNode.getFile());
					if(originalnodepath.equalsIgnoreCase(nodePathActual))
						break;					
					
				}				

			} // for (CQFileNode fileNode : files)
			// Property update, token removal and version labels all run after the executor session
			// ends.
			exitExecutor();

			CQConnectorUtil.WriteStringToLog("CHECKIN: Update Properties");
			updateProperties(cmsSession, nodePath, m_propertyMap);	  
			
			if (!ignoreLockTokens)
			{
				CQConnectorUtil.WriteStringToLog("CHECKIN: Removing tokens");
				RemoveToken(cmsSession, userId);
			}	
			CQConnectorUtil.WriteStringToLog("CHECKIN: Add Version Labels");		
			
			// Version labels are added here only when the custom package is absent.
			if (!CQIsCustomPackageInstalled(cmsSession))
			{
				addVersionLabelOnAllNodes (cmsSession, versionLabel, ignoreLockTokens);
			}
		} // try.
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e);
			SetErrorMessage(e.getMessage());
		}
		
		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		
		
	}	// CRXNodeCheckin

	/// <summary>
	/// Delete a CQ Node
	/// </summary>
	/// <param name="cmsSession">String - session used for the server calls.</param>
	/// <param name="cmsNodePath">String - CMS relative Node Path</param>
	/// <param name="includeDependents">boolean - if true, dependents are deleted too and locked nodes are not checked first</param>
	/// <returns>boolean - true for success.</returns>
	public boolean CRXNodeDelete (String cmsSession, String cmsNodePath, boolean includeDependents)
	{
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		ClearRenterantData();
		CQConnectorUtil.WriteStringToLog("{CRXNodeDelete} cmsSession " + cmsSession + " cmsNodePath " + cmsNodePath + " includeDependents" + includeDependents);
		ClearOperationState();
		// Atomic and final because the local task class captures it and sets it from executor
		// tasks.
		final AtomicBoolean status = new AtomicBoolean(true);
		m_currentDir = CQConnectorUtil.getWorkingApplicationDir(cmsSession);
		CQConnectorUtil.WriteStringToLog("{CRXNodeDelete} working dir " + m_currentDir);

		
		try
		{
			final String userId = MyHttpClient.GetUserID(cmsSession);
			CQNode cqRootNode = new CQNode(cmsSession, null, cmsNodePath, userId);
			CQConnectorUtil.WriteStringToLog("{CRXNodeDelete} cqRootNode " + cqRootNode.getPath());
			if (!cqRootNode.exists())
			{
				CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
				return status.get();
			}
			
			CQConnectorUtil.WriteStringToLog("{NodeDelete} Delete file(s)", cmsNodePath);
			initExecutor();
			
			// Without dependents, a lock anywhere in the tree stops the call before any delete is
			// submitted. With dependents, the lock check is skipped.
			if (!includeDependents)
			{
				//check current and child nodes for locked
				if (folderHasLockedNodes(cmsSession, cqRootNode))
				{
					status.set(false);
					SetErrorMessage("Check permissions, and lock status.");	
				}
				else
				{
					//add content of existing cmsNodePath + children nodes to list of paths to delete
					removeFilesFromCQ(cmsSession, cqRootNode, includeDependents, status);
					if(!status.get())
					{
						SetErrorMessage("Check file permissions, and lock status.");	
					}
				}					
			}
			else
			{
				//add content of existing cmsNodePath + children nodes to list of paths to delete
				removeFilesFromCQ(cmsSession, cqRootNode, includeDependents, status);
				if(!status.get())
				{
					SetErrorMessage("Check file permissions, and lock status.");	
				}
			}
			
			exitExecutor();
			
			// Deletes start only when the collection pass succeeded, in a second executor session.
			if(status.get())
			{
				initExecutor();
				//for each node path from cq, delete the node from the tree
				for(final String node: m_nodePathMap)
				{
					// Only a failure on the requested root path clears status. Failures on other
					// paths are just added to the missing files.
					class CQDeleteNodeTask extends CQTask
					{
						private final String nodePath;

						CQDeleteNodeTask(String nodePath) {
							super("CQDeleteNodeTask");
							this.nodePath = nodePath;
						}

						@Override
						public void RunInternal () {
							if(!MyHttpClient.Delete(cmsSession, nodePath))
							{
								if(nodePath.equals(cmsNodePath))
									status.set(false);
								AddToMissingFile(nodePath);			
							}	
						}
					}

					ExecuteTask(new CQDeleteNodeTask(node));
				}
				
				exitExecutor();
			}
			else
			{
				CQConnectorUtil.AlwaysWriteStringToLog("{NodeDelete} Delete failed, refreshingsession");
			}
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, cmsNodePath);
			SetErrorMessage(e.getMessage());
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			// Any exception makes the call return false, whatever status held.
			return false;
		}
		
		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		return status.get();
	}
	
	/**
	 * Goes through the node paths in the search results file and returns the
	 * first node that exists in CQ.
	 *
	 * @param cmsSession session used for the server calls
	 * @param jsonName   String name of the file the contains search results
	 * @return the first existing node, or null if none is found
	 */
	private CQNode matchVersionHistoryNode(String cmsSession, String jsonName) {
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		String str = "";
		try {
			JSONParser parser = new JSONParser();
			str = readJsonFile(jsonName);
			JSONObject jsonObject = (JSONObject) parser.parse(str);

			// "total" must be present; json-simple parses whole numbers as Long. A missing value
			// throws and is caught below, giving null.
			long total = (Long) jsonObject.get("total");

			if (total <= 0) {
				CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
				return null;
			}

			String userId = MyHttpClient.GetUserID(cmsSession);

			JSONArray hits = (JSONArray) jsonObject.get("hits");
			Iterator<Object> iterator = hits.iterator();
			// Hits are read in order and the first node that exists wins. The query orders by
			// path, so the earliest path is taken.
			while (iterator.hasNext()) {
				Object o = iterator.next();
				JSONObject path = (JSONObject) o;
				String nodePath = (String) path.get("jcr:path");
				CQNode cqNode = new CQNode(cmsSession, null, nodePath, userId);
				if (cqNode.exists()) {
					CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
					return cqNode;
				}

			}
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
		}

		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		return null;
	}
	
	private CQNode getVersionHistoryNode(String cmsSession, String versionHistory) {
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		try {
			StringBuilder queryBuilder = new StringBuilder();
			// p.limit=-1 asks for every hit instead of one page.
			queryBuilder.append("p.hitwriter=full&");
			queryBuilder.append("orderby=path&");
			queryBuilder.append(new StringBuilder("path=").append(JCR_VERSION_STORAGE).append("&").toString());
			queryBuilder.append(new StringBuilder("fulltext=").append(versionHistory).append("&").toString());
			queryBuilder.append("p.limit=-1&");
			queryBuilder.append("p.offset=0");

			String fileName = executeQuery(cmsSession, queryBuilder);
			// An empty file name means no result file, so null is returned.
			if (!fileName.isEmpty()) {
				CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
				return matchVersionHistoryNode(cmsSession, fileName);
			}
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
			SetErrorMessage(e.getMessage());
		}

		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		return null;
	}

	/**
	 * Returns label name/value pairs, or null when the metadata is empty or reading fails.
	 */
	private List<NameValuePair> getAllVersionLabels(String cmsSession, CQNode versionHistoryNode) {
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog("{getAllVersionLabels} versionHistoryNode " + versionHistoryNode.getPath());
		
		try 
		{
			
			String metaData = MyHttpClient.GetNodeVersionLabels(cmsSession,
					new StringBuilder(String.valueOf(versionHistoryNode.getPath())).append("/").append(JCR_VERSION_LABELS).toString());
					

			if (metaData != null && !metaData.isEmpty()) {

				// Example: {"v1":"1.0","rel":"1.1"} loses its braces and is split on "," into
				// "v1":"1.0 and rel":"1.1". Each piece is split on ":" and its quotes trimmed,
				// giving (v1, 1.0) and (rel, 1.1).
				metaData = metaData.replace('{', ' ').replace('}', ' ').trim();

				String[] labels = null;
				if (!metaData.isEmpty())
					labels = metaData.split("\",\"");

				if (labels.length < 0) {
					CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
					return null;
				}

				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
				for (String label : labels) {
					String[] pair = label.split("\":\"");
					if (pair.length >= 0) {
						pair[0] = pair[0].replace('"', ' ').trim();
						pair[1] = pair[1].replace('"', ' ').trim();

						nameValuePair.add(new BasicNameValuePair(pair[0], pair[1]));
					}
				}

				CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
				return nameValuePair;
			}
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
		}

		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		return null;
	}

	/**
	 * Joins the names of all labels whose value equals versionNode. versionLabels must not be the
	 * null that getAllVersionLabels returns on failure.
	 */
	private String getVersionLabels(List<NameValuePair> versionLabels,
			String versionNode) {
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		StringBuilder labels = new StringBuilder();
		for (NameValuePair entry : versionLabels) {
			if (entry.getValue().equals(versionNode)) {
				labels.append(new StringBuilder(String.valueOf(entry.getName())).append(",").toString());
			}
		}

		if (labels.length() > 0) {
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			// Drops the trailing comma: "v1,rel," becomes "v1,rel". No match gives an empty
			// string.
			return labels.deleteCharAt(labels.lastIndexOf(",")).toString();
		}
		
		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		return labels.toString();
	}
}
