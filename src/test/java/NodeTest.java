/*
 * Checks single-node queries in both package modes, lock state, parent lookup, the mapping between
 * server and local paths, and the eviction order of InMemoryCache. Each job gets a new server and
 * session from Aem, so node properties changed here, such as a lock owner, do not carry into other
 * tests.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

/** Job 4 (ask about one node), job 5 (ask about the server) and job 6 (server and local paths). */
public class NodeTest {

	static final String MAP = "/content/dam/guides/user-guide.ditamap";
	static final String TOPIC = "/content/dam/guides/topics/glossary.dita";

	@Test
	void questionsAboutOneNode() throws Exception {
		Aem.inBothModes(aem -> {
			CQConnectorInterface cq = aem.cq;
			String s = aem.session;
			assertTrue(cq.CRXIsNode(s, MAP));
			assertFalse(cq.CRXIsNode(s, MAP + ".none"));
			assertTrue(cq.PathExist(s, "/content/dam/guides"));
			assertFalse(cq.PathExist(s, "/content/dam/none"));
			assertTrue(cq.CRXNodeHasUUIDProperty(s, MAP));
			assertFalse(cq.CRXNodeHasUUIDProperty(s, "/content/dam/guides"));
			assertTrue(cq.CRXNodeContainsFMDependents(s, MAP));
			assertFalse(cq.CRXNodeContainsFMDependents(s, TOPIC));
			assertTrue(cq.CQNodeSupportsDamAsset(s, MAP));
			assertTrue(cq.CRXIsNodeDamAsset(s, "/content/dam/guides"));
			assertFalse(cq.CRXIsNodeDamAsset(s, "/home/users"));
			assertTrue(CQConnectorInterface.IsNodeDamAsset("dam:Asset"));
			assertFalse(CQConnectorInterface.IsNodeDamAsset("nt:folder"));
			assertEquals("/content/dam/guides/topics", cq.CQGetParentNode(s, TOPIC));
			// The parent of /home/users comes back as the path itself, and a path that does not
			// exist gives null rather than a guessed parent.
			assertEquals("/home/users", cq.CQGetParentNode(s, "/home/users"));
			assertNull(cq.CQGetParentNode(s, "/content/dam/none/x.dita"));

			// Lock state is read before and after LockNode, so the same session must see its own
			// lock straight away.
			assertFalse(cq.IsNodeIsCheckedOut(s, TOPIC));
			assertTrue(cq.LockNode(s, TOPIC));
			assertTrue(cq.IsNodeIsCheckedOut(s, TOPIC));
			assertTrue(cq.IsNodeIsCheckedOutByCurrentUser(s, TOPIC));
			// Putting jcr:lockOwner directly on the server node makes the map appear locked by
			// another user, without opening a second session.
			aem.node(MAP).props.put("jcr:lockOwner", "bob");
			assertTrue(cq.IsNodeIsCheckedOut(s, MAP));
			assertFalse(cq.IsNodeIsCheckedOutByCurrentUser(s, MAP));
		});
	}

	@Test
	void questionsAboutTheServer() throws Exception {
		Aem.inBothModes(aem -> {
			assertEquals("http://127.0.0.1:" + aem.server.port(), aem.cq.CQGetServerURL(aem.session));
			assertEquals(aem.custom, CQConnectorInterface.CQIsCustomPackageInstalled(aem.session));
			assertEquals(aem.custom, aem.cq.CQShouldIgnoreLockTokens(aem.session, MAP));
		});
	}

	@Test
	void serverAndLocalPaths() throws Exception {
		Aem.in(true, aem -> {
			CQConnectorInterface cq = aem.cq;
			// Checked-out, check-in and local paths all resolve to the same file under the
			// session's working folder. View-only copies go to a sibling folder named with a
			// _viewOnly suffix.
			String local = aem.local(MAP).getPath();
			assertEquals(local, cq.CQNodeGetLocalFilePath(aem.session, MAP));
			assertEquals(local, cq.CQNodeGetCheckedOutFilePath(aem.session, MAP));
			assertEquals(local, cq.CMSNodeCheckinGetNode(aem.session, MAP));
			assertNull(cq.CMSNodeCheckinGetNode(aem.session, "/content/dam/none.dita"));
			assertEquals(new File(aem.workDir().getPath() + "_viewOnly", MAP).getPath(), cq.CQNodeGetLocalFilePathViewOnly(aem.session, MAP));
			assertEquals(MAP, cq.CQNodeGetServerPathFromLocalPath(aem.session, local));
		});
	}

	/** A full cache makes room by dropping its oldest entry, so the newest answers stay. */
	@Test
	void fullCacheDropsItsOldestEntry() {
		// The static TTLs are saved so the finally block can restore them, because later tests
		// share CQConnectorUtil's statics.
		Integer single = CQConnectorUtil.SingleLevelTTL, multi = CQConnectorUtil.MultiLevelTTL;
		// A TTL of 0 would expire an entry as soon as the clock ticks.
		CQConnectorUtil.SingleLevelTTL = CQConnectorUtil.MultiLevelTTL = 60000;
		try {
			InMemoryCache cache = new InMemoryCache(2);
			for (String path : new String[] { "/a", "/b", "/c" }) {
				// Each path is first referred and then answered. With a capacity of 2, adding /c
				// drops /a, the oldest, while /b stays.
				cache.refer(path, "uri");
				cache.UpdateQueueObjectWithResponse(path, "uri", true, null);
			}
			assertNotNull(cache.refer("/b", "uri"));
			assertNull(cache.refer("/a", "uri"));
		} finally {
			CQConnectorUtil.SingleLevelTTL = single;
			CQConnectorUtil.MultiLevelTTL = multi;
		}
	}
}
