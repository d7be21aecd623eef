/*
 * Checks the report files the connector writes: checked-out nodes under a folder, version history
 * with labels, direct and full dependents, and metadata and property dumps. The helpers count
 * substrings and pick one node element by name, so assertions work on the raw text without parsing
 * it.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Jobs 7 to 10: checked-out files, versions, dependents, metadata and properties. */
public class ShowTest {

	static final String MAP = "/content/dam/guides/user-guide.ditamap";
	static final String TOPICS = "/content/dam/guides/topics/";

	static int count(String text, String part) {
		// A limit of -1 keeps trailing empty pieces, so a match at the very end still counts. For
		// example, "a<node " split on "<node " gives two pieces, which is one match.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	/** The node element of the XML whose name attribute is the given one. */
	static String element(String xml, String name) {
		// The name is quoted so that dots match literally. No match gives the empty string, which
		// then fails the contains checks.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<node [^>]*name=\"" + java.util.regex.Pattern.quote(name) + "\"[^>]*>").matcher(xml);
		return m.find() ? m.group() : "";
	}

	@Test
	void checkedOutFilesUnderAFolder() throws Exception {
		Aem.in(false, aem -> {
			assertTrue(aem.cq.LockNode(aem.session, TOPICS + "intro.dita"));
			// One node is locked through this session and another is given a different owner. The
			// report lists both, with a flag showing whose lock each is.
			aem.node(MAP).props.put("jcr:lockOwner", "bob");
			String xml = Aem.read(aem.cq.CRXNodeShowCheckout(aem.session, "/content/dam/guides"));
			assertEquals(2, count(xml, "<node "), xml);
			assertTrue(element(xml, "intro.dita").contains("isCheckedOutByCurrentUser=\"True\""), xml);
			assertTrue(element(xml, "user-guide.ditamap").contains("isCheckedOutByCurrentUser=\"False\""), xml);
			assertNull(aem.cq.CRXNodeShowCheckout(aem.session, "/content/dam/none"));
		});
	}

	@Test
	void versionsWithLabels() throws Exception {
		Aem.inBothModes(aem -> {
			aem.cq.addVersionLabelWebdav(aem.session, MAP, "Release1");
			String xml = Aem.read(aem.cq.CRXNodeShowVersion(aem.session, MAP));
			assertTrue(xml.contains("version=\"latest\""), xml);
			assertTrue(xml.contains("version=\"1.0\""), xml);
			// In custom-package mode, the label read back is "Initial version" rather than the
			// label added over WebDAV.
			assertTrue(xml.contains("versionlabel=\"" + (aem.custom ? "Initial version" : "Release1") + "\""), xml);
			assertNull(aem.cq.CRXNodeShowVersion(aem.session, MAP + ".none"));
		});
	}

	@Test
	void dependentsOneLevelAndAll() throws Exception {
		Aem.inBothModes(aem -> {
			assertTrue(aem.cq.CRXNodeContainsFMDependents(aem.session, MAP));
			String all = Aem.read(aem.cq.CRXNodeShowDependents(aem.session, MAP, true));
			for (String topic : Arrays.asList("intro.dita", "install.dita", "glossary.dita"))
				assertEquals(1, count(all, "serverpath=\"" + TOPICS + topic + "\""), all);
			// The full report reaches the warnings file as well, and names each path once, four
			// nodes in all.
			assertEquals(1, count(all, "serverpath=\"" + DownloadTest.WARNINGS + "\""), all);
			assertEquals(4, count(all, "<node "), all);
			// One-level dependents are checked only in plain mode, where the map has two.
			if (!aem.custom) {
				String direct = Aem.read(aem.cq.CRXNodeShowDependents(aem.session, MAP, false));
				assertEquals(2, count(direct, "<node "), direct);
			}
		});
	}

	@Test
	void missingDependent() throws Exception {
		Aem.inBothModes(aem -> {
			// Points the map at a dependent with no node. The report shows the missing-file
			// message as that dependent's server path, and only the missing name resolves through
			// CQGetMissingNodePath.
			aem.node(MAP + "/jcr:content").props.put("fmDependents", Arrays.asList("topics/intro.dita", "topics/lost.dita"));
			aem.cq.SetMissingFileMessage("(not on the server)");
			assertEquals(TOPICS + "lost.dita", aem.cq.CQGetMissingNodePath(aem.session, MAP, "lost"));
			assertNull(aem.cq.CQGetMissingNodePath(aem.session, MAP, "intro"));
			String xml = Aem.read(aem.cq.CRXNodeShowDependents(aem.session, MAP, false));
			assertTrue(xml.contains("name=\"lost.dita\" serverpath=\"(not on the server)\""), xml);
		});
	}

	@Test
	void metadataAndProperties() throws Exception {
		Aem.in(false, aem -> {
			aem.node(MAP + "/jcr:content/metadata").props.put("dc:title", "User Guide");
			assertTrue(Aem.read(aem.cq.CRXNodeShowMetadata(aem.session, MAP)).contains("\"dc:title\":\"User Guide\""));
			String props = Aem.read(aem.cq.CRXNodeShowProperties(aem.session, MAP));
			assertTrue(props.contains("\"jcr:uuid\":\"" + aem.node(MAP).props.get("jcr:uuid") + "\""), props);
			assertNull(aem.cq.CRXNodeShowMetadata(aem.session, "/home/users"));
			assertNull(aem.cq.CRXNodeShowProperties(aem.session, MAP + ".none"));
		});
	}
}
