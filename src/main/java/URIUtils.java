/**
 * Prepares the query of a URL for MyHttpClient.encodeQuery. The query goes to the seven-argument
 * java.net.URI constructor, which quotes every character that a query may not hold and always
 * quotes '%', so any escape added here would be encoded twice: the query is handed on as the
 * caller wrote it.
 */
public class URIUtils {

	public static String urlEncode(String query) {
		return query;
	}
}
