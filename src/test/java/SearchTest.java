/*
 * Exercises lookup by GUID, full-text search, advanced search driven by preference and query XML
 * files in TEMP, and search through the custom package. Results come back either as XML files,
 * whose node names BrowseTest.names extracts, or as lists of server paths. A search with no hits
 * gives null or an empty list.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** Job 11 (GUID to path), job 12 (full-text search), job 13 (advanced search), job 14 (fmdita search). */
public class SearchTest {

	static final String TOPICS = "/content/dam/guides/topics/";

	@Test
	void guidToPath() throws Exception {
		Aem.in(true, aem -> {
			assertEquals(TOPICS + "intro.dita", aem.cq.CQConvertUUIDToAbsolutePath(aem.session, "GUID-e2ba0e9c-ccff-4f50-9c5d-ae95a8468940"));
			// The GUID may carry a leading slash and a .dita suffix and still resolve to the same
			// topic.
			assertEquals(TOPICS + "install.dita", aem.cq.CQConvertUUIDToAbsolutePath(aem.session, "/GUID-9c4d3b2a-1f0e-4d5c-8b7a-6e5f4d3c2b1a.dita"));
			assertNull(aem.cq.CQConvertUUIDToAbsolutePath(aem.session, "GUID-unknown"));
		});
	}

	@Test
	void fullTextInAFolder() throws Exception {
		Aem.in(false, aem -> {
			String xml = Aem.read(aem.cq.CRXNodeShowResult(aem.session, "/content/dam/guides", "run the installer"));
			assertEquals(Collections.singletonList("install.dita"), BrowseTest.names(xml));
			// A file path is also accepted as the search root. The two matching topics come back
			// in name order.
			xml = Aem.read(aem.cq.CRXNodeShowResult(aem.session, TOPICS + "intro.dita", "Archive"));
			assertEquals(Arrays.asList("glossary.dita", "install.dita"), BrowseTest.names(xml));
			assertNull(aem.cq.CRXNodeShowResult(aem.session, "/content/dam/guides", "nowhere to be found"));
		});
	}

	@Test
	void advancedSearchWithLifestyleTag() throws Exception {
		Aem.in(false, aem -> {
			File pref = Aem.write(new File(System.getenv("TEMP"), "searchPreference.xml"),
					"<Preferences><FmDocuments><Type label=\"DITA\" mimetypes=\"application/xml\"/></FmDocuments>"
							+ "<Lifestyle><Tag label=\"Sports\" mimetypes=\"lifestyle:sports\"/><Tag label=\"Travel\" mimetypes=\"lifestyle:travel\"/></Lifestyle></Preferences>");
			File mirror = new File(System.getenv("TEMP"), "advanceSearch.xml");
			// Reading the preferences writes the mirror file, which must hold the Lifestyle group
			// that the tag query below refers to by label.
			assertTrue(aem.cq.CQReadPreference(pref.getPath(), mirror.getPath()));
			assertTrue(Aem.read(mirror).contains("<Lifestyle>"));
			// Only intro.dita is tagged lifestyle:sports, so it is the one hit for the Sports
			// label, which the preference maps to that tag.
			aem.node(TOPICS + "intro.dita/jcr:content/metadata").props.put("cq:tags", Arrays.asList("lifestyle:sports"));

			File query = Aem.write(new File(System.getenv("TEMP"), "query.xml"),
					"<AdvanceSearch><Path path=\"/content/dam/guides\"/><Tags><Lifestyle><Entry label=\"Sports\"/></Lifestyle></Tags></AdvanceSearch>");
			assertEquals(Collections.singletonList("intro.dita"), BrowseTest.names(Aem.read(aem.cq.CQAdvanceSearchQueryExec(aem.session, query.getPath()))));
			Aem.write(query, "<AdvanceSearch><Path path=\"/content/dam/guides\"/></AdvanceSearch>");
			// With no filters, every asset under the folder matches, four in all.
			assertEquals(4, BrowseTest.names(Aem.read(aem.cq.CQAdvanceSearchQueryExec(aem.session, query.getPath()))).size());
			// A date range that no node's modification falls within yields null. A query file that
			// does not exist also yields null.
			Aem.write(query, "<AdvanceSearch><Path path=\"/content/dam/guides\"/><DateModified from=\"2000-01-01\" to=\"2000-12-31\"/></AdvanceSearch>");
			assertNull(aem.cq.CQAdvanceSearchQueryExec(aem.session, query.getPath()));
			assertNull(aem.cq.CQAdvanceSearchQueryExec(aem.session, new File(System.getenv("TEMP"), "none.xml").getPath()));
		});
	}

	@Test
	void searchThroughThePackage() throws Exception {
		Aem.in(true, aem -> {
			assertEquals(Collections.singletonList(TOPICS + "install.dita"), aem.cq.CQGetSearchResults(aem.session, "/content/dam/guides", "run the installer"));
			// Besides plain text, the package search matches the token audienceFM_SEPexpert on
			// install.dita only, and the novice token matches nothing.
			assertEquals(Collections.singletonList(TOPICS + "install.dita"), aem.cq.CQGetSearchResults(aem.session, "/content/dam/guides", "audienceFM_SEPexpert"));
			assertTrue(aem.cq.CQGetSearchResults(aem.session, "/content/dam/guides", "audienceFM_SEPnovice").isEmpty());
		});
	}
}
