import java.util.List;

import org.apache.http.client.CookieStore;

/*
 * It basically contains information like key and value of the object required in cache file
 */
public class CustomPair {

	/**
	 * key and value hold the response for a cache entry. valueI is its hash key, keyS and valueS
	 * are the node path and URI, ecpochTime is the last access in epoch milliseconds, and answered
	 * turns true once the response is stored.
	 */
	public boolean key;
	public List<String> value;
	public String keyS ="";
	public String valueS="";
	public int valueI=0;
	public long ecpochTime=0;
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
