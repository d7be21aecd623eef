import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

/**
 * Test helper: starts a stand-in AEM server (stubs/) on 127.0.0.1 with the seed, and opens a real
 * CQConnectorInterface session on it the way the calling program does. The session is named after
 * the mode, since the connector caches the mode per session name.
 */
public class Aem {

	public static final File SEED = new File("stubs/seed");

	public final AemStandIn server;
	public final String session;
	public final boolean custom;
	public final CQConnectorInterface cq = new CQConnectorInterface();

	static {
		new File(System.getenv("TEMP")).mkdirs();
		new File(System.getenv("APPDATA")).mkdirs();
	}

	public Aem(boolean customPackage) throws IOException {
		this(customPackage, customPackage);
	}

	/** versionApi without customPackage: a server with only the version-control servlet. */
	public Aem(boolean customPackage, boolean versionApi) throws IOException {
		server = new AemStandIn(0, SEED, customPackage, versionApi);
		session = customPackage ? "custom" : versionApi ? "versionapi" : "plain";
		custom = customPackage;
	}

	public static Aem open(boolean customPackage) throws IOException {
		return open(customPackage, customPackage);
	}

	public static Aem open(boolean customPackage, boolean versionApi) throws IOException {
		Aem aem = new Aem(customPackage, versionApi);
		FileUtils.deleteQuietly(aem.workDir());
		if (!aem.login("admin", "admin"))
			throw new IllegalStateException(aem.cq.GetErrorMessage());
		return aem;
	}

	public interface Job {
		void run(Aem aem) throws Exception;
	}

	/** Runs the job on a new stand-in and session, which it closes afterwards. */
	public static void in(boolean customPackage, Job job) throws Exception {
		Aem aem = open(customPackage);
		try {
			job.run(aem);
		} finally {
			aem.close();
		}
	}

	/** Runs the job in custom package mode, then in plain mode. */
	public static void inBothModes(Job job) throws Exception {
		in(true, job);
		in(false, job);
	}

	public String url() {
		return "http://127.0.0.1:" + server.port() + "/crx/server";
	}

	public boolean login(String user, String password) {
		return cq.CreateCRXSession(session, url(), user, password, "crx.default", "", "", "NO", false, false, false, false);
	}

	/** The session's working folder, where checked-out and downloaded files land. */
	public File workDir() {
		return new File(CQConnectorUtil.GetDefaultUserArea(), session);
	}

	public File local(String serverPath) {
		return new File(workDir(), serverPath);
	}

	public static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	public static String read(String path) throws IOException {
		return read(new File(path));
	}

	public static File write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		f.setWritable(true);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** The owner's write bit (the tests may run as root, for whom canWrite is always true). */
	public static boolean writable(File f) throws IOException {
		return Files.getPosixFilePermissions(f.toPath()).contains(java.nio.file.attribute.PosixFilePermission.OWNER_WRITE);
	}

	public AemStandIn.Node node(String path) {
		return server.find(path);
	}

	public void close() {
		cq.CRXSessionLogout(session);
		server.stop();
	}
}
