import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

/** Job 1 (sessions) and job 2 (is the server running), and the build's closed-port case. */
public class SessionTest {

	@Test
	void noSessionAgainstAClosedPort() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		CQConnectorInterface cq = new CQConnectorInterface();
		assertFalse(cq.CreateCRXSession("closed", "http://127.0.0.1:" + port + "/crx/server", "admin", "admin", "crx.default", "", "", "NO", false, false, false, false));
	}

	@Test
	void sessionBrowseAndServerCheck() throws Exception {
		Aem aem = Aem.open(true);
		try {
			String xml = Aem.read(aem.cq.GetChildrenNode(aem.session, "/content/dam"));
			assertTrue(xml.contains("serverpath=\"/content/dam/guides\""), xml);
			assertTrue(aem.cq.CheckIfServerIsRunning(aem.url()));
			assertFalse(new Aem(true).login("admin", "wrong"));
		} finally {
			aem.close();
		}
	}
}
