/**
 * A node marked by CQMarkNodeForOperation: its local file, how it is to be fetched, and whether the
 * current pass has handled it yet.
 */
public class CQFileCache {

	private final String cmsSession;
	private final String filePath;
	private final boolean readOnly;
	private final boolean withDeps;
	private boolean visited = false;

	public CQFileCache(String cmsSession, String filePath, boolean readOnly, boolean withDeps) {
		this.cmsSession = cmsSession;
		this.filePath = filePath;
		this.readOnly = readOnly;
		this.withDeps = withDeps;
	}

	public String getFilePath() { return filePath; }
	public boolean isReadOnly() { return readOnly; }
	public boolean withDeps() { return withDeps; }
	public boolean isVisited() { return visited; }
	public void setVisited(boolean visited) { this.visited = visited; }
}
