import java.util.ArrayList;

/**
 * A local file with the paths of its dependents, as handed to upload and check-in.
 */
public class CQFileNode {

	private final String file;
	private final ArrayList<String> dependents;

	public CQFileNode(String file, ArrayList<String> dependents) {
		this.file = file;
		this.dependents = dependents;
	}

	public String getFile() { return file; }
	public ArrayList<String> getDependents() { return dependents; }
}
