/*
 * Checks in files named by an XML list of local paths in three server setups: custom package with
 * version API, plain, and version API alone. It verifies uploaded content, released locks,
 * read-only local files, the new-node set and where the label is kept, then downloads an older
 * version and the latest one. Further tests cover a file outside the working folder, a session
 * name holding '+', simultaneous package queries, and labelling a version directly.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Job 26 (check in changed and new files), job 27 (label a version), job 18 (download an older version). */
public class CheckinTest {

	static final String MAP = "/content/dam/guides/user-guide.ditamap";
	static final String NEW = "/content/dam/guides/topics/new.dita";

	/**
	 * Follows the node's jcr:versionHistory property, whose value is joined as a path segment
	 * below jcr:versionStorage, to a named child of that history such as 1.1.
	 */
	static AemStandIn.Node version(Aem aem, String path, String name) {
		return aem.node("/jcr:system/jcr:versionStorage/" + aem.node(path).prop("jcr:versionHistory") + "/" + name);
	}

	/**
	 * A label is a property of the history's jcr:versionLabels node; its value is compared with a
	 * version's jcr:uuid to tell which version it names.
	 */
	static String label(Aem aem, String path, String label) {
		return version(aem, path, "jcr:versionLabels").prop(label);
	}

	@Test
	void checkinChangedAndNewFiles() throws Exception {
		// Each pair is {customPackage, versionApi} for Aem.open, giving sessions named custom,
		// plain and versionapi.
		boolean[][] modes = { { true, true }, { false, false }, { false, true } };
		for (boolean[] mode : modes) {
			Aem aem = Aem.open(mode[0], mode[1]);
			try {
				File map = new File(aem.cq.CRXNodeCheckout(aem.session, MAP, false, true));
				Aem.write(map, "<map><title>Changed</title></map>");
				File added = Aem.write(aem.local(NEW), "<topic id=\"new\"/>");
				// The list gives the new file before the changed map, both as full local paths.
				File xml = Aem.write(new File(System.getenv("TEMP"), "checkin.xml"), "<files><node>" + added + "</node><node>" + map + "</node></files>");
				aem.cq.CRXNodeCheckin(aem.session, xml.getPath(), "Release2", MAP);

				assertEquals("<map><title>Changed</title></map>", new String(aem.node(MAP).data, "UTF-8"), aem.session);
				assertEquals("<topic id=\"new\"/>", new String(aem.node(NEW).data, "UTF-8"), aem.session);
				assertNull(aem.node(MAP).prop("jcr:lockOwner"), aem.session);
				assertFalse(Aem.writable(map));
				// The new-node set is read through a static call, not through the session.
				assertTrue(Arrays.asList(CQConnectorInterface.GetNewNodeSetAsStringList()).contains(MAP));
				// With the custom package the label text becomes the comment of the new version
				// 1.1; otherwise it becomes a label whose value is 1.1's uuid.
				if (mode[0])
					assertEquals("Release2", version(aem, MAP, "1.1").prop("comment"));
				else
					assertEquals(version(aem, MAP, "1.1").prop("jcr:uuid"), label(aem, MAP, "Release2"), aem.session);

				// An older version lands beside the local file with _ and the version name
				// appended, e.g. user-guide.ditamap_1.0 holding the seed text; "latest" gives the
				// text just checked in, and an unknown version gives null.
				String old = aem.cq.CRXNodeDownloadVersion(aem.session, MAP, "1.0");
				assertEquals(aem.local(MAP).getPath() + "_1.0", old);
				DownloadTest.assertSeeded(new File(old), "guides/user-guide.ditamap");
				assertEquals("<map><title>Changed</title></map>", Aem.read(aem.cq.CRXNodeDownloadVersion(aem.session, MAP, "latest")));
				assertNull(aem.cq.CRXNodeDownloadVersion(aem.session, MAP, "9.9"));
			} finally {
				aem.close();
			}
		}
	}

	@Test
	void fileOutsideTheWorkingFolder() throws Exception {
		Aem.in(false, aem -> {
			// A file in TEMP lies outside the session's working folder, so no server node can be
			// derived from its path.
			File outside = Aem.write(new File(System.getenv("TEMP"), "outside.dita"), "x");
			File xml = Aem.write(new File(System.getenv("TEMP"), "checkin.xml"), "<files><node>" + outside + "</node></files>");
			aem.cq.CRXNodeCheckin(aem.session, xml.getPath(), "L", MAP);
			assertTrue(aem.cq.GetMissingFileAlert().contains("Checkin failed (Cannot resolve node)"));

			// A first file with no path relative to the working folder is reported, and the rest is checked in.
			File map = new File(aem.cq.CRXNodeCheckout(aem.session, MAP, false, true));
			Aem.write(map, "<map><title>After unresolved</title></map>");
			xml = Aem.write(new File(System.getenv("TEMP"), "checkin.xml"), "<files><node>outside.dita</node><node>" + map + "</node></files>");
			aem.cq.CRXNodeCheckin(aem.session, xml.getPath(), "L", MAP);
			// The alert quotes the unresolved entry exactly as the list wrote it.
			assertTrue(aem.cq.GetMissingFileAlert().contains("Checkin failed (Cannot resolve node): outside.dita"));
			assertEquals("<map><title>After unresolved</title></map>", new String(aem.node(MAP).data, "UTF-8"));
		});
	}

	/** A session whose working folder name holds "+" checks in like any other. */
	@Test
	void workingFolderNameWithPlus() throws Exception {
		Aem.in(false, aem -> {
			// A second session on the same server; its name becomes its working folder name.
			assertTrue(aem.cq.CreateCRXSession("prod+1", aem.url(), "admin", "admin", "crx.default", "", "", "NO", false, false, false, false));
			File map = new File(aem.cq.CRXNodeCheckout("prod+1", MAP, false, true));
			Aem.write(map, "<map><title>Plus</title></map>");
			File xml = Aem.write(new File(System.getenv("TEMP"), "checkin.xml"), "<files><node>" + map + "</node></files>");
			aem.cq.CRXNodeCheckin("prod+1", xml.getPath(), "L", MAP);
			assertEquals("<map><title>Plus</title></map>", new String(aem.node(MAP).data, "UTF-8"));
			// Only this extra session is logged out here; Aem.in closes the main one.
			aem.cq.CRXSessionLogout("prod+1");
		});
	}

	/** Check-in tasks that ask for the package at the same moment must all be told it is there. */
	@Test
	void packageAnswerForSimultaneousCheckins() throws Exception {
		// Custom package mode, so every query should answer true.
		Aem.in(true, aem -> {
			java.util.concurrent.atomic.AtomicInteger wrong = new java.util.concurrent.atomic.AtomicInteger();
			for (int i = 0; i < 200; i++) {
				// The barrier releases both threads together so the two IsCustomPackageInstalled
				// calls overlap; 200 rounds give the overlap many chances.
				java.util.concurrent.CyclicBarrier together = new java.util.concurrent.CyclicBarrier(2);
				Runnable ask = () -> {
					try {
						together.await();
					} catch (Exception e) {
					}
					if (!MyHttpClient.IsCustomPackageInstalled(aem.session))
						wrong.incrementAndGet();
				};
				// One query runs on a new thread and one on the test thread; join waits for the
				// other before the next round.
				Thread other = new Thread(ask);
				other.start();
				ask.run();
				other.join();
			}
			// A false answer in any round fails the test.
			assertEquals(0, wrong.get());
		});
	}

	@Test
	void labelAVersion() throws Exception {
		// In plain mode, addVersionLabel with false puts L1 on the base version 1.0.
		Aem plain = Aem.open(false);
		try {
			plain.cq.addVersionLabel(plain.session, MAP, "L1", false);
			assertEquals(version(plain, MAP, "1.0").prop("jcr:uuid"), label(plain, MAP, "L1"));
		} finally {
			plain.close();
		}
		// Server with only the version-control servlet: addVersionLabel is called with true, and
		// addVersionLabelHttp on a path with no node must neither throw nor disturb L2 naming 1.0.
		Aem versionApi = Aem.open(false, true);
		try {
			versionApi.cq.addVersionLabel(versionApi.session, MAP, "L2", true);
			versionApi.cq.addVersionLabelHttp(versionApi.session, MAP + ".none", "L3");
			assertEquals(version(versionApi, MAP, "1.0").prop("jcr:uuid"), label(versionApi, MAP, "L2"));
		} finally {
			versionApi.close();
		}
	}
}
