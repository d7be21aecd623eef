/*
 * Creates folders, uploads files with their dependents from an XML list of local paths, and
 * uploads to several target folders, checking what lands on the server. Problems with single
 * files, such as a refused name, a lock held by another user or a local file that is gone, are
 * reported in the missing-file alert instead of failing the upload. Per-target reports are looked
 * up by a local file path. The last test races two threads on CQErrorHandling.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CyclicBarrier;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/** Job 23 (create a folder), job 24 (upload files with dependents), job 25 (upload to several folders). */
public class UploadTest {

	/**
	 * Source files live under TEMP and are deleted before each upload test, so leftovers from an
	 * earlier run cannot join the list.
	 */
	static final File SRC = new File(System.getenv("TEMP"), "upload-src");

	static String file(String name, String text) throws Exception {
		return Aem.write(new File(SRC, name), text).getPath();
	}

	@Test
	void createFolder() throws Exception {
		Aem.in(false, aem -> {
			try {
				assertEquals("/content/dam/guides/new folder", aem.cq.CRXAddFolder(aem.session, "/content/dam/guides", "new folder", true));
				assertEquals("sling:OrderedFolder", aem.node("/content/dam/guides/new folder").type);
				// A second create with true fails with "Folder already exists"; with false, the
				// existing path comes back instead.
				assertNull(aem.cq.CRXAddFolder(aem.session, "/content/dam/guides", "new folder", true));
				assertTrue(aem.cq.GetErrorMessage().contains("Folder already exists"));
				assertEquals("/content/dam/guides/new folder", aem.cq.CRXAddFolder(aem.session, "/content/dam/guides", "new folder", false));
				assertNull(aem.cq.CRXAddFolder(aem.session, "/content/dam/none", "x", false));

				// With this setting, a name containing a space is refused and one containing a
				// hyphen is accepted.
				aem.cq.SetAllowedChar(2, "-_");
				assertNull(aem.cq.CRXAddFolder(aem.session, "/content/dam/guides", "bad name", true));
				assertFalse(aem.cq.GetNodeInternalErrorStatus());
				assertEquals("/content/dam/guides/good-name", aem.cq.CRXAddFolder(aem.session, "/content/dam/guides", "good-name", true));
				assertTrue(aem.cq.GetNodeInternalErrorStatus());
			} finally {
				aem.cq.SetAllowedChar(0, null);
			}
		});
	}

	@Test
	void uploadFilesWithDependents() throws Exception {
		Aem.inBothModes(aem -> {
			FileUtils.deleteQuietly(SRC);
			try {
				String book = file("manual.book", "book");
				String ch1 = file("chapters/ch1.fm", "chapter one");
				String ch2 = file("chapters/ch2.fm", "chapter two");
				String bad = file("chapters/bad name.fm", "bad");
				String locked = file("locked.fm", "old text");
				assertNotNull(aem.cq.CRXAddFolder(aem.session, "/content/dam", "uploads", true));
				// Uploads locked.fm once, then gives it another lock owner and changes the local
				// text. The later upload must leave "old text" on the server and report the lock.
				assertEquals("/content/dam/uploads/locked.fm", aem.cq.CRXUploadFile(aem.session, "/content/dam/uploads", xml("<node>" + locked + "</node>")));
				aem.node("/content/dam/uploads/locked.fm").props.put("jcr:lockOwner", "bob");
				file("locked.fm", "new text");

				aem.cq.SetAllowedChar(2, "-_");
				aem.cq.SetNodeNameHasInvalidCharsMsg("invalid characters");
				aem.cq.SetNodeIsLockedMsg(" is locked");
				// One list holds the book with both chapters as dependents, a name with a space,
				// the locked file and a path that does not exist. The book's server path is the
				// result.
				String result = aem.cq.CRXUploadFile(aem.session, "/content/dam/uploads", xml("<node>" + book + "<dep>chapters/ch1.fm</dep><dep>chapters/ch2.fm</dep></node>"
						+ "<node>" + ch1 + "</node><node>" + ch2 + "</node><node>" + bad + "</node><node>" + locked + "</node><node>" + SRC + "/gone.fm</node>"));
				assertEquals("/content/dam/uploads/manual.book", result);
				assertEquals("chapter one", new String(aem.node("/content/dam/uploads/chapters/ch1.fm").data, "UTF-8"));
				assertEquals("chapter two", new String(aem.node("/content/dam/uploads/chapters/ch2.fm").data, "UTF-8"));
				assertEquals(Arrays.asList("chapters/ch1.fm", "chapters/ch2.fm"), aem.node(result + "/jcr:content").props.get("fmDependents"));
				assertTrue(aem.node(result).mixins.contains("mix:lockable"));
				assertEquals("old text", new String(aem.node("/content/dam/uploads/locked.fm").data, "UTF-8"));
				assertNull(aem.node("/content/dam/uploads/chapters/bad name.fm"));
				String alert = aem.cq.GetMissingFileAlert();
				// Each alert line ends with "\n". The invalid-name message sits in parentheses
				// after the path, the lock message is appended as given, and a missing file is
				// listed by its local path.
				assertTrue(alert.contains("/content/dam/uploads/chapters/bad name.fm (invalid characters)\n"), alert);
				assertTrue(alert.contains("/content/dam/uploads/locked.fm is locked\n"), alert);
				assertTrue(alert.contains(SRC + "/gone.fm\n"), alert);
				assertFalse(aem.cq.GetNodeInternalErrorStatus());
				// A target folder that does not exist makes the whole upload return null.
				assertNull(aem.cq.CRXUploadFile(aem.session, "/content/dam/none", xml("<node>" + ch1 + "</node>")));

				// A dependent beside its main file in a folder whose name holds "%" and "+".
				String main = file("50%+off/m.book", "m");
				String beside = file("50%+off/t.fm", "t");
				// t.fm is resolved against the main file's folder, whose name holds % and +, and
				// its contents arrive intact.
				assertEquals("/content/dam/uploads/m.book", aem.cq.CRXUploadFile(aem.session, "/content/dam/uploads", xml("<node>" + main + "<dep>t.fm</dep></node><node>" + beside + "</node>")));
				assertEquals("t", new String(aem.node("/content/dam/uploads/t.fm").data, "UTF-8"));
			} finally {
				aem.cq.SetAllowedChar(0, null);
			}
		});
	}

	static String xml(String nodes) throws Exception {
		return Aem.write(new File(SRC, "upload.xml"), "<files>" + nodes + "</files>").getPath();
	}

	@Test
	void uploadToSeveralFolders() throws Exception {
		Aem aem = Aem.open(true);
		FileUtils.deleteQuietly(SRC);
		try {
			String one = file("one.fm", "one");
			String two = file("two.fm", "two");
			String bad = file("bad name.fm", "bad");
			aem.cq.SetAllowedChar(2, "-_");
			// Nodes without a target attribute are reported under the preceding node, as gone.fm
			// in one.fm's alert shows. two.fm has its own target and an empty list.
			String result = aem.cq.CRXUploadFolder(aem.session, xml("<node target=\"/content/dam/guides\">" + one + "</node><node>" + SRC + "/gone.fm</node><node>" + bad + "</node>"
					+ "<node target=\"/content/dam/guides/topics\">" + two + "</node>"));
			assertNotNull(result);
			assertEquals("one", new String(aem.node("/content/dam/guides/one.fm").data, "UTF-8"));
			assertEquals("two", new String(aem.node("/content/dam/guides/topics/two.fm").data, "UTF-8"));
			assertTrue(aem.cq.GetMissingFileAlert(one).contains(SRC + "/gone.fm\n"));
			assertFalse(aem.cq.IsMissingFileListEmpty(one));
			assertTrue(aem.cq.IsMissingFileListEmpty(two));
			assertFalse(aem.cq.GetNodeInternalErrorStatus(one));
			assertTrue(aem.cq.GetNodeInternalErrorStatus(two));
		} finally {
			aem.cq.SetAllowedChar(0, null);
			aem.close();
		}
	}

	static void together(Runnable both) throws Exception {
		// A barrier of two releases the main thread and one other at the same moment, so both call
		// the action as close together as possible. An interrupted await is ignored, and the
		// action still runs.
		CyclicBarrier barrier = new CyclicBarrier(2);
		Runnable run = () -> {
			try {
				barrier.await();
			} catch (Exception e) {
			}
			both.run();
		};
		Thread other = new Thread(run);
		other.start();
		run.run();
		other.join();
	}

	/** Upload tasks that report the first count, message or file of one target at the same moment are all kept. */
	@Test
	void perTargetReportsFromSimultaneousTasks() throws Exception {
		// Runs 300 rounds with a new CQErrorHandling and a new target each time, so every report
		// is that target's first and the race gets many chances.
		for (int i = 0; i < 300; i++) {
			CQErrorHandling reports = new CQErrorHandling();
			reports.Initialize();
			String target = "/target" + i;
			together(() -> reports.IncrementCount(target));
			together(() -> reports.AddErrorMessage(Thread.currentThread().getName(), target));
			together(() -> reports.AddToStringList(Thread.currentThread().getName() + ";", target));
			assertEquals(2, reports.GetCount(target));
			// There are two threads with distinct names, so splitting the messages on newlines,
			// and the list items on their ';', yields one piece per thread.
			assertEquals(2, reports.GetErrorMessage(target).split("\n").length);
			assertEquals(2, reports.GetStringListAsString(target).split(";").length);
		}
	}
}
