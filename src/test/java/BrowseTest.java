/*
 * Browses folders of the seeded server in plain mode through GetChildrenNode, which returns the
 * path of an XML file that the test reads. It checks the name, type and filetype attributes, that
 * a locked map offers the download-dependents menu, that sorted children ignore case, and that the
 * DAM-only filter hides the other children of /content.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Job 3: browse a folder, with the DAM-only filter and sorting. */
public class BrowseTest {

	/**
	 * Pulls the name attribute of every <node> opening tag in document order, so the listed order
	 * can be asserted; other attributes may come before name inside the tag.
	 */
	static List<String> names(String xml) {
		List<String> names = new ArrayList<>();
		Matcher m = Pattern.compile("<node [^>]*name=\"([^\"]*)\"").matcher(xml);
		while (m.find())
			names.add(m.group(1));
		return names;
	}

	@Test
	void childrenSortedAndFiltered() throws Exception {
		Aem.in(false, aem -> {
			try {
				String xml = Aem.read(aem.cq.GetChildrenNode(aem.session, "/content/dam/guides"));
				assertTrue(xml.contains("name=\"user-guide.ditamap\"") && xml.contains("type=\"File\"") && xml.contains("filetype=\"ditamap\""), xml);
				assertTrue(xml.contains("name=\"topics\"") && xml.contains("type=\"Folder\""), xml);
				assertTrue(aem.cq.LockNode(aem.session, "/content/dam/guides/user-guide.ditamap"));
				xml = Aem.read(aem.cq.GetChildrenNode(aem.session, "/content/dam/guides"));
				assertTrue(ShowTest.element(xml, "user-guide.ditamap").contains("showDownloadDepMenu=\"True\""), xml);

				// Names of mixed case, added beside the three seeded topics, so the expected order
				// shows that case is ignored: Omega falls between mid and zeta.
				for (String name : new String[] { "zeta", "Alpha", "mid", "beta", "Omega", "delta" })
					assertNotNull(aem.cq.CRXAddFolder(aem.session, "/content/dam/guides/topics", name, true));
				aem.cq.SetSortChildren(true);
				assertEquals(Arrays.asList("Alpha", "beta", "delta", "glossary.dita", "install.dita", "intro.dita", "mid", "Omega", "zeta"),
						names(Aem.read(aem.cq.GetChildrenNode(aem.session, "/content/dam/guides/topics"))));

				assertNotNull(aem.cq.CRXAddFolder(aem.session, "/content", "site", true));
				aem.cq.SetShowDamFilesOnly(true, "/content/dam");
				assertEquals(Arrays.asList("dam"), names(Aem.read(aem.cq.GetChildrenNode(aem.session, "/content"))));
				// A path with no node gives null, not an XML file.
				assertNull(aem.cq.GetChildrenNode(aem.session, "/content/dam/none"));
			} finally {
				// Both settings are reset even when an assertion fails.
				aem.cq.SetShowDamFilesOnly(false, null);
				aem.cq.SetSortChildren(false);
			}
		});
	}
}
