/*
 * Checks in or uploads one local file as a task run through CQTask. RunInternal maps the file to a
 * repository path relative to curDirPath. If no node exists there, it creates the parent folders
 * and uploads the file. If the node exists, it checks it in only when the current user holds the
 * checkout or the lock menu is disabled; otherwise it may record the file as missing.
 */
import java.io.File;
import java.net.URLDecoder;
import java.util.List;

public class CheckinOrUploadTask extends CQTask
{
	private final String cmsSession;
	private final String versionLabel;
	private final CQFileNode fileNode;
	private final String userId;
	private final String curDirPath;
	private final boolean isDAM;
	private final boolean ignoreLockTokens;
	/**
	 * Passed unchanged to ExecuteCheckin together with ignoreLockTokens.
	 */
	private final List<String> lockTokenInfos;

	public CheckinOrUploadTask(String cmsSession, CQFileNode file, String versionLabel, String userId, String curDirPath, boolean isDAM, List<String> lockTokenInfos, boolean ignoreLockTokens)
	{
		super("CheckinOrUploadTask");
		this.cmsSession = cmsSession;
		this.fileNode = file;
		this.versionLabel = versionLabel;
		this.userId = userId;
		this.curDirPath = curDirPath;
		this.isDAM = isDAM;
		this.lockTokenInfos = lockTokenInfos;
		this.ignoreLockTokens = ignoreLockTokens;
	}
	
	@Override
	public void RunInternal()
	{
		String nodePath = null;
		String localFilePath = null;
		try
		{
			// "%" and "+" are escaped so that the URLDecoder.decode call before checkin gives back
			// the original path; "a+b%.xml" becomes "a%2bb%25.xml".
			localFilePath =  fileNode.getFile().replaceAll("%","%25").replaceAll("\\+", "%2b");
			CQConnectorUtil.WriteStringToLog(new StringBuilder("localFilePath: ").append(localFilePath).toString());
			// The working folder is escaped the same way, so a "%" or "+" in its name still matches.
			nodePath = CQConnectorUtil.getRelativePath(localFilePath, curDirPath.replaceAll("%","%25").replaceAll("\\+", "%2b"), File.separator);
			CQConnectorUtil.WriteStringToLog(new StringBuilder("CHECKIN getRelativePath: ").append(nodePath).toString());
			// A null, empty or ".."-prefixed relative path means the file is not under curDirPath,
			// so it is reported and skipped.
			if(nodePath == null || nodePath.isEmpty() || nodePath.startsWith(".."))
			{
				CQConnectorUtil.WriteStringToLog("CHECKIN nodePath empty: ");
				CQConnectorInterface.AddToMissingFile(new StringBuilder("Checkin failed (Cannot resolve node): ").append(localFilePath).toString());
				return;
			}
			nodePath = nodePath.replace('\\', '/');
			CQNode cqNode = new CQNode(cmsSession, null, nodePath, userId);
			CQConnectorUtil.WriteStringToLog("CHECKIN got cq node: ");
			if(!cqNode.exists())
			{
				CQConnectorUtil.WriteStringToLog("CHECKIN got cq node: this is upload");
				// For "topics/a.dita" the parent is "topics" and the name is "a.dita". A path
				// without "/" makes substring(0, -1) throw, which the
				// StringIndexOutOfBoundsException handler reports.
				String parent = CQConnectorInterface.EnsureExist(cmsSession, isDAM, nodePath.substring(0, nodePath.lastIndexOf('/')));
				CQConnectorUtil.WriteStringToLog(new StringBuilder("CHECKIN got cq node: this is parent").append(parent).toString());
				// A null parent uploads nothing and sets no message.
				if(parent != null)
				{
					cqNode.setComment(versionLabel);
					CQNode parentNode = new CQNode(cmsSession, null, parent, userId);
					String nodeName = nodePath.substring(nodePath.lastIndexOf('/') + 1);
					CQConnectorUtil.WriteStringToLog("  {uploadAllNodesContent} upload single file", localFilePath);
					CQConnectorInterface.uploadSingleNode(cmsSession, parentNode, localFilePath, nodeName, fileNode.getDependents().toArray(new String[fileNode.getDependents().size()]), userId, false, null);
					CQConnectorUtil.WriteStringToLog("  {uploadAllNodesContent} upload single file", localFilePath, true);
				}
			}
			else
			{
				CQConnectorUtil.WriteStringToLog("CHECKIN got cq node: this is checkin");
				// Checkin goes ahead when the node is checked out by this user or the lock menu is
				// disabled. Otherwise the file is added to the missing list only if
				// GetCheckInWithDep is on.
				if(!cqNode.isCheckedOutByCurrentUser() && !CQConnectorUtil.IsLockUnLockMenuDisabled())
				{
					if(cqNode.isCheckedOut())
					{
						CQConnectorUtil.WriteStringToLog(" user is not the owner add to missing file",localFilePath);
						if(CQConnectorUtil.GetCheckInWithDep())
							CQConnectorInterface.AddToMissingFile(localFilePath);
					}
					else if(!cqNode.isCheckedOut())
					{
						CQConnectorUtil.WriteStringToLog("File is not checked out anymore",localFilePath);
						if(CQConnectorUtil.GetCheckInWithDep())
							CQConnectorInterface.AddToMissingFile(localFilePath);
					}
				}
				else 
				{
					String[] dependents = fileNode.getDependents().toArray(new String[fileNode.getDependents().size()]);
					localFilePath =URLDecoder.decode(localFilePath, "UTF-8");
					CQConnectorUtil.WriteStringToLog("  {uploadAllNodesContent} Upload Content", nodePath);
					// A checkin failure is only logged here; it never reaches SetErrorMessage, and
					// the closing log line still runs.
					try
					{
						CQConnectorInterface.ExecuteCheckin(cmsSession, cqNode, localFilePath, cqNode.getPath(), versionLabel, dependents, lockTokenInfos, ignoreLockTokens);
					}
					catch(Exception e)
					{
						CQConnectorUtil.WriteStackToLog(e);
					}
					CQConnectorUtil.WriteStringToLog("  {uploadAllNodesContent} Upload Content", nodePath, true);
				}
			}
		}
		catch(StringIndexOutOfBoundsException e)
		{
			// The message reads "null cannot be resolved." when the failure came before localFilePath was set.
			CQConnectorInterface.SetErrorMessage(localFilePath + " cannot be resolved.");
		}
		catch(Exception e)
		{
			// Any other exception is logged and its message is passed on as the task's error.
			CQConnectorUtil.WriteStackToLog(e);
			CQConnectorInterface.SetErrorMessage(e.getMessage());
		}

	}
}
