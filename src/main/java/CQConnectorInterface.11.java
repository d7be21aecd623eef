import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Element;

public class CQConnectorInterface
{	
	public static String NT_FOLDER = "nt:folder";
	public static String SLING_ORDERED_FOLDER = "sling:OrderedFolder";
	public static String SLING_FOLDER = "sling:Folder";
	public static String MIX_VERSIONABLE = "mix:versionable";
	public static String MIX_LOCKABLE = "mix:lockable";
	private static String COMMON_EVERYONE_FOLDER = "/home/groups/e/everyone";
	private static String USER_AREA_FOLDER = "/home/users/";
	private static String COMMON_PREFERENCE_FILE = "preferences";
	/**
	 * These settings are static, so a setter called on any instance changes them for all
	 * instances.
	 */
	private static boolean m_ShowDamFilesOnly= false;
	private static boolean m_SortChildren= false;
	private static String[] m_DamFolders;

	private static int m_iAllowedChar = 0;
	private static String m_allowedChars = null;

	private static ConcurrentHashMap<String,String> m_SessionUserPrefNodeMap = new ConcurrentHashMap<String, String>();
	private static CQExecutorService m_executor = new CQExecutorService();
	public static ConcurrentHashMap<String, ArrayList<String>> m_propertyMap = new ConcurrentHashMap<String, ArrayList<String>>();

	private boolean checkSearchResultHasCheckedOutNodes(String cmsSession, String jsonName)
	{
		try {
			JSONParser parser = new JSONParser();
			String str = this.readJsonFile(jsonName);
			Object obj = parser.parse(str);      
			JSONObject jsonObject = (JSONObject) obj;
			long iCount = (Long) jsonObject.get("total");
			if (iCount <= 0) {
				return false;
			}
			String user = MyHttpClient.GetUserID(cmsSession);

			// loop array
			JSONArray msg = (JSONArray) jsonObject.get("hits");
			Iterator<Object> iterator = msg.iterator();
			while (iterator.hasNext()) {
				Object obj1 = iterator.next();
                JSONObject objectname = (JSONObject ) obj1;
                String name = (String)objectname.get("jcr:path");

                CQNode node = new CQNode(cmsSession, null, name, user);
				// Stops at the first existing non-folder hit that is checked out. A missing
				// "total" or any parse error is caught and logged, and the result is false.
				if (node.exists() && !this.nodeIsFolder(cmsSession, node) && node.isCheckedOut()) {
					return true;
				}
			}
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
		}
		return false;
	}

	private String createSearchResult(String cmsSession, String jsonName)
	{
		HashSet<String>  hSet = new HashSet<String>(); 
		try {

			// read json
			JSONParser parser = new JSONParser();
			String str = this.readJsonFile(jsonName);
			Object obj = parser.parse(str);      
			JSONObject jsonObject = (JSONObject) obj;
			long iCount = (Long) jsonObject.get("total");
			// No hits gives null, the same as any parse or write failure caught below.
			if (iCount <= 0) {
				return null;
			}

			// create xml
			File resultFile = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			org.w3c.dom.Document doc = db.newDocument();
			Element rootElement = doc.createElement("root");
			doc.appendChild(rootElement);
			Element imageElement = null;
            String user = MyHttpClient.GetUserID(cmsSession);

			// loop array
			JSONArray msg = (JSONArray) jsonObject.get("hits");
			Iterator<Object> iterator = msg.iterator();
			while (iterator.hasNext()) {
				Object obj1 = iterator.next();
                JSONObject objectname = (JSONObject ) obj1;
                String name = (String)objectname.get("jcr:path");
                CQNode node = new CQNode(cmsSession, null, name, user);
				// hSet.add also drops duplicate paths, so each existing non-folder node appears
				// once in the result.
				if (node.exists() && !this.nodeIsFolder(cmsSession, node) && hSet.add(name)) {
					imageElement = null; 

					CQConnectorUtil.WriteStringToLog("  {createSearchResult} Get Path", name);
					String path = node.getPath();
					CQConnectorUtil.WriteStringToLog("  {createSearchResult} Get Path", name, true);
					CQConnectorUtil.WriteStringToLog("  {createSearchResult} Get Name", name);
					String sName = node.getName();
					CQConnectorUtil.WriteStringToLog("  {createSearchResult} Get Name", name , true);

					imageElement = doc.createElement("node");
					imageElement.setAttribute("name", sName); //nodeName
					imageElement.setAttribute("serverpath", path); //nodeRemotePath

					if (node.isVersionable()) {
						CQConnectorUtil.WriteStringToLog("  {createSearchResult} Get Base Version", name);
						imageElement.setAttribute("version", "latest"); // nodeVersion
						CQConnectorUtil.WriteStringToLog("  {createSearchResult} Get Base Version", name, true);
					} else {
						imageElement.setAttribute("version", ""); // nodeVersion
					}

					CQConnectorUtil.WriteStringToLog("  {createSearchResult} Get jcr:created", name);
					imageElement.setAttribute("createdon", node.getCreated());
					CQConnectorUtil.WriteStringToLog("  {createSearchResult} Get jcr:created", name , true);

					if (node.isCheckedOut()) {
						imageElement.setAttribute("ischeckedout", "True");
					} else {
						imageElement.setAttribute("ischeckedout", "False");
					}

					// Without a dot, lastIndexOf gives -1 and the whole name becomes the filetype:
					// "report.pdf" gives "pdf", "README" gives "README".
					int i = sName.lastIndexOf(".");
					String ext = sName.substring(i + 1, sName.length());
					imageElement.setAttribute("filetype", ext); 

					if (node.isCheckedOutByCurrentUser()) {
						imageElement.setAttribute("isCheckedOutByCurrentUser", "True"); 
					} else {
						imageElement.setAttribute("isCheckedOutByCurrentUser", "False"); 
					}
					// latest version always on search version
					imageElement.setAttribute("isLatestVersion", "True"); 

					rootElement.appendChild(imageElement);
				}
			}
			TransformerFactory transfac = TransformerFactory.newInstance();
			Transformer trans = transfac.newTransformer();
			trans.setOutputProperty(OutputKeys.ENCODING, "utf-8");
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			trans.setOutputProperty(OutputKeys.INDENT, "yes");

			// write xml tree to a temp file
			trans.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
			trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			DOMSource source = new DOMSource(doc);
			resultFile = new File(this.generateUniqueXmlFileName(System.getenv("TEMP")));
			StreamResult result = new StreamResult(resultFile);
			trans.transform(source, result);

			return resultFile.toString();
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
		}
		return null;
	}

	/**
	 * Lookup order: the location cached for this session, then user folders nested one, two and
	 * three levels by name prefix. For user "jdoe": /home/users/j/jdoe/preferences, then
	 * /home/users/j/jd/jdoe/preferences, then /home/users/j/jd/jdo/jdoe/preferences. An empty user
	 * makes charAt throw, which is logged, and null is returned.
	 */
	private static CQNode userPrefNode(String cmsSession, String user)
	{
        try {
            String locPrefNode = m_SessionUserPrefNodeMap.get(cmsSession);
            if (locPrefNode != null) {
                CQNode prefNode = new CQNode(cmsSession, null, locPrefNode + "/" + COMMON_PREFERENCE_FILE, user);
                if (prefNode.exists()) {
                    return prefNode;
                }
            }
            {
                CQNode prefNode = new CQNode(cmsSession, null, USER_AREA_FOLDER + user.charAt(0) + "/" + user + "/" + COMMON_PREFERENCE_FILE, user);
                if (prefNode.exists()) {
                    return prefNode;
                }
            }
            // Needs at least three characters; the three-level form below needs at least four.
            if (user.length() > 2) {
                CQNode prefNode = new CQNode(cmsSession, null, USER_AREA_FOLDER + user.charAt(0) + "/" + user.charAt(0) + user.charAt(1) + "/" + user + "/" + COMMON_PREFERENCE_FILE, user);
                if (prefNode.exists()) {
                    return prefNode;
                }
            }
            if (user.length() > 3) {
                CQNode prefNode = new CQNode(cmsSession, null, USER_AREA_FOLDER + user.charAt(0) + "/" + user.charAt(0) + user.charAt(1) + "/" + user.charAt(0) + user.charAt(1) + user.charAt(2) + "/" + user + "/" + COMMON_PREFERENCE_FILE, user);
                if (prefNode.exists()) {
                    return prefNode;
                }
            }
        } catch (Exception e) {
        	CQConnectorUtil.WriteStackToLog(e);
        }
        return null;
    }

	public static List<String> getLockTokenInfo(final String cmsSession, final String userId) {
		try {
			CQNode prefNode = CQConnectorInterface.userPrefNode(cmsSession, userId);
			CQConnectorUtil.WriteStringToLog("Get User Lock TOKEN preference", userId);
			// The user node is used only when it holds a non-empty list; otherwise the per-user
			// JSON under the everyone group's preferences is read instead.
			if (prefNode != null && prefNode.exists() && !prefNode.getFmPreference().isEmpty()) {
				return prefNode.getFmPreference();
			} else {
				CQConnectorUtil.WriteStringToLog("Get Everyone Lock TOKEN preference");
				return MyHttpClient.GetGroupPreferenceNodeInfo(cmsSession, COMMON_EVERYONE_FOLDER + "/" + COMMON_PREFERENCE_FILE + "/" + userId + ".1.json", userId);
			}
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
		}
		return null;
    }

	private static void setLockTockenInfo(String cmsSession, String userId , List<String>lockTokenList) {
		try {
			CQNode prefNode = userPrefNode(cmsSession, userId);
			CQConnectorUtil.WriteStringToLog("Set Lock TOKEN preference");
			// Without a user preference node, the list is written under the everyone group's
			// preferences, using the overload that also takes the user id.
			if (prefNode == null || !prefNode.exists()) {
				prefNode = new CQNode(cmsSession, null, COMMON_EVERYONE_FOLDER + "/" + COMMON_PREFERENCE_FILE, userId);
				MyHttpClient.SetUserFMPreferneceInfo (cmsSession, prefNode.getPath(), userId, lockTokenList);
			}
			else
			{
				MyHttpClient.SetUserFMPreferneceInfo(cmsSession, prefNode.getPath(), lockTokenList);
			}
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
		}
	}

	private static List<String>readTokenInfo(String cmsSession, String user) {
		return getLockTokenInfo(cmsSession, user);
	}

	private void RemoveToken(String cmsSession, String user) {
		try {
			ConcurrentHashSet<CQNodeToken> lockTokenList = CQNodeToken.GetNodeTokenList();
			if (lockTokenList.isEmpty()) {
				return;
			}
			List<String> tockenInfos = getLockTokenInfo(cmsSession, user);
			if (tockenInfos == null) {
				return;
			}
			for (CQNodeToken nodeToken:lockTokenList) {
				for (int i=0; i<tockenInfos.size(); i++) {
					// Each entry has the form "path::lockToken::modTime", so every entry must
					// contain "::"; one without it makes this substring throw, which the catch
					// below turns into a logged failure with nothing saved.
					String localPath = tockenInfos.get(i).substring(0, tockenInfos.get(i).indexOf("::"));
					String lockToken = nodeToken.getLockToken();
					if (localPath.equals(nodeToken.getNodePath())) {
						String tockenInfo = tockenInfos.get(i);
						int sepPos = tockenInfo.indexOf("::");
						String nodeLockToken = tockenInfo.substring(sepPos + 2);
						int sepPos2 = nodeLockToken.lastIndexOf("::");
						if (sepPos2 != -1) {
							nodeLockToken = nodeLockToken.substring(0, sepPos2); 
						}
						if (nodeLockToken.equals(lockToken)) { 
							// Removing shifts later entries down one place, so the break both
							// stops a skipped index and limits removal to the first matching entry
							// per token.
							tockenInfos.remove(i);
							break;
						}						
					}
				}
			}
			CQConnectorInterface.setLockTockenInfo(cmsSession, user, tockenInfos);
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(CQConnectorInterface.getStackTrace(e));
		}	
	}

	private static String getTokenInfoFromList(String cmsSession, String localPath, List<String> tockenInfos) {
		if (tockenInfos == null) {
			return null;
		}
		// Returns the middle field: "/a/b.pdf::tok1::12345" gives "tok1", while an older two-part
		// "/a/b.pdf::tok1" gives "tok1" as well.
		for (int i=0; i<tockenInfos.size(); i++) {
			String tockenInfo = tockenInfos.get(i);
			int pos = tockenInfo.indexOf("::");
			String absPath = tockenInfo.substring(0, pos);
			if (absPath.equals(localPath)) {
				tockenInfo = tockenInfo.substring(pos + 2);
				int sepPos = tockenInfo.lastIndexOf("::");
				if (sepPos != -1) {
					return tockenInfo.substring(0, sepPos); 
				}
				return tockenInfo;				
			}
		}
		return null;
	}

	private static String getTokenInfo(String cmsSession, String localPath, String user) {
		List<String> tockenInfos = CQConnectorInterface.readTokenInfo(cmsSession, user);
		return CQConnectorInterface.getTokenInfoFromList(cmsSession, localPath, tockenInfos);
	}

	private long getCreationTimeInfo(String cmsSession, String localPath, List<String>tockenInfos) {
		if (tockenInfos == null) {
			return 0;
		}
		// Returns the third field as a decimal number: "/a/b.pdf::tok1::12345" gives 12345. A null
		// list, an unknown path or a two-part entry gives 0; a non-numeric third field throws
		// NumberFormatException.
		for (int i=0; i<tockenInfos.size(); i++) {
			String tockenInfo = tockenInfos.get(i);
			int pos = tockenInfo.indexOf("::");
			String absPath = tockenInfo.substring(0, pos);
			if (absPath.equals(localPath)) {
				tockenInfo = tockenInfo.substring(pos + 2);
				int sepPos = tockenInfo.lastIndexOf("::");
				if (sepPos != -1) {
					tockenInfo = tockenInfo.substring(sepPos + 2); 
					long fileTime = Long.parseLong(tockenInfo, 10);
					return fileTime;
				}
				return 0;			
			}
		}
		return 0;
	}

	private void WriteTokenInfo(String cmsSession,String user) {
		try {
		ConcurrentHashSet<CQNodeToken> lockTokenList = CQNodeToken.GetNodeTokenList();
		if (lockTokenList.isEmpty()) {
			return;
		}
		List<String> tockenInfos = getLockTokenInfo(cmsSession, user);
		if (tockenInfos == null) {
			tockenInfos = new ArrayList<String>();	
		}
		for (CQNodeToken nodeToken:lockTokenList) {
			boolean bFound = false;	
			File nodeFile = new File(nodeToken.getFilePath());
			// The local file's time wins when it exists; otherwise the time already held on the
			// token is stored again.
			long fileModTime=0;
			if (nodeFile.exists()) {
				fileModTime = nodeFile.lastModified();
			} else {
				fileModTime = nodeToken.getFileModTime();
			}
			for (int i=0; i<tockenInfos.size(); i++) {
				// Empty entries are skipped because they have no "::" and the substring below
				// would throw.
				if (tockenInfos.get(i).isEmpty() || tockenInfos.get(i).equals("")) {
					continue;
				}
				String localPath = tockenInfos.get(i).substring(0, tockenInfos.get(i).indexOf("::"));
				if (localPath.equals(nodeToken.getNodePath())) {
					// No break here, unlike RemoveToken: every entry for the same path is
					// rewritten, and a new entry is appended only when none matched.
					tockenInfos.set(i, nodeToken.getNodePath() + "::" + nodeToken.getLockToken() +
					"::" +  fileModTime);	
					bFound = true;
				}
			}
			if (!bFound) {
				String nodeTokenValue = nodeToken.getNodePath() + "::" + nodeToken.getLockToken() + 
						"::" + fileModTime; 
				tockenInfos.add(nodeTokenValue);	
			}
		}
		CQConnectorInterface.setLockTockenInfo(cmsSession,user,tockenInfos);
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(CQConnectorInterface.getStackTrace(e));
		}		
	}

	public void SetShowDamFilesOnly(boolean bValue, String folders) {
		m_ShowDamFilesOnly = bValue;
		// Entries are split on commas and trimmed only when used; a null or empty string removes
		// the folder restriction.
		m_DamFolders = folders != null && !folders.isEmpty() ? folders.split(",") : null;
	}

	public void SetSortChildren(boolean bValue) {
		m_SortChildren = bValue;	
	}

	private boolean showDamFileOnly() {
		return m_ShowDamFilesOnly;
	}

	private static boolean checkIfNodeNameIsValid(String nodeName, boolean bSkipExtension) {	
		String checkNodeName = nodeName;
		// Only the part after the last dot is dropped: "a.b.pdf" is checked as "a.b".
		if (bSkipExtension && nodeName.contains(".")) {
			int pos = nodeName.lastIndexOf(".");
			checkNodeName = nodeName.substring(0, pos);
		}
		// Bit 0 set, or a value of 0 or 1, turns checking off. Bit 1 turns on the character check:
		// ASCII letters and digits always pass, and any other character must appear in
		// m_allowedChars; a null or empty list rejects them all. With value 2 and "-_", "a-b.pdf"
		// passes when the extension is skipped but fails otherwise, because of the dot.
		if (m_iAllowedChar > 1 && (m_iAllowedChar & 0x01) != 0x01) {
			if ((m_iAllowedChar & 0x02) == 0x02) {	//Check reserved chars
				for (int i = 0; i < checkNodeName.length(); i++) {
					char data = checkNodeName.charAt(i);
					//Check regular character
					if ((data >= 'a' && data <= 'z') || (data >= 'A' && data <= 'Z') || (data >= '0' && data <= '9')) {
						continue;
					}
					if (m_allowedChars != null && !m_allowedChars.isEmpty()) {
						boolean bFound = false;
						for (int j = 0; j < m_allowedChars.length(); j++) {
							if (data == m_allowedChars.charAt(j)) {
								bFound = true;
								break;
							}
						}
						if (!bFound) {
							return false;
						}
					} else {
						return false;
					}
				}
			}
		}
		return true;
	}

	public void SetAllowedChar(int iAllowedChar, String allowedChars) {
		m_iAllowedChar = iAllowedChar;
		m_allowedChars = allowedChars;
	}

	public boolean GetNodeInternalErrorStatus() {
		// True means the executor's internal error count is zero.
		return m_executor.GetInternalError() == 0;
	}

	public boolean GetNodeInternalErrorStatus(String path) {
		return m_executor.GetInternalError(path) == 0;
	}

	private boolean isDamFolder(String path, String type, boolean bSysUpdateEnabled) {
		boolean bStatus = true;
		try {
			// A null type always fails. A non-folder type passes only when bSysUpdateEnabled is
			// set, since && binds tighter than ||.
			if (type == null || (!type.equals(SLING_FOLDER) && !type.equals(SLING_ORDERED_FOLDER) &&
					!type.equals(NT_FOLDER) && !bSysUpdateEnabled)) {
				bStatus = false;
			}
			if (bStatus && m_DamFolders != null && m_DamFolders.length > 0) {
				boolean bDamFolder = false;
				for (int i=0;i<m_DamFolders.length;i++) {
					String folder = m_DamFolders[i].trim();
					// A match is a substring test in either direction, not a prefix test: a
					// configured folder below the path (an ancestor of a DAM folder) or above it
					// both count. An entry that is empty after trimming matches every path.
					if (folder.length() > path.length() && folder.contains(path) || 
							folder.length() <= path.length() && path.contains(folder)) {
						bDamFolder = true;
						continue;
					}
				}
				if (!bDamFolder) {
					bStatus = false;
				}
			}
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(CQConnectorInterface.getStackTrace(e));
		}
		return bStatus;
	}

	private static String lockNode(String cmsSession, String nodePath, String user, boolean useLock, boolean bIgnoreTokens) {
		if (useLock) {
			return null;
		}
		return CQConnectorInterface.lockNode(cmsSession, nodePath, user, bIgnoreTokens);
	}

 	private static String lockNode(String cmsSession, String nodePath, String user, boolean bIgnoreTokens) {
		CQConnectorUtil.WriteStringToLog("lockNode : Trying to lock node", nodePath);
		String lockToken = MyHttpClient.LockNode(cmsSession, nodePath, user, bIgnoreTokens);
		CQConnectorUtil.WriteStringToLog("lockNode :: " + lockToken);
		// When tokens are required, an empty token counts as a failure. When tokens are ignored,
		// only null fails, so an empty string is a success.
		if (bIgnoreTokens == false) {
			if (lockToken==null || lockToken.isEmpty()) {
				CQConnectorUtil.AlwaysWriteStringToLog("Lock Failed", nodePath);
				lockToken = null;
			} else {
				CQConnectorUtil.WriteStringToLog("Lock Succeded with token: " + lockToken, nodePath);
			} 
		} else {
			if (lockToken==null) {
				CQConnectorUtil.WriteStringToLog("Lock Failed", nodePath);
				lockToken = null;
			} else {
				CQConnectorUtil.WriteStringToLog("Lock Succeded without token", nodePath);
			}
		}
		return lockToken;
	}

	private static void nodeInternalError() {
		CQConnectorInterface.m_executor.InternalError();
	}

	private static void nodeInternalError(String nodeLocalPath) {
		CQConnectorInterface.m_executor.InternalError(nodeLocalPath);
	}

	private void setInternalError(int value) {
		m_executor.SetInternalError(value);
	}

	private void clearCountMap() {
		m_executor.ClearCountMap();
	}

 	private static boolean checkPermission(String cmsSession, String nodePath, String type) {
 		return true;
	}

	private static void enableLocking2(String cmsSession, String nodePath) {
		ArrayList<String> arrayList = new ArrayList<String>();
		arrayList.add(CQConnectorInterface.MIX_VERSIONABLE);
		arrayList.add(CQConnectorInterface.MIX_LOCKABLE);
		CQConnectorUtil.WriteStringToLog("enableLocking2 :: " + nodePath + " " + CQConnectorUtil.ArrayListToString(arrayList));
		// No server call is made; the two mixins are only recorded under "<path>/jcr:mixinTypes"
		// in the shared map.
		CQConnectorInterface.m_propertyMap.put(nodePath + "/jcr:mixinTypes", arrayList);				
	}

	private static boolean enableLocking(String cmsSession, String nodePath) {
		try {
			CQConnectorUtil.WriteStringToLog("enableLocking :: Update mixing");
			if (!MyHttpClient.UpdateMixinProperties(cmsSession, nodePath)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, nodePath);
		}
		return false;
	}

	private boolean nodeIsFolder(String cmsSession, CQNode node) {
		try {
			// If the type cannot be read, the exception is logged and the node is treated as not a
			// folder.
			String type = node.getNodeType();
			if (type.equals("rep:AuthorizableFolder") || type.equals(NT_FOLDER) || 
					type.equals(SLING_FOLDER) || type.equals(SLING_ORDERED_FOLDER)) {
				return true;
			}
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(CQConnectorInterface.getStackTrace(e));
		}
		return false;
	}
}
