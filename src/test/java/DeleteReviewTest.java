/*
 * Deletes server nodes with and without their dependents, refuses deletes that meet a lock held by
 * another user, runs a review cycle on a local file path in custom package mode, and removes a
 * read-only local file.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

/** Job 28 (delete on the server), job 31 (review a file) and job 32 (delete a local file). */
public class DeleteReviewTest {

	static final String TOPICS = "/content/dam/guides/topics";

	@Test
	void deleteWithAndWithoutDependents() throws Exception {
		Aem.inBothModes(aem -> {
			assertTrue(aem.cq.CRXNodeDelete(aem.session, TOPICS + "/intro.dita", false));
			assertNull(aem.node(TOPICS + "/intro.dita"));
			assertNotNull(aem.node(TOPICS + "/install.dita"));
			// A lock by another user on one dependent blocks deleting the map with dependents, and
			// the map stays on the server.
			aem.node(TOPICS + "/glossary.dita").props.put("jcr:lockOwner", "bob");
			assertFalse(aem.cq.CRXNodeDelete(aem.session, "/content/dam/guides/user-guide.ditamap", true));
			assertTrue(aem.cq.GetErrorMessage().contains("Check file permissions, and lock status."), aem.cq.GetErrorMessage());
			assertNotNull(aem.node("/content/dam/guides/user-guide.ditamap"));
			aem.node(TOPICS + "/glossary.dita").props.remove("jcr:lockOwner");
			// Once unlocked, the same delete removes the map and every dependent, including the
			// shared warnings file in another folder.
			assertTrue(aem.cq.CRXNodeDelete(aem.session, "/content/dam/guides/user-guide.ditamap", true));
			assertNull(aem.node("/content/dam/guides/user-guide.ditamap"));
			assertNull(aem.node(TOPICS + "/install.dita"));
			assertNull(aem.node(TOPICS + "/glossary.dita"));
			assertNull(aem.node(DownloadTest.WARNINGS));
		});
	}

	@Test
	void lockedNodesStopADelete() throws Exception {
		Aem.in(false, aem -> {
			// CutIsNotAllowedOnNode looks below the folder: a lock on one topic inside turns it
			// true and makes deleting the folder fail.
			assertFalse(aem.cq.CutIsNotAllowedOnNode(aem.session, TOPICS));
			aem.node(TOPICS + "/install.dita").props.put("jcr:lockOwner", "bob");
			assertTrue(aem.cq.CutIsNotAllowedOnNode(aem.session, TOPICS));
			assertFalse(aem.cq.CRXNodeDelete(aem.session, TOPICS, false));
			assertTrue(aem.cq.GetErrorMessage().contains("Check permissions, and lock status."));
			assertNotNull(aem.node(TOPICS));
			aem.node(TOPICS + "/install.dita").props.remove("jcr:lockOwner");
			assertTrue(aem.cq.CRXNodeDelete(aem.session, TOPICS, false));
			assertNull(aem.node(TOPICS));
		});
	}

	@Test
	void reviewAFile() throws Exception {
		Aem.in(true, aem -> {
			String local = aem.local("/content/dam/guides/user-guide.ditamap").getPath();
			// Review state is looked up from the local path in the working folder: 0 before a
			// review starts, 1 after.
			assertEquals(0, aem.cq.CQIsUnderReview(aem.session, local));
			assertTrue(aem.cq.CQStartReviewComments(aem.session, local));
			assertEquals(1, aem.cq.CQIsUnderReview(aem.session, local));
			assertTrue(aem.cq.CQAddReviewComment(aem.session, local, "Shorten the title"));
			// Replies and status changes address a comment by its number as a string; the first
			// comment added is "1", and a number with no comment gives false.
			assertTrue(aem.cq.CQAddReviewReply(aem.session, local, "1", "Done"));
			assertTrue(aem.cq.CQCommentStatusChange(aem.session, local, "1", "resolved"));
			String comments = aem.cq.CQGetReviewComments(aem.session, local);
			assertTrue(comments.contains("\"comment\":\"Shorten the title\"") && comments.contains("\"reply\":\"Done\"") && comments.contains("\"status\":\"resolved\""), comments);
			assertFalse(aem.cq.CQAddReviewReply(aem.session, local, "7", "No such comment"));
			// A local path with no server node, or one outside the working folder, cannot start a
			// review; comments for the outside path come back as "".
			assertFalse(aem.cq.CQStartReviewComments(aem.session, aem.local("/content/dam/none.dita").getPath()));
			assertFalse(aem.cq.CQStartReviewComments(aem.session, "/tmp/elsewhere/a.dita"));
			assertEquals("", aem.cq.CQGetReviewComments(aem.session, "/tmp/elsewhere/a.dita"));
		});
	}

	@Test
	void deleteLocalFile() throws Exception {
		File f = Aem.write(new File(System.getenv("TEMP"), "local.dita"), "x");
		// Made read-only so the test shows DeleteLocalFile removes such a file anyway.
		f.setReadOnly();
		CQConnectorInterface.DeleteLocalFile(f.getPath(), "plain");
		assertFalse(f.exists());
	}
}
