/*
 * Runs the example program's main against a custom-package server. It checks that the topic named
 * by its GUID, and one of its dependents, arrive in the aemserver working folder with the same
 * text as the seed files.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/** Job 33: the example program against the stand-in. */
public class ExampleTest {

	@Test
	void exampleDownloadsTheGuidTopicWithItsDependents() throws Exception {
		Aem aem = new Aem(true);
		File topics = new File(CQConnectorUtil.GetDefaultUserArea(), "aemserver/content/dam/guides/topics");
		// Earlier downloads are removed first, so the reads below can only see files written by
		// this run.
		FileUtils.deleteQuietly(topics);
		try {
			CQConnectorTest.main(new String[] { aem.url() });
			File topic = new File(topics, "GUID-e2ba0e9c-ccff-4f50-9c5d-ae95a8468940.dita");
			File dependent = new File(topics, "GUID-9c4d3b2a-1f0e-4d5c-8b7a-6e5f4d3c2b1a.dita");
			assertEquals(Aem.read(new File(Aem.SEED, "guides/topics/intro.dita")), Aem.read(topic));
			assertEquals(Aem.read(new File(Aem.SEED, "guides/topics/install.dita")), Aem.read(dependent));
		} finally {
			aem.server.stop();
		}
	}
}
