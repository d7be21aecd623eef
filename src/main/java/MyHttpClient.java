import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Every field and method of this class is static, so the session map and the proxy settings below
 * are shared by all callers in the process. There is no instance state to create or dispose of.
 */
public class MyHttpClient {
	/**
	 * Threshold that UpdateProperties uses for batching. A POST is sent as soon as the pending
	 * pair list, with its leading _charset_ pair counted, holds more than this many pairs.
	 */
	private static int MAX_PROPS = 100;
	
	
		/**
		 * Header name read from the responses to WebDAV LOCK and LABEL requests, and sent with the
		 * token on UNLOCK requests.
		 */
		private static final String LOCK_TOKEN_HEADER = "Lock-Token";

		/**
		 * Per-session bundle stored in m_SessionHttpClientMap. Every part except loginToken is
		 * fixed at construction. GetToken fills loginToken after a successful form login, and
		 * getContext checks it to decide whether to attach credentials.
		 */
		public static class HttpRequestInfo {
			private final CloseableHttpClient client;
			private final HttpHost targetHost;
			private final UsernamePasswordCredentials credentials;
			private final String workspace;
			private final RequestConfig requestConfig;
			private String loginToken;

			/**
			 * requestConfig may be null, which means no proxy; every caller checks for null before
			 * calling setConfig. loginToken starts as null, so the first contexts built for the
			 * session still carry the user name and password.
			 */
			public HttpRequestInfo(CloseableHttpClient client, HttpHost targetHost, UsernamePasswordCredentials credentials, String workspace, RequestConfig requestConfig) {
				this.client = client;
				this.targetHost = targetHost;
				this.credentials = credentials;
				this.workspace = workspace;
				this.requestConfig = requestConfig;
				this.loginToken = null;
			}

			public CloseableHttpClient getClient() {
				return client;
			}

			/**
			 * Builds a new context for each request and shares nothing between calls. Caching a
			 * BasicScheme for the target host lets HttpClient send Basic credentials pre-emptively
			 * instead of waiting for a challenge, but only while the context also has credentials
			 * to offer.
			 */
			public HttpClientContext getContext() {
				// Create AuthCache instance
				AuthCache authCache = new BasicAuthCache();
				// Generate BASIC scheme object and add it to the local
				// auth cache
				BasicScheme basicAuth = new BasicScheme();
				authCache.put(targetHost, basicAuth);

				// Add AuthCache to the execution context
				HttpClientContext context = HttpClientContext.create();
				// After GetToken has stored a token, contexts are built without this provider, so
				// later requests no longer take the user name and password from here.
				if (this.loginToken == null) {
					CredentialsProvider credsProvider = new BasicCredentialsProvider();
					// The scope covers only the target host and port. A port of -1 (a server URL
					// with no explicit port) is AuthScope's any-port value.
					credsProvider.setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()), credentials);
					context.setCredentialsProvider(credsProvider);
				}
				context.setAuthCache(authCache);
				return context;
			}

			public HttpHost getTargetHost() {
				return this.targetHost;
			}

			public String getWorkspace() {
				return this.workspace;
			}

			public UsernamePasswordCredentials getUserCredentials() {
				return this.credentials;
			}

			public RequestConfig getRequestConfig() {
				return this.requestConfig;
			}

			public String getLoginToken() {
				return loginToken;
			}

			/**
			 * Called by GetToken after a successful login. From then on getContext leaves the
			 * credentials out.
			 */
			public void setLoginToken(String token) {
				this.loginToken = token;
			}
		}
	    
		/**
		 * Acts only when single sign-on is on: it adds a Cookie header of the form
		 * LOGIN_TOKEN=token, with the token taken from the stored single-sign-on details. For
		 * example, if LOGIN_TOKEN were T and the token abc, the header value would be T=abc.
		 * Otherwise the request is left untouched. Callers must add the header before execute.
		 */
		public static void AddOauthHeader(HttpRequestBase httprequest, Boolean hasotherParams)
		{ 
			if (CQConnectorUtil.GetisSingleSignOn())
	        {
	            String cookieToset = new StringBuilder().append(CQConnectorUtil.LOGIN_TOKEN).append("=").append(CQConnectorUtil.GetOauthDetails().token).toString();
	        			    
	            httprequest.addHeader("Cookie", cookieToset);
	        }
		}
	    /**
	     *  Encode the url and query parameters
	     */

	    public static String encodeQuery(String querystr) 
	    {
	        try
	        {
	        	CQConnectorUtil.WriteStringToLog("Received URL:" + querystr);
	            URL url = new URL(querystr);
	            
	            String query = url.getQuery();
	            
	            String encodesURI = query;
	            if( query != null && !query.isEmpty() )
	            {
	                encodesURI = URIUtils.urlEncode(query);
	            }
	            
	            // url.getPort() is -1 when the string names no port, and the URI constructor then
	            // leaves the port out of the result.
	            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(),url.getPort(), url.getPath(), encodesURI,url.getRef());
	            url = uri.toURL();
	            CQConnectorUtil.WriteStringToLog("Encoded URL:" + url.toString());
	            
	            return url.toString();
	          
	        }
	        catch (Exception e)
	        {
	            CQConnectorUtil.WriteStackToLog(e);
	        }
	        // Reached only after an exception, such as a string with no protocol, which is logged
	        // above. The caller then gets its input back unencoded.
	        return querystr;
	    }
	    

	   public static String _METADATA_    = "metadata.json";
	    
	
	    
	    /**
	     * Maps a session id to its HttpRequestInfo and is read by every request method. Entries
	     * are added by InitHttpClient and InitHttpClientOauth and removed by LogoutHttpClient.
	     * Most methods look the session up several times per call, so a missing entry shows up as
	     * a NullPointerException, which is usually caught and logged.
	     */
	    private static ConcurrentHashMap<String, HttpRequestInfo> m_SessionHttpClientMap = new ConcurrentHashMap<String, HttpRequestInfo>();   
	    
	    /**
	     * An empty m_proxyType means no proxy. These values are read only while a session is being
	     * initialized, so SetProxyInfo must run before InitHttpClient or InitHttpClientOauth to
	     * affect that session.
	     */
	    private static String m_proxyType="";
	    private static String m_proxyServer="";
	    private static int m_proxyPort=0;

	    /**
	     * The port is parsed last. A non-numeric port throws NumberFormatException to the caller
	     * after the type and server have already been replaced, and the previous port value is
	     * kept.
	     */
	    public static void SetProxyInfo(String proxyType, String server, String port) {
		    CQConnectorUtil.WriteStringToLog("SetProxyInfo");	
		    m_proxyType=proxyType;
		    CQConnectorUtil.WriteStringToLog("proxyType"+proxyType);
		    m_proxyServer=server;
		    CQConnectorUtil.WriteStringToLog("server"+server);
			m_proxyPort=Integer.parseInt(port);
			 CQConnectorUtil.WriteStringToLog("m_proxyPort"+m_proxyPort);
		}
	    
	/**
	 * Form login for a session that is already registered. It posts j_validate, j_username and
	 * j_password to /crx/de/j_security_check, and on status 200 stores the login-token cookie
	 * value in the session's HttpRequestInfo. Returns true on success. Returns false for 401, 403
	 * or non-I/O errors. Throws IOException for a 200 without a usable token or for any other
	 * status, so a caller can retry.
	 */
	private static boolean GetToken(String cmsSession) throws IOException {
		boolean status = false;
		CQConnectorUtil.WriteStringToLog("GetToken :: Start");
		try {
			// The session must already be in the map. A missing entry throws NullPointerException,
			// which the generic catch below turns into false.
			UsernamePasswordCredentials credentials = m_SessionHttpClientMap.get(cmsSession).getUserCredentials();
			String username = credentials.getUserName();
			String password = credentials.getPassword();
			CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
			HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();

			String uri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append("/crx/de/j_security_check").toString());
			HttpPost httpPost = new HttpPost(uri);
			CQConnectorUtil.WriteStringToLog("GetToken :: HttpPost uri " + uri);
			RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
			if (config != null) {
				httpPost.setConfig(config);
			}
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();

			nvps.add(new BasicNameValuePair("j_validate", "true"));
			nvps.add(new BasicNameValuePair("j_username", username));
			nvps.add(new BasicNameValuePair("j_password", password));
			// The fields are form-encoded as UTF-8, so a user name or password with non-ASCII
			// characters is sent byte for byte.
			httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			// Uses getContext(), which still carries Basic credentials while no token is stored.
			// In non-single-sign-on sessions this request also passes through
			// CustomHttpResponseInterceptor, whose 401 check skips the j_security_check URI.
			HttpResponse response = client.execute(targetHost, httpPost, m_SessionHttpClientMap.get(cmsSession).getContext());
			int responseCode = response.getStatusLine().getStatusCode();

			CQConnectorUtil.WriteStringToLog("GetToken :: response " + responseCode + " : " + response.getStatusLine().getReasonPhrase());

			if (responseCode == 200) {
				CQConnectorUtil.WriteStringToLog("GetToken :: Login successful");
				String token = null;
				// Each Set-Cookie header is scanned. A header that starts with LOGIN_TOKEN= yields
				// the text between that '=' and the first ';'. With LOGIN_TOKEN T, the header
				// T=abc;Path=/ gives abc. A matching header with no ';' is skipped, and if several
				// headers match, the last one wins.
				Header[] headers = response.getHeaders("Set-Cookie");
				for (Header header : headers) {
					String value = header.getValue();
					if (value.startsWith(CQConnectorUtil.LOGIN_TOKEN + "=")) {
						int endIdx = value.indexOf(';');
						if (endIdx > 0) {
							token = value.substring(CQConnectorUtil.LOGIN_TOKEN.length() + 1, endIdx);
						}
					}
				}
				// A missing or empty token is treated as a failed attempt worth retrying, not as
				// refused credentials, so it throws instead of returning false.
				if ((token != null) && (!token.isEmpty())) {
					HttpRequestInfo clientInfo = m_SessionHttpClientMap.get(cmsSession);
					clientInfo.setLoginToken(token);
					CQConnectorUtil.WriteStringToLog("GetToken :: Token fetching successful");
					status = true;
				} else {
					CQConnectorUtil.WriteStringToLog("GetToken :: Token fetching failed");
					throw new IOException("Retry the Request");
				}
			} else {
				// 401 and 403 mean the server refused the credentials, so false is returned
				// without an exception. Every other status throws IOException to invite a retry.
				if ((responseCode == 401) || (responseCode == 403)) {
					// login failed or not allowed, no need to retry
					CQConnectorUtil.WriteStringToLog("GetToken :: Login unauthorized or forbidden. Don't retry.");
					status = false;
				} else {
					CQConnectorUtil.WriteStringToLog("GetToken :: Login failed. Retry.");
					throw new IOException("Retry the Request");
				}
			}
		} catch (IOException e) {
			// Re throw for calling api to retry the request
			CQConnectorUtil.WriteStackToLog(e);
			throw e;
		} catch (Exception e) {
			// Non-I/O failures, such as a missing session entry or an unreadable status line, end
			// as false instead of an exception.
			CQConnectorUtil.WriteStackToLog(e);
			status = false;
		} finally {
			CQConnectorUtil.WriteStringToLog("GetToken :: End");
		}
		return status;
	}

	/**
	 * Response interceptor that InitHttpClient installs only for non-single-sign-on sessions. It
	 * keeps the session id it serves, so GetToken can look up that session's credentials and store
	 * the new token in the right entry.
	 */
	public static class CustomHttpResponseInterceptor implements HttpResponseInterceptor {
		private final String cmsSession;

		public CustomHttpResponseInterceptor(String cmsSession) {
			this.cmsSession = cmsSession;
		}

		/**
		 * Runs after each response arrives. On a 401 to any URI other than the login one, it calls
		 * GetToken, which stores a fresh token for the session. The request is not re-sent, so the
		 * caller still receives this 401 response, or else the IOException from GetToken, which
		 * surfaces from client.execute. If GetToken returns false, nothing more happens here.
		 */
		@Override
		public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
			// A 401 to the login request itself is GetToken's own answer: asking for a token again
			// would call GetToken from inside GetToken without end.
			if (response.getStatusLine().getStatusCode() == 401
					&& !HttpClientContext.adapt(context).getRequest().getRequestLine().getUri().endsWith("/crx/de/j_security_check")) {
				// Request failed due to authentication failure
				String msg = "CustomHttpResponseInterceptor: Unauthorized. Authentication Failed. Get token again";
				CQConnectorUtil.WriteStringToLog(msg);
				// Get Token. If it throws exception then retry the request.
				MyHttpClient.GetToken(cmsSession);
			}
		}
	}
	
	
	/**
	 * Creates and registers a session. The order matters: the HttpRequestInfo goes into the map
	 * before GetToken runs, and then a GET of /.0.json must return a body. Returns true only when
	 * that probe succeeds. Any login failure, probe failure or exception removes the session again
	 * through LogoutHttpClient and returns false. A second call with the same cmsSession replaces
	 * the earlier entry.
	 */
	public static boolean InitHttpClient(String cmsSession, String server, String userName, String password, String workspace)
	{
		try 
		{
			// A malformed server string throws MalformedURLException here, which the outer catch
			// turns into false.
			URL url  = new URL(server);
			// JVM-wide system property, set before the client is built. It affects every component
			// in the process that reads it, not just this session.
			System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");
			PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
			// The total and per-route limits are equal because every request of a session goes to
			// the same target host. That single route may therefore use the whole pool.
			cm.setMaxTotal(CQConnectorInterface.MYTHREADS);
			cm.setDefaultMaxPerRoute(CQConnectorInterface.MYTHREADS);
			CloseableHttpClient client = null;
			// With single sign-on, authentication rides on the cookie that AddOauthHeader adds, so
			// no interceptor is installed. Otherwise the interceptor calls GetToken when a 401
			// comes back.
			if (CQConnectorUtil.GetisSingleSignOn()) {
				client = HttpClients.custom().setConnectionManager(cm).build();
			} else {
				HttpResponseInterceptor responseInterceptor = new CustomHttpResponseInterceptor(cmsSession);
				client = HttpClients.custom().setConnectionManager(cm).addInterceptorLast(responseInterceptor).build();
			}
			// url.getPort() is -1 when the server URL names no port; HttpHost then uses the
			// default port for the scheme.
			HttpHost targetHost = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
			CQConnectorUtil.WriteStringToLog("url host  "+url.getHost());
			CQConnectorUtil.WriteStringToLog("url port "+url.getPort());
			CQConnectorUtil.WriteStringToLog("url.getProtocol() "+url.getProtocol());
			RequestConfig config = null;
			// Only the proxy types http and https, in any case, produce a RequestConfig. Any other
			// non-empty type leaves config null, and requests then go direct.
			if (!m_proxyType.isEmpty())
			{
				if(m_proxyType.equalsIgnoreCase("http")){
					CQConnectorUtil.WriteStringToLog("proxy type is http"+m_proxyType);
					HttpHost proxy = new HttpHost(m_proxyServer,m_proxyPort,"http");
					config = RequestConfig.custom().setProxy(proxy).build();
				}
				else if(m_proxyType.equalsIgnoreCase("https")){
					 CQConnectorUtil.WriteStringToLog("proxy type is https"+m_proxyType);
					 HttpHost proxy = new HttpHost(m_proxyServer,m_proxyPort,"https");
					 config = RequestConfig.custom().setProxy(proxy).build();
				 }
			}
			// Registration must come before GetToken, because GetToken and getContext read this
			// entry from the map instead of taking the values as arguments.
			HttpRequestInfo clientInfo = new HttpRequestInfo(client, targetHost, new UsernamePasswordCredentials(userName, password), workspace, config);
			m_SessionHttpClientMap.put(cmsSession, clientInfo);
			if (!CQConnectorUtil.GetisSingleSignOn()) {
				CQConnectorUtil.WriteStringToLog("InitHttpClient :: GetToken");
				boolean loginFailed = false;
				try {
					// A false return (401 or 403) and a thrown exception both count as a failed
					// login here. Nothing is retried at this point.
					if (!GetToken(cmsSession)) {
						loginFailed = true;
					}
				} catch (Exception e) {
					CQConnectorUtil.WriteStackToLog(e);
					loginFailed = true;
				}
				if (loginFailed) {
					CQConnectorUtil.WriteStringToLog("InitHttpClient :: Login failed");
					MyHttpClient.LogoutHttpClient(cmsSession);
					return false;
				}
			}
			// The probe serves as a connectivity and permission check. Any 2xx or 3xx status with
			// a body passes. A null result, including one caused by a 401 or any other status
			// outside 200 to 399, fails initialization.
			String metaData = MyHttpClient.GetMetaDataInfoAsString(cmsSession, "/.0.json");
			CQConnectorUtil.WriteStringToLog("InitHttpClient :: GetMetaDataInfoAsString " + metaData);
			if (metaData != null) {
				// On success the probe body is also printed to standard output.
				System.out.println(metaData);
				return true;
			}
			MyHttpClient.LogoutHttpClient(cmsSession);
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e);
			MyHttpClient.LogoutHttpClient(cmsSession);
		}
		return false;
	}
	 /**
	  * Parses the text with Gson into a plain Object. Returns true when the result is a map, list,
	  * number or boolean, and false when it is a string or the text is not valid JSON. For
	  * example, {"a":1}, [1] and 42 give true, and "abc" in quotes gives false.
	  */
	 public static boolean isJson(String json)
	  {
	    Gson gson = new Gson();
	    try
	    {
	      Class<?> jsonObjType = gson.fromJson(json, Object.class).getClass();
	      if (!jsonObjType.equals(String.class)) {
	        return true;
	      }
	      return false;
	    }
	    catch (JsonSyntaxException ex) {}
	    return false;
	  }
	  
	 /**
	  * Strips the prefix once from the start of s. A null argument or a prefix that does not match
	  * returns s unchanged. Example: '/content/dam/a.xml' with prefix '/content' gives
	  * '/dam/a.xml'.
	  */
	 public static String removePrefix(String s, String prefix) {
		  if (s != null && prefix != null  && s.startsWith(prefix)){
		    return s.substring(prefix.length());
		  }
		  return s;
		}
	 /**
	  * Mirror of removePrefix at the end of the string. 'a.xml.json' with suffix '.json' gives
	  * 'a.xml'; only one occurrence is removed, so 'a.json.json' gives 'a.json'.
	  */
	 public static String removeSuffix(String s, String suffix){
	    if (s != null && suffix != null  && s.endsWith(suffix)){
	        return s.substring(0, s.length() - suffix.length());
	    }
	    return s;
	}
	  /**
	   * Scans a 'key=value;key=value' string for the entry whose key matches, ignoring case, the
	   * name mapped to 'login-token' in CQConnectorInterface.OauthVariables. Stores the result
	   * through CQConnectorUtil.SetOauthDetails and returns it. An empty string returns null
	   * without storing anything. A null argument throws inside the try and also yields null.
	   */
	  public static CustomPair parseTokenForOauth(String password)
	  {
		  try{
		  
			    if(!password.isEmpty()){
			   CustomPair cp = new CustomPair();
			   // Example: if that key were K, then 'x=1;K=abc;y=2' sets the token to abc and stops
			   // at that field. Fields that do not split into exactly two parts, such as 'K=a=b',
			   // and fields with an empty value are skipped.
			   String[] fields = password.split(";");
			   String currentVal="";
			   for(int i =0;i<fields.length;i++){
			       currentVal=fields[i];    
			       String[] keyValue = currentVal.split("=");
			    	   if(keyValue.length >0 && keyValue.length==2 && !(keyValue[1].isEmpty())){
					       CQConnectorUtil.WriteStringToLog("key in oauth map  "+keyValue[0]);
					       CQConnectorUtil.WriteStringToLog("value for key in oauth map received");
					       if(keyValue[0].equalsIgnoreCase(CQConnectorInterface.OauthVariables.get("login-token"))){
					    	   cp.token= keyValue[1];
					    	   break;   
					       }
		
				        }
			   }
			   // Stored even when no field matched. In that case the token keeps whatever default
			   // CustomPair gives it.
			   CQConnectorUtil.SetOauthDetails(cp);
			   
			   return cp;
			    
			    }
			    else{
			    	return null;
			    }
		  }     
		   catch (Exception e)
		        {		   		          		    		
		   		    CQConnectorUtil.WriteStackToLog(e);
		   		    return null;
		   		   
		        }
	  }
	  
	  
	  
	  /**
	   * Extracts the token from the password string and stores it, together with userName, through
	   * CQConnectorUtil.SetOauthDetails. Returns the stored pair, or null after logging if an
	   * exception occurs.
	   */
	  public static CustomPair getAccessTokenFromCode(String cmsSession, String server, String userName, String password, String workspace)
	    {
		  try{
			    
			      
			       String currentVal="";
	
				   // The loop stops at the first non-empty field that contains 'jsonResult'. If no
				   // field does, currentVal ends as the last field of the split, or stays empty
				   // when the split yields no fields.
				   String[] fields = password.split(";");
				   for(int i =0;i<fields.length;i++){
				       currentVal=fields[i];
				       if(!currentVal.isEmpty()){
					       if(currentVal.indexOf("jsonResult") != (-1))
							{
					    	 break;
							}
				       		}
				       
				       } 
				       // The chosen field is used only if it splits into exactly three parts, its
				       // key is 'jsonResult' in any case, and the third part is non-empty. That
				       // third part then becomes the token: 'a=1;jsonResult=code=tok' yields
				       // 'tok'. In every other case the whole password string is used as the token
				       // unchanged.
				       String[] keyValue = currentVal.split("=");
			       
			       if(keyValue.length >0 && keyValue.length==3 && !(keyValue[2].isEmpty()) && keyValue[0].equalsIgnoreCase("jsonResult")){
				       password = keyValue[2];
				       }
			       
			       
			   CustomPair cp = new CustomPair();
			   cp.token = password;
			    cp.username = userName;
			    CQConnectorUtil.SetOauthDetails(cp);
			   return cp;
			       
			       
	    }     
	   catch (Exception e)
	        {		   		          		    		
	   		    CQConnectorUtil.WriteStackToLog(e);
	   		    return null;
	   		   
	        }
				   
	    } 
	  public static String createURLOauth(CustomPair cp)
	  {
		 
		   
		   
		   String port = cp.port;
		   
		   StringBuilder result = new StringBuilder();
	        result.append(cp.protocol).append("://").append(cp.host);

	        // Only specify port if it is different from default
	        if (((cp.protocol.equals("http") && !port.equals("80")) ||
	            (cp.protocol.equals("https") && !port.equals("443"))) && (!port.isEmpty())) {
	            result.append(':').append(port);
	        }

	        return (result.toString());
	  }
	  /**
	   * Registers a single-sign-on session. The token comes from getAccessTokenFromCode and is
	   * kept as the password in the session credentials. No interceptor and no form login are
	   * used. The session is accepted only if the /.0.json probe returns a body; an exception or a
	   * failed probe removes the session and returns false.
	   */
	  public static boolean InitHttpClientOauth(String cmsSession, String server, String userName, String password, String workspace)
	    {
			try 
			{
			    System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");
			    // The token is derived first. This call also stores the CustomPair that
			    // AddOauthHeader and the WebDAV request classes read their cookie from.
			    CustomPair cp = getAccessTokenFromCode(cmsSession, server, userName, password, workspace);
			   
			    PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
			    cm.setMaxTotal(CQConnectorInterface.MYTHREADS);  
			    cm.setDefaultMaxPerRoute(CQConnectorInterface.MYTHREADS);
			    // No response interceptor is installed, so single-sign-on sessions never call
			    // GetToken on a 401.
			    CloseableHttpClient client =   HttpClients.custom().setConnectionManager(cm).build();
			  
			    password = cp.token;
			    if(userName== null) userName="";
			    URL url  = new URL(server);
			    HttpHost targetHost = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
			    CQConnectorUtil.WriteStringToLog("url host  "+url.getHost());
			    CQConnectorUtil.WriteStringToLog("url port "+url.getPort());
			    CQConnectorUtil.WriteStringToLog("url.getProtocol() "+url.getProtocol());
			     RequestConfig config = null;
			    if (!m_proxyType.isEmpty())
				{
					if(m_proxyType.equalsIgnoreCase("http")){
						CQConnectorUtil.WriteStringToLog("proxy type is http"+m_proxyType);
						HttpHost proxy = new HttpHost(m_proxyServer,m_proxyPort,"http");
						config = RequestConfig.custom().setProxy(proxy).build();
					}
					else if(m_proxyType.equalsIgnoreCase("https")){
						 CQConnectorUtil.WriteStringToLog("proxy type is https"+m_proxyType);
						 HttpHost proxy = new HttpHost(m_proxyServer,m_proxyPort,"https");
						 config = RequestConfig.custom().setProxy(proxy).build();
					 }
				}
			    if(cp == null)
		        {
			    	CQConnectorUtil.AlwaysWriteStringToLog(  "No token for auth");
		        	return false;
		        }
		     		
			    // The token, not the raw password string, is stored as the credential password.
			    // The user name is stored as given, or empty, so GetUserID still returns it.
			    HttpRequestInfo clientInfo = new HttpRequestInfo(client, targetHost, new UsernamePasswordCredentials(userName, cp.token), workspace, config);
	            m_SessionHttpClientMap.put(cmsSession, clientInfo);
	       
	            String metaData = MyHttpClient.GetMetaDataInfoAsString(cmsSession,"/.0.json");
				CQConnectorUtil.WriteStringToLog("InitHttpClient :: GetMetaDataInfoAsString " + metaData);
				if (metaData != null) {
					System.out.println(metaData);
					return true;
				}
				MyHttpClient.LogoutHttpClient(cmsSession);
			}
			catch (Exception e)
			{
			    CQConnectorUtil.WriteStackToLog(e);
			    MyHttpClient.LogoutHttpClient(cmsSession);
			}
			return false;
	    }

	    
	    /**
	     * Only removes the session's entry from the map; later calls for this session then find no
	     * entry. A null session id makes ConcurrentHashMap.remove throw, which is caught and
	     * logged.
	     */
	    public static void LogoutHttpClient(String cmsSession)
	    {
	    	 try {                 
	   		      m_SessionHttpClientMap.remove(cmsSession);                        
	   			 }

			 catch (Exception e)
			 {
			     CQConnectorUtil.WriteStackToLog(e);
			 }
	    }
	    /**
	     * Returns the user name stored when the session was initialized. Returns null, after
	     * logging, when the session is not registered.
	     */
	    public static String GetUserID(String cmsSession)
	    {
	    	try {  
	    		CQConnectorUtil.WriteStringToLog("{GetUserID} cmsSession"+ cmsSession);
	    		CQConnectorUtil.WriteStringToLog("{GetUserID} return value"+ m_SessionHttpClientMap.get(cmsSession).getUserCredentials().getUserName());
	    		return m_SessionHttpClientMap.get(cmsSession).getUserCredentials().getUserName(); 
	    	    }   
	        catch (Exception e)
			{
			    CQConnectorUtil.WriteStackToLog(e);
			}
			return null;
	    }
	    
	    
	    /**
	     * Downloads a node to fileName: it GETs the target host plus nodeuri and streams the body
	     * to disk through WriteToFile. Returns true only for a 2xx or 3xx status with a body.
	     * Every failure is logged and returns false. The stopwatch from StartTime is closed on
	     * both paths.
	     */
	    public static boolean GetNodeContent(final String  cmsSession, final String nodeuri, final String fileName)
	    {
	    	CQStopWatch cqstart = CQConnectorUtil.StartTime();
	    	
	        try
	        {    
	        	 CQConnectorUtil.WriteStringToLog("HTTP DOWNLOAD FILE: " + fileName, nodeuri);
	        	 
			    	final  CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
					final HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();

					final String uri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append(nodeuri).toString());
					// encodeQuery has already percent-encoded the query. A literal '+' is then
					// turned into %2b so that form-style decoding on the server does not read it
					// as a space. Most request methods below repeat this step.
					final HttpGet httpget = new HttpGet(uri.replaceAll("\\+", "%2b"));
					CQConnectorUtil.WriteStringToLog("GetNodeContent ::HttpGet uri " + uri);
					 final RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
					 if (config != null) {
			                httpget.setConfig(config);
			            }
					  AddOauthHeader(httpget, false);
					// The context comes from getContext on each call, so a token stored by
					// GetToken takes effect on the next request.
					final HttpResponse response = client.execute(targetHost, httpget, m_SessionHttpClientMap.get(cmsSession).getContext());
					 try{
					  CQConnectorUtil.WriteStringToLog("GetNodeContent :: response " + response.getStatusLine().getReasonPhrase());
					 } catch(Exception e)
				    	{
				    		// No status during certain error.
				    		CQConnectorUtil.WriteStackToLog(e, nodeuri);
				    	}
					final int responseStatus = response.getStatusLine().getStatusCode();
	            if (responseStatus >= 200 && responseStatus < 400)
					{
						CQConnectorUtil.WriteStringToLog("HTTP DOWNLOAD FILE response is GOOD = " + responseStatus, nodeuri);
						final HttpEntity entity = response.getEntity();
			            if (entity != null)
			            {
							// WriteToFile closes the content stream itself and throws on a write
							// error. Such an error lands in the catch below and the method returns
							// false.
							WriteToFile(entity.getContent(), fileName);
				            EntityUtils.consume(entity);
				            CQConnectorUtil.WriteStringToLog("HTTP DOWNLOAD FILE written to file PASS", nodeuri);
				            // new Exception().getStackTrace()[0] is the current frame, so the
				            // method name passed to EndTime is 'GetNodeContent'.
				            CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
				            return true;
			            }
			            CQConnectorUtil.WriteStringToLog("HTTP DOWNLOAD FILE written to file FAIL", nodeuri);
						
					} 
					CQConnectorUtil.WriteStringToLog("HTTP DOWNLOAD FILE response is BAD = " + responseStatus, nodeuri);
					// Consuming the body on a bad status releases the connection back to the pool
					// for the next request.
					EntityUtils.consume(response.getEntity());
	           
	        }
	        catch (Exception e)
	        {
	            CQConnectorUtil.WriteStackToLog(e, nodeuri);
	        }
	          
	        CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
	        return false;
	    }
	    /**
	     * Same request as GetMetaDataInfoAsString, but the body is written to a file and the path
	     * of that file is returned. Returns null for a bad status, a missing body or an exception.
	     */
	    public static String GetMetaDataInfo(String cmsSession, String nodeuri, String fileName)
	    {
	    	CQStopWatch cqstart = CQConnectorUtil.StartTime();
	    	try
	        {
		    	 String tempFile = null;
		    	 CQConnectorUtil.WriteStringToLog("Trying to get metadata",nodeuri);
	            
		    	 CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
		    	 HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
			      
		    	 String uri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append(nodeuri).toString());
		    	 HttpGet httpget = new HttpGet(uri.replaceAll("\\+", "%2b"));
		    	 
		    	 CQConnectorUtil.WriteStringToLog("HttpGet GetMetaDataInfo :: uri " + uri);
		    	 
		    	 RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
		            if (config != null) {
		                httpget.setConfig(config);
		            }
		          AddOauthHeader(httpget, false);
		          
				HttpResponse response = client.execute(targetHost, httpget, m_SessionHttpClientMap.get(cmsSession).getContext());
		    	
		    	try{
		    	CQConnectorUtil.WriteStringToLog("GetMetadataInfo:: response " + response.getStatusLine().getReasonPhrase());
		    	} catch(Exception e)
		    	{
		    		// No status during certain error.
		    		CQConnectorUtil.WriteStackToLog(e, nodeuri);
		    	}
				int responseStatus = response.getStatusLine().getStatusCode();
				CQConnectorUtil.WriteStringToLog("Response status is: " + responseStatus, nodeuri);
		    	if ((responseStatus >= 200) & (responseStatus < 400))
		    	{
		           HttpEntity  entity = response.getEntity();
		            
		    		if (entity != null)
		            {
		    			// The file is placed in the directory named by the TEMP environment
		    			// variable: TEMP 'C:\Temp' and fileName 'a.json' give 'C:\Temp\a.json'.
		    			tempFile = System.getenv("TEMP") + File.separator + fileName;
		    			WriteToFile(entity.getContent(), tempFile);
		    			EntityUtils.consume(entity);
		    			CQConnectorUtil.WriteStringToLog("Response is OK", nodeuri);
		    			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		    			return tempFile;
		                
		            }
		    		
		    	}
		    	EntityUtils.consume(response.getEntity());
		    	
	        }
	        catch (Exception e)
	        {
	            CQConnectorUtil.WriteStackToLog(e, nodeuri);
	        }
	    	CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		    return null;
	    }
	    
	    /**
	     * Looks up a user's home path. It queries /bin/security/authorizables.json filtered by
	     * username and returns the 'home' value of the first entry in the 'authorizables' array
	     * that has 'principal', 'type' and 'home' keys. A missing body, unparsable JSON or no
	     * matching entry gives null.
	     */
	    public static String GetPreferenceNodePath(String cmsSession, String username)
	    {
	    	// The filter value is appended raw. encodeQuery, inside GetMetaDataInfoAsString,
	    	// encodes the whole query before sending.
	    	String nodeuri = new StringBuilder().append("/bin/security/authorizables.json?filter=").append(username).toString();
	    	try
	        {
		    	
		    	 CQConnectorUtil.WriteStringToLog("Trying to get user preference node", "nodeuri");
		    	 String result = GetMetaDataInfoAsString(cmsSession, nodeuri);
		    	JSONParser jsonParser = new JSONParser();
				Object object = jsonParser.parse(result);
				JSONObject jsonObject = (JSONObject) object;
				
				if (jsonObject.containsKey("authorizables")) {
					Object auths = jsonObject.get("authorizables");
					if (auths instanceof JSONArray) {
						JSONArray array = (JSONArray)auths;
						for (int k = 0; k < array.size(); k++) {
						    if (array.get(k) instanceof JSONObject) {
						    	Object obj = array.get(k);
						    	 if(((JSONObject)obj).containsKey("principal") && ((JSONObject)obj).containsKey("type") && ((JSONObject)obj).containsKey("home"))  
						    	 {
						    			
						    		return ((JSONObject)obj).get("home").toString();
						    	 }
							
						    }
						}
					}
				}
		    	
	    	 }
	        catch (Exception e)
	        {
	            CQConnectorUtil.WriteStackToLog(e, nodeuri);
	        } 
	    	
	    	 CQConnectorUtil.WriteStringToLog("!!! GetPreferenceNodePath :: Response is BAD !!!", nodeuri);
	         return null;
	    }
	   
	    /**
	     * Core GET behind most read helpers. Returns the body decoded as UTF-8 for a 2xx or 3xx
	     * status, and null otherwise. A NoSuchElementException during the call leads to one more
	     * attempt with retry false, so at most two requests are made. Any other exception returns
	     * null at once.
	     */
	    public static String GetMetaDataInfoAsString(String cmsSession, String nodeuri, boolean retry)
	    {
	        String metaData = null;
		    try
	        {
		    	 CQConnectorUtil.WriteStringToLog("{GetMetaDataInfoAsString}");
		    	
		    	 CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
		    	 HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	             
		    	 String uri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append(nodeuri).toString());	              
		    	 HttpGet httpget = new HttpGet(uri.replaceAll("\\+", "%2b"));
		    	 
		    	 CQConnectorUtil.WriteStringToLog("GetMetaDataInfoAsString HttpGet uri " + uri);
		    	 
		    	 RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	            if (config != null) {
	                httpget.setConfig(config);
	            }
	            AddOauthHeader(httpget, false);
	            
				HttpResponse response = client.execute(targetHost, httpget, m_SessionHttpClientMap.get(cmsSession).getContext());
		    	
		    	
		    	try{
			    CQConnectorUtil.WriteStringToLog("GetMetaDataInfoAsString :: response " + response.getStatusLine().getReasonPhrase());
			    } catch(Exception e)
		    	{
		    		// No status during certain error.
		    		CQConnectorUtil.WriteStackToLog(e, nodeuri);
		    	}
			    CQConnectorUtil.WriteStringToLog("response=" + response.toString());
				int responseStatus = response.getStatusLine().getStatusCode();
				CQConnectorUtil.WriteStringToLog("Response status is[info as string]: " + responseStatus, nodeuri);
		    	if ((responseStatus >= 200) & (responseStatus < 400))
		    	{
		           HttpEntity  entity = response.getEntity();
		            
		    		if (entity != null)
		            {
		    			// toString reads the whole body; the consume call after it has nothing
		    			// left to read and only releases resources.
		    			metaData = EntityUtils.toString(entity, "UTF-8");
		    			EntityUtils.consume(entity);
		    			CQConnectorUtil.WriteStringToLog( "Response is Ok", nodeuri);
		    			return metaData;
		    			
		    		   
		            }
		    		
		    	}
		    	EntityUtils.consume(response.getEntity());
	          
		    }catch (NoSuchElementException e) {
		    		CQConnectorUtil.WriteStackToLog(e, nodeuri);
		    		if( retry )
					{
						CQConnectorUtil.WriteStringToLog("Retry getting metadata [info as string]: " , nodeuri);
						// The nested call passes retry as false, so a second
						// NoSuchElementException falls through to the log line below and null is
						// returned.
						return MyHttpClient.GetMetaDataInfoAsString(cmsSession, nodeuri, false);
					}
		    	}
	        catch (Exception e)
	        {
	            CQConnectorUtil.WriteStackToLog(e, nodeuri);
	        }
		    CQConnectorUtil.WriteStringToLog("!!! GetMetaDataInfoAsString :: Response is BAD !!!", nodeuri);
	        return metaData;
	    }
	    /**
	     * Sends DELETE for a node and returns true for a 2xx or 3xx status. Any other status or an
	     * exception is logged and returns false.
	     */
	    public static boolean Delete(String cmsSession , String nodeuri)
	    {
	        try
	        {
	        	CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	        	HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	             
	        	CQConnectorUtil.WriteStringToLog("{Delete} HttpDelete nodeuri " + nodeuri);
	        	// The path that is deleted is the one rewritten by ConvertToMACApiAssetsUri, not
	        	// nodeuri as given. The log line above still shows the original path.
	        	nodeuri = CQConnectorUtil.ConvertToMACApiAssetsUri(nodeuri);
	        	String uri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append(nodeuri).toString());
	        	HttpDelete httpdel = new HttpDelete(uri.replaceAll("\\+", "%2b"));
	        
	        	CQConnectorUtil.WriteStringToLog("{Delete} HttpDelete uri " + uri);
	        	RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	            if (config != null) {
	                httpdel.setConfig(config);
	            }
	            AddOauthHeader(httpdel, false);
	           
				HttpResponse response = client.execute(targetHost, httpdel, m_SessionHttpClientMap.get(cmsSession).getContext());
	    	
	    		try{
	    				CQConnectorUtil.WriteStringToLog("Delete :: response " + response.getStatusLine().getReasonPhrase());
		    	} catch(Exception e)
		    	{
		    		// No status during certain error.
		    		CQConnectorUtil.WriteStackToLog(e, nodeuri);
		    	}
				int responseStatus = response.getStatusLine().getStatusCode();
				CQConnectorUtil.WriteStringToLog("HTTP DELETE Response status is: " + responseStatus, nodeuri);
				
				
				if ((responseStatus >= 200) & (responseStatus < 400))
		    	{
					
		    		EntityUtils.consume(response.getEntity());
	    			CQConnectorUtil.WriteStringToLog("HTTP DELETE Response is Ok", nodeuri);
	    			return true;		       
		           
		    	}
				EntityUtils.consume(response.getEntity());
	           
	        }
	        catch (Exception e)
	        {
	            CQConnectorUtil.WriteStackToLog(e, nodeuri);
	        }
	        CQConnectorUtil.WriteStringToLog("HTTP DELETE: Response is BAD", nodeuri);
	        return false;
	    }
	    
	    
	    /**
	     * Default entry point; it allows the single retry on NoSuchElementException.
	     */
	    public static String GetMetaDataInfoAsString(String cmsSession, String nodeuri)
	    {
	    	return MyHttpClient.GetMetaDataInfoAsString(cmsSession, nodeuri, true);
	    }

	    /**
	     * Treats a readable '.1.json' rendering of the path as proof that it exists. Any failure,
	     * such as a 404, a 401 or a network error, reports false, so false does not tell 'missing'
	     * apart from 'unreachable'.
	     */
	    public static boolean PathExists(String session, String path)
	    {
		String json = GetMetaDataInfoAsString(session, path + ".1.json");
		if (json != null)
		    {
			return true;
		    }
		else
		    {
			return false;
		    }
	    }

	    /**
	     * Returns the raw '.0.json' body for the path, or null on failure. Parsing is left to the
	     * caller.
	     */
	    public static String GetNodeVersionLabels(String session, String path)
	    {
		return GetMetaDataInfoAsString(session, path + ".0.json");
	    }

	    /**
	     * Posts versionLabels as the raw request body, a text entity in UTF-8, to the given URI.
	     * Returns true for a 2xx or 3xx status. NoSuchElementException is caught separately but,
	     * unlike in the methods that take a retry flag, it is not retried.
	     */
	    public static boolean SetNodeVersionLabels(String cmsSession, String uri, String versionLabels)
	    {
	        try
	        {
	        	CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	        	HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	             
	        	String encodedUri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append(uri).toString());
	        	HttpPost post = new HttpPost(encodedUri.replaceAll("\\+", "%2b"));
				CQConnectorUtil.WriteStringToLog("{SetNodeVersionLabels} HttpPost uri " + uri);
				CQConnectorUtil.WriteStringToLog("{SetNodeVersionLabels} HttpPost sEntity " + versionLabels);
				StringEntity sEntity = new StringEntity(versionLabels, "UTF-8");
	        	post.setEntity(sEntity);
	        	RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
				if (config != null) {
					post.setConfig(config);
				}
				
				 AddOauthHeader(post, false);
	            
				HttpResponse response = client.execute(targetHost, post, m_SessionHttpClientMap.get(cmsSession).getContext());
	    	
		        try {
	                CQConnectorUtil.WriteStringToLog("SetVersionNodelabels :: response " + response.getStatusLine().getReasonPhrase());
		    	
	    		} catch (Exception e) {
					// No status during certain error.
					CQConnectorUtil.WriteStackToLog(e);
				}
				int responseStatus = response.getStatusLine().getStatusCode();
				CQConnectorUtil.WriteStringToLog("Put Content response = " + responseStatus, uri);

	    		if ((responseStatus >= 200) & (responseStatus < 400))
	    		{
	    			HttpEntity resEntity = response.getEntity();
	    			if (resEntity != null)
	    			{
	    				EntityUtils.consume(resEntity);
	    			}

	    			CQConnectorUtil.WriteStringToLog("Put Content Success", uri);
	    			return true;
	    		}
	    		EntityUtils.consume(response.getEntity());
	        }
	        catch (NoSuchElementException e) 
	        {
	        	CQConnectorUtil.WriteStackToLog(e, uri);
	        }
	        catch (Exception e)
	        {
	            CQConnectorUtil.WriteStackToLog(e, uri);
	        }
	        CQConnectorUtil.WriteStringToLog("!!! Put Content Failed: Response is BAD !!!", uri);
	        return false;
	    }

	    /**
	     * Posts one form field named versionLabel whose value is baseVersion; versionLabel 'v1'
	     * with baseVersion '1.2' sends v1=1.2. Unlike the three-argument overload, the URI does
	     * not get the '+' to %2b replacement.
	     */
	    public static boolean SetNodeVersionLabels(String session, String path, String baseVersion, String versionLabel)
	    {
	    	try
	        {
	    		CloseableHttpClient client = m_SessionHttpClientMap.get(session).getClient();
	        	HttpHost targetHost = m_SessionHttpClientMap.get(session).getTargetHost();
	             
	        	String uri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append(path).toString());
	        	HttpPost post = new HttpPost(uri);
	        	CQConnectorUtil.WriteStringToLog("{SetNodeVersionLabels} HttpPost uri " + uri);
	        	CQConnectorUtil.WriteStringToLog("{SetNodeVersionLabels} HttpPost BasicNameValuePair " + versionLabel + " " + baseVersion );
	        	List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	        	nvps.add(new BasicNameValuePair(versionLabel, baseVersion));
	        	UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "utf-8");
	        	post.setEntity(entity);
	        
	        	AddOauthHeader(post, false);
	        	RequestConfig config = m_SessionHttpClientMap.get(session).getRequestConfig();
	            if (config != null) {
	                post.setConfig(config);
	            }
	            
				HttpResponse response = client.execute(targetHost, post, m_SessionHttpClientMap.get(session).getContext());
	    	
	    		try{
	    				CQConnectorUtil.WriteStringToLog("SetVersionnodelabels :: response " + response.getStatusLine().getReasonPhrase());
		    	} catch(Exception e)
		    	{
		    		// No status during certain error.
		    		CQConnectorUtil.WriteStackToLog(e);
		    	}
				int responseStatus = response.getStatusLine().getStatusCode();
				CQConnectorUtil.WriteStringToLog("Set FMDependency Property: Response status is: " + responseStatus, path);
				
				
				if ((responseStatus >= 200) & (responseStatus < 400))
		    	{
					
		    		EntityUtils.consume(response.getEntity());
	    			CQConnectorUtil.WriteStringToLog("Set FMDependency Property: Response is OK", path);
	    			return true;
		           
		    	}
				EntityUtils.consume(response.getEntity());
	           
	        }catch (NoSuchElementException e) 
	        {
	        	CQConnectorUtil.WriteStackToLog(e, path);
	        }
	        catch (Exception e)
	        {
	            CQConnectorUtil.WriteStackToLog(e, path);
	        }
	        CQConnectorUtil.WriteStringToLog("!!! Set FMDependency Property: Response is BAD !!!", path);
	        return false;
	    }

	    /**
	     * Default entry point; it allows one retry.
	     */
	    public static boolean SetFMDependencyProperty(String session, String path, String[] dependents)
	    {
	    	return MyHttpClient.SetFMDependencyProperty(session, path, dependents, true);
	    }
	    
	    /**
	     * Writes a multi-valued property with a form post to the node path. Returns true for a 2xx
	     * or 3xx status, and retries once, with retry false, on NoSuchElementException.
	     */
	    public static boolean SetFMDependencyProperty(String session, String path, String[] dependents, boolean retry)
	    {
	    	try
	        {
	    		CloseableHttpClient client = m_SessionHttpClientMap.get(session).getClient();
	        	HttpHost targetHost = m_SessionHttpClientMap.get(session).getTargetHost();
	             
	        	String uri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append(path).toString());
	        	HttpPost post = new HttpPost(uri);
	        	AddOauthHeader(post, false);
	        	CQConnectorUtil.WriteStringToLog("{SetFMDependencyProperty} HttpPost uri " + uri);
	        	List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	        	nvps.add(new BasicNameValuePair("_charset_", "utf-8"));
	        	// Each dependent becomes its own pair with the same name, in array order, so the
	        	// server receives a repeated field: ['/a','/b'] sends FM_DEPENDENTS=/a and
	        	// FM_DEPENDENTS=/b.
	        	if((dependents != null) && (dependents.length > 0)){
	        		for(int i=0; i < dependents.length; i++){
	        			nvps.add(new BasicNameValuePair(CQConnectorInterface.FM_DEPENDENTS, dependents[i]));
	        		}
	        	}
	        	else{
	        		// A null or empty array sends the name with a null value, which
	        		// UrlEncodedFormEntity writes as the bare name without '='.
	        		nvps.add(new BasicNameValuePair(CQConnectorInterface.FM_DEPENDENTS, null));
	        	}
	        	CQConnectorUtil.WriteStringToLog("{SetFMDependencyProperty} BasicNameValuePair " + Arrays.toString(dependents));
	        	UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
	        	post.setEntity(entity);
	        	
	        	RequestConfig config = m_SessionHttpClientMap.get(session).getRequestConfig();
	            if (config != null) {
	                post.setConfig(config);
	            }
	            
				HttpResponse response = client.execute(targetHost, post, m_SessionHttpClientMap.get(session).getContext());
	    	
	    		try{
	    				CQConnectorUtil.WriteStringToLog("set fmdependencyproperty :: response " + response.getStatusLine().getReasonPhrase());
		    	} catch(Exception e)
		    	{
		    		// No status during certain error.
		    		CQConnectorUtil.WriteStackToLog(e);
		    	}
				int responseStatus = response.getStatusLine().getStatusCode();
				CQConnectorUtil.WriteStringToLog("Set FMDependency Property: Response status is: " + responseStatus, path);
				
				
				if ((responseStatus >= 200) & (responseStatus < 400))
		    	{
					
		    		EntityUtils.consume(response.getEntity());
	    			CQConnectorUtil.WriteStringToLog("Set FMDependency Property: Response is OK", path);
	    			return true;
		           
		    	}
				EntityUtils.consume(response.getEntity());
	           
	        }catch (NoSuchElementException e) 
	        {
	        	CQConnectorUtil.WriteStackToLog(e, path);
	        	if (retry)
            	{
            		CQConnectorUtil.WriteStringToLog("Retry Set FMDependency Property: " , path);
                	return SetFMDependencyProperty(session, path, dependents, false);
            	}
	        }
	        catch (Exception e)
	        {
	            CQConnectorUtil.WriteStackToLog(e, path);
	        }
	        CQConnectorUtil.WriteStringToLog("!!! Set FMDependency Property: Response is BAD !!!", path);
	        return false;
	    }
	    
	    /**
	     * Default entry point; it allows one retry.
	     */
	    public static boolean UpdateMixinProperties(String session, String path)
	    {
	    	return MyHttpClient.UpdateMixinProperties(session, path, true);
	    }
	    
	    /**
	     * Adds two values to ./jcr:mixinTypes in a single post, mix:lockable and mix:versionable.
	     * Returns true for a 2xx or 3xx status, and retries once on NoSuchElementException.
	     */
	    public static boolean UpdateMixinProperties(String session, String path, boolean retry)
	    {
	    	try
	        {
	    		CloseableHttpClient client = m_SessionHttpClientMap.get(session).getClient();
	        	HttpHost targetHost = m_SessionHttpClientMap.get(session).getTargetHost();
	             
	        	String uri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append(path).toString());
	        	HttpPost post = new HttpPost(uri);
	        	AddOauthHeader(post, false);
	        	List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	        	nvps.add(new BasicNameValuePair("./jcr:mixinTypes", "mix:lockable"));
	        	nvps.add(new BasicNameValuePair("./jcr:mixinTypes", "mix:versionable"));
	        	// No charset is given here, so HttpClient's default ISO-8859-1 is used for the
	        	// form. Both field values are plain ASCII.
	        	post.setEntity(new UrlEncodedFormEntity(nvps));
	        	CQConnectorUtil.WriteStringToLog("{UpdateMixinProperties} HttpPost uri " + uri);
	        	CQConnectorUtil.WriteStringToLog("{UpdateMixinProperties} HttpPost BasicNameValuePair ./jcr:mixinTypes mix:lockable" + "./jcr:mixinTypes mix:versionable");
	        	
	        	RequestConfig config = m_SessionHttpClientMap.get(session).getRequestConfig();
	            if (config != null) {
	                post.setConfig(config);
	            }
	            
				HttpResponse response = client.execute(targetHost, post, m_SessionHttpClientMap.get(session).getContext());
	    	
	    		try{
	    				CQConnectorUtil.WriteStringToLog("updatemixinproperties :: response " + response.getStatusLine().getReasonPhrase());
		    	} catch(Exception e)
		    	{
		    		// No status during certain error.
		    		CQConnectorUtil.WriteStackToLog(e);
		    	}
				int responseStatus = response.getStatusLine().getStatusCode();
				CQConnectorUtil.WriteStringToLog("Update Mixin Properties: Response status is: " + responseStatus, path);
				
				if ((responseStatus >= 200) & (responseStatus < 400))
		    	{
					
		    		EntityUtils.consume(response.getEntity());
	    			CQConnectorUtil.WriteStringToLog("Update Mixin Properties: Response is OK", path);
	    			return true;
		           
		    	}
				EntityUtils.consume(response.getEntity());
	           
	        }catch (NoSuchElementException e) 
	        {
	        	CQConnectorUtil.WriteStackToLog(e, path);
	        	if (retry)
            	{
            		CQConnectorUtil.WriteStringToLog("Retry Update Mixin Properties: " , path);
                	return UpdateMixinProperties(session, path, false);
            	}
	        }
	        catch (Exception e)
	        {
	            CQConnectorUtil.WriteStackToLog(e, path);
	        }
	        CQConnectorUtil.WriteStringToLog("!!! Update Mixin Properties: Response is BAD !!!", path);
	        return false;
	    }
	    
	    /**
	     * Default entry point; it allows one retry.
	     */
	    public static boolean CreateFolder(String session, String parent, String folder, boolean isDAM)
	    {
	    	return MyHttpClient.CreateFolder(session, parent, folder, isDAM, true);
	    }
	    
	    /**
	     * Creates parent/folder with a Sling-style form post that sets jcr:primaryType. Parent
	     * '/content/dam/p' with folder 'a' posts to '/content/dam/p/a'. With isDAM the folder gets
	     * SLING_ORDERED_FOLDER plus a jcr:content child of NT_UNSTRUCTURED; otherwise it gets
	     * NT_FOLDER. Retries once on NoSuchElementException.
	     */
	    public static boolean CreateFolder(String session, String parent, String folder, boolean isDAM, boolean retry)
	    {
	    	try
	        {
	    		CloseableHttpClient client = m_SessionHttpClientMap.get(session).getClient();
	        	HttpHost targetHost = m_SessionHttpClientMap.get(session).getTargetHost();
	             
	        	String uri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append(parent).append("/").append(folder).toString());
	        	HttpPost post = new HttpPost(uri);
	        	AddOauthHeader(post, false);
	        	List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	        	nvps.add(new BasicNameValuePair("_charset_", "utf-8"));
	        	if(isDAM)
	        	{
	        		nvps.add(new BasicNameValuePair("./jcr:primaryType", CQConnectorInterface.SLING_ORDERED_FOLDER));
	        		nvps.add(new BasicNameValuePair("./jcr:content/jcr:primaryType", CQConnectorInterface.NT_UNSTRUCTURED));
	        	}
	        	else
	        	{
	        		nvps.add(new BasicNameValuePair("./jcr:primaryType", CQConnectorInterface.NT_FOLDER));
	        	}
	        	post.setEntity(new UrlEncodedFormEntity(nvps));
	        	CQConnectorUtil.WriteStringToLog("{CreateFolder} HttpPost uri " + uri);
	        	// These log lines are written whatever isDAM is. Only the pairs added above
	        	// reflect the branch actually taken.
	        	CQConnectorUtil.WriteStringToLog("{CreateFolder} HttpPost BasicNameValuePair ./jcr:primaryType " + CQConnectorInterface.SLING_ORDERED_FOLDER);
	        	CQConnectorUtil.WriteStringToLog("{CreateFolder} HttpPost BasicNameValuePair ./jcr:content/jcr:primaryType" + CQConnectorInterface.NT_UNSTRUCTURED);
	        	CQConnectorUtil.WriteStringToLog("{CreateFolder} HttpPost if not dam BasicNameValuePair ./jcr:primaryType" + CQConnectorInterface.NT_FOLDER);
	        
	        	RequestConfig config = m_SessionHttpClientMap.get(session).getRequestConfig();
	            if (config != null) {
	                post.setConfig(config);
	            }
	            
				HttpResponse  response = client.execute(targetHost, post, m_SessionHttpClientMap.get(session).getContext());
	    	
	    		try{
	    				CQConnectorUtil.WriteStringToLog("createfolder :: response " + response.getStatusLine().getReasonPhrase());
		    	} catch(Exception e)
		    	{
		    		// No status during certain error.
		    		CQConnectorUtil.WriteStackToLog(e);
		    	}
				int responseStatus = response.getStatusLine().getStatusCode();
				CQConnectorUtil.WriteStringToLog("Create Folder: Response status is: " + responseStatus, parent + "/" + folder);
				
				if ((responseStatus >= 200) & (responseStatus < 400))
		    	{
					
		    		EntityUtils.consume(response.getEntity());
	    			CQConnectorUtil.WriteStringToLog("Create Folder: Response is OK", parent + "/" + folder);
	    			return true;
		           
		    	}
				EntityUtils.consume(response.getEntity());
	           
	        }catch (NoSuchElementException e) 
	        {
	        	CQConnectorUtil.WriteStackToLog(e, folder);
	        	if (retry)
            	{
            		CQConnectorUtil.WriteStringToLog("Retry Create Folder: " , folder);
                	return CreateFolder(session, parent, folder, isDAM, false);
            	}
	        }
	        catch (Exception e)
	        {
	            CQConnectorUtil.WriteStackToLog(e, parent + "/" + folder);
	        }
	        CQConnectorUtil.WriteStringToLog("!!! Create Folder: Response is BAD !!!", parent + "/" + folder);
	        return false;
	    }

	    /**
	     * Copies, or with move moves, srcPath to destPath through a Sling form POST to srcPath.
	     */
	    public static boolean CopyNode(String session, String srcPath, String destPath, boolean move)
	    {
	    	// The status is read before the body is consumed, and the body is consumed on both
	    	// outcomes so the connection is released. Any 2xx or 3xx status counts as done.
	    	try
	        {
	    		CloseableHttpClient client = m_SessionHttpClientMap.get(session).getClient();
	        	HttpHost targetHost = m_SessionHttpClientMap.get(session).getTargetHost();

	        	String uri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append(srcPath).toString());
	        	HttpPost post = new HttpPost(uri);
	        	AddOauthHeader(post, false);
	        	List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	        	nvps.add(new BasicNameValuePair("_charset_", "utf-8"));
	        	// ':operation' selects move or copy and ':dest' names the target path. Both travel
	        	// as ordinary form fields in the body.
	        	nvps.add(new BasicNameValuePair(":operation", move ? "move" : "copy"));
	        	nvps.add(new BasicNameValuePair(":dest", destPath));
	        	post.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
	        	CQConnectorUtil.WriteStringToLog("{CopyNode} HttpPost uri " + uri + " :dest " + destPath);

	        	RequestConfig config = m_SessionHttpClientMap.get(session).getRequestConfig();
	            if (config != null) {
	                post.setConfig(config);
	            }

				HttpResponse  response = client.execute(targetHost, post, m_SessionHttpClientMap.get(session).getContext());
				int responseStatus = response.getStatusLine().getStatusCode();
				CQConnectorUtil.WriteStringToLog("Copy Node: Response status is: " + responseStatus, srcPath);
				EntityUtils.consume(response.getEntity());
				if ((responseStatus >= 200) & (responseStatus < 400))
		    	{
	    			return true;
		    	}
	        }
	        catch (Exception e)
	        {
	            CQConnectorUtil.WriteStackToLog(e, srcPath);
	        }
	        CQConnectorUtil.WriteStringToLog("!!! Copy Node: Response is BAD !!!", srcPath);
	        return false;
	    }

	    /**
	     * Chooses the upload route. When IsCustomPackageInstalled reports the custom servlet and
	     * type is 'checkin', the file goes to PutNodeContentAEM along with comment. In every other
	     * case, including 'upload', the four-argument PutNodeContent is used and comment is not
	     * sent. IsCustomPackageInstalled sends a request unless its cache answers.
	     */
	    public static boolean PutNodeContent(String cmsSession, String uri, String fileName, String comment, String type)
	    {
			boolean isInstalled = IsCustomPackageInstalled(cmsSession);
	    	if(isInstalled && type.equals("checkin"))
	    	{
	    		
	    		CQConnectorUtil.WriteStringToLog("PutNodeContent is custom package and type equals checkin");
	    		return PutNodeContentAEM(cmsSession, uri, fileName, true, comment);
	    	}
	    	else if(isInstalled && type.equals("upload"))
	    	{
	    		CQConnectorUtil.WriteStringToLog("PutNodeContent is custom package and type equals upload");
	    		CQConnectorUtil.WriteStringToLog("!!! AEM Upload pt node content normal");
	    		return PutNodeContent(cmsSession, uri, fileName, true);
	    	}
	    	else
	    	{
	    		CQConnectorUtil.WriteStringToLog("PutNodeContent custom package not installed");
	    		return PutNodeContent(cmsSession, uri, fileName, true);
	    	}
	    }
	    
	    /**
	     * Uploads a local file as a multipart POST to the path produced by
	     * ConvertToMACApiAssetsUri, and returns true for a 2xx or 3xx status. Retries once, with
	     * retry false, on NoSuchElementException.
	     */
	    public static boolean PutNodeContent(String cmsSession, String uri, String filePath, boolean retry)
	    {
	        try
	        {
	        	 CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
            	 HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
            	 String filename = CQConnectorUtil.GetLeafFileOrFolderName(filePath);
            	 
            	 String macApiAssetsUri = CQConnectorUtil.ConvertToMACApiAssetsUri(uri);
            	 String uriAssets = encodeQuery(new StringBuilder().append(targetHost.toURI()).append(macApiAssetsUri).toString());
				 String uriUpload = uriAssets.replaceAll("\\+", "%2b"); 
            	 HttpPost httppost = new HttpPost(uriUpload);
            	 CQConnectorUtil.WriteStringToLog("{PutNodeContent} HttpPost uri " + uri);
            	 
            	 File file = new File(filePath); 
            	 // Checked before any network call, so a missing local file returns false without
            	 // a request.
            	 if(file.exists() == false)
            	 {
            		 CQConnectorUtil.WriteStringToLog("!!! Put Content: File not exist !!!", file.getPath());
            		 return false;
            	 }
            	 // The leaf name is sent twice: as the API_PARAM_NAME_ASSET_API text field and as
            	 // the file name of the binary part, which is typed MAC_API_ASSET_UPLOAD_STREAM.
            	 HttpEntity entity = MultipartEntityBuilder.create().addTextBody(CQConnectorUtil.API_PARAM_NAME_ASSET_API, filename).addBinaryBody(CQConnectorUtil.API_PARAM_FILE_ASSET_API, file, ContentType.create(CQConnectorUtil.MAC_API_ASSET_UPLOAD_STREAM), filename).build();
            	 httppost.setEntity(entity);
            	 CQConnectorUtil.WriteStringToLog("{PutNodeContent} HttpPost entity " + filePath);
            	 AddOauthHeader(httppost, false);
            	 RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	            if (config != null) {
	                httppost.setConfig(config);
	            }
	            
				HttpResponse response = client.execute(targetHost, httppost, m_SessionHttpClientMap.get(cmsSession).getContext());
    		
        		try{
        				CQConnectorUtil.WriteStringToLog("putnodecontent :: response " + response.getStatusLine().getReasonPhrase());
    	    	} catch(Exception e)
    	    	{
    	    		// No status during certain error.
    	    		CQConnectorUtil.WriteStackToLog(e);
    	    	}
				int responseStatus = response.getStatusLine().getStatusCode();
			
        		CQConnectorUtil.WriteStringToLog("Put Content response = " + responseStatus, uri);

	    		if ((responseStatus >= 200) & (responseStatus < 400))
	    		{
	    			HttpEntity resEntity = response.getEntity();
	    			if (resEntity != null)
	    			{
	    				// The response body is read through ConvertStreamToString and printed to
	    				// standard output before the entity is consumed.
	    				System.out.println(ConvertStreamToString(resEntity.getContent()));
	    				EntityUtils.consume(resEntity);
	    			}
	    			else
	    			{
	    				System.out.println(response);
	    				httppost.expectContinue();
	    			}
	    			
	    			CQConnectorUtil.WriteStringToLog("Put Content Success", uri);
	    			
	    			return true;
	    		}
	    		EntityUtils.consume(response.getEntity());
	        }
	        catch (NoSuchElementException e) 
	        {
	        	CQConnectorUtil.WriteStackToLog(e, uri);
	        	if (retry)
	        	{
	        		CQConnectorUtil.WriteStringToLog("Retry Put Content: ", uri);
	            	return MyHttpClient.PutNodeContent(cmsSession, uri, filePath, false);
	        	}
	        }
	        catch (Exception e)
	        {
	            CQConnectorUtil.WriteStackToLog(e, uri);
	        }
	        CQConnectorUtil.WriteStringToLog("!!! Put Content Failed: Response is BAD !!!", uri);
	        return false;
	    }
	    
	    /**
	     * Asks /bin/referencelistener to resolve uuidPath. The operation, paths and type fields
	     * travel in the query string of a POST, and the JSON reply is read as an object whose key
	     * is the exact uuidPath sent. Returns that value, '' on a bad status or exception, or null
	     * when the reply lacks the key. The session lookups come before the try, so an
	     * unregistered session throws to the caller.
	     */
	    public static String ConvertUUIDToAbsolutePath(String cmsSession, String uuidPath) {
			CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
			HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
			String absPath = "";
			try {
				String uri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append("/bin/referencelistener").toString());
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("operation", "convert-uuid-path"));
				nvps.add(new BasicNameValuePair("paths", uuidPath));
				nvps.add(new BasicNameValuePair("type", "PATH"));
				
				// The parameters are appended after encodeQuery, so only URLEncodedUtils.format
				// encodes them; paths '/a b' becomes 'paths=%2Fa+b'.
				uri = uri + "?" + URLEncodedUtils.format(nvps, "utf-8");
				HttpPost httppost = new HttpPost(uri);

				AddOauthHeader(httppost, true);
				RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
				if (config != null) {
					httppost.setConfig(config);
				}
				HttpResponse response = client.execute(targetHost, httppost, m_SessionHttpClientMap.get(cmsSession).getContext());
				int responseStatus = response.getStatusLine().getStatusCode();
				if (responseStatus >= 200 && responseStatus < 400) {

					CQConnectorUtil.WriteStringToLog("HTTP ConvertUUIDToAbsolutePath response is GOOD = " + responseStatus, uri);
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						JSONParser jsonParser = new JSONParser();
						String jString = IOUtils.toString(entity.getContent(), "UTF-8");
						JSONObject jsonObject = (JSONObject) jsonParser.parse(jString);
						absPath = (String) jsonObject.get(uuidPath);
						EntityUtils.consume(entity);
					}
				} else {
					CQConnectorUtil.WriteStringToLog("HTTP ConvertUUIDToAbsolutePath response is BAD = " + responseStatus, uri);
					EntityUtils.consume(response.getEntity());
				}
			} catch (Exception e) {
				CQConnectorUtil.WriteStackToLog(e);
			}
			return absPath;
		}
	    
	    /**
	     * Uploads a local file to the /bin/referencelistener servlet as a multipart form with
	     * parts comment, operation=postdita, createrev=true, path (the repository path uri) and
	     * file. Returns true for a 2xx or 3xx status. A missing local file returns false before
	     * any request. One retry on NoSuchElementException reuses the same comment.
	     */
	    public static boolean PutNodeContentAEM(String cmsSession, String uri, String fileName, boolean retry, String comment)
	    {
	        try
	        {
	        	 CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	        	 HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	            
            	 String encodedUri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append("/bin/referencelistener").toString());
            	 HttpPost post = new HttpPost(encodedUri.replaceAll("\\+", "%2b"));
      
            	 AddOauthHeader(post, false);
            	 CQConnectorUtil.WriteStringToLog("{PutNodeContentAEM} HttpPost uri " + uri);
            	
            	 
            	 File file = new File(fileName); 
            	 if(file.exists() == false)
            	 {
            		 CQConnectorUtil.WriteStringToLog("!!! [AEM]Put Content: File not exist !!!", file.getPath());
            		 return false;
            	 }
            	 // An absent or empty comment is replaced by a fixed default, so the comment part
            	 // is never empty.
            	 if(comment == null || comment.isEmpty())
            	 {
            		comment = "FrameMaker";
            	 }
            	 
            	 CQConnectorUtil.WriteStringToLog("[AEM] uri: " + encodedUri);
            	 FileBody bin = new FileBody(file);
            	 MultipartEntity reqEntity = new MultipartEntity();
            	 reqEntity.addPart("comment", new StringBody(comment));
            	 reqEntity.addPart("operation", new StringBody("postdita"));
		         
            	 reqEntity.addPart("createrev", new StringBody("true"));
            	 reqEntity.addPart("path", new StringBody(uri));
            	 reqEntity.addPart("file", bin);
            	 
            	 post.setEntity(reqEntity);
            	 CQConnectorUtil.WriteStringToLog("{PutNodeContentAEM} HttpPost enitty comment operation createrev path file " + comment + "postdita " + "true " + uri + bin.getFilename());
            	 
            	 RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	             if (config != null) {
	                 post.setConfig(config);
	             }
	            
 				 HttpResponse response = client.execute(targetHost, post, m_SessionHttpClientMap.get(cmsSession).getContext());
	    		
	    		try{
	    				CQConnectorUtil.WriteStringToLog("putnodecontentaem :: response " + response.getStatusLine().getReasonPhrase());
		    	} catch(Exception e)
		    	{
		    		// No status during certain error.
		    		CQConnectorUtil.WriteStackToLog(e);
		    	}
	    		CQConnectorUtil.WriteStringToLog("[AEM] Response status is: " + response);
 				int responseStatus = response.getStatusLine().getStatusCode();
	    		CQConnectorUtil.WriteStringToLog("[AEM]Put Content response = " + responseStatus, uri);

	    		if ((responseStatus >= 200) & (responseStatus < 400))
	    		{
	    			HttpEntity resEntity = response.getEntity();
	    			if (resEntity != null)
	    			{
	    				System.out.println(ConvertStreamToString(resEntity.getContent()));
	    				EntityUtils.consume(resEntity);
	    			}
	    			else
	    			{
	    				System.out.println(response);
	    				post.expectContinue();
	    			}
	    			
	    			CQConnectorUtil.WriteStringToLog("[AEM]Put Content Success", uri);
	    			
	    			return true;
	    		}
	    		EntityUtils.consume(response.getEntity());
	        }
	        catch (NoSuchElementException e) 
	        {
	        	CQConnectorUtil.WriteStackToLog(e, uri);
	        	if (retry)
	        	{
	        		CQConnectorUtil.WriteStringToLog("[AEM]Retry Put Content: ", uri);
	            	return MyHttpClient.PutNodeContentAEM(cmsSession, uri, fileName, false, comment);
	        	}
	        }
	        catch (Exception e)
	        {
	            CQConnectorUtil.WriteStackToLog(e, uri);
	        }
	        CQConnectorUtil.WriteStringToLog("!!![AEM] Put Content Failed: Response is BAD !!!", uri);
	        return false;
	    }

	    /**
	     * Uploads a local JSON file with HTTP PUT to the node path, using the file's contents as
	     * the body. Returns true for a 2xx or 3xx status. Any exception prints only its message to
	     * standard output, not to the connector log, and returns false.
	     */
	    public static boolean PutMetadataInfo(String cmsSession, String nodeName, String jsonFileName)
	    {

	        try
	        {
	        	 CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
            	 HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
            	 
            	 String encodedUri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append(nodeName).toString());
	            
            	 HttpPut httpput = new HttpPut(encodedUri.replaceAll("\\+", "%2b"));
            	 AddOauthHeader(httpput, false);
            	
            	 File file = new File(jsonFileName);
            	 // FileEntity is created without a content type. A missing file fails only when
            	 // the body is written during execute, and the catch then returns false.
            	 FileEntity fileEntity = new FileEntity(file);
                 
                 CQConnectorUtil.WriteStringToLog("{PutMetadataInfo} HttpPost uri " + encodedUri);
                 
                 httpput.setEntity(fileEntity);
                 CQConnectorUtil.WriteStringToLog("{PutMetadataInfo} HttpPost enity " + file.getPath());
                 
                 RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	            if (config != null) {
	                httpput.setConfig(config);
	            }
	            
				HttpResponse  response = client.execute(targetHost, httpput, m_SessionHttpClientMap.get(cmsSession).getContext());
    		
        		try{
        				CQConnectorUtil.WriteStringToLog("putmetadatainfo :: response " + response.getStatusLine().getReasonPhrase());
    	    	} catch(Exception e)
    	    	{
    	    		// No status during certain error.
    	    		CQConnectorUtil.WriteStackToLog(e);
    	    	}
				int responseStatus = response.getStatusLine().getStatusCode();

	    		if ((responseStatus >= 200) & (responseStatus < 400))
	    		{
	    			HttpEntity resEntity = response.getEntity();
	    			if (resEntity != null)
	    			{
	    				EntityUtils.consume(resEntity);
	    			}
	    			else
	    			{
	    				httpput.expectContinue();
	    			}
	    			return true;
	    		} 
    			EntityUtils.consume(response.getEntity());


	        } catch (Exception e) {
	            System.out.println(e.getMessage()); 
	        }
	        return false;
	    }

	    /**
	     * Copies instream into fileName and then closes both streams. IOUtils.copyLarge copies in
	     * chunks, so a large download is never held in memory whole. On any error both streams are
	     * closed quietly and the exception is passed back to the caller.
	     */
	    public static void WriteToFile(InputStream instream, String fileName) throws IOException
    	{        
	        OutputStream out = null;
	        try  
	        {     
	    	  	File outFile = new File(fileName);
	    	  	// For a new file, the parent directories are created before the file itself.
	    	  	if(outFile.exists() == false)
	    	  	{
	    	  		outFile.getParentFile().mkdirs();
	    	  		outFile.createNewFile();
	    	  	}
	    	  	else
	    	  	{
	    	  		// An existing file is deleted, and the FileOutputStream below creates it again
	    	  		// empty, so old content never mixes with the new.
	    	  		outFile.delete();
	    	  	}
	        	out = new FileOutputStream(outFile);         
	        	
	        	IOUtils.copyLarge(instream, out);

	            // The input stream is closed here as well, so the caller cannot read from it
	            // afterwards.
	            instream.close();
	            out.flush();
	            out.close();
	          
	        } catch (Exception e) {
	            System.out.println(e.getMessage());
	            // The streams are closed and the failure passed on, so the caller reports no success.
	            IOUtils.closeQuietly(instream);
	            IOUtils.closeQuietly(out);
	            throw e;
	        }
    	}
	    /**
	     * Reads the stream line by line with the platform default charset and ends each line with
	     * '\n'. So 'a\r\nb' becomes 'a\nb\n', and the last line always gains a newline. Closes the
	     * stream on success; on failure it prints the message and returns null.
	     */
	    private static String ConvertStreamToString(InputStream is) throws Exception {
	        try
	        {
	        	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		        StringBuilder sb = new StringBuilder();
		        String line = null;
		        while ((line = reader.readLine()) != null) {
		            sb.append(line + "\n");
		        }
		        is.close();
		        return sb.toString();
	        }
	        catch (Exception e) {
	            System.out.println(e.getMessage());
	        }
	        return null;
	    }
	    /* Locks and Labels */
	    private static class LabelMethod extends HttpEntityEnclosingRequestBase
	    {
	        /**
	         * Request for the WebDAV LABEL method; getMethod returns 'LABEL'. The headers are
	         * fixed at construction: an XML content type, Depth 0 so only the addressed resource
	         * is labelled, and Timeout Infinite.
	         */
	        public LabelMethod (URI uri)
	        {
	            super();
	            setURI (uri);
	            
	    		addHeader("Accept-Encoding", "gzip,deflate,sdch");
	    		addHeader("Accept-Language","en");
	    		addHeader("Content-Type","application/xml");
	    		addHeader("Accept", "*/*");
	    		addHeader("Connection", "keep-alive");
	    		addHeader("Depth", "0");
	    		addHeader("Timeout", "Infinite");
	    		// Same cookie as AddOauthHeader, added here because requests of this class are
	    		// never passed to AddOauthHeader. The token is read at construction time.
	    		if (CQConnectorUtil.GetisSingleSignOn())
	            {
	                String cookieToset = new StringBuilder().append(CQConnectorUtil.LOGIN_TOKEN).append("=").append(CQConnectorUtil.GetOauthDetails().token).toString();
	            			    
	                addHeader("Cookie", cookieToset);
	            }
	    		
	        }

	        
	        public String getMethod()
	        {
	            return "LABEL";
	        }
	    }
	    
	    /**
	     * Sets a version label through the /bin/fmdita/versioncontrol servlet instead of WebDAV,
	     * using the form fields filePath, operation=setVersionLabel and label. The body is
	     * consumed before the status test, so both branches leave the connection free. Returns
	     * true for a 2xx or 3xx status.
	     */
	    public static boolean SetNodeVersionLabelHttp(String cmsSession, String nodeName, String label)
	    {
	    	CQConnectorUtil.WriteStringToLog("HTTP SET VERSION LABEL: ", nodeName);
	        try
	        {
	        	CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	        	HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	             
	        	String uri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append("/bin/fmdita/versioncontrol").toString());
	        	HttpPost post = new HttpPost(uri);
	        	AddOauthHeader(post, false);
	        	CQConnectorUtil.WriteStringToLog("{SetNodeVersionLabelHttp} HttpPost uri " + uri);
	        	List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	        	nvps.add(new BasicNameValuePair("_charset_", "utf-8"));
	        	nvps.add(new BasicNameValuePair("filePath", nodeName));
	        	nvps.add(new BasicNameValuePair("operation", "setVersionLabel"));
	        	nvps.add(new BasicNameValuePair("label", label));
	        	CQConnectorUtil.WriteStringToLog("{SetNodeVersionLabelHttp} HttpPost basic name value pair _charset_ utf-8  filePath operation setVersionLabel label" + nodeName + label);
	        	
	        	UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
	        	post.setEntity(entity);
	        	
	        	RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	            if (config != null) {
	                post.setConfig(config);
	            }
	            
				HttpResponse response = client.execute(targetHost, post, m_SessionHttpClientMap.get(cmsSession).getContext());
	    		try{
	    				CQConnectorUtil.WriteStringToLog("setnodeversionlabelhttp :: response " + response.getStatusLine().getReasonPhrase());
		    	} catch(Exception e)
		    	{
		    		// No status during certain error.
		    		CQConnectorUtil.WriteStackToLog(e);
		    	}
				int responseStatus = response.getStatusLine().getStatusCode();
	    		EntityUtils.consume(response.getEntity());
	    		

	    		if ((responseStatus >= 200) & (responseStatus < 400))
				{

	    			CQConnectorUtil.WriteStringToLog("HTTP SET VERSION LABEL response is GOOD = " + responseStatus, uri);
					return true;
				} else
				{
					CQConnectorUtil.WriteStringToLog("HTTP SET VERSION LABEL response is BAD = " + responseStatus, uri);
					EntityUtils.consume(response.getEntity());
				}

	        } catch (Exception e) {
	            CQConnectorUtil.WriteStackToLog(e, nodeName);
	        }
	        return false;
	    }
	    
	    /**
	     * Sends a WebDAV LABEL request to the node, with a DAV:label body whose set element
	     * carries the label name. On success it returns the Lock-Token header without its angle
	     * brackets, so '<tok-1>' gives 'tok-1'. Returns null on a bad status or an exception.
	     * Unlike LockNodeWebdav, the node path is used without the /crx/server root prefix.
	     */
	    public static String SetNodeVersionLabelWebdav(String cmsSession, String nodeName, String label)
	    {
	    	CQConnectorUtil.WriteStringToLog("HTTP SET VERSION LABEL: ", nodeName);
	        try
	        {
	        	CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	        	HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	             
	        	String encodedUri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append(nodeName).toString());
	        	CQConnectorUtil.WriteStringToLog("{SetNodeVersionLabelWebdav} HttpPost uri " + encodedUri);
	        	LabelMethod labelMethod = new LabelMethod(URI.create(encodedUri));
	        	
	        	// The label text goes between the label-name tags, and the body is sent as UTF-8
	        	// with content type application/xml.
	        	String requestBody = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:label xmlns:D='DAV:'><D:set><D:label-name>" + label + "</D:label-name></D:set>" +
	                	"</D:label>";
	        	CQConnectorUtil.WriteStringToLog("{SetNodeVersionLabelWebdav} HttpPost requestBody" + requestBody);
	        	StringEntity entity = new StringEntity(requestBody, "UTF-8");
	            entity.setContentType("application/xml");
	            labelMethod.setEntity(entity);
	            
	            RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	            if (config != null) {
	                labelMethod.setConfig(config);
	            }
	            
				HttpResponse response = client.execute(targetHost, labelMethod, m_SessionHttpClientMap.get(cmsSession).getContext());
	    		try{
	    				CQConnectorUtil.WriteStringToLog("setnodeversionlabelwebdav :: response " + response.getStatusLine().getReasonPhrase());
		    	} catch(Exception e)
		    	{
		    		// No status during certain error.
		    		CQConnectorUtil.WriteStackToLog(e);
		    	}
				int responseStatus = response.getStatusLine().getStatusCode();
	    		// Headers stay available after the body is consumed, so the Lock-Token read below
	    		// still works.
	    		EntityUtils.consume(response.getEntity());
	    		if ((responseStatus >= 200) & (responseStatus < 400))
				{
					CQConnectorUtil.WriteStringToLog("HTTP SET VERSION LABEL response is GOOD, code = " + responseStatus, nodeName);
					Header header = response.getFirstHeader(LOCK_TOKEN_HEADER);
					// strip off extraneous braces; a success without a Lock-Token header gives ""
					return header == null ? CQConnectorUtil.EMPTYSTRING : header.getValue().replace("<", "").replace(">", "");
				} else
				{
					CQConnectorUtil.WriteStringToLog("HTTP SET VERSION LABEL response is BAD, code = " + responseStatus, nodeName);
					
				}
	        } catch (Exception e) {
	            CQConnectorUtil.WriteStackToLog(e, nodeName);
	        }
	        return null;
	    }
	    
	    /** required by WebDAV */
	    private static class LockMethod
	        extends HttpEntityEnclosingRequestBase
	    {
	        /**
	         * Request for the WebDAV LOCK method, with the same fixed headers and single-sign-on
	         * cookie as LabelMethod. Depth 0 locks only the resource itself, and Timeout Infinite
	         * asks for a lock that does not expire.
	         */
	        public LockMethod (URI uri)
	        {
	            super();
	            setURI (uri);
	            
	    		addHeader("Accept-Encoding", "gzip,deflate,sdch");
	    		addHeader("Accept-Language","en");
	    		addHeader("Content-Type","application/xml");
	    		addHeader("Accept", "*/*");
	    		addHeader("Connection", "keep-alive");
	    		addHeader("Depth", "0");
	    		addHeader("Timeout", "Infinite");
	    		if (CQConnectorUtil.GetisSingleSignOn())
	            {
	                String cookieToset = new StringBuilder().append(CQConnectorUtil.LOGIN_TOKEN).append("=").append(CQConnectorUtil.GetOauthDetails().token).toString();     
	                addHeader("Cookie", cookieToset);
	            }
	        }

	        
	        public String getMethod()
	        {
	            return "LOCK";
	        }
	    }

	    /** required by WebDAV */
	    protected static class UnlockMethod extends HttpEntityEnclosingRequestBase
	    {
	        /** constructor */
	        public UnlockMethod (URI uri)
	        {
	            // Request for the WebDAV UNLOCK method. Apart from the single-sign-on cookie it
	            // carries no body and no preset headers, so the caller must add the Lock-Token
	            // header before sending.
	            super();
	            setURI (uri);
	            
	            if (CQConnectorUtil.GetisSingleSignOn())
	            {
	                String cookieToset = new StringBuilder().append(CQConnectorUtil.LOGIN_TOKEN).append("=").append(CQConnectorUtil.GetOauthDetails().token).toString();     
	                addHeader("Cookie", cookieToset);
	            }
	        }

	        public String getMethod()
	        {
	            return "UNLOCK";
	        }
	    }
	    
	    /**
	     * Locks a node through the versioncontrol servlet with operation=lockfile. This route
	     * yields no lock token: success returns '' and failure returns null, so callers must test
	     * for null, not for emptiness.
	     */
	    public static String LockNodeHttp(String cmsSession, String nodeName)
	    {
	    	CQConnectorUtil.WriteStringToLog("HTTP LOCK NODE", nodeName);
	        try
	        {
	        	CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	        	HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	             
	        	String uri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append("/bin/fmdita/versioncontrol").toString());
	        	HttpPost post = new HttpPost(uri);
	        	AddOauthHeader(post, false);
	        	CQConnectorUtil.WriteStringToLog("{LockNodeHttp} HttpPost uri " + uri);
	        	List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	        	nvps.add(new BasicNameValuePair("_charset_", "utf-8"));
	        	nvps.add(new BasicNameValuePair("filePath", nodeName));
	        	nvps.add(new BasicNameValuePair("operation", "lockfile"));
	        	CQConnectorUtil.WriteStringToLog("{LockNodeHttp} HttpPost basic name valie pair _charset_ utf-8 filePath operation lockfile" + nodeName);
	        	UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
	        	post.setEntity(entity);
	        			        	
	        	RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	            if (config != null) {
	                post.setConfig(config);
	            }
	            
				HttpResponse response = client.execute(targetHost, post, m_SessionHttpClientMap.get(cmsSession).getContext());
	    		try{
	    				CQConnectorUtil.WriteStringToLog("locknodehttp :: response " + response.getStatusLine().getReasonPhrase());
		    	} catch(Exception e)
		    	{
		    		// No status during certain error.
		    		CQConnectorUtil.WriteStackToLog(e);
		    	}
	    		
				int responseStatus = response.getStatusLine().getStatusCode();
	    		EntityUtils.consume(response.getEntity());
	    		if ((responseStatus >= 200) & (responseStatus < 400))
				{

					CQConnectorUtil.WriteStringToLog("HTTP LOCK NODE response is GOOD, code = " + responseStatus, nodeName);
					return "";
				} else
				{
					CQConnectorUtil.WriteStringToLog("HTTP LOCK NODE response is BAD, code = " + responseStatus, nodeName);
					
				}
	        } catch (Exception e) {
	            CQConnectorUtil.WriteStackToLog(e, nodeName);
	        }
	        return null;
	    }
	    
	    /**
	     * Locks a node over WebDAV at getServerRootPath(cmsSession) plus nodeName; workspace 'ws'
	     * and node '/content/a.xml' give '/crx/server/ws/jcr:root/content/a.xml'. The body asks
	     * for an exclusive write lock, with owner as the owner text. On a 2xx or 3xx status it
	     * returns the Lock-Token header without angle brackets; otherwise it returns null.
	     */
	    public static String LockNodeWebdav(String cmsSession, String nodeName, String owner)
	    {
	    	CQConnectorUtil.WriteStringToLog("HTTP LOCK TOKEN: ", nodeName);
	        try
	        {
	        	CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	        	HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	             
	        	String encodedUri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append(MyHttpClient.getServerRootPath(cmsSession)).append(nodeName).toString());
	        	CQConnectorUtil.WriteStringToLog("{LockNodeWebdav} HttpPost uri " + encodedUri);
	        	LockMethod lockMethod = new LockMethod(URI.create(encodedUri));
	        	
	        	String requestBody = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:lockinfo xmlns:D='DAV:'><D:lockscope><D:exclusive/></D:lockscope><D:locktype><D:write/></D:locktype><D:owner>" + owner + 
	        		"</D:owner>" +
	                	"</D:lockinfo>";
	        	CQConnectorUtil.WriteStringToLog("{LockNodeWebdav} HttpPost bosy " + requestBody);
	        	StringEntity entity = new StringEntity(requestBody, "UTF-8");
	            entity.setContentType("application/xml");
	            lockMethod.setEntity(entity);
	            
	            RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	            if (config != null) {
	                lockMethod.setConfig(config);
	            }
	            
				HttpResponse response = client.execute(targetHost, lockMethod, m_SessionHttpClientMap.get(cmsSession).getContext());
	    		try{
	    				CQConnectorUtil.WriteStringToLog("locknodewebdav :: response " + response.getStatusLine().getReasonPhrase());
		    	} catch(Exception e)
		    	{
		    		// No status during certain error.
		    		CQConnectorUtil.WriteStackToLog(e);
		    	}
				int responseStatus = response.getStatusLine().getStatusCode();
	    		EntityUtils.consume(response.getEntity());
				if ((responseStatus >= 200) & (responseStatus < 400))
				{
					CQConnectorUtil.WriteStringToLog("HTTP LOCK TOKEN response is GOOD, code = " + responseStatus, nodeName);
					Header header = response.getFirstHeader(LOCK_TOKEN_HEADER);
					// strip off extraneous braces
					return header.getValue().replace("<", "").replace(">", "");
				} else
				{
					CQConnectorUtil.WriteStringToLog("HTTP LOCK TOKEN response is BAD, code = " + responseStatus, nodeName);
					
				}
	        } catch (Exception e) {
	            CQConnectorUtil.WriteStackToLog(e, nodeName);
	        }
	        return null;
	    }
	    
	    /**
	     * Dispatcher. ignoreLockTokens false takes the WebDAV route, which returns a real token.
	     * True takes the servlet route, which returns '' on success. Both return null on failure.
	     */
	    public static String LockNode(String cmsSession, String nodeName, String owner, boolean ignoreLockTokens)
	    {
	    	if (!ignoreLockTokens)
	    	{
	    		return MyHttpClient.LockNodeWebdav(cmsSession, nodeName, owner);
	    	}
	    	return MyHttpClient.LockNodeHttp(cmsSession, nodeName);
	    }
	    
	    /**
	     * Unlocks through the versioncontrol servlet with operation=unlockfile and
	     * filePath=remoteURI; no lock token is needed. Returns true for a 2xx or 3xx status.
	     */
	    public static boolean UnlockNodeHttp(String cmsSession, String remoteURI)
	    {	        
	        try
	        {
	        	CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	        	HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	             
	        	String uri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append("/bin/fmdita/versioncontrol").toString());
	        	HttpPost post = new HttpPost(uri);
	        	AddOauthHeader(post, false);
	        	CQConnectorUtil.WriteStringToLog("HTTP UNLOCK NODE", uri);
	        	CQConnectorUtil.WriteStringToLog("{LockNodeHttp} HttpPost uri " + uri);
	        	List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	        	nvps.add(new BasicNameValuePair("_charset_", "utf-8"));
	        	nvps.add(new BasicNameValuePair("filePath", remoteURI));
	        	nvps.add(new BasicNameValuePair("operation", "unlockfile"));
	        	CQConnectorUtil.WriteStringToLog("{LockNodeHttp} HttpPost basic name valie pair _charset_ utf-8 filePath operation unlockfile" + remoteURI);
	        	UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
	        	post.setEntity(entity);
	        			        	
	        	RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	            if (config != null) {
	                post.setConfig(config);
	            }
	            
				HttpResponse response = client.execute(targetHost, post, m_SessionHttpClientMap.get(cmsSession).getContext());
	    		try{
    				CQConnectorUtil.WriteStringToLog("unlock node http :: response " + response.getStatusLine().getReasonPhrase());
	    	} catch(Exception e)
	    	{
	    		// No status during certain error.
	    		CQConnectorUtil.WriteStackToLog(e);
	    	}
				int responseStatus = response.getStatusLine().getStatusCode();
	    		EntityUtils.consume(response.getEntity());

	    		if ((responseStatus >= 200) & (responseStatus < 400))
				{

					CQConnectorUtil.WriteStringToLog("HTTP UNLOCK NODE response is GOOD = " + responseStatus, uri);
					return true;
				} else
				{
					CQConnectorUtil.WriteStringToLog("HTTP UNLOCK NODE response is BAD = " + responseStatus, uri);
					EntityUtils.consume(response.getEntity());
				}
	        } catch (Exception e) {
	            CQConnectorUtil.WriteStackToLog(e, remoteURI);
	        }
	        return false;
	    }
	    
	    /**
	     * Sends a WebDAV UNLOCK for the node under the same /crx/server root path as
	     * LockNodeWebdav. lockToken is sent as the Lock-Token header exactly as passed;
	     * LockNodeWebdav returns tokens with their angle brackets removed. Returns true for a 2xx
	     * or 3xx status.
	     */
	    public static boolean UnlockNodeWebdav(String cmsSession, String remoteURI, String lockToken)
	    {
	        try
	        {
	        	CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	        	HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	             
	        	String nodeURI = encodeQuery(new StringBuilder().append(targetHost.toURI()).append(MyHttpClient.getServerRootPath(cmsSession)).append(remoteURI).toString());
	        	CQConnectorUtil.WriteStringToLog("HTTP UNLOCK TOKEN ", nodeURI);
	        	UnlockMethod unlockMethod = new UnlockMethod(URI.create(nodeURI));
	        	unlockMethod.addHeader(LOCK_TOKEN_HEADER, lockToken);
	        	
	        	RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	            if (config != null) {
	                unlockMethod.setConfig(config);
	            }
	            
				HttpResponse response = client.execute(targetHost, unlockMethod, m_SessionHttpClientMap.get(cmsSession).getContext());
	    		try{
	    				CQConnectorUtil.WriteStringToLog("unlock node http :: response " + response.getStatusLine().getReasonPhrase());
		    	} catch(Exception e)
		    	{
		    		// No status during certain error.
		    		CQConnectorUtil.WriteStackToLog(e);
		    	}
				int responseStatus = response.getStatusLine().getStatusCode();
	    		EntityUtils.consume(response.getEntity());
	    		if ((responseStatus >= 200) & (responseStatus < 400))
				{
					CQConnectorUtil.WriteStringToLog("HTTP UNLOCK TOKEN response is good, code = " + responseStatus, nodeURI);
					return true;
				} else
				{
					CQConnectorUtil.WriteStringToLog("HTTP UNLOCK TOKEN response is bad, code = " + responseStatus, nodeURI);
					
				}
	        } catch (Exception e) {
	            CQConnectorUtil.WriteStackToLog(e, remoteURI);
	        }
	        return false;
	    }
	    
	    /**
	     * Mirror of LockNode. Only the WebDAV route sends lockToken; the servlet route ignores it.
	     */
	    public static boolean UnlockNode(String cmsSession, String nodeName, String lockToken, boolean ignoreLockTokens)
	    {
	    	if (!ignoreLockTokens)
			{
				return UnlockNodeWebdav(cmsSession, nodeName, lockToken);
			}
	    	return UnlockNodeHttp(cmsSession, nodeName);
	    }
	    
	    /* Properties */
	    public static boolean UpdateProperties(String cmsSession, String nodePath, ConcurrentHashMap<String, ArrayList<String>> propsMap)
	    {
	    	// Posts property updates to nodePath as form pairs, one pair per value. An entry with
	    	// an empty value list sends the bare name, which the log records as a removal. Pairs
	    	// go out in one or more POSTs. Returns true only if the final POST succeeds and no
	    	// earlier batch failed; batches already accepted stay applied.
	    	try
	        {
	    		CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	        	HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	        	// Unlike most methods, the encoded URI goes to HttpPost here without the '+' to
	        	// %2b step.
	        	HttpPost post = new HttpPost(MyHttpClient.encodeQuery(new StringBuilder().append(targetHost.toURI()).append(nodePath).toString()));
	        	AddOauthHeader(post, false);
	        	CQConnectorUtil.WriteStringToLog("{UpdateProperties} HttpPost uri " + targetHost.toURI() + nodePath);
	        	List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	        	nvps.add(new BasicNameValuePair("_charset_", "utf-8"));
	        	// A rejected intermediate batch makes the whole update fail.
	        	boolean batchFailed = false;
	        	// Example with MAX_PROPS 100: 150 single-valued entries send a batch of 101 pairs
	        	// (the charset pair plus 100) after the hundredth entry, then a final POST with
	        	// 51. The check runs only after a whole entry is added, so an entry with many
	        	// values can push one batch well past the limit. An empty map still sends one POST
	        	// holding only _charset_.
	        	for (Map.Entry<String, ArrayList<String>> entry : propsMap.entrySet())	{
	        		if(entry.getValue().size() != 0){
	        			for(String val : entry.getValue()) {
	        				nvps.add(new BasicNameValuePair(entry.getKey(), val));
	        				CQConnectorUtil.WriteStringToLog("HTTP UPDATE PROPERTIES: value = " + val, entry.getKey());
	        			}
	        		} else {
	        			nvps.add(new BasicNameValuePair(entry.getKey(), null));
	        			CQConnectorUtil.WriteStringToLog("HTTP UPDATE REMOVING PROPERTY", entry.getKey());
	        		}
	        		// The test is '>' rather than '>=', so a batch goes out only once the list
	        		// exceeds MAX_PROPS.
	        		if(nvps.size() > MAX_PROPS) {
	        			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
	    	        	// The same HttpPost object is reused for every batch, each time with a new
	    	        	// entity and the same config.
	    	        	post.setEntity(entity);
	    	        	
	    	        	RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	    	            if (config != null) {
	    	                post.setConfig(config);
	    	            }
	    	            
						HttpResponse response = client.execute(targetHost, post, m_SessionHttpClientMap.get(cmsSession).getContext());
	    	        	try{
		        				CQConnectorUtil.WriteStringToLog("update properties :: response " + response.getStatusLine().getReasonPhrase());
		    	    	} catch(Exception e)
		    	    	{
		    	    		// No status during certain error.
		    	    		CQConnectorUtil.WriteStackToLog(e);
		    	    	}
						int responseStatus = response.getStatusLine().getStatusCode();
	    	    		
	    	    		// The body is consumed before the status test, so the connection is free
	    	    		// for the next batch.
	    	    		EntityUtils.consume(response.getEntity());
	    	    		CQConnectorUtil.WriteStringToLog("HTTP UPDATE PROPERTIES: Response status is: " + responseStatus);
	    	    		if ((responseStatus >= 200) & (responseStatus < 400))
	    	    		{
	    	    			CQConnectorUtil.WriteStringToLog("HTTP UPDATE PROPERTIES: Response is OK");
	    	    		}
	    	    		else
	    	    		{
	    	    			batchFailed = true;
	    	    		}
	    	    		// Each new batch starts again with _charset_, so every request declares
	    	    		// its encoding.
	    	    		nvps = new ArrayList<NameValuePair>();
			        	nvps.add(new BasicNameValuePair("_charset_", "utf-8"));
	    	       	}
	        	}
	        	UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
	        	post.setEntity(entity);
	        	
	        	RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	            if (config != null) {
	                post.setConfig(config);
	            }
	            
				HttpResponse response = client.execute(targetHost, post, m_SessionHttpClientMap.get(cmsSession).getContext());
				int responseStatus = response.getStatusLine().getStatusCode();
	    		EntityUtils.consume(response.getEntity());
	    		CQConnectorUtil.WriteStringToLog("HTTP UPDATE PROPERTIES: Response status is: " + responseStatus);
	    		if ((responseStatus >= 200) & (responseStatus < 400) & !batchFailed)
	    		{
	    			CQConnectorUtil.WriteStringToLog("HTTP UPDATE PROPERTIES: Response is OK");
	    			return true;
	    		}
	        }catch (Exception e) 
	        {
	        	CQConnectorUtil.WriteStackToLog(e);
	        }
	    	CQConnectorUtil.WriteStringToLog("HTTP UPDATE PROPERTIES: Response is BAD");
	    	return false;
	    }
	    
	    /**
	     * WebDAV root for the session's workspace: workspace 'ws' gives '/crx/server/ws/jcr:root'.
	     * LockNodeWebdav and UnlockNodeWebdav use it to prefix node paths.
	     */
	    private static String getServerRootPath(String cmsSession){
	    	return new StringBuilder().append("/crx/server/").append(m_SessionHttpClientMap.get(cmsSession).getWorkspace()).append("/jcr:root").toString();
	    }
	    
	    /**
	     * Posts the lock tokens as a multi-valued property named after userName at nodePath,
	     * skipping empty tokens. Nothing is returned: the status is only logged, and failures
	     * never reach the caller.
	     */
	    public static void SetUserFMPreferenceInfo(String cmsSession, String nodePath, String userName, List<String> lockTokenList)
	    {
	    	
	    	try
	        {
	    		CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	        	HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	        	HttpPost post = new HttpPost(MyHttpClient.encodeQuery(new StringBuilder().append(targetHost.toURI()).append(nodePath).toString()));
	        	AddOauthHeader(post, false);
	        	CQConnectorUtil.WriteStringToLog("{SetUserFMPreferenceInfo} HttpPost uri " + targetHost.toURI() + nodePath);
	        	List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	        	nvps.add(new BasicNameValuePair("_charset_", "utf-8"));

	        	// An empty list sends userName with no value, written as the bare name. A
	        	// non-empty list whose entries are all empty sends only _charset_.
	        	if (!lockTokenList.isEmpty()) {
					for (String tokenInfo : lockTokenList) {
						if (!(tokenInfo.isEmpty()) && !tokenInfo.equals("")) {
							nvps.add(new BasicNameValuePair(userName, tokenInfo));
						}
					}
				} else {
					nvps.add(new BasicNameValuePair(userName, null));
				}

			
	        	UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
	        	post.setEntity(entity);
	        	
	        	RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	            if (config != null) {
	                post.setConfig(config);
	            }
	            
				HttpResponse response = client.execute(targetHost, post, m_SessionHttpClientMap.get(cmsSession).getContext());
	    		try{
    				CQConnectorUtil.WriteStringToLog("set user fm prefernce :: response " + response.getStatusLine().getReasonPhrase());
    			} catch(Exception e)
    			{
    				// No status during certain error.
    				CQConnectorUtil.WriteStackToLog(e);
    			}
				int responseStatus = response.getStatusLine().getStatusCode();
	    		EntityUtils.consume(response.getEntity());
	    		CQConnectorUtil.WriteStringToLog("HTTP UPDATE PROPERTIES: Response status is: " + responseStatus);
	    		if ((responseStatus >= 200) & (responseStatus < 400))
	    		{
	    			CQConnectorUtil.WriteStringToLog("HTTP UPDATE PROPERTIES: Response is OK");
	    		}
	        }catch (Exception e) 
	        {
	        	CQConnectorUtil.WriteStackToLog(e);
	        }
	    }
	    
	    /**
	     * Same as the four-argument overload, but the property name is fixed to 'fmPreference'.
	     */
	    public static void SetUserFMPreferenceInfo(String cmsSession, String nodePath, List<String> lockTokenList)
	    {
	    	try
	        {
	    		CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	        	HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	        	HttpPost post = new HttpPost(MyHttpClient.encodeQuery(new StringBuilder().append(targetHost.toURI()).append(nodePath).toString()));
	        	AddOauthHeader(post, false);
	        	CQConnectorUtil.WriteStringToLog("{SetUserFMPreferenceInfo} HttpPost uri " + targetHost.toURI() + nodePath);
	        	List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	        	nvps.add(new BasicNameValuePair("_charset_", "utf-8"));
 
	        	if (!lockTokenList.isEmpty()) {
					for (String tokenInfo : lockTokenList) {
						if (!(tokenInfo.isEmpty()) && !tokenInfo.equals("")) {
							nvps.add(new BasicNameValuePair("fmPreference", tokenInfo));
						}
					}
				} else {
					nvps.add(new BasicNameValuePair("fmPreference", null));
				}
	        	
	        	UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
	        	post.setEntity(entity);
	        	
	        	RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	            if (config != null) {
	                post.setConfig(config);
	            }
	            
				HttpResponse response = client.execute(targetHost, post, m_SessionHttpClientMap.get(cmsSession).getContext());
	    		
	    		try{
    				CQConnectorUtil.WriteStringToLog("set user fm preference :: response " + response.getStatusLine().getReasonPhrase());
    			} catch(Exception e)
    			{
    				// No status during certain error.
    				CQConnectorUtil.WriteStackToLog(e);
    			}
				int responseStatus = response.getStatusLine().getStatusCode();

	    		EntityUtils.consume(response.getEntity());
	    		CQConnectorUtil.WriteStringToLog("HTTP UPDATE PROPERTIES: Response status is: " + responseStatus);
	    		if ((responseStatus >= 200) & (responseStatus < 400))
	    		{
	    			CQConnectorUtil.WriteStringToLog("HTTP UPDATE PROPERTIES: Response is OK");
	    		}
	        }catch (Exception e) 
	        {
	        	CQConnectorUtil.WriteStackToLog(e);
	        }
	    }
	    
	    /**
	     * Reads nodePath as JSON and returns the values under userId: each element when the value
	     * is an array, otherwise its single string form. A missing key, a null body or a parse
	     * failure gives an empty list. A non-string array element stops the loop, and the strings
	     * added before it are kept.
	     */
	    public static List<String> GetGroupPreferenceNodeInfo(String cmsSession, String nodePath, String userId)
	    {

	    	List<String> fmPreference = new ArrayList<String>();
	    	
	        try
	        {
		    	
		    	 String result = GetMetaDataInfoAsString(cmsSession, nodePath);	    	
		    	JSONParser jsonParser = new JSONParser();
				Object object = jsonParser.parse(result);
				JSONObject jsonObject = (JSONObject) object;
				
				if (jsonObject.containsKey(userId)) {
					Object prefs = jsonObject.get(userId);
					if (prefs instanceof JSONArray) {
						JSONArray array = (JSONArray)prefs;
						  for (Object obj : array) {
							  fmPreference.add((String)obj);
						    }
						  return fmPreference;
					} 
					fmPreference.add(prefs.toString());
				}
		    	
		    }catch (Exception e) 
	        {
	        	CQConnectorUtil.WriteStackToLog(e);
	        }
	    	
	    	return fmPreference;
	    }
	    
	    /* Review */
	    public static String GetReviewComments(String cmsSession, String nodePath)
	    {
	    	// Fetches the review comments for nodePath from /bin/publishlistener, with
	    	// operation=COMMENTS, as a GET query. Returns the raw UTF-8 body, or '' on any
	    	// failure. The session lookups come before the try, so an unregistered session throws
	    	// to the caller; the other /bin/publishlistener methods share this precondition.
	    	CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	    	HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	    	String reviewcomments = "";
	        
	    	try
	    	{
	    		String uri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append("/bin/publishlistener").toString()); 

	    		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("source", nodePath));
				nvps.add(new BasicNameValuePair("operation", "COMMENTS"));
				// format is applied after encodeQuery, so only URLEncodedUtils encodes these
				// parameters. The same holds for the other query-string calls below.
				uri = uri + "?" + URLEncodedUtils.format(nvps, "utf-8");
				HttpGet httpget = new HttpGet(uri); 

	    		AddOauthHeader(httpget, true);
	    		RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
				if (config != null) {
					httpget.setConfig(config);
				}
				HttpResponse response = client.execute(targetHost, httpget, m_SessionHttpClientMap.get(cmsSession).getContext());
	    		int responseStatus = response.getStatusLine().getStatusCode();
	    		if ((responseStatus >= 200) & (responseStatus < 400))
	    		{
	    			CQConnectorUtil.WriteStringToLog("HTTP GetReviewComments response is GOOD = " + responseStatus, uri);
	    			HttpEntity  entity = response.getEntity();
		            if (entity != null)
		            {
		            	reviewcomments = IOUtils.toString(entity.getContent(),"UTF-8");
		            	EntityUtils.consume(entity);
		            }
	    		}
	    		else
	    		{
	    			CQConnectorUtil.WriteStringToLog("HTTP GetReviewComments response is BAD = " + responseStatus, uri);
	    			EntityUtils.consume(response.getEntity());
	    		}
	    	}catch (Exception e) 
	        {
	        	CQConnectorUtil.WriteStackToLog(e);
	        }
	    	
	    	return reviewcomments;
	    }
	    
	    /**
	     * Starts a review of nodePath with operation=REVIEW. The result only says whether the
	     * status was 2xx or 3xx; the body is discarded.
	     */
	    public static boolean StartReviewComments(String cmsSession, String nodePath)
	    {
	    	CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	    	HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	    	Boolean status = false;
	    	try
	    	{
	    		String uri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append("/bin/publishlistener").toString());
				
	    		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	    		nvps.add(new BasicNameValuePair("source", nodePath));
				nvps.add(new BasicNameValuePair("operation", "REVIEW"));
				uri = uri + "?" + URLEncodedUtils.format(nvps, "utf-8");	    		
				HttpGet httpget = new HttpGet(uri); 
	    		AddOauthHeader(httpget, true);
	    		
	    		RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	    		if (config != null) {
	    			httpget.setConfig(config);
	    		}
	    		HttpResponse response = client.execute(targetHost, httpget, m_SessionHttpClientMap.get(cmsSession).getContext());
	    		
	    		int responseStatus = response.getStatusLine().getStatusCode();
	    		if ((responseStatus >= 200) & (responseStatus < 400))
	    		{
	    			CQConnectorUtil.WriteStringToLog("HTTP StartReviewComments response is GOOD = " + responseStatus, uri);
	    			status = true;
	    			HttpEntity  entity = response.getEntity();
		            if (entity != null)
		            {
		            	EntityUtils.consume(entity);
		            }
	    		}
	    		else
	    		{
	    			CQConnectorUtil.WriteStringToLog("HTTP StartReviewComments response is BAD = " + responseStatus, uri);
	    			EntityUtils.consume(response.getEntity());
	    		}
	    	}catch (Exception e) 
	        {
	        	CQConnectorUtil.WriteStackToLog(e);
	        }
	    	return status;
	    }
	    
	    /**
	     * Adds a comment through a POST whose fields, including ':operation'=ADDCOMMENT, all sit
	     * in the query string; the request has no body. Returns true for a 2xx or 3xx status.
	     */
	    public static boolean AddReviewComment(String cmsSession, String nodePath, String comment)
	    {
	    	CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	    	HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	    	Boolean status = false;
	    	try
	    	{
	    		String uri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append("/bin/publishlistener").toString()); 

	    		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("source", nodePath));
				nvps.add(new BasicNameValuePair("comment", comment));
				nvps.add(new BasicNameValuePair(":operation", "ADDCOMMENT"));
				uri = uri + "?" + URLEncodedUtils.format(nvps, "utf-8");
				HttpPost post = new HttpPost(uri); 
	    		AddOauthHeader(post, true);
	    		
	    		RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
				if (config != null) {
					post.setConfig(config);
				}
				HttpResponse response = client.execute(targetHost, post, m_SessionHttpClientMap.get(cmsSession).getContext());
	    		int responseStatus = response.getStatusLine().getStatusCode();
	    		if ((responseStatus >= 200) & (responseStatus < 400))
	    		{
	    			CQConnectorUtil.WriteStringToLog("HTTP AddReviewComment response is GOOD = " + responseStatus, uri);
	    			status = true;
	    			HttpEntity  entity = response.getEntity();
		            if (entity != null)
		            {
		            	EntityUtils.consume(entity);
		            }
	    		}
	    		else
	    		{
	    			CQConnectorUtil.WriteStringToLog("HTTP AddReviewComment response is BAD = " + responseStatus, uri);
	    			EntityUtils.consume(response.getEntity());
	    		}
	    	}
	    	catch (Exception e)
	        {
	        	CQConnectorUtil.WriteStackToLog(e);
	        }
	    	return status;
	    }
	    
	    /**
	     * Replies to comment commentId on nodePath with ':operation'=ADDREPLY. As in
	     * AddReviewComment, every field is in the query string of a POST without a body.
	     */
	    public static boolean AddReviewReply(String cmsSession, String nodePath, String commentId, String reply)
	    {
	    	CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	    	HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	    	Boolean status = false;
	    	
	    	try
	    	{
	    		String uri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append("/bin/publishlistener").toString()); 

	    		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	    		nvps.add(new BasicNameValuePair("source", nodePath));
				nvps.add(new BasicNameValuePair("commentId", commentId));
				nvps.add(new BasicNameValuePair("reply", reply));
				nvps.add(new BasicNameValuePair(":operation", "ADDREPLY"));
				uri = uri + "?" + URLEncodedUtils.format(nvps, "utf-8");
				HttpPost post = new HttpPost(uri); 
	    		AddOauthHeader(post, true);
	    		
	    		RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
				if (config != null) {
					post.setConfig(config);
				}
				HttpResponse response = client.execute(targetHost, post, m_SessionHttpClientMap.get(cmsSession).getContext());
	    		int responseStatus = response.getStatusLine().getStatusCode();
	    		if ((responseStatus >= 200) & (responseStatus < 400))
	    		{
	    			CQConnectorUtil.WriteStringToLog("HTTP AddReviewReply response is GOOD = " + responseStatus, uri);
	    			status = true;
	    			HttpEntity  entity = response.getEntity();
		            if (entity != null)
		            {
		            	EntityUtils.consume(entity);
		            }
	    		}
	    		else
	    		{
	    			CQConnectorUtil.WriteStringToLog("HTTP AddReviewReply response is BAD = " + responseStatus, uri);
	    			EntityUtils.consume(response.getEntity());
	    		}
	    	}catch (Exception e) 
	        {
	        	CQConnectorUtil.WriteStackToLog(e);
	        }
	    	return status;
	    }
	    
	    /**
	     * Searches below path through /bin/publishlistener with operation=SEARCH_EX and expects a
	     * JSON array of strings back. Returns an empty list on failure or for an empty body.
	     */
	    public static List<String> GetSearchResults(String cmsSession, String path, String query)
	    {
	    	CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	    	HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	    	String result = "";
	    	List<String> results = new ArrayList<String>();
	    	
	    	try
	    	{
	    		String uri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append("/bin/publishlistener").toString()); 

	    		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	    		nvps.add(new BasicNameValuePair("path", path));
	    		// contains is a plain substring test, so the marker may appear anywhere in the
	    		// query. 'titleFM_SEPIntro' sends attrname 'title' and attrvalue 'Intro'; any
	    		// other query is sent as the full-text 'text' field.
	    		if(query.contains("FM_SEP"))
	    		{
	    			// Only the first two parts are used. If nothing follows the separator, split
	    			// drops the empty tail, params[1] throws, and the empty list is returned.
	    			String[] params = query.split("FM_SEP");
	    			nvps.add(new BasicNameValuePair("attrname", params[0]));
	    			nvps.add(new BasicNameValuePair("attrvalue", params[1]));
	    		}
	    		else
	    		{
	    			nvps.add(new BasicNameValuePair("text", query));
	    		}
	    		nvps.add(new BasicNameValuePair("operation", "SEARCH_EX"));
				uri = uri + "?" + URLEncodedUtils.format(nvps, "utf-8");
				HttpGet httpget = new HttpGet(uri); 
	    		AddOauthHeader(httpget, true);
	    		RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
				if (config != null) {
					httpget.setConfig(config);
				}
				HttpResponse response = client.execute(targetHost, httpget, m_SessionHttpClientMap.get(cmsSession).getContext());
	    		int responseStatus = response.getStatusLine().getStatusCode();
	    		if ((responseStatus >= 200) & (responseStatus < 400))
	    		{
	    			CQConnectorUtil.WriteStringToLog("HTTP GetSearchResults response is GOOD = " + responseStatus, uri);
	    			HttpEntity  entity = response.getEntity();
		            if (entity != null)
		            {
		            	Gson gson = new Gson();
		            	result = EntityUtils.toString(entity, "UTF-8");
		            	// TypeToken captures the generic List<String> type, which a plain class
		            	// literal cannot express.
		            	Type type = new TypeToken<List<String>>(){}.getType();
		            	results = gson.fromJson(result, type);
		            	// Gson returns null for an empty body, which is turned into an empty list.
		            	if(results == null)
		            	{
		            		results = new ArrayList<String>();
		            	}
			            EntityUtils.consume(entity);
		            }
	    		}
	    		else
	    		{
	    			CQConnectorUtil.WriteStringToLog("HTTP GetSearchResults response is BAD = " + responseStatus, uri);
	    			EntityUtils.consume(response.getEntity());
	    		}
	    	}catch (Exception e) 
	        {
	        	CQConnectorUtil.WriteStackToLog(e);
	        }
	    	
	    	return results;
	    }
	    
	    /**
	     * Asks for operation=REVIEWSTATUS with a one-element JSON array of topics, so path
	     * '/a.xml' sends topics '["/a.xml"]'. Returns the first number of the JSON array reply as
	     * an int. Any failure, including an empty reply array, returns 0, so 0 cannot be told
	     * apart from an error.
	     */
	    public static int IsUnderReview(String cmsSession, String nodePath)
	    {
	    	CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	    	HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	    	int status = 0;
	    	List<Long> results = new ArrayList<Long>();
	    	
	    	try
	    	{
	    		String uri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append("/bin/publishlistener").toString()); 

	    		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("topics", new StringBuilder().append("[\"").append(nodePath).append("\"]").toString()));
				nvps.add(new BasicNameValuePair("operation", "REVIEWSTATUS"));
				uri = uri + "?" + URLEncodedUtils.format(nvps, "utf-8");
				HttpGet httpget = new HttpGet(uri); 
	    		AddOauthHeader(httpget, true);
	    		RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
				if (config != null) {
					httpget.setConfig(config);
				}
				HttpResponse response = client.execute(targetHost, httpget, m_SessionHttpClientMap.get(cmsSession).getContext());
	    		int responseStatus = response.getStatusLine().getStatusCode();
	    		
	    		if ((responseStatus >= 200) & (responseStatus < 400))
	    		{
	    			CQConnectorUtil.WriteStringToLog("HTTP IsUnderReview response is GOOD = " + responseStatus, uri);
	    			HttpEntity  entity = response.getEntity();
		            if (entity != null)
		            {
		            	Gson gson = new Gson();
		            	String result = EntityUtils.toString(entity, "UTF-8");
		            	Type type = new TypeToken<List<Long>>(){}.getType();
		            	results = gson.fromJson(result, type);
		            	// Only the first number is used; any further elements are ignored.
		            	status = results.get(0).intValue();
		            	EntityUtils.consume(entity);
		            }
	    		}
	    		else
	    		{
	    			CQConnectorUtil.WriteStringToLog("HTTP IsUnderReview response is BAD = " + responseStatus, uri);
	    			EntityUtils.consume(response.getEntity());
	    		}
	    	}catch (Exception e) 
	        {
	        	CQConnectorUtil.WriteStackToLog(e);
	        }
	    	return status;
	    }
	    
	    /**
	     * Sets the status of comment commentId on nodePath with ':operation'=COMMENTSTATUSCHANGE,
	     * with all fields in the query string of a POST without a body. Returns true for a 2xx or
	     * 3xx status.
	     */
	    public static boolean CommentStatusChange(String cmsSession, String nodePath, String commentId, String status)
	    {
	    	CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	    	HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	    	Boolean ret = false;
	    	try
	    	{
	    		String uri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append("/bin/publishlistener").toString()); 

	    		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	    		nvps.add(new BasicNameValuePair("source", nodePath));
				nvps.add(new BasicNameValuePair("commentId", commentId));
				nvps.add(new BasicNameValuePair("status", status));
				nvps.add(new BasicNameValuePair(":operation", "COMMENTSTATUSCHANGE"));
				uri = uri + "?" + URLEncodedUtils.format(nvps, "utf-8");
				HttpPost post = new HttpPost(uri); 
	    		AddOauthHeader(post, true);
	    		
	    		RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
				if (config != null) {
					post.setConfig(config);
				}
				HttpResponse response = client.execute(targetHost, post, m_SessionHttpClientMap.get(cmsSession).getContext());
	    		int responseStatus = response.getStatusLine().getStatusCode();
	    		if ((responseStatus >= 200) & (responseStatus < 400))
	    		{
	    			CQConnectorUtil.WriteStringToLog("HTTP CommentStatusChange response is GOOD = " + responseStatus, uri);
	    			ret = true;
	    			HttpEntity  entity = response.getEntity();
		            if (entity != null)
		            {
		            	EntityUtils.consume(entity);
		            }
	    		}
	    		else
	    		{
	    			CQConnectorUtil.WriteStringToLog("HTTP CommentStatusChange response is BAD = " + responseStatus, uri);
	    			EntityUtils.consume(response.getEntity());
	    		}
	    	}catch (Exception e) 
	        {
	        	CQConnectorUtil.WriteStackToLog(e);
	        }
	    	return ret;
	    }
	    
	    public static String GetServerURL(String cmsSession)
	    {
	    	HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	    	return targetHost.toURI();
	    }
	    
	    //Custom Package code starts
	    public static boolean IsCustomPackageInstalled(String cmsSession)
	    {
	    	// Reports whether /bin/publishlistener answers a plain GET with a 2xx or 3xx status.
	    	// On a cache hit, CQConnectorInterface.addToCache returns a CustomPair whose
	    	// responseFlag is returned at once. On a miss the request runs, and updateWithResponse
	    	// stores the outcome, including false after an exception.
	    	CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	    	HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	    	String cacheUri = "";
	    	boolean status = false;
	    	try
	    	{
	    		String uri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append("/bin/publishlistener").toString()); 
	    		
	    		// The cache key is the session id plus the probe URI, so each session keeps its
	    		// own answer.
	    		CustomPair returnVal = CQConnectorInterface.addToCache(cmsSession, uri);
				if(returnVal != null)
				{
					return returnVal.responseFlag;
				}
				cacheUri = uri;
	    		HttpGet httpget = new HttpGet(uri); 
	            
	            CQConnectorUtil.WriteStringToLog("IsCustomPackageInstalled :: uri " + uri);
	            
	            RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	            if (config != null) {
	                httpget.setConfig(config);
	            }
	            AddOauthHeader(httpget, false);
	            
	    		HttpResponse response = client.execute(targetHost, httpget, m_SessionHttpClientMap.get(cmsSession).getContext());
	    		
	    		try{
    				CQConnectorUtil.WriteStringToLog("is custom package installed :: response " + response.getStatusLine().getReasonPhrase());
    			} catch(Exception e)
    			{
    				// No status during certain error.
    				CQConnectorUtil.WriteStackToLog(e);
    			}
	    		int responseStatus = response.getStatusLine().getStatusCode();
	    		if ((responseStatus >= 200) & (responseStatus < 400))
	    		{
	    			CQConnectorUtil.AlwaysWriteStringToLog("HTTP IsCustomPackageInstalled response is GOOD = " + responseStatus, uri);
	    			status = true;
	    			HttpEntity  entity = response.getEntity();
		            if (entity != null)
		            {
		            	EntityUtils.consume(entity);
		            }
	    		}
	    		else
	    		{
	    			CQConnectorUtil.AlwaysWriteStringToLog("HTTP IsCustomPackageInstalled response is BAD = " + responseStatus, uri);
	    			EntityUtils.consume(response.getEntity());
	    		}
	    	}catch (Exception e) 
	        {
	        	CQConnectorUtil.WriteStackToLog(e);
	        }
	    	CQConnectorInterface.updateWithResponse(cmsSession, cacheUri, status, null);
	    	return status;
	    }
	    
	    /**
	     * Probes /bin/fmdita/versioncontrol with a lockstatus GET for path; any 2xx or 3xx status
	     * means the servlet is present. Not cached, so every call sends a request.
	     */
	    public static boolean IsVersionAPIPackageInstalled(String cmsSession, String path)
	    {
	    	CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	    	HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	    	boolean status = false;
	    	try
	    	{
	    		String uri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append("/bin/fmdita/versioncontrol").toString()); 
	            
	            CQConnectorUtil.WriteStringToLog("IsVersionAPIPackageInstalled :: uri " + uri);
	            
	            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("operation", "lockstatus"));
				nvps.add(new BasicNameValuePair("filePath", path));
				CQConnectorUtil.WriteStringToLog("IsVersionAPIPackageInstalled :: basic name value  operation lockstatus filePath " + path);
				uri = uri + "?" + URLEncodedUtils.format(nvps, "utf-8");
				HttpGet httpget = new HttpGet(uri); 
	    		AddOauthHeader(httpget, true);
	    		
	    		RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	            if (config != null) {
	                httpget.setConfig(config);
	            }
	            
	    		HttpResponse response = client.execute(targetHost, httpget, m_SessionHttpClientMap.get(cmsSession).getContext());
	    		try{
    				CQConnectorUtil.WriteStringToLog("is version api package installed :: response " + response.getStatusLine().getReasonPhrase());
    			} catch(Exception e)
    			{
    				// No status during certain error.
    				CQConnectorUtil.WriteStackToLog(e);
    			}
	    		int responseStatus = response.getStatusLine().getStatusCode();
	    		if ((responseStatus >= 200) & (responseStatus < 400))
	    		{
	    			CQConnectorUtil.WriteStringToLog("HTTP IsVersionAPIPackageInstalled response is GOOD = " + responseStatus, uri);
	    			status = true;
	    			HttpEntity  entity = response.getEntity();
		            if (entity != null)
		            {
		            	EntityUtils.consume(entity);
		            }
	    		}
	    		else
	    		{
	    			CQConnectorUtil.WriteStringToLog("HTTP IsVersionAPIPackageInstalled response is BAD = " + responseStatus, uri);
	    			EntityUtils.consume(response.getEntity());
	    		}
	    	}catch (Exception e) 
	        {
	        	CQConnectorUtil.WriteStackToLog(e);
	        }
	    	return status;
	    }
	    
	    /**
	     * Collects the paths reachable from path by asking /bin/publishlistener to visit with
	     * traverse=bfs and visitor=path. Results are cached under path and the full query URI. A
	     * cache hit returns its responseList without a request; every other outcome is stored
	     * through updateWithResponse, even an empty list after an error.
	     */
	    public static List<String> GetAllDependantsByBFS(String cmsSession, String path)
	    {
	    	CQStopWatch cqstart = CQConnectorUtil.StartTime();
	    	CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	    	HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	    	List<String> dependents = new ArrayList<String>();
	    	String cacheUri = "";
	    	try
	    	{
	    		String uri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append("/bin/publishlistener").toString()); 
	    		
	    		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("operation", "visit"));
				nvps.add(new BasicNameValuePair("traverse", "bfs"));
				nvps.add(new BasicNameValuePair("root", path));
				nvps.add(new BasicNameValuePair("visitor", "path"));
				
				uri = uri + "?" + URLEncodedUtils.format(nvps, "utf-8");
				
				
				cacheUri = uri;
				HttpGet httpget = new HttpGet(uri); 
	            // The key is the node path plus the full query URI, not the session id.
	            CustomPair returnVal = CQConnectorInterface.addToCache(path, uri);
				if(returnVal != null)
				{
					return returnVal.responseList;
				}
	            AddOauthHeader(httpget, true);
	            
	            RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	            if (config != null) {
	                httpget.setConfig(config);
	            }
	            
	    		HttpResponse response = client.execute(targetHost, httpget, m_SessionHttpClientMap.get(cmsSession).getContext());
	    		try{
    				CQConnectorUtil.WriteStringToLog("is version api package installed :: response " + response.getStatusLine().getReasonPhrase());
    			} catch(Exception e)
    			{
    				// No status during certain error.
    				CQConnectorUtil.WriteStackToLog(e);
    			}
	    		int responseStatus = response.getStatusLine().getStatusCode();
	    		if ((responseStatus >= 200) & (responseStatus < 400))
	    		{
	    			CQConnectorUtil.WriteStringToLog("HTTP GetAllDependantsByBFS response is GOOD = " + responseStatus, uri);	
	    			HttpEntity  entity = response.getEntity();
		            if (entity != null)
		            {
		            	String metaData = EntityUtils.toString(entity, "UTF-8");
		            	CQConnectorUtil.WriteStringToLog("HTTP GetAllDependantsByBFS response =" + metaData);
		            	CQConnectorUtil.WriteStringToLog("HTTP GetAllDependantsByBFS Response = " + metaData);
			            EntityUtils.consume(entity);
			            JSONParser jsonParser = new JSONParser();
						Object object = jsonParser.parse(metaData);
						JSONObject jsonObject = (JSONObject) object;
						Object paths = jsonObject.get("paths");
						if (paths instanceof JSONArray) {
							JSONArray array = (JSONArray)paths;
							// The 'paths' strings come first, then the 'missing' strings, and
							// non-string entries are skipped. A reply with paths ["/a","/b"] and
							// missing ["/c"] gives /a, /b, /c in that order.
							for (int k = 0; k < array.size(); k++) {
							    if (array.get(k) instanceof String) {
							    	dependents.add(array.get(k).toString());
							    }
							}
						}
						paths = jsonObject.get("missing");
						if (paths instanceof JSONArray) {
							JSONArray array = (JSONArray)paths;
							for (int k = 0; k < array.size(); k++) {
							    if (array.get(k) instanceof String) {
							    	dependents.add(array.get(k).toString());
							    }
							}
						}
						CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
						// Stored before returning, so the next call with the same path and URI is
						// answered from the cache.
						CQConnectorInterface.updateWithResponse(path, uri, false, dependents);
				    	return dependents;
		            }
	    		}
	    		else
	    		{
	    			CQConnectorUtil.WriteStringToLog("HTTP CommentStatusChange response is BAD = " + responseStatus, uri);
	    			EntityUtils.consume(response.getEntity());
	    		}
	    	}catch (Exception e) 
	        {
	        	CQConnectorUtil.WriteStackToLog(e);
	        }
	    	CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
	        CQConnectorInterface.updateWithResponse(path, cacheUri, false, dependents);
	    	return dependents;
	    }
	    
	    /**
	     * Same flow, parsing and caching as GetAllDependantsByBFS, but with
	     * traverse=DIRECTNONKEYEDREFS, and the cache lookup happens before the request object is
	     * built. The cache key includes the full query URI, so these entries stay separate from
	     * the bfs entries for the same path.
	     */
	    public static List<String> GetAllDependantsByBFSLevel1(String cmsSession, String path)
	    {
	    	CQStopWatch cqstart = CQConnectorUtil.StartTime();
	    	CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	    	HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	    	List<String> dependents = new ArrayList<String>();
	    	String cacheUri = "";
	    	try
	    	{
	    		String uri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append("/bin/publishlistener").toString()); 
	    		
	    		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("operation", "visit"));
				nvps.add(new BasicNameValuePair("traverse", "DIRECTNONKEYEDREFS"));
				nvps.add(new BasicNameValuePair("root", path));
				nvps.add(new BasicNameValuePair("visitor", "path"));
				
				uri = uri + "?" + URLEncodedUtils.format(nvps, "utf-8");
				
				cacheUri = uri;
				
				CustomPair returnVal = CQConnectorInterface.addToCache(path, uri);
				if(returnVal != null)
				{
					return returnVal.responseList;
				}
				HttpGet httpget = new HttpGet(uri); 
	            
	            AddOauthHeader(httpget, true);
	            
	            RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	            if (config != null) {
	                httpget.setConfig(config);
	            }
	            
	    		HttpResponse response = client.execute(targetHost, httpget, m_SessionHttpClientMap.get(cmsSession).getContext());
	    		try{
    				CQConnectorUtil.WriteStringToLog("is version api package installed :: response " + response.getStatusLine().getReasonPhrase());
    			} catch(Exception e)
    			{
    				// No status during certain error.
    				CQConnectorUtil.WriteStackToLog(e);
    			}
	    		int responseStatus = response.getStatusLine().getStatusCode();
	    		if ((responseStatus >= 200) & (responseStatus < 400))
	    		{
	    			CQConnectorUtil.WriteStringToLog("HTTP GetAllDependantsByBFS response is GOOD = " + responseStatus, uri);	
	    			
	    			HttpEntity  entity = response.getEntity();
		            if (entity != null)
		            {
		            	String metaData = EntityUtils.toString(entity, "UTF-8");
		            	CQConnectorUtil.WriteStringToLog("HTTP GetAllDependantsByBFS Response = " + metaData);
			            EntityUtils.consume(entity);
			            JSONParser jsonParser = new JSONParser();
						Object object = jsonParser.parse(metaData);
						JSONObject jsonObject = (JSONObject) object;
						Object paths = jsonObject.get("paths");
						if (paths instanceof JSONArray) {
							JSONArray array = (JSONArray)paths;
							for (int k = 0; k < array.size(); k++) {
							    if (array.get(k) instanceof String) {
							    	dependents.add(array.get(k).toString());
							    }
							}
						}
						paths = jsonObject.get("missing");
						if (paths instanceof JSONArray) {
							JSONArray array = (JSONArray)paths;
							for (int k = 0; k < array.size(); k++) {
							    if (array.get(k) instanceof String) {
							    	dependents.add(array.get(k).toString());
							    }
							}
						}
						CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
						CQConnectorInterface.updateWithResponse(path, uri, false, dependents);
				    	return dependents;
		            }
	    		}
	    		else
	    		{
	    			CQConnectorUtil.WriteStringToLog("HTTP CommentStatusChange response is BAD = " + responseStatus, uri);
	    			EntityUtils.consume(response.getEntity());
	    		}
	    	}catch (Exception e) 
	        {
	        	CQConnectorUtil.WriteStackToLog(e);
	        }
	    	CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
	    	CQConnectorInterface.updateWithResponse(path, cacheUri, false, dependents);
	    	return dependents;
	    }
	    
	    /**
	     * Lists packages with GET /crx/packmgr/service.jsp?cmd=ls and passes the UTF-8 body to
	     * CQXmlParser.GetVersionFromCQPackageList, returning whatever that finds. A bad status, a
	     * missing body or an exception returns null.
	     */
	    public static String GetCustomPackageInstalledVersion(String cmsSession)
	    {
	    	CloseableHttpClient client = m_SessionHttpClientMap.get(cmsSession).getClient();
	    	HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
	    	try
	    	{
	    		String uri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append("/crx/packmgr/service.jsp?cmd=ls").toString()); 
	    		
	    		HttpGet httpget = new HttpGet(uri); 
	            
	            CQConnectorUtil.WriteStringToLog("IsVersionAPIPackageInstalled ::HttpGet uri " + uri);
	            
	            RequestConfig config = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
	            if (config != null) {
	                httpget.setConfig(config);
	            }
	            AddOauthHeader(httpget, true);
	            
	    		HttpResponse response = client.execute(targetHost, httpget, m_SessionHttpClientMap.get(cmsSession).getContext());
	    		try{
    				CQConnectorUtil.WriteStringToLog("get custom package installed version :: response " + response.getStatusLine().getReasonPhrase());
    			} catch(Exception e)
    			{
    				// No status during certain error.
    				CQConnectorUtil.WriteStackToLog(e);
    			}
	    		int responseStatus = response.getStatusLine().getStatusCode();
	    		if ((responseStatus >= 200) & (responseStatus < 400))
	    		{
	    			CQConnectorUtil.WriteStringToLog("HTTP GetCustomPackageInstalledVersion response is GOOD = " + responseStatus, uri);
	    			HttpEntity  entity = response.getEntity();
		            if (entity != null)
		            {
		            	String metaData = EntityUtils.toString(entity, "UTF-8");
		            	EntityUtils.consume(entity);
			            return CQXmlParser.GetVersionFromCQPackageList(metaData);
		            }
	    		}
	    		else
	    		{
	    			CQConnectorUtil.WriteStringToLog("HTTP GetCustomPackageInstalledVersion response is BAD = " + responseStatus, uri);
	    			EntityUtils.consume(response.getEntity());
	    		}
	    		return null;
	    	}
	    	catch (Exception e) 
	        {
	        	CQConnectorUtil.WriteStackToLog(e);
	        	return null;
	        }
	    }
	    //Custom Package code ends
	    
	    public static String GetAnyVersionNodePath(String cmsSession, String nodePath)
	    {
	    	// Reads nodePath plus '.version.json' and returns the renditionsPath of the first
	    	// object in the 'versions' array that has one. Returns null when no object has one,
	    	// the body is null, or the JSON does not parse.
	    	String versionRenditionPath = null;
	        try
	        {
		    	 String versionsJson = GetMetaDataInfoAsString(cmsSession,nodePath + ".version.json");
		    	 
		    	 CQConnectorUtil.WriteStringToLog("VersionJson:" + versionsJson);
			    
		    	 JSONParser jsonParser = new JSONParser();
				Object object = jsonParser.parse(versionsJson);
				JSONObject jsonObject = (JSONObject) object;
				Object versions = jsonObject.get("versions");
				if (versions instanceof JSONArray) {
					JSONArray array = (JSONArray)versions;
					for (int k = 0; k < array.size(); k++) {
					    if (array.get(k) instanceof JSONObject) {
					    	Object obj = array.get(k);
					    	 if(((JSONObject)obj).containsKey("renditionsPath"))  
					    	 {
					    		versionRenditionPath =((JSONObject)obj).get("renditionsPath").toString() ;
					    		CQConnectorUtil.WriteStringToLog("versionRenditionPath:" + versionRenditionPath);
					    		break;
					    	 }
						
					    }
					}
				}
		    	
	    	 }
	        catch (Exception e)
	        {
	            CQConnectorUtil.WriteStackToLog(e);
	        }
	     return versionRenditionPath;
	    }
	    
	    /**
	     * Returns one pair for each version object that has a 'comment': the pair's name is the
	     * comment text and its value is the version's 'id'. A null body or a parse failure returns
	     * null. Valid JSON without a 'versions' array returns an empty list. A version with a
	     * comment but no 'id' stops the loop, and the pairs already added are kept.
	     */
	    public static List<NameValuePair> GetAnyVersionCommentsNodePath(String cmsSession, String nodePath)
	    {
	    	String comment = null;
	    	List<NameValuePair> comments = null;
	        try
	        {
		    	 String versionsJson = GetMetaDataInfoAsString(cmsSession,nodePath + ".version.json");
		    	 
		    	 CQConnectorUtil.WriteStringToLog("VersionJson:" + versionsJson);
			    
		    	 JSONParser jsonParser = new JSONParser();
				Object object = jsonParser.parse(versionsJson);
				JSONObject jsonObject = (JSONObject) object;
				Object versions = jsonObject.get("versions");
				comments = new ArrayList<NameValuePair>();
				if (versions instanceof JSONArray) {
					JSONArray array = (JSONArray)versions;
					for (int k = 0; k < array.size(); k++) {
					    if (array.get(k) instanceof JSONObject) {
					    	Object obj = array.get(k);
					    	 if(((JSONObject)obj).containsKey("comment"))  
					    	 {
					    		comment =((JSONObject)obj).get("comment").toString() ;
					    		String id =((JSONObject)obj).get("id").toString() ;
					    		CQConnectorUtil.WriteStringToLog("comment:" + comment + "id " +id );
					    		comments.add(new BasicNameValuePair(comment, id));
					    	 }
						
					    }
					}
				}
		    	
	    	 }
	        catch (Exception e)
	        {
	            CQConnectorUtil.WriteStackToLog(e);
	        }
	     return comments;
	    }
	    
	    /**
	     * Returns the renditionsPath of the version whose 'version' text equals the given version,
	     * such as '1.2'. The search stops at the first match even if that object has no
	     * renditionsPath, which gives null. Null also means no match, a null body or invalid JSON.
	     */
	    public static String GetVersionNodePath(String cmsSession, String nodePath, String version)
	    {
	    	String versionRenditionPath = null;
	        try
	        {
		    	 String versionsJson = GetMetaDataInfoAsString(cmsSession,nodePath + ".version.json");
			    
		    	 JSONParser jsonParser = new JSONParser();
				Object object = jsonParser.parse(versionsJson);
				JSONObject jsonObject = (JSONObject) object;
				Object versions = jsonObject.get("versions");
				if (versions instanceof JSONArray) {
					JSONArray array = (JSONArray)versions;
					for (int k = 0; k < array.size(); k++) {
					    if (array.get(k) instanceof JSONObject) {
					    	Object obj = array.get(k);
					    	 if(((JSONObject)obj).containsKey("version"))  
					    	 {
					    		 String serverVersion = ((JSONObject)obj).get("version").toString() ;
					    		 if(serverVersion.equals(version))
					    		 {
					    			 if(((JSONObject)obj).containsKey("renditionsPath"))
					    			 {
					    				 versionRenditionPath = ((JSONObject)obj).get("renditionsPath").toString() ;
					    			 }
					    			 break;
					    		 }
					    	 }
						
					    }
					}
				}
		    	
	    	 }
	        catch (Exception e)
	        {
	            CQConnectorUtil.WriteStackToLog(e);
	        }
	     return versionRenditionPath;
	    }
	    
	    /**
	     * Asks the versioncontrol servlet, with operation=lockstatus, about one file and returns
	     * the owner, then OWNERSTATUSSEPARATOR, then the status. The default value, NULLSTRING on
	     * both sides of the separator, is returned when the request fails or neither branch below
	     * applies. Results are cached per path and URI.
	     */
	    public static String  GetOwnerAndFileStatus(String cmsSession , String  path)
	    {
			CloseableHttpClient client =  m_SessionHttpClientMap.get(cmsSession).getClient();
			HttpHost targetHost = m_SessionHttpClientMap.get(cmsSession).getTargetHost();
			// for caching
			String responseString = CQConnectorUtil.NULLSTRING + CQConnectorUtil.OWNERSTATUSSEPARATOR + CQConnectorUtil.NULLSTRING;
			String cacheUri = "";
			try   
			{   
				
				String uri = encodeQuery(new StringBuilder().append(targetHost.toURI()).append("/bin/fmdita/versioncontrol").toString());
				cacheUri = uri;
				// The cache lookup runs before any request. On a hit the last element of the
				// cached list is returned, because updateWithResponse at the end stores a
				// one-element list holding the answer. An empty cached list falls through, and the
				// request is sent.
				CustomPair returnVal = CQConnectorInterface.addToCache(path, uri);
				if (returnVal != null) {
					List<String> list = returnVal.responseList;
					if (list != null && !list.isEmpty()) {
						return list.get(list.size() - 1);
					}
				}

				HttpPost post = new HttpPost(uri);
				AddOauthHeader(post, false);
				CQConnectorUtil.WriteStringToLog("GetOwnerAndFileStatus : HttpPost uri " + uri);
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				nvps.add(new BasicNameValuePair("_charset_", "utf-8"));
				nvps.add(new BasicNameValuePair("operation", "lockstatus"));
				nvps.add(new BasicNameValuePair("files", path));
				CQConnectorUtil.WriteStringToLog("GetOwnerAndFileStatus : HttpPost BasicNameValuePair _charset_ utf-8 operation lockstatus files " + path);
	        	
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
	        	post.setEntity(entity);
				
	        	RequestConfig config  = m_SessionHttpClientMap.get(cmsSession).getRequestConfig();
		        if (config != null) {
		            post.setConfig(config);
		        }
		        
				HttpResponse response = client.execute(targetHost, post, m_SessionHttpClientMap.get(cmsSession).getContext());
				
				
				try{
    				CQConnectorUtil.WriteStringToLog("get owner and file status :: response " + response.getStatusLine().getReasonPhrase());
    			} catch(Exception e)
    			{
    				// No status during certain error.
    				CQConnectorUtil.WriteStackToLog(e);
    			}
				
				CQConnectorUtil.WriteStringToLog("GetOwnerAndFileStatus response=" + response.toString());
				
				int responseStatus = response.getStatusLine().getStatusCode();
				
				if ((responseStatus >= 200) & (responseStatus < 400))
				{

					CQConnectorUtil.WriteStringToLog("HTTP getFileLockStatusAndOwner response is GOOD = " + responseStatus, uri);
					CQConnectorUtil.WriteStringToLog("HTTP getFileLockStatusAndOwner response is GOOD for path= ", path);
	                
	                 
	                HttpEntity responseEntity = response.getEntity();
	                String jsonString = EntityUtils.toString(response.getEntity(), "UTF-8");
	                CQConnectorUtil.WriteStringToLog("response",jsonString);
	                // A reply that contains '"status":"error"' anywhere is treated as a failure
	                // and keeps the default answer.
	                if(!jsonString.contains("\"status\":\"error\""))
	                {
	                	
	                	// Takes the text from the last '{' to the first '}' and parses it as one
	                	// flat JSON object. For a reply like
	                	// {"files":[{"owner":"u","status":"locked","currentuser":"v"}]}, that is
	                	// the inner object. The cut finds the right object only if that object
	                	// opens last and closes first.
	                	int indexStart = jsonString.lastIndexOf("{");
	    				int indexEnd = jsonString.indexOf("}");
	    				jsonString = jsonString.substring(indexStart, indexEnd + 1);
	    				JSONParser parser = new JSONParser();  
	                	JSONObject json = (JSONObject) parser.parse(jsonString); 
	                  
	                  String filestatus = CQConnectorUtil.EMPTYSTRING;
	                  String currentUser = CQConnectorUtil.NULLSTRING;
	                  String owner = CQConnectorUtil.NULLSTRING;
	                  
	    			filestatus = (String) json.get("status");
	    			currentUser = (String) json.get("currentuser");
	    			owner = (String) json.get("owner");
			            
	    			// A non-empty owner gives owner, separator, status. With no owner and a status
	    			// equal to FILEUNLOCKEDSTRING, the current user is reported in the owner's
	    			// place. With no owner and any other status, the default stays.
	    			if (!(owner.equals(CQConnectorUtil.EMPTYSTRING))) 
	    			{			            	
						responseString = owner + CQConnectorUtil.OWNERSTATUSSEPARATOR + filestatus;

					} 
	    			else if (filestatus.equals(CQConnectorUtil.FILEUNLOCKEDSTRING) && owner.equals(CQConnectorUtil.EMPTYSTRING))
					{
						responseString = currentUser + CQConnectorUtil.OWNERSTATUSSEPARATOR + filestatus;
					}
	                CQConnectorUtil.WriteStringToLog("fileInfo current user is  ", currentUser);
	                CQConnectorUtil.WriteStringToLog("HTTP getFileLockStatusAndOwner response is = " + jsonString, uri);
	                if (responseEntity != null)
					{
						EntityUtils.consume(responseEntity);
					}
	                }else
	            {
	            	
	            	if (responseEntity != null)
	    			{
	            		EntityUtils.consume(responseEntity);
	    			}
	            	CQConnectorUtil.WriteStringToLog("response",jsonString);
	            	CQConnectorUtil.WriteStringToLog("response has status error");
	            }
	            
				}
	            else 
	            {	            	
	            	CQConnectorUtil.WriteStringToLog("HTTP getFileLockStatusAndOwner response is BAD = " + responseStatus, uri);
	            	CQConnectorUtil.WriteStringToLog("HTTP getFileLockStatusAndOwner response is BAD for path= ", path);
				}
				
				EntityUtils.consume(response.getEntity());
				
			}
			catch (Exception e) 
			{				
				CQConnectorUtil.WriteStackToLog(e);
	              
	        }
			
			// Reached on every path except a cache hit, so a failed lookup is cached too, as the
			// default string.
			CQConnectorInterface.updateWithResponse(path, cacheUri, false, new ArrayList<String>(Arrays.asList(responseString)));
	        return responseString;
	    }
	    
	    /**
	     * Single-method callback that opens a stream on demand and may fail with IOException.
	     */
	    public interface InputStreamProvider {
	    	InputStream getInputStream() throws IOException;
	    }
	
}
