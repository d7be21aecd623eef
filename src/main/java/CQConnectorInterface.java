import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.Repository;
import org.apache.jackrabbit.jcr2dav.Jcr2davRepositoryFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Nearly all state here is static, so every instance shares one server, repository handle, cache,
 * caches of node paths and session map. Calling an instance method such as
 * ClearProcessedCacheForConnector affects all instances.
 */
public class CQConnectorInterface {
    public  static String FM_DEPENDENTS = "fmDependents";
    private static String CONTENT_METADATA_JSON = "/jcr:content/metadata.infinity.json";
    private static String NT_FILE = "nt:file";
    public static String NT_FOLDER  = "nt:folder";
    public static String NT_UNSTRUCTURED  = "nt:unstructured";
    public static String NT_VERSIONHISTORY  = "nt:versionHistory";
    public static String SLING_ORDERED_FOLDER  = "sling:OrderedFolder";
    public static String SLING_FOLDER = "sling:Folder";
    public static String MIX_VERSIONABLE =  "mix:versionable";
    public static String MIX_LOCKABLE =  "mix:lockable";
    public static String DAM_ASSET =  "dam:Asset";
    public static String JCR_CONTENT =  "jcr:content";
    public static String JCR_CREATED = "jcr:created";
    public static String JCR_LASTMODIFIED = "jcr:lastModified";
    private static String COMMON_EVERYONE_FOLDER = "/home/groups/e/everyone";
    private static String USER_AREA_FOLDER = "/home/users/";
    private static String COMMON_PREFERENCE_FILE = "preferences";
    public static String SLING_REOURCE_TYPE = "sling:resourceType";
    
    public static String JCR_VERSION_STORAGE = "/jcr:system/jcr:versionStorage";
    public static String JCR_PRIMARY_TYPE = "jcr:primaryType";
    public static String JCR_VERSION_HISTORY = "jcr:versionHistory";
    public static String JCR_BASE_VERSION = "jcr:baseVersion";
    public static String JCR_VERSION_LABELS = "jcr:versionLabels";
    public static String JCR_VERSION_ROOT = "jcr:rootVersion";
    public static String JCR_UUID = "jcr:uuid";

    private static Repository m_rep = null;       
    private static String m_server = null;
    public static String m_fmprocid = null;
    public static boolean isMainServer = false;
    private File m_currentDir;
    private static String m_missingFileMessage = null;
    private static Document m_document = null;
    private static Element m_element = null;
    private static boolean m_RepositoryIsCQ = false;
    private static boolean m_ShowDamFilesOnly;
    private static boolean m_SortChildren = false;

    private static String[] m_DamFolders;
    
    private static int m_iAllowedChar = 0;
    private static String m_allowedChars;
    private static int m_prefix = 1;
    
    static HashMap<String, String>m_SearchFileTypeFmDocumentsMap = new HashMap<>();
    static HashMap<String, String>m_SearchFileTypeImagesMap = new HashMap<>();
    static HashMap<String, String>m_SearchFileTypeMultimediaMap = new HashMap<>();
    static HashMap<String, String>m_SearchFileTypeDocumentsMap = new HashMap<>();
    static HashMap<String, String>m_SearchFileTypeOthersMap = new HashMap<>();

    static HashMap<String, String>m_SearchTagBusinessMap = new HashMap<>();
    static HashMap<String, String>m_SearchTagIndustryMap = new HashMap<>();
    static HashMap<String, String>m_SearchTagLifeStyleMap = new HashMap<>();
    static HashMap<String, String>m_SearchTagNatureMap = new HashMap<>();
    static HashMap<String, String>m_SearchTagVectorsMap = new HashMap<>();
    static HashMap<String, String>m_SearchTagOtherMap = new HashMap<>();
    
    private static ConcurrentHashMap<String, String>m_SessionUserPrefNodeMap = new ConcurrentHashMap<>();
    
    public static int MYTHREADS = 40;
    private static CQExecutorService m_executor =  new CQExecutorService();

    private static String m_uploadMainNodePath  = null;
    private static ConcurrentHashSet<String> m_nodePathMap = new ConcurrentHashSet<>();
    
    private static ConcurrentHashSet<String> m_newNodePathSet = new ConcurrentHashSet<>();

    private static Map<String, CQFileCache> m_markNodePathMap = new ConcurrentHashMap<String, CQFileCache>();
	public static ConcurrentHashMap<String, ArrayList<String>> m_propertyMap = new ConcurrentHashMap<>();
    private static ConcurrentHashMap<String, Integer> m_nodePathMapCheckCylicDependancy = new ConcurrentHashMap<>();
    
    private static ConcurrentHashMap<String, Integer> m_nodePathMapCheckCylicDependancyDep = new ConcurrentHashMap<>();
    
    public static ConcurrentHashMap<CQConnectorUtil.CQPrefOauthKeys, String> OauthVariables = new ConcurrentHashMap<>();
    
    public static InMemoryCache inmemCache;

    /**
     * inmemCache is assigned only by CreateCRXSession. Calling this before a successful session
     * setup throws NullPointerException.
     */
    public static CustomPair addToCache(String key, String value)
    {
    	return inmemCache.refer(key, value);
    }
    
    /**
     * This has the same precondition as addToCache: inmemCache must already exist.
     */
    public static void updateWithResponse(String value,String Output, boolean responsevalue,List<String> errors) {
    	inmemCache.UpdateQueueObjectWithResponse(value, Output, responsevalue, errors);
    }
    
	/**
	 * This only logs when debug logging is on. It iterates over an array copy taken once, so
	 * changes made to the set meanwhile do not affect the loop. A null or empty set logs nothing.
	 */
	public static void printStringMap(ConcurrentHashSet<String> currentMap) {
		if (CQConnectorUtil.DEBUGLOGGING) {
			String[] arrayString = null;
			try {
				if (currentMap != null && currentMap.size() > 0) {
					arrayString = currentMap.toArray(new String[currentMap.size()]);
					for (String key : arrayString) {
						CQConnectorUtil.WriteStringToLog("printStringMap: " + key + " ");
					}
				}
			} catch (Exception ex) {
				CQConnectorUtil.WriteStackToLog(ex);
				SetErrorMessage(ex.getMessage());
			}
		}
	}

    public void ClearProcessedCacheForConnector() {
    	m_nodePathMap.clear();
    }
    
    private void ClearCyclicDependancyMapDep() {
    	m_nodePathMapCheckCylicDependancyDep.clear();
    }
	/**
	 * A key whose list is null or empty still logs one line with the key alone.
	 */
	public static void printStringPropertyMap(ConcurrentHashMap<String, ArrayList<String>> currentMap) {
		if (CQConnectorUtil.DEBUGLOGGING) {
			if (currentMap != null) {
				try {
					for (Map.Entry<String, ArrayList<String>> entry : currentMap.entrySet()) {
					    String key = entry.getKey();
					    ArrayList<String> values = entry.getValue();
					    CQConnectorUtil.WriteStringToLog("printStringPropertyMap: key" + key + " ");
						if (values != null && values.size() > 0) {
							for (String val : values) {
								CQConnectorUtil.WriteStringToLog("printStringPropertyMap : key" + key + " values" + val);
							}
						}
					}
				} catch (Exception ex) {
					CQConnectorUtil.WriteStackToLog(ex);
					SetErrorMessage(ex.getMessage());
				}
			}
		}
	}

	/**
	 * Entries are logged in list order. Each value is logged through getFile(), so a null element
	 * in a value list throws and is caught below.
	 */
	public static void printStringOfFolderDependency(List<Map.Entry<String, ArrayList<CQFileNode>>> currentMap) {
		if (CQConnectorUtil.DEBUGLOGGING) {
			if (currentMap != null) {
				try {
					if (currentMap.size() > 0) {
						for (int i = 0; i < currentMap.size(); i++) {
							Map.Entry<String, ArrayList<CQFileNode>> currentEntry = currentMap.get(i);
						    String key = currentEntry.getKey();
							ArrayList<CQFileNode> values = currentEntry.getValue();
							
							CQConnectorUtil.WriteStringToLog("printStringOfFolderDependency: key" + key + " ");
							
							if (values != null && values.size() > 0) {
								for (CQFileNode val : values) {
									CQConnectorUtil.WriteStringToLog("printStringOfFolderDependency : key" + key + " values" + val.getFile());
								}
							}
						}
					}
				} catch (Exception ex) {
					CQConnectorUtil.WriteStackToLog(ex);
					SetErrorMessage(ex.getMessage());
				}
			}
		}
	}
    
    /**
     * This sets the default locale for the whole process on every construction. Later
     * default-locale calls such as session_.toLowerCase() in CreateCRXSession therefore follow
     * English rules.
     */
    public CQConnectorInterface() {
        Locale.setDefault(new Locale("en", "US"));
    }

    /**
     * getWorkingApplicationDir is called twice, once for the log line and once for the returned
     * path.
     */
    public String GetCQApplicationDataDir(String session)
    {
    	CQConnectorUtil.WriteStringToLog("{GetCQApplicationDataDir} : key" + CQConnectorUtil.getWorkingApplicationDir(session).getPath() + "");
    	return CQConnectorUtil.getWorkingApplicationDir(session).getPath();
    }
    
    /**
     * Steps run in this order: process flags and the cache, then ClearOperationState, then the
     * logging and dependency switches, then OAuth tokens, then the HTTP client, then the
     * repository check. A failure in the first block is only recorded: m_rep and m_server are
     * cleared and the method carries on. A failure in the second block returns false.
     */
    public boolean CreateCRXSession(String session_, String server, String userName, String password,
            String workspace, String userprofile,String pid,String isMainServer,boolean debugflag,boolean resolveOneLevelDep,boolean checkInWithDep,boolean useOauth) {
    	CQStopWatch cqstart = CQConnectorUtil.StartTimeF();
    	CQConnectorUtil.AlwaysWriteStringToLog("{CreateCRXSession} :");
    	try {
    		m_fmprocid = pid;
    		// The match is exact and case-sensitive, so "yes" leaves the flag false. A null value
    		// throws here and is caught below.
    		if(isMainServer.equals("YES")){
    			CQConnectorInterface.isMainServer = true;
    		}
    		else{
    			CQConnectorInterface.isMainServer = false;
    		}
    		
    		CQXmlParser.GetCacheInitDetails();
    		/* Cache changes */
    		inmemCache = new InMemoryCache(CQConnectorUtil.MaxCacheCapacity);
    		
    	} catch (Exception e) {
            m_rep = null;
            m_server = null;
            SetErrorMessage(e.getMessage());
            CQConnectorUtil.WriteStackToLog(e);
        }
        
        ClearOperationState();
        try {
        	CQConnectorUtil.SetDebugLogOnOrOff(debugflag); // debug logging
        	CQConnectorUtil.SetResolveOneLevelDepOnOrOf(resolveOneLevelDep);
        	CQConnectorUtil.SetCheckInWithDep(checkInWithDep);
        	CQConnectorUtil.SetisSingleSignOn(useOauth);
        	
            CQConnectorUtil.WriteStringToLog("{CreateSession} Login");
            String session = session_;
            CQConnectorUtil.WriteStringToLog("{CreateSession} Login", true);
            CQConnectorUtil.WriteStringToLog("{CreateSession} : cmsSession" + session_ + "");
            
            CQConnectorUtil.createCRXApplicationDir(session, userprofile, session_.toLowerCase());
            CQConnectorUtil.AlwaysWriteStringToLog("{CreateSession} : createCRXApplicationDir " + userprofile + " " + session_.toLowerCase() + "");
            
            if (useOauth) {
            	// The clear and the reload run under one lock on the map. Other code that also
            	// locks OauthVariables therefore never sees it half-filled.
            	synchronized(OauthVariables){
            		OauthVariables.clear();
            		CQXmlParser.GetOauthTokenListFromCQPreferenceFile();
            	}
            }
            
            URL serverUrl = new URL(server);
            int serverport = serverUrl.getPort();
            m_server = serverUrl.getProtocol() +"://" + serverUrl.getHost() + ":" + Integer.toString(serverport);
            CQConnectorUtil.AlwaysWriteStringToLog("{CreateSession} : server "+ m_server +"");
            CQConnectorUtil.WriteStringToLog("{CreateSession} Init HttpClient");
            if (useOauth) {
            	// When the HTTP client fails to start, the method returns false but leaves
            	// m_server set to the value just built.
            	if (MyHttpClient.InitHttpClientOauth(session, m_server, userName, password, workspace) == false) {
            		CQConnectorUtil.WriteStringToLog("{CreateSession} Init HttpClient", true);
            		CQConnectorUtil.EndTimeF (cqstart , new Exception().getStackTrace()[0].getMethodName());
            		return false;
                }
            } else if (MyHttpClient.InitHttpClient(session, m_server, userName, password, workspace) == false) {
                CQConnectorUtil.WriteStringToLog("{CreateSession} Init HttpClient", true);
                CQConnectorUtil.EndTimeF (cqstart , new Exception().getStackTrace()[0].getMethodName());
                return false;
            }
            CQConnectorUtil.AlwaysWriteStringToLog("{CreateSession} Init HttpClient", true);
            CQConnectorUtil.AlwaysWriteStringToLog("{CreateSession} Repository is CQ");

            RepositoryIsCQ(session);
            CQConnectorUtil.WriteStringToLog("{CreateSession} Repository is CQ", true);
                        
            // m_rep is cleared even on success. In this class only CheckIfServerIsRunning assigns
            // a repository.
            m_rep = null;
    		m_SortChildren = false;
    		// ConcurrentHashMap rejects null values. A null preference path therefore throws, and
    		// the session is reported as failed.
    		m_SessionUserPrefNodeMap.put(session, MyHttpClient.GetPreferenceNodePath(session, userName));
        } catch (Exception e) {
            m_rep = null;
            m_server = null;
            SetErrorMessage(e.getMessage());
            CQConnectorUtil.WriteStackToLog(e);
            CQConnectorUtil.EndTimeF (cqstart , new Exception().getStackTrace()[0].getMethodName());
            return false;
        }
        CQConnectorUtil.EndTimeF (cqstart , new Exception().getStackTrace()[0].getMethodName());
        return true;
    }
	
    /**
     * A failed delete is only logged. No error message is set and the caller gets no signal.
     */
    public static void DeleteLocalFile(String filename, String cmssesion) {
    	CQStopWatch cqstart = CQConnectorUtil.StartTime();
    	 try {
	        CQConnectorUtil.deleteLocalFile(filename);
    	} catch (Exception e) {
    		CQConnectorUtil.WriteStackToLog(e);
    	}
        CQConnectorUtil.EndTime (cqstart , new Exception().getStackTrace()[0].getMethodName());
    }
    
    /**
     * On success this stores the repository in the shared m_rep as a side effect. It returns false
     * both when the factory yields null and when it throws.
     */
    public boolean CheckIfServerIsRunning(String server) {
    	CQStopWatch cqstart = CQConnectorUtil.StartTime();
        try {
            Jcr2davRepositoryFactory jcrUtils = new Jcr2davRepositoryFactory();
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("org.apache.jackrabbit.repository.uri", server);
            CQConnectorUtil.WriteStringToLog("{Get Repository}");
            m_rep = jcrUtils.getRepository(parameters);
            CQConnectorUtil.WriteStringToLog("{Get Repository}", true);
            if (m_rep != null)
            {
            	CQConnectorUtil.EndTime (cqstart , new Exception().getStackTrace()[0].getMethodName());
            	return true;
            }
        } catch (Exception e) {
            CQConnectorUtil.WriteStackToLog(e);
        }
        CQConnectorUtil.EndTime (cqstart , new Exception().getStackTrace()[0].getMethodName());
        return false;
    }
    
    /**
     * This makes no request. It returns true unless logging itself throws.
     */
    public boolean CRXSessionRefresh(String cmsSession) {
    	CQStopWatch cqstart = CQConnectorUtil.StartTime();
        try {
            CQConnectorUtil.WriteStringToLog("{SessionRefresh}");
            CQConnectorUtil.WriteStringToLog("{SessionRefresh}", true);
            CQConnectorUtil.EndTime (cqstart , new Exception().getStackTrace()[0].getMethodName());
            return true;
        } catch (Exception e) {
            CQConnectorUtil.WriteStackToLog(e);
            SetErrorMessage(e.getMessage());
        }
        CQConnectorUtil.EndTime (cqstart , new Exception().getStackTrace()[0].getMethodName());
        return false;
    }
    
    /**
     * The result is true only when the node exists and false when it does not. If building or
     * checking the node throws, the result of CRXSessionRefresh is returned instead.
     */
    public boolean CRXNodeRefresh(String cmsSession, String nodePath) {
    	CQStopWatch cqstart = CQConnectorUtil.StartTime();
    	try {
            CQConnectorUtil.WriteStringToLog("{CRXNodeRefresh}" + cmsSession + " " + nodePath);
            CQNode cqNode = new CQNode(cmsSession, null, nodePath , MyHttpClient.GetUserID(cmsSession));
            CQConnectorUtil.WriteStringToLog("{CRXNodeRefresh} cq node is " + cqNode.getName() + " " + cqNode.getPath());
            if (cqNode.exists()) {
                CQConnectorUtil.WriteStringToLog("{CRXNodeRefresh} cq node is exsists" + cqNode.getName() + " " + cqNode.getPath());
                CQConnectorUtil.EndTime (cqstart , new Exception().getStackTrace()[0].getMethodName());
                return true;
            }
        } catch (Exception e) {
            CQConnectorUtil.WriteStackToLog(e,nodePath);
            CQConnectorUtil.EndTime (cqstart , new Exception().getStackTrace()[0].getMethodName());
            return CRXSessionRefresh(cmsSession);
        }
        CQConnectorUtil.EndTime (cqstart , new Exception().getStackTrace()[0].getMethodName());
        return false;
    }

    public boolean getResolveLevelOneDep() {
    	return CQConnectorUtil.GetResolveOneLevelDepOnOrOf();
    }
    
    public void setResolveLevelOneDep(boolean newval) {
    	CQConnectorUtil.SetResolveOneLevelDepOnOrOf(newval);
    }

    public boolean CRXIsNode(String cmsSession, String nodePath) {
    	CQStopWatch cqstart = CQConnectorUtil.StartTime();
        try {
        	// The log text is built before the call, so PathExists runs twice per call. The
        	// returned value comes from the second run, which may differ from the logged one.
        	CQConnectorUtil.WriteStringToLog("{CRXIsNode} : nodePath " + nodePath +  " PathExists" + MyHttpClient.PathExists(cmsSession, nodePath));
        	CQConnectorUtil.EndTime (cqstart , new Exception().getStackTrace()[0].getMethodName());
        	return MyHttpClient.PathExists(cmsSession, nodePath);
        } catch (Exception e) {
            CQConnectorUtil.WriteStackToLog(e,nodePath);
        }
        CQConnectorUtil.EndTime (cqstart , new Exception().getStackTrace()[0].getMethodName());
        return false;
    }
    
    // read preference file
    public boolean CQReadPreference(String prefFileName, String appDataPrefFile) {
    	CQStopWatch cqstart = CQConnectorUtil.StartTime();
        try {
            // The cached document and element are dropped first. A failed read then leaves neither
            // from an earlier read.
            m_document = null;
            m_element = null;

            CQConnectorUtil.WriteStringToLog("{Read Preference}" + appDataPrefFile + " " + prefFileName);
            boolean status = readPreference(prefFileName, appDataPrefFile);
            CQConnectorUtil.WriteStringToLog("{Read Preference}", true);
            CQConnectorUtil.EndTime (cqstart , new Exception().getStackTrace()[0].getMethodName());
            return status;
        } catch (Exception ex) {
            CQConnectorUtil.WriteStackToLog(ex);
            SetErrorMessage(ex.getMessage());
        }
        CQConnectorUtil.EndTime (cqstart , new Exception().getStackTrace()[0].getMethodName());
        return false;
    }

    /**
     * The return is null when the built query is null or empty, when the result file name is
     * empty, or when any step throws. A null file name throws on isEmpty and is caught.
     */
    public String CQAdvanceSearchQueryExec(String cmsSession, String queryFile) {
    	CQStopWatch cqstart = CQConnectorUtil.StartTime();
        ClearOperationState();
        try {
            CQConnectorUtil.WriteStringToLog("{AdvanceSearch} Query Builder");
            StringBuilder queryBuilder = buildQuery(queryFile);
            CQConnectorUtil.WriteStringToLog("{AdvanceSearch} Query Builder", true);
            if (queryBuilder == null || queryBuilder.length() == 0) {
                CQConnectorUtil.EndTime (cqstart , new Exception().getStackTrace()[0].getMethodName());
                return null;
            }
            CQConnectorUtil.WriteStringToLog("{AdvanceSearch} Query Execute");
            String fileName = executeQuery(cmsSession, queryBuilder);
            CQConnectorUtil.WriteStringToLog("{AdvanceSearch} Query Execute", true);
            if (!fileName.isEmpty()) {
                CQConnectorUtil.WriteStringToLog("{AdvanceSearch} Query - Search Result");
                String result = createSearchResult(cmsSession, fileName);
                CQConnectorUtil.WriteStringToLog("{AdvanceSearch} Query - Search Result", true);
                CQConnectorUtil.EndTime (cqstart , new Exception().getStackTrace()[0].getMethodName());

                return result;
            }
        } catch (Exception e) {
            CQConnectorUtil.WriteStackToLog(e);
            SetErrorMessage(e.getMessage());
        }
        CQConnectorUtil.EndTime (cqstart , new Exception().getStackTrace()[0].getMethodName());
        return null;
    }

    public String GetRootNode(String cmsSession) {
        CQConnectorUtil.WriteStringToLog("{GetRootNode}");
        ClearOperationState();
        // This always returns the same root marker, whatever the session.
        return "/:/";
    }

    /**
     * object must be a JSONArray; anything else throws ClassCastException, which is only logged.
     * Elements that are JSON objects are parsed recursively with the last flag false. When name is
     * "jcr:mixinTypes", a plain element equal to "mix:versionable" marks element with version
     * "Latest".
     */
    private void getArray(String session, String name, Object object,
            Element element, Document document, String nodePath,
            String userId, String nodeType, boolean isFile) {
    	CQStopWatch cqstart = CQConnectorUtil.StartTime();
    	
        try {
        JSONArray  array = (JSONArray) object; 
            for (int k = 0; k < array.size(); k++) {
                if(array.get(k) instanceof JSONObject ) 
                    parseJson(session, (JSONObject)array.get(k), element, document, nodePath, userId, nodeType, isFile, false);
                else if( name.equals("jcr:mixinTypes") && array.get(k).toString().equals(MIX_VERSIONABLE) ) {
                    element.setAttribute("version", "Latest");
                }
             }
        } catch (Exception ex) {
            CQConnectorUtil.WriteStackToLog(ex);
        }
        
        CQConnectorUtil.EndTime (cqstart , new Exception().getStackTrace()[0].getMethodName());
    }

}
