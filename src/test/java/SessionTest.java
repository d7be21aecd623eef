/*
 * Covers opening, refreshing and closing a session; checking whether a server is running; token
 * and proxy logins; and failures against a closed port or a server that answers 401. Each test
 * builds its own connector and server. Connection errors are written to a dated log file in the
 * default user area.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** Job 1 (open, refresh and close a session), job 2 (is the server running) and the closed-port case. */
public class SessionTest {

	/**
	 * Binds a free port and releases it on return, so nothing is likely to listen there when the
	 * test connects, although another process could claim it in between.
	 */
	static int closedPort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	void noSessionAgainstAClosedPort() throws Exception {
		CQConnectorInterface cq = new CQConnectorInterface();
		int port = closedPort();
		assertFalse(cq.CreateCRXSession("closed", "http://127.0.0.1:" + port + "/crx/server", "admin", "admin", "crx.default", "", "", "NO", false, false, false, false));
		// The log name carries today's date as yyyy-MM-dd, so the check reads the file that the
		// failed connect has just written.
		File log = new File(CQConnectorUtil.GetDefaultUserArea(), "cqconnectorj_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
		assertTrue(Aem.read(log).contains("Connect to 127.0.0.1:" + port));
		assertFalse(cq.CheckIfServerIsRunning("http://127.0.0.1:" + closedPort() + "/crx/server"));
	}

	/** A server that answers 401 to the login itself: the session fails instead of asking again without end. */
	@Test
	void loginAnsweredWith401() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// A length of -1 sends the 401 with no body. Every path, including the login, gets the
			// same answer.
			ex.sendResponseHeaders(401, -1);
			ex.close();
		});
		server.start();
		try {
			CQConnectorInterface cq = new CQConnectorInterface();
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/crx/server";
			// The preemptive timeout turns an endless login retry into a failure after 30 seconds
			// instead of a hung run.
			assertFalse(assertTimeoutPreemptively(Duration.ofSeconds(30),
					() -> cq.CreateCRXSession("unauthorized", url, "admin", "admin", "crx.default", "", "", "NO", false, false, false, false)));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void openRefreshAndClose() throws Exception {
		Aem aem = Aem.open(true);
		try {
			assertTrue(aem.cq.CheckIfServerIsRunning(aem.url()));
			assertEquals(aem.workDir().getPath(), aem.cq.GetCQApplicationDataDir(aem.session));
			assertTrue(aem.workDir().isDirectory());
			assertEquals(new File(System.getenv("APPDATA"), "Adobe/FrameMaker/CQ").getPath(), aem.cq.GetCQApplicationDataDir());
			assertEquals("/:/", aem.cq.GetRootNode(aem.session));
			assertTrue(aem.cq.CRXSessionRefresh(aem.session));
			assertTrue(aem.cq.CRXNodeRefresh(aem.session, "/content/dam/guides"));
			assertFalse(aem.cq.CRXNodeRefresh(aem.session, "/content/dam/none"));
			// After logout, the session name no longer refreshes nodes. A wrong password, or null
			// as the eighth argument, each make a new login fail.
			aem.cq.CRXSessionLogout(aem.session);
			assertFalse(aem.cq.CRXNodeRefresh(aem.session, "/content/dam/guides"));
			assertFalse(aem.login("admin", "wrong"));
			assertFalse(aem.cq.CreateCRXSession(aem.session, aem.url(), "admin", "admin", "crx.default", "", "", null, false, false, false, false));
		} finally {
			aem.server.stop();
		}
	}

	@Test
	void tokenLogin() throws Exception {
		Aem aem = new Aem(true);
		try {
			// Posts the credentials to j_security_check and takes the login-token value from the
			// Set-Cookie header, up to the first ';'.
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + aem.server.port() + "/crx/de/j_security_check").openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			try (OutputStream os = c.getOutputStream()) {
				os.write("j_username=admin&j_password=admin".getBytes(StandardCharsets.UTF_8));
			}
			String cookie = c.getHeaderField("Set-Cookie");
			String token = cookie.substring("login-token=".length(), cookie.indexOf(';'));
			// The preference file supplies the OAuth host and port used by the token login.
			// OauthVariables still holds the host after the file is deleted.
			File pref = Aem.write(new File(CQConnectorUtil.CQPREFERENCEFILE), "<CQPreference><OauthField label=\"clientid\" values=\"x\"/><OauthField label=\"host\" values=\"127.0.0.1\"/>"
					+ "<OauthField label=\"port\" values=\"" + aem.server.port() + "\"/></CQPreference>");
			// The token travels inside the password argument after "code=1;jsonResult=x=", and the
			// last flag selects token login. A password without that form fails.
			assertTrue(aem.cq.CreateCRXSession(aem.session, aem.url(), "admin", "code=1;jsonResult=x=" + token, "crx.default", "", "", "NO", false, false, false, true));
			pref.delete();
			assertEquals("127.0.0.1", CQConnectorInterface.OauthVariables.get(CQConnectorUtil.CQPrefOauthKeys.HOST));
			assertTrue(aem.cq.PathExist(aem.session, "/content/dam/guides"));
			assertFalse(aem.cq.CreateCRXSession(aem.session, aem.url(), "admin", "not-a-token", "crx.default", "", "", "NO", false, false, false, true));
		} finally {
			aem.server.stop();
		}
	}

	@Test
	void proxySettingsApplyToLaterSessions() throws Exception {
		Aem aem = new Aem(true);
		try {
			String unreachable = "http://127.0.0.1:" + closedPort() + "/crx/server";
			// With the proxy pointed at the test server, a session URL on a closed port still
			// works, because requests go through the proxy. Switching the proxy to "none" makes
			// the same login fail.
			aem.cq.SetupProxySettings("http", "127.0.0.1", String.valueOf(aem.server.port()));
			assertTrue(aem.cq.CreateCRXSession(aem.session, unreachable, "admin", "admin", "crx.default", "", "", "NO", false, false, false, false));
			assertTrue(aem.cq.PathExist(aem.session, "/content/dam/guides/user-guide.ditamap"));
			aem.cq.SetupProxySettings("none", "127.0.0.1", "0");
			assertFalse(aem.cq.CreateCRXSession(aem.session, unreachable, "admin", "admin", "crx.default", "", "", "NO", false, false, false, false));
		} finally {
			aem.server.stop();
		}
	}
}
