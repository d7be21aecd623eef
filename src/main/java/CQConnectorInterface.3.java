import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CQConnectorInterface {
	/**
	 * The working directory is per instance, while all the state below is static and shared by
	 * every instance and call.
	 */
	private java.io.File m_currentDir;

	private static CQExecutorService m_executor = new CQExecutorService();

	private static String m_uploadMainNodePath = null;

	private static ConcurrentHashSet<String> m_nodePathMap = new ConcurrentHashSet<String>();

	private static ConcurrentHashSet<String> m_newNodePathSet = new ConcurrentHashSet<String>();

	private static Map<String, CQFileCache> m_markNodePathMap = new ConcurrentHashMap<String, CQFileCache>();

	public static ConcurrentHashMap<String, ArrayList<String>> m_propertyMap = new ConcurrentHashMap<String, ArrayList<String>>();

	private static ConcurrentHashMap<String, Integer> m_nodePathMapCheckCylicDependancy = new ConcurrentHashMap<String, Integer>();

	public static InMemoryCache inmemCache;

	/**
	 * This task downloads one node's content to a local file. A failure is recorded rather than
	 * thrown.
	 */
	private static class CQDownloadTask extends CQTask {
		private final String nodePath;
		private final String filePath;
		private final String cmsSession;
		private final boolean readOnly;

		CQDownloadTask(String cmsSession, String nodePath, String filePath,
				boolean readOnly) {
			super("Download");
			this.nodePath = nodePath;
			this.filePath = filePath;
			this.cmsSession = cmsSession;
			this.readOnly = readOnly;
		}

		@Override
		public void RunInternal() {
			CQStopWatch cqstart = CQConnectorUtil.StartTime();
			if (MyHttpClient.GetNodeContent(this.cmsSession, this.nodePath,
					this.filePath)) {
				File file = new File(this.filePath);
				// Only a successful download is marked read-only. A failed one is recorded in the
				// missing file list instead of throwing.
				if (this.readOnly)
					file.setReadOnly();
			} else
				CQConnectorInterface.AddToMissingFile("Download failed: "
						+ this.nodePath);
			// A new exception's top stack frame is the method running here, so the timing is
			// logged under that method's name. This idiom repeats at every EndTime call.
			CQConnectorUtil.EndTime(cqstart, new Exception()
					.getStackTrace()[0].getMethodName());
		}
	}

	/*
	 * CRXUploadFolder parse the folder XML, get the dependency list and
	 * upload the files to the corresponding nodes
	 */
	public String CRXUploadFolder(String cmsSession, String xmlFileName) {
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog("{CRXUploadFolder} clear state");
		CQConnectorUtil.WriteStringToLog("{CRXUploadFolder} xml filename "
				+ xmlFileName);
		// Passing false keeps the reentrant data. An upload leaves the cache, node path maps,
		// missing files and error message from earlier calls in place.
		ClearOperationState(false);
		String firstNodePath = "";
		try {
			List<Map.Entry<String, ArrayList<CQFileNode>>> targetMapList = CQXmlParser
					.parseFolderXML(xmlFileName);
			CQConnectorUtil.WriteStringToLog("{CRXUploadFolder} dependency list");
			printStringOfFolderDependency(targetMapList);
			CQConnectorUtil.WriteStringToLog("{CRXUploadFolder} init executor");
			initExecutor();
			
			for (final Map.Entry<String, ArrayList<CQFileNode>> entry : targetMapList) {
				String nodePath = entry.getKey();
				CQConnectorUtil.WriteStringToLog("{CRXUploadFolder} current node path " + nodePath);
				// The first path is recorded before the existence check, so it can name an entry
				// that was skipped. It is stays empty only when the list has no entries.
				if (firstNodePath.isEmpty())
					firstNodePath = nodePath;
				ArrayList<CQFileNode> files = entry.getValue();

				CQConnectorUtil.WriteStringToLog("{Upload}", nodePath);
				CQConnectorUtil.WriteStringToLog("{Upload} list of files", CQConnectorUtil.ArrayListToStringNode(files));
				CQNode cqRootNode = new CQNode(cmsSession, null, nodePath,
						MyHttpClient.GetUserID(cmsSession));
				CQConnectorUtil.WriteStringToLog("{CRXUploadFolder} rootNode " + cqRootNode.getPath());
				// Entries whose root node does not exist are skipped without any error.
				if (!cqRootNode.exists())
					continue;
				
				// Each entry needs at least one file. An empty list throws here, and the catch
				// below returns null for the whole upload.
				CQConnectorUtil.WriteStringToLog("{CRXUploadFolder} start uploading all files" + files.get(0).getFile());
				uploadAllNodes(cmsSession, cqRootNode, files,
						files.get(0).getFile());
				CQConnectorUtil.WriteStringToLog("{Upload}", nodePath, true);
			}

			CQConnectorUtil.WriteStringToLog("{CRXUploadFolder} exit executor");
			exitExecutor();
			CQConnectorUtil.WriteStringToLog("{CRXUploadFolder}: Update Properties");
			// Properties are applied once, after every entry has been handled. They are keyed to
			// the first node path, which may still be empty.
			updateProperties(cmsSession, firstNodePath, m_propertyMap);
			printStringPropertyMap(m_propertyMap);
			
			// ClearOperationState reset this to null, so null is returned unless the upload pass
			// set a main node path.
			if (m_uploadMainNodePath == null) {
				CQConnectorUtil.EndTime(cqstart, new Exception()
						.getStackTrace()[0].getMethodName());
				return null;
			}
			CQConnectorUtil.EndTime(cqstart, new Exception()
					.getStackTrace()[0].getMethodName());
			return m_uploadMainNodePath;
		} catch (Exception e) {

			CQConnectorUtil.WriteStackToLog(e, firstNodePath);
			SetErrorMessage(e.getMessage());
		}

		CQConnectorUtil.EndTime(cqstart, new Exception()
				.getStackTrace()[0].getMethodName());
		return null;
	}

	/*
	 * CRXNodeHasUUIDProperty
	 * Get whether content node contains UUIDProperty
	 */
	public boolean CRXNodeHasUUIDProperty(String cmsSession, String nodePath) {
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		try {
			CQConnectorUtil.WriteStringToLog("{NodeIsUUIDBuild} Get content node", nodePath);
			CQNode cqNode = new CQNode(cmsSession, null, nodePath,
					MyHttpClient.GetUserID(cmsSession));
			CQConnectorUtil.WriteStringToLog("{NodeIsUUIDBuild} Get content node", nodePath, true);
			
			CQConnectorUtil.WriteStringToLog("{NodeIsUUIDBuild} Get FM_DEPENDENTS property",
					nodePath);
			boolean status = false;
			// A node that does not exist, or any exception, gives false.
			if (cqNode.exists()) {
				status = cqNode.isUUIDBuild();
			}
			CQConnectorUtil.WriteStringToLog("{NodeIsUUIDBuild} Get FM_DEPENDENTS property",
					nodePath, true);
			CQConnectorUtil.EndTime(cqstart, new Exception()
					.getStackTrace()[0].getMethodName());
			return status;
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, nodePath);
		}

		CQConnectorUtil.EndTime(cqstart, new Exception()
				.getStackTrace()[0].getMethodName());
		return false;
	}	
	
	/*
	 * CRXNodeContainsFMDependents
	 * GetNodeContainsFMDependents- Get whether content node contains FMDependents
	 */
	public boolean CRXNodeContainsFMDependents(String cmsSession, String nodePath) {
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		try {
			CQConnectorUtil.WriteStringToLog("{NodeContainsFMDependents} Get content node", nodePath);
			CQNode cqNode = new CQNode(cmsSession, null, nodePath,
					MyHttpClient.GetUserID(cmsSession));
			CQConnectorUtil.WriteStringToLog("{NodeContainsFMDependents} Get content node", nodePath, true);
			
			CQConnectorUtil.WriteStringToLog("{NodeContainsFMDependents} Get FM_DEPENDENTS property",
					nodePath);
			List dependents = cqNode.getFmDependents();
			// A null or empty dependents list gives false.
			boolean status = (dependents != null && dependents.size() > 0);
			CQConnectorUtil.WriteStringToLog("{NodeContainsFMDependents} Get FM_DEPENDENTS property",
					nodePath, true);
			CQConnectorUtil.EndTime(cqstart, new Exception()
					.getStackTrace()[0].getMethodName());
			return status;
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, nodePath);
		}

		CQConnectorUtil.EndTime(cqstart, new Exception()
				.getStackTrace()[0].getMethodName());
		return false;
	}
	/*
	 * CRXNodeOpenReadOnly Open specific content node and download to local
	 * machine
	 */
	public String CRXNodeOpenReadOnly(String cmsSession, String nodePath,
			boolean viewOnlyDir) {
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog("{CRXNodeOpenReadOnly} nodePath " + nodePath + " viewOnlyDir" + viewOnlyDir);
		ClearOperationState();

		// The view-only flag picks which application directory receives the files.
		m_currentDir = viewOnlyDir ? CQConnectorUtil
				.getViewOnlyApplicationDir(cmsSession) : CQConnectorUtil
				.getWorkingApplicationDir(cmsSession);
		String returnnode = null;
		try {
			// Backslashes become forward slashes before the repository lookup. Only this entry
			// point does this.
			nodePath = nodePath.replace('\\', '/');
			String userId = MyHttpClient.GetUserID(cmsSession);
			CQNode cqRootNode = new CQNode(cmsSession, null, nodePath, userId);
			if (!cqRootNode.exists()) {
				CQConnectorUtil.EndTime(cqstart, new Exception()
						.getStackTrace()[0].getMethodName());
				return null;
			}
			
			CQConnectorUtil.WriteStringToLog("{OpenReadOnly} Download file(s)", nodePath);
			initExecutor();
			returnnode = downloadNodeAndDependents(cmsSession, cqRootNode,
					nodePath, viewOnlyDir, false);
			// The cyclic dependency map is cleared here and nowhere in ClearOperationState. This
			// line is skipped if the download throws.
			ClearCyclicDependancyMap();
			exitExecutor();
			CQConnectorUtil.WriteStringToLog("{OpenReadOnly} Download file(s)", nodePath, true);
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, nodePath);
			SetErrorMessage(e.getMessage());
		}

		// A path is returned only if the file it names exists locally.
		if (returnnode != null && new File(returnnode).exists()) {
			CQConnectorUtil.EndTime(cqstart, new Exception()
					.getStackTrace()[0].getMethodName());
			return returnnode;
		}
		CQConnectorUtil.EndTime(cqstart, new Exception()
				.getStackTrace()[0].getMethodName());
		return null;
	}

	/*
	 * Private method
	 */
	private void ClearOperationState() {
		ClearOperationState(true);
	}

	/**
	 * This map is keyed by node path and is shared by all instances. It must be emptied between
	 * dependent downloads.
	 */
	private void ClearCyclicDependancyMap() {
		m_nodePathMapCheckCylicDependancy.clear();
	}

	/**
	 * This uses inmemCache, which is not assigned in this class. It must be set before this method
	 * or any clearing call runs.
	 */
	public void ClearRenterantData() {
		CQConnectorUtil.WriteStringToLog("CLEARED REENTRANT DATA");
		inmemCache.clearCache();
		m_nodePathMap.clear();
		m_markNodePathMap.clear();
		ClearMissingFile();
		ResetErrorMessage();
	}

	/**
	 * This resets the per-operation state on every call. Reentrant data is cleared only on
	 * request, and the token list and log stack are always cleared.
	 */
	private void ClearOperationState(boolean clearRenterantData) {
		CQConnectorUtil.WriteStringToLog("CLEARED DATA");
		setInternalError(0);
		clearCountMap();
		m_newNodePathSet.clear();
		m_propertyMap.clear();
		if (clearRenterantData) {
			ClearRenterantData();
		}

		m_uploadMainNodePath = null;
		CQNodeToken.ClearNodeTokenList();
		CQConnectorUtil.ClearLogStack();
	}

	/*
	 * CRXNodeCheckout Browse, checkout node from repository
	 */
	public String CRXNodeCheckout(String cmsSession, String nodePath,
			boolean checkoutWithDependents, boolean downloadcontent) {
		CQStopWatch cqstart = CQConnectorUtil.StartTime();

		CQConnectorUtil.WriteStringToLog("{NodeCheckout} clearing operation state");
		CQConnectorUtil.WriteStringToLog("{NodeCheckout} clearing operation state");
		// Reentrant data (cache, node path maps, missing files, error message) is cleared only
		// when downloadcontent is false. A content checkout keeps what earlier calls collected.
		ClearOperationState(!downloadcontent);
		m_currentDir = CQConnectorUtil.getWorkingApplicationDir(cmsSession);

		CQConnectorUtil.WriteStringToLog("{NodeCheckout} appdir " + m_currentDir);
		String returnnode = null;
		try {
			String userId = MyHttpClient.GetUserID(cmsSession);
			CQConnectorUtil.WriteStringToLog("{NodeCheckout} userid " + userId);
			boolean ignoreLockTokens = CQShouldIgnoreLockTokens(cmsSession, nodePath);
			CQNode cqRootNode = new CQNode(cmsSession, null, nodePath, userId);
			CQConnectorUtil.WriteStringToLog("{NodeCheckout} rootnode " + cqRootNode.getName() + " " + cqRootNode.getPath());
			if (!cqRootNode.exists()) {
				CQConnectorUtil.EndTime(cqstart, new Exception()
						.getStackTrace()[0].getMethodName());
				return null;
			}
			CQConnectorUtil.WriteStringToLog("{NodeCheckout} rootnode exists");
			
			CQConnectorUtil.WriteStringToLog("{NodeCheckout} Download file(s)", nodePath);
			CQConnectorUtil.WriteStringToLog("{NodeCheckout} starting executor");
			initExecutor();
			
			CQConnectorUtil.WriteStringToLog("{NodeCheckout} calling checkout files");
			returnnode = checkoutFiles(cmsSession, cqRootNode, nodePath, false,
					userId, checkoutWithDependents, ignoreLockTokens,
					downloadcontent);
			
			CQConnectorUtil.WriteStringToLog("{NodeCheckout} finidhed checkout files");
			exitExecutor();
			CQConnectorUtil.WriteStringToLog("{NodeCheckout} exit executror");
			CQConnectorUtil.WriteStringToLog("{NodeCheckout} Download file(s)", nodePath, true);
			
			// Token info is written only when lock tokens are not ignored, and only if no
			// exception came first.
			if (!ignoreLockTokens){
				CQConnectorUtil.WriteStringToLog("{NodeCheckout} writing token info");
				WriteTokenInfo(cmsSession, userId);
			}
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, nodePath);
			SetErrorMessage(e.getMessage());
		}

		// This check runs even after an exception above. If the root path is in the executor's
		// missing list, the result is null whatever checkoutFiles returned.
		if (m_executor.GetMissingFileList().contains(nodePath)) {
			CQConnectorUtil.AlwaysWriteStringToLog("{NodeCheckout} contains missing files");
			CQConnectorUtil.EndTime(cqstart, new Exception()
					.getStackTrace()[0].getMethodName());
			return null;
		}
		CQConnectorUtil.WriteStringToLog("{NodeCheckout} return value" + returnnode);

		//Get Content Node status and owner
		try {
			CQConnectorUtil.WriteStringToLog("{NodeCheckout} Getting lock node status" + nodePath);
			// The owner status is only logged. A failure here sets the error message but leaves
			// the returned path unchanged.
			String ownerStatus = MyHttpClient.GetOwnerAndFileStatus(cmsSession, nodePath);
			CQConnectorUtil.WriteStringToLog("{NodeCheckout} Getting lock node status " + ownerStatus );
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, nodePath);
			SetErrorMessage(e.getMessage());
		}

		CQConnectorUtil.EndTime(cqstart, new Exception()
				.getStackTrace()[0].getMethodName());
		return returnnode;
	}

	/*
	 * Download dependents for the root node path
	 */
	public String CRXNodeDownloadDependents(String cmsSession, String nodePath,
			boolean isUUID) {
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadDependents} clearing state");
		ClearOperationState();
		m_currentDir = CQConnectorUtil.getWorkingApplicationDir(cmsSession);
		CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadDependents} current dir " + m_currentDir);
		String returnnode = null;
		try {
			CQNode cqRootNode = new CQNode(cmsSession, null, nodePath,
					MyHttpClient.GetUserID(cmsSession));
			CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadDependents} root node " + cqRootNode.getName() + " " + cqRootNode.getPath());
			if (!cqRootNode.exists()) {
				CQConnectorUtil.EndTime(cqstart, new Exception()
						.getStackTrace()[0].getMethodName());
				return null;
			}
			CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadDependents} root node exists");
			CQConnectorUtil.WriteStringToLog("{NodeDownloadDependents} Download file(s)", nodePath);
			CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadDependents} init executror");
			initExecutor();
			CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadDependents} downloading dependants");
			
			returnnode = downloadNodeAndDependents(cmsSession, cqRootNode,
					nodePath, false, isUUID);
			ClearCyclicDependancyMap();
			CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadDependents} dependants result = " + returnnode);
			CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadDependents} end downloading dependants");
			exitExecutor();
			CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadDependents} end exetor");
			CQConnectorUtil.WriteStringToLog("{NodeDownloadDependents} Download file(s)", nodePath, true);
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, nodePath);
			SetErrorMessage(e.getMessage());
		}
		if (returnnode != null && new File(returnnode).exists()) {
			CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadDependents}return node exists and returning file");
			CQConnectorUtil.EndTime(cqstart, new Exception()
					.getStackTrace()[0].getMethodName());
			return returnnode;
		}
		CQConnectorUtil.EndTime(cqstart, new Exception()
				.getStackTrace()[0].getMethodName());
		return null;
	}

	/*
	 * CRXNodeDownload Download an object node to the working folder
	 */
	public String CRXNodeDownload(String cmsSession, String nodePath) {
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog("{CRXNodeDownload} nodePath " + nodePath);
		ClearOperationState();
		m_currentDir = CQConnectorUtil.getWorkingApplicationDir(cmsSession);
		CQConnectorUtil.WriteStringToLog("{NodeDownload} appdir" + m_currentDir);
		String returnnode = null;
		try {
			String userId = MyHttpClient.GetUserID(cmsSession);
			CQConnectorUtil.WriteStringToLog("{NodeDownload} userid" + userId);
			CQNode cqRootNode = new CQNode(cmsSession, null, nodePath, userId);
			CQConnectorUtil.WriteStringToLog("{NodeDownload} cqRootNode" + cqRootNode.getPath());
			if (!cqRootNode.exists()) {
				CQConnectorUtil.EndTime(cqstart, new Exception()
						.getStackTrace()[0].getMethodName());
				return null;
			}
			CQConnectorUtil.WriteStringToLog("{NodeDownload} Download file", nodePath);
			initExecutor();
			
			CQConnectorUtil.WriteStringToLog("{CRXNodeDownload} downloadContent2 ");
			returnnode = downloadContent2(cmsSession, cqRootNode, nodePath,
					true, false);
			exitExecutor();
			CQConnectorUtil.WriteStringToLog("{NodeDownload} Download file returnnode", returnnode);
			CQConnectorUtil.WriteStringToLog("{NodeDownload} Download file", nodePath, true);
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, nodePath);
			SetErrorMessage(e.getMessage());
		}

		CQConnectorUtil.EndTime(cqstart, new Exception()
				.getStackTrace()[0].getMethodName());
		// Unlike the read-only and dependents calls, this result is returned without checking that
		// the file exists.
		return returnnode;
	}

	/*
	 * Download the file version to a specific folder Download either live copy
	 * or rendition
	 */
	public String CRXNodeDownloadVersion(String cmsSession, String nodePath,
			String version) {
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadVersion} nodePath " + nodePath + " version " + version);
		ClearOperationState();
		m_currentDir = CQConnectorUtil.getWorkingApplicationDir(cmsSession);
		CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadVersion} appdir" + m_currentDir);
		String returnnode = null;
		try {
			String userId = MyHttpClient.GetUserID(cmsSession);
			CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadVersion} userid" + userId);
			CQNode cqRootNode = new CQNode(cmsSession, null, nodePath, userId);
			CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadVersion} cqRootNode" + cqRootNode.getPath());
			if (!cqRootNode.exists()) {
				CQConnectorUtil.EndTime(cqstart, new Exception()
						.getStackTrace()[0].getMethodName());
				return null;
			}
			
			// The local name is the working directory, the node path and the version, with every
			// '/' turned into '\'. For example, a working directory "C:\work", node path
			// "/content/a.xml" and version "1.2" give "C:\work\content\a.xml_1.2".
			returnnode = (m_currentDir + nodePath + "_" + version).replace(
					'/', '\\');
			CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadVersion} Download file returnnode", returnnode);

			String renditionPath = null;
			String versionNodePath = null;
			// "latest" downloads the node itself. Any other version is resolved to a rendition
			// path, and its "/original" child is downloaded.
			if (version.equals("latest"))
				versionNodePath = nodePath;
			else {
				renditionPath = MyHttpClient.GetVersionNodePath(cmsSession,
						nodePath, version);
				// An unresolvable version returns null before the executor is started.
				if (renditionPath == null || renditionPath.isEmpty()) {
					CQConnectorUtil.EndTime(cqstart, new Exception()
							.getStackTrace()[0].getMethodName());
					return null;
				}
				versionNodePath = renditionPath + "/original";
				CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadVersion} renditionPath " + renditionPath + "versionNodePath " + versionNodePath);
			}
			CQConnectorUtil.WriteStringToLog("{NodeDownloadVersion} Download file version", returnnode);
			initExecutor();
			// readOnly is false, so the downloaded version copy stays writable.
			ExecuteTask(new CQDownloadTask(cmsSession, versionNodePath,
					returnnode, false));
			File file = new File(returnnode);
			exitExecutor();
			// The file's existence decides the result, so a failed download returns null rather
			// than the computed path.
			if (!file.exists())
				returnnode = null;
			CQConnectorUtil.WriteStringToLog("{NodeDownloadVersion} Download file version", returnnode, true);
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, nodePath + "_" + version);
			SetErrorMessage(e.getMessage());
		}

		CQConnectorUtil.EndTime(cqstart, new Exception()
				.getStackTrace()[0].getMethodName());
		return returnnode;
	}
}
