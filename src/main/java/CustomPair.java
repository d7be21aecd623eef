import java.util.List;

import org.apache.http.client.CookieStore;

/*
 * It basically contains information like key and value of the object required in cache file
 */
public class CustomPair {

	/**
	 * responseFlag and responseList hold the response for a cache entry. hash is its key, nodePath
	 * and uri say what was asked, epochTime is the last access in epoch milliseconds, and answered
	 * turns true once the response is stored.
	 */
	public boolean responseFlag;
	public List<String> responseList;
	public String nodePath ="";
	public String uri="";
	public int hash=0;
	public long epochTime=0;
	public boolean answered=false;

  
  // for oauth related information
	public String token="";
	public String clientId="";
    public String username="";
    public String aemconfigid="";
    public String aemclientid="";
    public String aemclientdetails="";
    public String tokenurl;
    public String host = "";
    public String port = "";
    public String protocol = "";
    public CookieStore ck=null;

}
