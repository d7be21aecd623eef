/*
 * Drives checkout, cancel, marked-file operations and explicit locks on the seeded map and the
 * files it pulls in. Each step is checked on both sides: the lock owner on the server node, and
 * the owner's write bit on the local file. A checkout locks as admin and leaves the file writable,
 * a cancel unlocks and makes it read-only. Most tests run in both package modes, and
 * ClearProcessedCacheForConnector is called between passes over the same files.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 19 (check out), job 20 (cancel a checkout), job 21 (marked files) and job 22 (explicit locks). */
public class CheckoutTest {

	static final String MAP = "/content/dam/guides/user-guide.ditamap";
	static final String TOPICS = "/content/dam/guides/topics/";
	/**
	 * The map plus the four files a checkout with dependents is expected to lock.
	 */
	static final List<String> ALL = Arrays.asList(MAP, TOPICS + "intro.dita", TOPICS + "install.dita", TOPICS + "glossary.dita", DownloadTest.WARNINGS);

	/**
	 * Lock owner on the server node; null when unlocked.
	 */
	static String owner(Aem aem, String path) {
		return aem.node(path).prop("jcr:lockOwner");
	}

	@Test
	void checkoutAndCancel() throws Exception {
		Aem.inBothModes(aem -> {
			String local = aem.cq.CRXNodeCheckout(aem.session, MAP, false, true);
			assertEquals(aem.local(MAP).getPath(), local);
			assertTrue(Aem.writable(new File(local)));
			assertEquals("admin", owner(aem, MAP));
			assertNull(owner(aem, TOPICS + "intro.dita"));
			assertTrue(aem.cq.CRXNodeCancelCheckout(aem.session, MAP, false, false));
			assertNull(owner(aem, MAP));
			assertFalse(Aem.writable(new File(local)));

			aem.cq.ClearProcessedCacheForConnector();
			// The second argument true takes dependents as well, yet the returned path is still
			// the map's.
			assertEquals(local, aem.cq.CRXNodeCheckout(aem.session, MAP, true, true));
			for (String path : ALL)
				assertEquals("admin", owner(aem, path), aem.session + " " + path);
			assertTrue(aem.cq.CRXNodeCancelCheckout(aem.session, MAP, true, false));
			for (String path : ALL)
				assertNull(owner(aem, path), aem.session + " " + path);
			assertFalse(Aem.writable(aem.local(DownloadTest.WARNINGS)));

			// Locks intro.dita as another user directly on the server node, so the next checkout
			// gives null and an alert naming the file.
			aem.node(TOPICS + "intro.dita").props.put("jcr:lockOwner", "bob");
			aem.cq.ClearProcessedCacheForConnector();
			assertNull(aem.cq.CRXNodeCheckout(aem.session, TOPICS + "intro.dita", false, true));
			assertTrue(aem.cq.GetMissingFileAlert().contains("File is already checked out by other user: " + TOPICS + "intro.dita"));
			// A path with no node also gives null.
			assertNull(aem.cq.CRXNodeCheckout(aem.session, TOPICS + "none.dita", false, true));
		});
	}

	@Test
	void cancelKeepsChangedFiles() throws Exception {
		Aem.in(false, aem -> {
			aem.cq.CRXNodeCheckout(aem.session, MAP, true, true);
			File intro = aem.local(TOPICS + "intro.dita");
			Aem.write(intro, "changed");
			// The future timestamp makes the local copy newer than the node, so cancelling with
			// the last argument true keeps both its text and its lock while the map itself is
			// unlocked.
			intro.setLastModified(System.currentTimeMillis() + 60000);
			assertTrue(aem.cq.CRXNodeCancelCheckout(aem.session, MAP, true, true));
			assertNull(owner(aem, MAP));
			assertEquals("admin", owner(aem, TOPICS + "intro.dita"));
			assertEquals("changed", Aem.read(intro));
		});
	}

	@Test
	void markedFiles() throws Exception {
		Aem.inBothModes(aem -> {
			// Marked with readOnly true and withDeps false, then fetched together by
			// CQDownloadAllNodes.
			aem.cq.CQMarkNodeForOperation(aem.session, TOPICS + "intro.dita", true, false);
			aem.cq.CQMarkNodeForOperation(aem.session, TOPICS + "glossary.dita", true, false);
			assertTrue(aem.cq.CQDownloadAllNodes(aem.session));
			DownloadTest.assertSeeded(aem.local(TOPICS + "intro.dita"), "guides/topics/intro.dita");
			DownloadTest.assertSeeded(aem.local(TOPICS + "glossary.dita"), "guides/topics/glossary.dita");

			// Called before each new set of marks; a single mark on a path with no node makes the
			// whole download report false.
			aem.cq.ClearRenterantData();
			aem.cq.CQMarkNodeForOperation(aem.session, TOPICS + "none.dita", true, false);
			assertFalse(aem.cq.CQDownloadAllNodes(aem.session));

			aem.cq.ClearRenterantData();
			aem.cq.CQMarkNodeForOperation(aem.session, MAP, false, true);
			// A marked path may use backslash separators; with the map marked for dependents, all
			// five files end up locked.
			aem.cq.CQMarkNodeForOperation(aem.session, (TOPICS + "glossary.dita").replace('/', '\\'), false, false);
			assertTrue(aem.cq.CQCheckoutAndDownloadAllNodes(aem.session, true));
			for (String path : ALL)
				assertEquals("admin", owner(aem, path), aem.session + " " + path);
			assertTrue(Aem.writable(aem.local(TOPICS + "glossary.dita")));
			aem.cq.ClearProcessedCacheForConnector();
			// With the last argument false the cancel releases every lock and leaves glossary.dita
			// read-only.
			assertTrue(aem.cq.CQCancelCheckoutAllNodes(aem.session, true, false));
			for (String path : ALL)
				assertNull(owner(aem, path), aem.session + " " + path);
			assertFalse(Aem.writable(aem.local(TOPICS + "glossary.dita")));
		});
	}

	@Test
	void explicitLocks() throws Exception {
		Aem.inBothModes(aem -> {
			try {
				assertTrue(aem.cq.LockNode(aem.session, MAP));
				assertTrue(aem.cq.UnlockNode(aem.session, MAP));
				assertTrue(aem.cq.LockNode(aem.session, TOPICS + "intro.dita"));
				assertEquals("admin", owner(aem, TOPICS + "intro.dita"));
				assertTrue(aem.cq.UnlockNode(aem.session, TOPICS + "intro.dita"));
				assertNull(owner(aem, TOPICS + "intro.dita"));
				// A lock owned by another user makes LockNode return false.
				aem.node(MAP).props.put("jcr:lockOwner", "bob");
				assertFalse(aem.cq.LockNode(aem.session, MAP));

				// With explicit lock menus on, checkout still returns the local path but leaves
				// the node unlocked.
				aem.cq.SetExplicitLockUnlockMenus(true);
				assertEquals(aem.local(TOPICS + "install.dita").getPath(), aem.cq.CRXNodeCheckout(aem.session, TOPICS + "install.dita", false, true));
				assertNull(owner(aem, TOPICS + "install.dita"));
			} finally {
				// Reset even when an assertion fails.
				aem.cq.SetExplicitLockUnlockMenus(false);
			}
		});
	}
}
