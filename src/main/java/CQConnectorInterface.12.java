import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CQConnectorInterface {
	private File m_currentDir;
	private static String m_missingFileMessage;
	private static boolean m_SortChildren;

    public static int MYTHREADS = 40;
  

    /**
     * The executor and the new-node path set are static, so they are shared by all instances of
     * this class.
     */
    private static CQExecutorService m_executor = new CQExecutorService();
    private static ConcurrentHashSet<String> m_newNodePathSet = new ConcurrentHashSet<String>();
    
    public void SetNodeIsLockedMsg(String msg){
    	CQConnectorUtil.SetNodeIsLockedMessage(msg);
    }
  

    /**
     * Returns the first "node" element, in document order among all descendants, whose name
     * attribute sorts after the given name ignoring case. A null result means the caller appends
     * at the end. Null is also returned when sorting is off, and when any error occurs, such as an
     * element with no name attribute; that error is logged.
     */
    private Element findNodeToInsertBefore(Element root, String name)
    {
    	try
    	{
    		
    		if (!m_SortChildren)
    		{
    			return null;
    		}
    		NodeList nodeList = root.getElementsByTagName("node");
    		
    		for (int count = 0; count < nodeList.getLength(); count++)
    		{
    			Element elem =(Element) nodeList.item(count);
    			String nodeName = elem.getAttributes().getNamedItem("name").getNodeValue();
    			
    			if (nodeName.compareToIgnoreCase(name) > 0)
    				return elem;    			
    		}  		
    		return null;
    	}
    	catch (Exception e)
    	{
    		CQConnectorUtil.WriteStackToLog(e);
    	}
    	
    	return null;
    }
    /**
     * Reads the whole file as UTF-8. Any error is logged and null is returned.
     */
    private String readJsonFile(String fileName)
    {
    	try
    	{
    		FileInputStream fis = new FileInputStream(fileName);
    		InputStreamReader in = new InputStreamReader(fis, "UTF-8");
    		StringWriter writer = new StringWriter();
    		IOUtils.copy(in, writer);    
    		fis.close();
    		return writer.toString();
    	}
    	catch (Exception e)
    	{
    		CQConnectorUtil.WriteStackToLog(CQConnectorInterface.getStackTrace(e));
    		return null;
    	}
    }

    private class CQCheckoutTask extends CQTask
    {
      private final String cmsSession;
      private final CQNode node;
      private final boolean isNodeDamAsset;
      private final boolean ignoreLockTokens;
      private final String filePath;
      private final boolean curDirIsViewOnly;
      private final boolean checkoutWithDependents;

      CQCheckoutTask(String cmsSession, CQNode node, boolean isNodeDamAsset, String filePath, boolean curDirIsViewOnly, boolean downloadSuccess, boolean checkoutWithDependents, boolean ignoreLockTokens)
      {
        super("Checkout");
        this.cmsSession = cmsSession;
        this.node = node;
        this.isNodeDamAsset = isNodeDamAsset;
        this.filePath = filePath;
        this.curDirIsViewOnly = curDirIsViewOnly;
        this.checkoutWithDependents = checkoutWithDependents;
        this.ignoreLockTokens = ignoreLockTokens;
      }

      /**
       * Order matters here. A node locked by another user is recorded as missing and skipped. A
       * node not yet held by this user must be checked out successfully before its dependents are
       * touched.
       */
      public void RunInternal()
      {
        try
        {
          String nodePath = this.node.getPath();
          if (!this.node.isCheckedOutByCurrentUser()) {
            if (this.node.isCheckedOut()) {
              CQConnectorInterface.AddToMissingFile("File is already checked out by other user: " + nodePath);
              return;
            }
            if (!NodeTryCheckout(this.cmsSession, this.node, nodePath, this.isNodeDamAsset, this.node.getUserID(), this.filePath, this.ignoreLockTokens)) {
              return;
            }
          }
          if (!this.checkoutWithDependents)
            return;
          this.node.setCheckedOutByCurrentUser(true);

          List<String> dependents = this.node.getFmDependents();

          if (dependents != null) {
            // Dependent names are resolved against the node's parent folder, keeping the trailing
            // slash: "/a/b/doc.xml" plus "img.png" gives "/a/b/img.png".
            String parentNodePath = nodePath.substring(0, nodePath.lastIndexOf("/") + 1);
            Iterator<String> iterator = dependents.iterator();
            String userId = this.node.getUserID();
            while (iterator.hasNext()) {
              String depPath = parentNodePath + iterator.next();

              CQNode cqChildNode = new CQNode(this.cmsSession, null, depPath, userId);
              CQConnectorUtil.WriteStringToLog("  {downloadNodeAndDependents} Get Path", depPath);

              String absDepPath;
              if (cqChildNode.exists())
                absDepPath = cqChildNode.getPath();
              else {
                absDepPath = depPath;
              }
              CQConnectorUtil.WriteStringToLog("  {downloadNodeAndDependents} Get Path", depPath, true);

              // A dependent that does not exist on the server is only recorded as missing. The
              // loop continues with the rest.
              if (!cqChildNode.exists())
              {
                CQConnectorInterface.AddToMissingFile(absDepPath);
              }
              else
              {
                CQNode newNode = new CQNode(this.cmsSession, null, absDepPath, userId);
                // Dependents are checked out through checkoutFiles with the same flags, so their
                // own dependents are followed as well.
                CQConnectorInterface.this.checkoutFiles(this.cmsSession, newNode, absDepPath, this.curDirIsViewOnly,
                    userId, this.checkoutWithDependents, this.ignoreLockTokens, true);
              }
            }
          }
        }
        catch (Exception e) {
          CQConnectorUtil.WriteStackToLog(CQConnectorInterface.getStackTrace(e));
          CQConnectorInterface.SetErrorMessage(e.getMessage());
        }
      }
    }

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

        if (MyHttpClient.GetNodeContent(this.cmsSession, this.nodePath, this.filePath))
        {
          File file = new File(this.filePath);
          // The read-only flag is set only after the download succeeds. A failed download leaves
          // no flag change and is recorded as missing instead.
          if (this.readOnly)
          {
            file.setReadOnly();
          }

        }
        else {
          CQConnectorInterface.AddToMissingFile("Download failed: " + this.nodePath);
        }
        
	    // Frame 0 of a fresh exception is this method, so the timing is logged under
	    // "RunInternal".
	    CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
      }
    }

    public void initExecutor()
      {
        m_executor.initCQExecutor();
      }

    /**
     * Polls every 10 ms until no task is running, then shuts down and waits in 5-second steps
     * until termination. Interrupts are swallowed in both loops, so this method returns only once
     * the executor has terminated.
     */
    public void exitExecutor()
    {
      while (CQTask.getConcurrentTasks().get() > 0) {
        try {
          Thread.sleep(10L);
        } catch (InterruptedException e) {
        }
      }
      m_executor.shutdown();
      while (!m_executor.isTerminated())
        try {
          m_executor.awaitTermination(5L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
    }

    public void SetLogging(boolean value)
    {
      CQConnectorUtil.m_enableLogging = value;
    }
    
  /**
   * Clamps the thread count to the range 1..100: 0 becomes 1, 250 becomes 100.
   */
  public void SetMaxThreads(int value)
  {
    CQConnectorUtil.WriteStackToLog("SETTING MAX THREADS VALUE TO: " + value);
	if (value < 1)
		MYTHREADS = 1;
	else if (value > 100)
		MYTHREADS = 100;
	else
		MYTHREADS = value;
  }


    public static String getStackTrace(Throwable t)
    {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      t.printStackTrace(pw);
      return sw.toString();
    }

    /**
     * Returns a snapshot array of the new-node paths. If toArray throws, the error is logged and
     * the array allocated before the call is returned; it is null only if the allocation itself
     * failed.
     */
    public static String[] GetNewNodeSetAsStringList()
  {
    String[] arrayString = null;
    try {
      arrayString = new String[m_newNodePathSet.size()];
      arrayString = (String[])m_newNodePathSet.toArray(arrayString);
      for (String s : arrayString)
        CQConnectorUtil.WriteStringToLog("GetNewNodeSetAsStringList: " + s + " ");
    }
    catch (Exception e)
    {
      CQConnectorUtil.WriteStackToLog(e);
      SetErrorMessage(e.getMessage());
    }
    return arrayString;
  }
    
    public void SetNodeNameHasInvalidCharsMsg(String msg){
    	CQConnectorUtil.SetNodeNameHasInvalidCharsMsg(msg);
    }

    /**
     * Returns the first dependent whose name contains depNodeName as a substring and whose
     * resolved path does not exist on the server. Returns null when every match exists.
     */
    public String CQGetMissingNodePath(String cmsSession, String nodePath, String depNodeName)
    {
      CQNode node = new CQNode(cmsSession, null, nodePath, MyHttpClient.GetUserID(cmsSession));

      for (String nodeName : node.getFmDependents()) {
        if (nodeName.contains(depNodeName))
        {
          String depNodePath = relativizeNodePath(nodePath.substring(0, nodePath.lastIndexOf("/") + 1), nodeName);
          if (!MyHttpClient.PathExists(cmsSession, depNodePath))
          {
            return depNodePath;
          }
        }
      }

      return null;
    }

    public boolean IsNodeIsCheckedOutByCurrentUser(String cmsSession, String nodePath)
    {
      CQConnectorUtil.WriteStringToLog("{IsNodeIsCheckedOutByCurrentUser} " + cmsSession + " " + nodePath);

      CQNode node = new CQNode(cmsSession, null, nodePath, MyHttpClient.GetUserID(cmsSession));

      CQConnectorUtil.WriteStringToLog("{IsNodeIsCheckedOutByCurrentUser} node" + node.getPath() + " is checkout value " + node.isCheckedOutByCurrentUser());

      return node.isCheckedOutByCurrentUser();
    }

    public boolean IsNodeIsCheckedOut(String cmsSession, String nodePath)
    {
      CQConnectorUtil.WriteStringToLog("{IsNodeIsCheckedOut} " + cmsSession + " " + nodePath);

      CQNode node = new CQNode(cmsSession, null, nodePath, MyHttpClient.GetUserID(cmsSession));

      CQConnectorUtil.WriteStringToLog("{IsNodeIsCheckedOut} node" + node.getPath() + " is checkout value " + node.isCheckedOut());

      return node.isCheckedOut();
    }

    public void SetMissingFileMessage(String message)
    {
      m_missingFileMessage = message;
    }

    public void SetExplicitLockUnlockMenus(boolean value)
  {
    CQConnectorUtil.m_enableExplicitLockUnlockMenus = value;
  }
  public boolean LockNode(String cmsSession, String nodePath)
  {
      try {
          CQConnectorUtil.WriteStringToLog("LockNode :: Customisation" + cmsSession + " " + nodePath);
    	String userId = MyHttpClient.GetUserID(cmsSession);
    	boolean ignoreLockTokens = CQShouldIgnoreLockTokens(cmsSession, nodePath);
        String lockToken = lockNode(cmsSession, nodePath, userId, ignoreLockTokens);
	    CQConnectorUtil.WriteStringToLog("LockNode :: lockToken " + lockToken);
	    // A null token means the lock was not obtained. When lock tokens are in use, the token is
	    // stored and written out only after a successful lock.
	    if (lockToken == null)
	      	return false;
  	    if (!ignoreLockTokens) {
		    appendLockToken(nodePath, lockToken, userId, nodePath);
			WriteTokenInfo(cmsSession, userId);
  	    }
      	return true;
      } catch (Exception e) {
        CQConnectorUtil.WriteStackToLog(e, nodePath);
        SetErrorMessage(e.getMessage());
      }
      return false;
  }
  public boolean UnlockNode(String cmsSession, String nodePath)
  {
      try {
      	CQConnectorUtil.WriteStringToLog("UnlockNode :: nodePath " + nodePath);
  	    String userId = MyHttpClient.GetUserID(cmsSession);
  	    boolean ignoreLockTokens = CQShouldIgnoreLockTokens(cmsSession, nodePath);
  	    List<String> tokens = !ignoreLockTokens ? getLockTokenInfo(cmsSession, userId) : new ArrayList<String>();
  	    CQConnectorUtil.WriteStringToLog("UnlockNode :: tokens " + CQConnectorUtil.ListToString(tokens));
  	    String token = null;
  	    if (!ignoreLockTokens) {
	  	    token = getTokenInfoFromList(cmsSession, nodePath, tokens);
		    CQConnectorUtil.WriteStringToLog("UnlockNode :: getTokenInfoFromList " + token);
		    // In token mode, no stored token for this path means false is returned without asking
		    // the server to unlock.
		    if (token == null)
		    	return false;
	  	    if (!unlockNode(cmsSession, nodePath, token, ignoreLockTokens))
	  	    	return false;
	        // After a token unlock the token is added to the node token list before the stored
	        // token info is removed. The local copy is made read-only in both modes.
	        CQNodeToken.GetNodeTokenList().add(new CQNodeToken(nodePath, token, userId, 0L));
		    CQConnectorUtil.makeLocalFileReadOnly(m_currentDir + nodePath);
	  	    CQConnectorUtil.WriteStringToLog("UnlockNode :: makeLocalFileReadOnly " + m_currentDir + nodePath);
    	    RemoveToken(cmsSession, userId);
		    return true;
  	    }
	    else {
	    	if (!unlockNode(cmsSession, nodePath, token, ignoreLockTokens))
		    	return false;
	    }
  	    CQConnectorUtil.WriteStringToLog("UnlockNode :: makeLocalFileReadOnly " + m_currentDir + nodePath);
	    CQConnectorUtil.makeLocalFileReadOnly(m_currentDir + nodePath);
	    
	    return true;
      } catch (Exception e) {
        CQConnectorUtil.WriteStackToLog(e, nodePath);
        SetErrorMessage(e.getMessage());
      }
      return false;
  }
  
  
  
  public String CQNodeGetServerPathFromLocalPath(String cmsSession, String localpath)
  {
      try
      {
          CQConnectorUtil.WriteStringToLog("CQNodeGetServerPathFromLocalPath: " + cmsSession+" "+ localpath);
          String basepath = CQConnectorUtil.getWorkingApplicationDir(cmsSession).getAbsolutePath();
          CQConnectorUtil.WriteStringToLog("CQNodeGetServerPathFromLocalPath: " + basepath);

          // The base directory is removed only when the local path is strictly longer and starts
          // with it; a path equal to the base is returned unchanged. Base "C:\w" and
          // "C:\w\a\b.xml" gives "/a/b.xml".
          if (localpath.length()> basepath.length())
          {
              localpath = localpath.startsWith(basepath) ? localpath.substring(basepath.length()) : localpath;
          }
          CQConnectorUtil.WriteStringToLog("CQNodeGetServerPathFromLocalPath: Got local path " + localpath);
          localpath=localpath.replace('\\', '/');
          CQConnectorUtil.WriteStringToLog("CQNodeGetServerPathFromLocalPath: Returning local path " + localpath);
          return localpath;
          
      }
      catch (Exception ex)
      {
          CQConnectorUtil.WriteStackToLog(ex,localpath);
          CQConnectorInterface.SetErrorMessage(ex.getMessage());
          return null;
      }
      
  }

  
    public String CQNodeGetLocalFilePath(String cmsSession, String nodePath) {
    	// Builds a local path from the working directory and the server path, with every slash
    	// turned into a backslash.
    	return (CQConnectorUtil.getWorkingApplicationDir(cmsSession) + nodePath).replace('/', '\\');
    }
    
    public String CQNodeGetLocalFilePathViewOnly(String cmsSession, String nodePath) {
    	return (CQConnectorUtil.getViewOnlyApplicationDir(cmsSession) + nodePath).replace('/', '\\');
    }
    
    
    public String CQGetReviewComments(String cmsSession, String filePath) {
    	String relativePath = getCmsFilePathFromFilePath(cmsSession, filePath);
	    // An empty relative path means the file is not under the user area, so the server is not
	    // called and the neutral default is returned. The review methods below follow the same
	    // rule.
	    if (relativePath.length() != 0)
	        return MyHttpClient.GetReviewComments(cmsSession, relativePath);
	    return "";
    }
    
    public String CQConvertUUIDToAbsolutePath(String cmsSession, String uuidPath) {
	    if (uuidPath.length() != 0)
	        return MyHttpClient.ConvertUUIDToAbsolutePath(cmsSession, uuidPath);
	    return "";
    }
    
    public boolean CQStartReviewComments(String cmsSession, String filePath) {
    	String relativePath = getCmsFilePathFromFilePath(cmsSession, filePath);
	    if (relativePath.length() != 0)
	        return MyHttpClient.StartReviewComments(cmsSession, relativePath);
	    return false;
    }

    public boolean CQAddReviewComment(String cmsSession, String filePath, String comment) {
    	String relativePath = getCmsFilePathFromFilePath(cmsSession, filePath);
	    if (relativePath.length() != 0)
	        return MyHttpClient.AddReviewComment(cmsSession, relativePath, comment);
	    return false;
    }

    public boolean CQAddReviewReply(String cmsSession, String filePath, String commentId, String reply) {
    	String relativePath = getCmsFilePathFromFilePath(cmsSession, filePath);
        if (relativePath.length() != 0)
            return MyHttpClient.AddReviewReply(cmsSession, relativePath, commentId, reply);
        return false;
    }
    
    public List <String> CQGetSearchResults(String cmsSession, String path, String query) {
        return MyHttpClient.GetSearchResults(cmsSession, path, query);
    }
    
    public int CQIsUnderReview(String cmsSession, String filePath) {
    	String relativePath = getCmsFilePathFromFilePath(cmsSession, filePath);
        if (relativePath.length() != 0)
            return MyHttpClient.IsUnderReview(cmsSession, relativePath);
        return 0;
    }
    
    public boolean CQCommentStatusChange(String cmsSession, String filePath, String commentId, String status) {
    	String relativePath = getCmsFilePathFromFilePath(cmsSession, filePath);
        if (relativePath.length() != 0)
            return MyHttpClient.CommentStatusChange(cmsSession, relativePath, commentId, status);
        return false;
    }
      
    public String CQGetServerURL(String cmsSession) {
    	return MyHttpClient.GetServerURL(cmsSession);
    }
    
    /**
     * Unlike the lock-token check, both true and false are cached per session, so the server is
     * asked once per session.
     */
    public static boolean CQIsCustomPackageInstalled(String cmsSession) {
    	HashMap <String, Boolean> map = CQConnectorUtil.m_sessionCustomPackageInstalledMap;
		if (map.containsKey(cmsSession))
			return map.get(cmsSession);
		boolean isInstalled = MyHttpClient.IsCustomPackageInstalled(cmsSession);
		map.put(cmsSession, isInstalled);
		return isInstalled;
    }
    
    /**
     * Compares dot-separated versions segment by segment, numerically at the first differing
     * segment, so "6.3" vs "6.10" gives -1 (3 < 10) rather than the string order. When one version
     * is a prefix of the other, the longer one is greater: "6.1" vs "6.1.0" gives -1. Equal
     * strings give 0. A non-numeric differing segment makes Integer.valueOf throw
     * NumberFormatException.
     */
    private static int versionCompare(String str1, String str2) {
	    String[] vals1 = str1.split("\\.");
	    String[] vals2 = str2.split("\\.");
	    int i = 0;
	    while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
	      i++;
	    }
	    if (i < vals1.length && i < vals2.length) {
	        int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
	        return Integer.signum(diff);
	    }
	    return Integer.signum(vals1.length - vals2.length);
    }
    
    /**
     * Only a true answer is cached per session. A false answer is not stored, so the server is
     * asked again on every call until it reports true.
     */
    public boolean CQShouldIgnoreLockTokens(String cmsSession, String path) {
    	HashMap <String, Boolean> map = CQConnectorUtil.m_sessionIgnoreLockTokensMap;
		if (map.containsKey(cmsSession))
			return map.get(cmsSession);
		boolean ignore = MyHttpClient.IsVersionAPIPackageInstalled(cmsSession, path);
		if (ignore)
			map.put(cmsSession, ignore);
		return ignore;
    }
    
    
    /**
     * Strips the session's user-area prefix, turns backslashes into slashes and rebuilds the path
     * from index 2 of the split. With a leading separator the split starts with an empty string:
     * user area "C:\U", file "C:\U\s\app\a.xml" gives "/s/app/a.xml", split ["", "s", "app",
     * "a.xml"], result "/app/a.xml". Returns "" when the file is outside the user area or nothing
     * follows the prefix.
     */
    private String getCmsFilePathFromFilePath(String cmsSession, String filePath){
    	if (filePath.startsWith(CQConnectorUtil.m_sessionUserAreaList.get(cmsSession))) {
    		String relativePath = filePath.substring(CQConnectorUtil.m_sessionUserAreaList.get(cmsSession).length());	    
    	if (relativePath.length() != 0) {
	        relativePath = relativePath.replace('\\', '/');
	        String[] folders = null;
	        folders = relativePath.split("/");
	        relativePath = "";
	        // the first two path segments are skipped
	        for (int i = 2; i < folders.length; i++) {
	          
	          relativePath += "/";
	          relativePath += folders[i];
	  	      }
		  	      
		  return relativePath;
		    }
    	}
    	return "";
    }

  
    public String GetCQApplicationDataDir()
    {
      CQConnectorUtil.WriteStringToLog("GetDefaultUserArea" + CQConnectorUtil.GetDefaultUserArea());
      return CQConnectorUtil.GetDefaultUserArea();
    }

    public void SetupProxySettings(String proxyType, String server, String port)
    {
      try {
        CQConnectorUtil.AlwaysWriteStringToLog("================================================================STARTING SESSION ================================================================================================");
        CQConnectorUtil.AlwaysWriteStringToLog("SetupProxySettings");
        CQConnectorUtil.AlwaysWriteStringToLog(proxyType);
        CQConnectorUtil.AlwaysWriteStringToLog(server);
        CQConnectorUtil.AlwaysWriteStringToLog(port);

        // A null or empty proxy type or server leaves the proxy settings untouched. Only a null
        // port defaults to "80"; an empty port is passed on as is.
        if ((proxyType == null) || (server == null)) {
          CQConnectorUtil.AlwaysWriteStringToLog("proxyType or server is null");
          return;
        }
        if ((proxyType.length() == 0) || (server.length() == 0)) {
          CQConnectorUtil.AlwaysWriteStringToLog("proxyType or server length =0");

          return;
        }
        if (port == null) {
          CQConnectorUtil.AlwaysWriteStringToLog("checking port");

          port = "80";
        }

        CQConnectorUtil.AlwaysWriteStringToLog("SetupProxySettings");

        CQConnectorUtil.AlwaysWriteStringToLog("proxyType  " + proxyType);
        CQConnectorUtil.AlwaysWriteStringToLog("server " + server);
        CQConnectorUtil.AlwaysWriteStringToLog("port " + port);

        MyHttpClient.SetProxyInfo(proxyType, server, port);
      } catch (Exception e) {
        CQConnectorUtil.WriteStackToLog(e);
      }
    }

    /**
     * Builds a name from the GMT date text, with spaces and colons removed, plus the epoch
     * milliseconds. It retries until no file of that name exists; the file itself is not created
     * here.
     */
    private String generateUniqueXmlFileName(String directory)
    {
      boolean success = false;
      String filename = "";
      while (!success) {
        long millis = System.currentTimeMillis();
        String datetime = new Date().toGMTString();
        datetime = datetime.replace(" ", "");
        datetime = datetime.replace(":", "");

        filename = directory + "\\" + datetime + "_" + millis + ".xml";
        CQConnectorUtil.WriteStringToLog(filename);
        File file = new File(filename);
        if (!file.exists()) {
          success = true;
        }
      }

      return filename;
    }
  }
