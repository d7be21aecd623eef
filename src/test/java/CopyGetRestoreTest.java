/*
 * Copies and moves DAM nodes through the connector and fetches a node object for a path, against
 * the seeded server. The restore test instead builds a Jackrabbit TransientRepository on disk,
 * makes two versions of one node and has CQNodeRestoreVersion bring back the first.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.version.VersionManager;

import org.apache.commons.io.FileUtils;
import org.apache.jackrabbit.core.TransientRepository;
import org.junit.jupiter.api.Test;

/** Job 29 (copy or move a node), CRXGetNode (job 4) and job 30 (restore a version through a JCR session). */
public class CopyGetRestoreTest {

	@Test
	void copyAndMove() throws Exception {
		Aem.in(true, aem -> {
			String src = "/content/dam/guides/topics/install.dita";
			assertTrue(aem.cq.CRXCopyNode(aem.session, src, "/content/dam/guides/install-copy.dita", false));
			assertNotNull(aem.node(src));
			assertArrayEquals(aem.node(src).data, aem.node("/content/dam/guides/install-copy.dita").data);
			// Last argument true moves: the copy's old path is gone while install.dita itself is
			// untouched.
			assertTrue(aem.cq.CRXCopyNode(aem.session, "/content/dam/guides/install-copy.dita", "/content/dam/moved.dita", true));
			assertNull(aem.node("/content/dam/guides/install-copy.dita"));
			assertArrayEquals(aem.node(src).data, aem.node("/content/dam/moved.dita").data);
			// A missing source fails, and the error message names its path.
			assertFalse(aem.cq.CRXCopyNode(aem.session, "/content/dam/none.dita", "/content/dam/x.dita", false));
			assertTrue(aem.cq.GetErrorMessage().contains("/content/dam/none.dita"));
		});
	}

	@Test
	void getNode() throws Exception {
		Aem.in(false, aem -> {
			// CRXGetNode is static and returns Object: a CQNode for an existing path, null for a
			// missing one.
			Object node = CQConnectorInterface.CRXGetNode(aem.session, "/content/dam/guides/user-guide.ditamap");
			assertEquals("/content/dam/guides/user-guide.ditamap", ((CQNode) node).getPath());
			assertNull(CQConnectorInterface.CRXGetNode(aem.session, "/content/dam/guides/none.dita"));
		});
	}

	@Test
	void restoreVersionThroughJcrSession() throws Exception {
		File dir = new File("target/jcr-repository");
		// Deleting the folder first makes each run start from an empty repository.
		FileUtils.deleteQuietly(dir);
		TransientRepository repository = new TransientRepository(dir);
		Session session = repository.login(new SimpleCredentials("admin", "admin".toCharArray()));
		try {
			Node node = session.getRootNode().addNode("doc");
			// The mixin lets the node be checked in as versions.
			node.addMixin("mix:versionable");
			node.setProperty("text", "first");
			session.save();
			VersionManager versions = session.getWorkspace().getVersionManager();
			// Keeps the name of the version holding "first"; the later checkin records "second" as
			// the current state.
			String first = versions.checkin("/doc").getName();
			versions.checkout("/doc");
			node.setProperty("text", "second");
			session.save();
			versions.checkin("/doc");

			CQConnectorInterface cq = new CQConnectorInterface();
			// Restoring by that name puts "first" back; an unknown version name gives false.
			assertTrue(cq.CQNodeRestoreVersion(session, "/doc", first));
			assertEquals("first", session.getNode("/doc").getProperty("text").getString());
			assertFalse(cq.CQNodeRestoreVersion(session, "/doc", "no-such-version"));
		} finally {
			// The session is logged out before the repository shuts down.
			session.logout();
			repository.shutdown();
		}
	}
}
