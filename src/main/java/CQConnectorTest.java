/**
 * Opens a connector session to the server URL given as the first argument, turns a fixed
 * identifier into a node path, tests that node for a UUID property and downloads its dependents,
 * printing each result; if the session fails, the connector's error text is printed and nothing
 * else runs.
 */
public class CQConnectorTest {

	
				
	 public static void main(String[] args)
	 {

		 String[] input;
		 try
		 {	
			input = new String[5];
			input[0] = "aemserver";
			// The server address is the first program argument, e.g. http://127.0.0.1:4502/crx/server.
			input[1] = args[0];
			input[2] = "admin";
			input[3] = "admin";
			input[4] = "crx.default";
			String GUIDName = "GUID-e2ba0e9c-ccff-4f50-9c5d-ae95a8468940";
			 CQConnectorInterface crx = new CQConnectorInterface();
			 
			boolean bCertificate = false;						

			boolean opened = crx.CreateCRXSession(input[0], input[1], input[2], input[3], input[4], "", "", "", false, bCertificate, false, false);
			System.out.println("Session opened: " + opened);
			if (!opened)
			{
				System.out.println(crx.GetErrorMessage());
				return;
			}

			 // The identifier is replaced by the returned path, so the next two calls work on the
			 // path.
			 GUIDName = crx.CQConvertUUIDToAbsolutePath(input[0], GUIDName);
			 System.out.println("GUID path: " + GUIDName);

			 boolean resolvedep = crx.CRXNodeHasUUIDProperty(input[0], GUIDName);
			 System.out.println("Has GUID property: " + resolvedep);

			 String filePathOnDisk = crx.CRXNodeDownloadDependents(input[0], GUIDName ,resolvedep);
			 System.out.println("Downloaded to: " + filePathOnDisk);

		 }
		 catch (Exception e) {

			  // A missing first argument throws ArrayIndexOutOfBoundsException before any session
			  // exists, and its trace is printed here.
			  e.printStackTrace();
		 }

	 }

}
