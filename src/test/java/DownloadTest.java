/*
 * Downloads single files, opens a map read-only with its dependents, and downloads with
 * dependents, in both package modes, comparing local files with their seed files. It also checks
 * that a newer local file survives under a German default locale, that a download which cannot be
 * written is reported, and that a dependent with no node lands in the missing-file alert.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Locale;

import org.junit.jupiter.api.Test;

/** Job 15 (download read-only), job 16 (open with dependents read-only), job 17 (download with dependents). */
public class DownloadTest {

	static final String MAP = "/content/dam/guides/user-guide.ditamap";
	static final String TOPICS = "/content/dam/guides/topics/";
	static final String WARNINGS = "/content/dam/shared/warnings.dita";

	/**
	 * The seed path is relative to stubs/seed; the texts must match exactly.
	 */
	static void assertSeeded(File local, String seedPath) throws Exception {
		assertTrue(local.isFile(), local.getPath());
		assertEquals(Aem.read(new File(Aem.SEED, seedPath)), Aem.read(local));
	}

	@Test
	void downloadReadOnly() throws Exception {
		Aem.inBothModes(aem -> {
			String path = aem.cq.CRXNodeDownload(aem.session, TOPICS + "intro.dita");
			assertEquals(aem.local(TOPICS + "intro.dita").getPath(), path);
			assertSeeded(new File(path), "guides/topics/intro.dita");
			assertFalse(Aem.writable(new File(path)));
			assertNull(aem.cq.CRXNodeDownload(aem.session, TOPICS + "none.dita"));

			// A local file newer than the node is kept, whatever the default locale.
			aem.node(TOPICS + "glossary.dita/jcr:content").props.put("jcr:lastModified", "Mon Jan 05 2026 10:00:00 GMT+0000");
			// The local file is stamped an hour ago, and the test expects that to count as newer
			// than the node's jcr:lastModified text, so the download must keep "kept".
			File kept = Aem.write(aem.local(TOPICS + "glossary.dita"), "kept");
			kept.setLastModified(System.currentTimeMillis() - 3600000);
			Locale before = Locale.getDefault();
			// Under a German default the English day and month names in the node's date would not
			// parse with a locale-dependent format, so the comparison must not rely on the
			// default.
			Locale.setDefault(Locale.GERMANY);
			try {
				aem.cq.CRXNodeDownload(aem.session, TOPICS + "glossary.dita");
			} finally {
				// Restores the default locale even if the download throws.
				Locale.setDefault(before);
			}
			assertEquals("kept", Aem.read(kept));

			// A download that cannot be written is reported, not taken for a success.
			Aem.write(aem.local("/content/dam/shared"), "a file where the folder belongs");
			// A plain file sits where the shared folder belongs, so warnings.dita cannot be
			// written and an alert is expected.
			aem.cq.CRXNodeDownload(aem.session, WARNINGS);
			assertTrue(aem.cq.GetMissingFileAlert().contains("Download failed: " + WARNINGS), aem.cq.GetMissingFileAlert());
		});
	}

	@Test
	void openReadOnlyWithDependents() throws Exception {
		Aem.inBothModes(aem -> {
			try {
				// Read-only opens with dependents go to a sibling folder named after the working
				// folder plus _viewOnly, removed first.
				File viewOnly = new File(aem.workDir().getPath() + "_viewOnly");
				org.apache.commons.io.FileUtils.deleteQuietly(viewOnly);
				// Two threads fetch the dependents; the finally block puts 40 back.
				aem.cq.SetMaxThreads(2);
				String path = aem.cq.CRXNodeOpenReadOnly(aem.session, MAP, true);
				assertEquals(new File(viewOnly, MAP).getPath(), path);
				assertSeeded(new File(viewOnly, TOPICS + "intro.dita"), "guides/topics/intro.dita");
				assertSeeded(new File(viewOnly, TOPICS + "install.dita"), "guides/topics/install.dita");
				assertSeeded(new File(viewOnly, TOPICS + "glossary.dita"), "guides/topics/glossary.dita");
				assertSeeded(new File(viewOnly, WARNINGS), "shared/warnings.dita");

				// With level-one resolution and no dependents flag, the map lands in the working
				// folder read-only, install.dita is fetched and glossary.dita is not.
				aem.cq.setResolveLevelOneDep(true);
				assertEquals(aem.local(MAP).getPath(), aem.cq.CRXNodeOpenReadOnly(aem.session, MAP, false));
				assertSeeded(aem.local(TOPICS + "install.dita"), "guides/topics/install.dita");
				assertFalse(aem.local(TOPICS + "glossary.dita").exists());
				assertFalse(Aem.writable(aem.local(MAP)));
				assertNull(aem.cq.CRXNodeOpenReadOnly(aem.session, TOPICS + "none.dita", false));
			} finally {
				aem.cq.setResolveLevelOneDep(false);
				aem.cq.SetMaxThreads(40);
			}
		});
	}

	@Test
	void downloadWithDependentsGuidNamedOrNot() throws Exception {
		Aem.inBothModes(aem -> {
			// Names intro.dita's dependents relative to its folder: install.dita exists and
			// lost.dita does not, so lost.dita is reported as missing while warnings.dita still
			// arrives.
			aem.node(TOPICS + "intro.dita/jcr:content").props.put("fmDependents", java.util.Arrays.asList("install.dita", "lost.dita"));
			assertEquals(aem.local(TOPICS + "intro.dita").getPath(), aem.cq.CRXNodeDownloadDependents(aem.session, TOPICS + "intro.dita", false));
			assertSeeded(aem.local(TOPICS + "install.dita"), "guides/topics/install.dita");
			assertSeeded(aem.local(WARNINGS), "shared/warnings.dita");
			assertFalse(aem.cq.IsMissingFileListEmpty());
			assertTrue(aem.cq.GetMissingFileAlert().contains(TOPICS + "lost.dita"), aem.cq.GetMissingFileAlert());
			// With true, local files are named by GUID instead of node name, and the map and
			// intro.dita both land in /content/dam/guides under those names.
			String guidPath = aem.cq.CRXNodeDownloadDependents(aem.session, MAP, true);
			assertEquals(aem.local("/content/dam/guides/GUID-5a0c1d2e-7b3f-4c8a-9e61-0d2f3b4a5c6d.ditamap").getPath(), guidPath);
			assertSeeded(new File(guidPath), "guides/user-guide.ditamap");
			assertSeeded(aem.local("/content/dam/guides/GUID-e2ba0e9c-ccff-4f50-9c5d-ae95a8468940.dita"), "guides/topics/intro.dita");
			assertNull(aem.cq.CRXNodeDownloadDependents(aem.session, TOPICS + "none.dita", false));
		});
	}
}
