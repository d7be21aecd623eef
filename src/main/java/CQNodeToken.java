/**
 * Holds one node's path, lock token and user id, together with either a file modification time or
 * a file path; the constructor taking a time leaves filePath null, and the one taking a path sets
 * the time to 0. One static set shared by all callers collects such tokens, read through
 * GetNodeTokenList and emptied by ClearNodeTokenList.
 */
public class CQNodeToken {
	
	private final String nodePath;
	private final String lockToken;
	private final String userId;
	private long fileModTime;
	private final String filePath;
	
	private static ConcurrentHashSet<CQNodeToken>  m_lockTokenList = 
			new ConcurrentHashSet<CQNodeToken>() ;
	
	CQNodeToken(String nodePath, 
			   String lockToken, 
			   String userId,
			   long fileModTime) {
		this.nodePath = nodePath;
		this.lockToken = lockToken;
		this.userId = userId;

		setFileModTime(fileModTime);

		this.filePath = null;
	}
	
	CQNodeToken(String nodePath, 
			   String lockToken, 
			   String userId,
			   String filePath) {
		this.nodePath = nodePath;
		this.lockToken = lockToken;
		this.userId = userId;
		this.filePath = filePath;

		setFileModTime(0);
	}	

	public String getNodePath() { return nodePath; }
	public String getLockToken() { return lockToken; }
	public String getUserId() { return userId; }
	public long getFileModTime() { return fileModTime; }
	public String getFilePath() { return filePath; }
	public void setFileModTime(long fileModTime) { this.fileModTime = fileModTime; }
	
	public static ConcurrentHashSet<CQNodeToken> GetNodeTokenList()
	{
		return m_lockTokenList;
	}
	
	public static void ClearNodeTokenList()
	{
		m_lockTokenList.clear();
	}
		
}
