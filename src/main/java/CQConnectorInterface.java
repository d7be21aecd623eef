import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.jackrabbit.jcr2dav.Jcr2davRepositoryFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Nearly all state here is static, so every instance shares one server, repository handle, cache,
 * caches of node paths, session map, executor, marked-node map, new-node set and property map.
 * Calling an instance method such as ClearProcessedCacheForConnector affects all instances. Only
 * m_currentDir belongs to an instance, and it is re-read from the session on each call that uses it.
 *
 * Instances of this class hold the information and state of the operations
 * that Adobe Interface needs.
 * User Interface is not involved - the results of the operations are returned
 * via methods the caller calls to determine the result of an operation.
 *
 * Exposes repository operations as plain strings and booleans. Failures are logged, and an XML or
 * JSON result comes back as null when something goes wrong.
 */
public class CQConnectorInterface {
    /**
     * Name of the multi-value property under a file's jcr:content that lists its dependents.
     * setFMDependentProperty builds keys of the form node path + "/jcr:content/fmDependents" in
     * m_propertyMap, and CQNode.getFmDependents is used to read the list back.
     */
    public  static String FM_DEPENDENTS = "fmDependents";
    /**
     * Suffix added to a DAM asset path by CRXNodeShowMetadata so the request returns the whole
     * metadata subtree below jcr:content as JSON.
     */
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
    /**
     * Group preference folder used when no preference node is found for the user: getLockTokenInfo
     * reads a per-user child of its preferences node, and setLockTokenInfo writes the token list
     * there under the user id.
     */
    private static String COMMON_EVERYONE_FOLDER = "/home/groups/e/everyone";
    /**
     * Root of the user home tree; userPrefNode tries several sub-folder layouts below it, built
     * from the first one, two and three characters of the user id.
     */
    private static String USER_AREA_FOLDER = "/home/users/";
    private static String COMMON_PREFERENCE_FILE = "preferences";
    public static String SLING_RESOURCE_TYPE = "sling:resourceType";
    
    public static String JCR_VERSION_STORAGE = "/jcr:system/jcr:versionStorage";
    public static String JCR_PRIMARY_TYPE = "jcr:primaryType";
    public static String JCR_VERSION_HISTORY = "jcr:versionHistory";
    public static String JCR_BASE_VERSION = "jcr:baseVersion";
    public static String JCR_VERSION_LABELS = "jcr:versionLabels";
    public static String JCR_VERSION_ROOT = "jcr:rootVersion";
    public static String JCR_UUID = "jcr:uuid";

    /**
     * Only CheckIfServerIsRunning stores a live repository object here; CreateCRXSession sets it
     * back to null both when it succeeds and when it fails.
     */
    private static Repository m_rep = null;       
    /**
     * Scheme, host and port of the server, rebuilt by CreateCRXSession from the URL it receives
     * and reset to null whenever session creation throws.
     */
    private static String m_server = null;
    /**
     * Process id handed to CreateCRXSession, stored exactly as given.
     */
    public static String m_fmprocid = null;
    /**
     * True only when CreateCRXSession received the exact, case-sensitive string "YES".
     */
    public static boolean isMainServer = false;
    /**
     * Local base directory on which download, checkout, cancel-checkout and unlock paths are
     * built: the working or the view-only application directory of the session. Each operation
     * that builds local paths sets it first, and isInsideCurrentDir uses it as the boundary every
     * computed download path must stay within.
     */
    private File m_currentDir;
    /**
     * Text placed in the serverpath attribute of a dependency whose node does not exist when
     * getDependencyData builds its elements; set through SetMissingFileMessage.
     */
    private static String m_missingFileMessage = null;
    /**
     * Output document built by readPreference; CQReadPreference resets it to null before each
     * read.
     */
    private static Document m_document = null;
    /**
     * Section element of m_document that the preference overload of readSection appends its new
     * section under; readPreference moves it from FileTypes to Tags and sets it to null when done.
     */
    private static Element m_element = null;
    /**
     * Set by RepositoryIsCQ from the root node's supportDam answer. While false,
     * IsValidFileNodeType accepts only nt:file and IsNodeDamAsset always answers false.
     */
    private static boolean m_RepositoryIsCQ = false;
    /**
     * When true, parseJson asks isDamFolder whether each listed node is a folder or file inside
     * m_DamFolders and leaves it out of the listing otherwise.
     */
    private static boolean m_ShowDamFilesOnly;
    /**
     * When true, findNodeToInsertBefore keeps listed children in case-insensitive name order;
     * CreateCRXSession resets it to false for each new session.
     */
    private static boolean m_SortChildren = false;

    /**
     * Comma-split folder list from SetShowDamFilesOnly, null when the text is null or empty; the
     * entries are not trimmed here, isDamFolder trims each one as it compares.
     */
    private static String[] m_DamFolders;
    
    /**
     * Bit flags read by checkIfNodeNameIsValid. Checking runs only when the value is above 1 with
     * bit 0 clear, and characters are checked only when bit 1 is set. For example 2 checks
     * characters, 3 skips every check because bit 0 is set, and 4 passes every name because bit 1
     * is clear.
     */
    private static int m_iAllowedChar = 0;
    /**
     * Characters allowed in node names besides ASCII letters and digits when character checking is
     * on; null or empty means no others are allowed.
     */
    private static String m_allowedChars;
    /**
     * Running number for the N_value keys of a querybuilder group. readSearchTypeAndTagSection
     * resets it to 1 before each group, and each appended value takes the current number and
     * increments it, so values in one group are numbered 1, 2, 3 and so on.
     */
    private static int m_prefix = 1;
    
    /**
     * File-type maps from label to a comma-separated MIME type list. readPreference fills them
     * from the preference file, and the query overload of readSection expands a label chosen in a
     * query file into one group value per MIME type.
     */
    static HashMap<String, String>m_SearchFileTypeFmDocumentsMap = new HashMap<>();
    static HashMap<String, String>m_SearchFileTypeImagesMap = new HashMap<>();
    static HashMap<String, String>m_SearchFileTypeMultimediaMap = new HashMap<>();
    static HashMap<String, String>m_SearchFileTypeDocumentsMap = new HashMap<>();
    static HashMap<String, String>m_SearchFileTypeOthersMap = new HashMap<>();

    /**
     * Tag maps from label to a comma-separated value list, filled and read the same way as the
     * file-type maps above.
     */
    static HashMap<String, String>m_SearchTagBusinessMap = new HashMap<>();
    static HashMap<String, String>m_SearchTagIndustryMap = new HashMap<>();
    static HashMap<String, String>m_SearchTagLifeStyleMap = new HashMap<>();
    static HashMap<String, String>m_SearchTagNatureMap = new HashMap<>();
    static HashMap<String, String>m_SearchTagVectorsMap = new HashMap<>();
    static HashMap<String, String>m_SearchTagOtherMap = new HashMap<>();
    
    /**
     * Session id to preference node path, stored by CreateCRXSession for the user who logged in;
     * userPrefNode tries this path before the home-folder layouts.
     */
    private static ConcurrentHashMap<String, String>m_SessionUserPrefNodeMap = new ConcurrentHashMap<>();
    
    /**
     * Thread count set through SetMaxThreads, which clamps it to the range 1 to 100.
     */
    public static int MYTHREADS = 40;
    /**
     * Single executor shared by every instance and task. Besides running tasks it holds the error
     * messages, the missing-file list, the internal error counters and the task status that the
     * public getters report, so every operation's outcome is read from here.
     */
    private static CQExecutorService m_executor =  new CQExecutorService();

    /**
     * Server path of the main file of the current upload, set by the upload tasks and returned by
     * CRXUploadFile and CRXUploadFolder; ClearOperationState sets it back to null, so a null
     * result means no task stored a main path.
     */
    private static String m_uploadMainNodePath  = null;
    /**
     * Paths already handled in the current operation. fileAlreadyProcessed, uploadSingleNode and
     * allNodeCancelCheckout test and add under a lock on this set, so concurrent tasks handle each
     * path once and dependency cycles end. CRXNodeDelete also uses the collected entries as its
     * list of nodes to delete.
     */
    private static ConcurrentHashSet<String> m_nodePathMap = new ConcurrentHashSet<>();
    
    /**
     * Server paths touched by checkout, download, upload or checkin in the current operation;
     * addVersionLabelOnAllNodes labels each of them after a checkin, and GetNewNodeSetAsStringList
     * hands them to the caller.
     */
    private static ConcurrentHashSet<String> m_newNodePathSet = new ConcurrentHashSet<>();

    /**
     * Nodes marked by CQMarkNodeForOperation, keyed by the caller's node path, with their local
     * file path and flags. The batch methods CQCheckoutAndDownloadAllNodes,
     * CQCancelCheckoutAllNodes and CQDownloadAllNodes walk it, and the checkout and download
     * batches set each entry visited.
     */
    private static Map<String, CQFileCache> m_markNodePathMap = new ConcurrentHashMap<String, CQFileCache>();
	/**
	 * Property path to value list, collected during upload and checkin and sent to the server by
	 * updateProperties once all tasks are done. Keys end in /jcr:mixinTypes or
	 * /jcr:content/fmDependents.
	 */
	public static ConcurrentHashMap<String, ArrayList<String>> m_propertyMap = new ConcurrentHashMap<>();
    /**
     * Paths seen by downloadNodeAndDependents with a sighting count, so a node reached again
     * through a dependency cycle is not queued a second time; each download call clears it
     * afterwards.
     */
    private static ConcurrentHashMap<String, Integer> m_nodePathMapCheckCyclicDependancy = new ConcurrentHashMap<>();
    
    /**
     * Visit counts for getDependencyData, kept apart from the download map; a path already counted
     * is not walked again, and CRXNodeShowDependents clears it after each call.
     */
    private static ConcurrentHashMap<String, Integer> m_nodePathMapCheckCyclicDependancyDep = new ConcurrentHashMap<>();
    
    /**
     * OAuth values loaded from the preference file when CreateCRXSession runs with useOauth; the
     * map is cleared and refilled under a lock on itself.
     */
    public static ConcurrentHashMap<CQConnectorUtil.CQPrefOauthKeys, String> OauthVariables = new ConcurrentHashMap<>();
    
    /**
     * Created by CreateCRXSession with CQConnectorUtil.MaxCacheCapacity. addToCache,
     * updateWithResponse and ClearRenterantData use it directly, so they need a session to have
     * been created first.
     */
    public static InMemoryCache inmemCache;

    /**
     * Delegates to the shared cache's refer call for this node path and URI and returns the pair
     * it produces.
     */
    public static CustomPair addToCache(String nodePath, String uri)
    {
    	return inmemCache.refer(nodePath, uri);
    }
    
    /**
     * Passes the node path, URI, response flag and values to the cache's
     * UpdateQueueObjectWithResponse.
     */
    public static void updateWithResponse(String nodePath,String uri, boolean response,List<String> values) {
    	inmemCache.UpdateQueueObjectWithResponse(nodePath, uri, response, values);
    }
    
	/**
	 * Logs each path in the set, only when debug logging is on; a failure while logging is written
	 * to the log and added to the error messages instead of being thrown.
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

    /**
     * After this, the next checkout, upload, cancel or delete treats every path as new and
     * processes it again.
     */
    public void ClearProcessedCacheForConnector() {
    	m_nodePathMap.clear();
    }
    
    /**
     * Empties the visit-count map used by getDependencyData so the next dependents listing starts
     * fresh.
     */
    private void ClearCyclicDependancyMapDep() {
    	m_nodePathMapCheckCyclicDependancyDep.clear();
    }
	/**
	 * Debug-only dump of a property map: one log line per key and one per value, skipped entirely
	 * when debug logging is off.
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
	 * Debug-only dump of the folder upload plan parsed from the folder XML: each target server
	 * folder followed by its local files.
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
     * default-locale calls such as session.toLowerCase() in CreateCRXSession therefore follow
     * English rules.
     */
    public CQConnectorInterface() {
        Locale.setDefault(new Locale("en", "US"));
    }

    /**
     * Returns the session's working application directory; the log line and the return value each
     * call getWorkingApplicationDir.
     */
    public String GetCQApplicationDataDir(String session)
    {
    	CQConnectorUtil.WriteStringToLog("{GetCQApplicationDataDir} : key" + CQConnectorUtil.getWorkingApplicationDir(session).getPath() + "");
    	return CQConnectorUtil.getWorkingApplicationDir(session).getPath();
    }
    
    /**
     * Steps run in this order: process flags and the cache, then ClearOperationState, then the
     * logging and dependency switches, then OAuth tokens, then the HTTP client, then the
     * repository check. A failure in either block clears m_rep and m_server, sets the error
     * message and returns false.
     */
    public boolean CreateCRXSession(String session, String server, String userName, String password,
            String workspace, String userprofile,String pid,String isMainServer,boolean debugflag,boolean resolveOneLevelDep,boolean checkInWithDep,boolean useOauth) {
    	// The stopwatch is closed through EndTimeF on every return path below, including both
    	// failure branches.
    	CQStopWatch cqstart = CQConnectorUtil.StartTimeF();
    	CQConnectorUtil.AlwaysWriteStringToLog("{CreateCRXSession} :");
    	try {
    		// The process id is stored before anything can fail, so it stays set even when session
    		// creation returns false.
    		m_fmprocid = pid;
    		// The match is exact and case-sensitive, so "yes" leaves the flag false. A null value
    		// throws here and is caught below, before the cache is made.
    		if(isMainServer.equals("YES")){
    			CQConnectorInterface.isMainServer = true;
    		}
    		else{
    			CQConnectorInterface.isMainServer = false;
    		}
    		
    		// Runs before the cache is created with CQConnectorUtil.MaxCacheCapacity; a failure
    		// here or in the creation skips everything else and returns false.
    		CQXmlParser.GetCacheInitDetails();
    		/* Cache changes */
    		inmemCache = new InMemoryCache(CQConnectorUtil.MaxCacheCapacity);
    		
    	} catch (Exception e) {
            m_rep = null;
            m_server = null;
            SetErrorMessage(e.getMessage());
            CQConnectorUtil.WriteStackToLog(e);
            CQConnectorUtil.EndTimeF (cqstart , new Exception().getStackTrace()[0].getMethodName());
            return false;
        }
        
        // Clearing happens after the new cache exists, because ClearOperationState(true) calls
        // inmemCache.clearCache through ClearRenterantData.
        ClearOperationState();
        try {
        	CQConnectorUtil.SetDebugLogOnOrOff(debugflag); // debug logging
        	CQConnectorUtil.SetResolveOneLevelDepOnOrOf(resolveOneLevelDep);
        	CQConnectorUtil.SetCheckInWithDep(checkInWithDep);
        	CQConnectorUtil.SetisSingleSignOn(useOauth);
        	
            CQConnectorUtil.WriteStringToLog("{CreateSession} Login");
            CQConnectorUtil.WriteStringToLog("{CreateSession} Login", true);
            CQConnectorUtil.WriteStringToLog("{CreateSession} : cmsSession" + session + "");
            
            // createCRXApplicationDir receives the profile folder and the session name as given
            // and lower-cased.
            CQConnectorUtil.createCRXApplicationDir(session, userprofile, session.toLowerCase());
            CQConnectorUtil.AlwaysWriteStringToLog("{CreateSession} : createCRXApplicationDir " + userprofile + " " + session.toLowerCase() + "");
            
            // Two sessions created at the same time cannot interleave the clear and the reload,
            // because both steps run while holding the map's lock.
            if (useOauth) {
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
            // OAuth and plain logins use different initialisers; either one returning false ends
            // the call with false, without an error message and with m_server still set.
            if (useOauth) {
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

            // Sets m_RepositoryIsCQ, which IsValidFileNodeType and IsNodeDamAsset read for the
            // rest of the session.
            RepositoryIsCQ(session);
            CQConnectorUtil.WriteStringToLog("{CreateSession} Repository is CQ", true);
                        
            // Child sorting is turned off for each new session; SetSortChildren must be called
            // again afterwards to restore it.
            m_rep = null;
    		m_SortChildren = false;
    		// Remembers the preference node path of this user for this session, so userPrefNode
    		// can find lock tokens without trying the home-folder layouts.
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
     * Deletes a local file; errors are written to the log only, and cmsSession is not used.
     */
    public static void DeleteLocalFile(String filename, String cmsSession) {
    	CQStopWatch cqstart = CQConnectorUtil.StartTime();
    	 try {
	        CQConnectorUtil.deleteLocalFile(filename);
    	} catch (Exception e) {
    		CQConnectorUtil.WriteStackToLog(e);
    	}
        CQConnectorUtil.EndTime (cqstart , new Exception().getStackTrace()[0].getMethodName());
    }
    
    /**
     * Asks the Jackrabbit WebDAV factory for a repository at the given URI and keeps it in m_rep;
     * true only when a repository object comes back, false when it is null or any exception
     * occurs.
     */
    public boolean CheckIfServerIsRunning(String server) {
    	CQStopWatch cqstart = CQConnectorUtil.StartTime();
        try {
            Jcr2davRepositoryFactory repositoryFactory = new Jcr2davRepositoryFactory();
            Map<String, String> parameters = new HashMap<String, String>();
            parameters.put("org.apache.jackrabbit.repository.uri", server);
            CQConnectorUtil.WriteStringToLog("{Get Repository}");
            m_rep = repositoryFactory.getRepository(parameters);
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
     * True when the node exists and false when it does not; when building or checking the node
     * throws, the result comes from CRXSessionRefresh instead.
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
            // The failure is logged with the node path before the fallback call decides the
            // result.
            return CRXSessionRefresh(cmsSession);
        }
        CQConnectorUtil.EndTime (cqstart , new Exception().getStackTrace()[0].getMethodName());
        return false;
    }

    /**
     * Reads the global switch that limits dependency resolution to one level;
     * downloadNodeAndDependents and CheckandGetFMDependants both consult it.
     */
    public boolean getResolveLevelOneDep() {
    	return CQConnectorUtil.GetResolveOneLevelDepOnOrOf();
    }
    
    public void setResolveLevelOneDep(boolean newval) {
    	CQConnectorUtil.SetResolveOneLevelDepOnOrOf(newval);
    }

    /**
     * PathExists is called twice, once for the log text and once for the result, so there are two
     * server requests per call.
     */
    public boolean CRXIsNode(String cmsSession, String nodePath) {
    	CQStopWatch cqstart = CQConnectorUtil.StartTime();
        try {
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
    	// The shared preference document and section are reset to null before readPreference
    	// rebuilds them; an exception gives false and adds an error message.
    	CQStopWatch cqstart = CQConnectorUtil.StartTime();
        try {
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
     * Builds a querybuilder parameter string from the query XML, runs it into a JSON file in TEMP,
     * and turns the hits into an XML result file whose path is returned; null when the query
     * string is empty or missing, or no result file is produced.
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

    /**
     * Returns the fixed root marker "/:/" after resetting all operation state, without asking the
     * server.
     */
    public String GetRootNode(String cmsSession) {
        CQConnectorUtil.WriteStringToLog("{GetRootNode}");
        ClearOperationState();
        return "/:/";
    }

    /**
     * Handles a JSON array found under a key while parseJson reads a node: object elements are
     * parsed as child nodes into the same element, and a jcr:mixinTypes array containing
     * mix:versionable marks the element with version="Latest".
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


    /**
     * Fills root's attributes from one node's JSON and, at the top level, appends a node element
     * for each child object. Arrays go to getArray, objects other than jcr:content become child
     * elements filled by a recursive call, and scalar keys record the primary type, the
     * checked-out flag and the lock owner. After all keys it may ask the custom package for owner
     * status, then writes the ischeckedout, iscontainer, type, filetype, isCheckedOutByCurrentUser
     * and showDownloadDepMenu attributes. It returns false when root is null or DAM-only filtering
     * rejects the node, which keeps that child out of the listing.
     */
    private boolean parseJson(String cmsSession, JSONObject obj, Element root, Document doc, String parentNodePath, String userId, String nodeType, boolean isFileNode, boolean nested)
    {
        CQStopWatch cqstart = CQConnectorUtil.StartTime();
    	
        try
        {
            CQConnectorUtil.WriteStringToLog("{parseJson} cmsSession" + cmsSession + " parentNodePath " + parentNodePath);

            Element nodeElement           = null;
            boolean isCheckedOut           = false;
            String lockOwner               = null;
            boolean isCheckedOutByCurrUser = false;
      
            // A null root gives false, and the caller then leaves the child out.
            if (root==null)
            {
            	CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
                return false;
            }

            Set<?>   set = obj.keySet();
            Iterator<?> iterator = set.iterator();

            while(iterator.hasNext())
            {
               Object key = iterator.next();

               if(obj.get(key) instanceof JSONArray)
               {
                    getArray(cmsSession, key.toString(),obj.get(key),root,doc,parentNodePath, userId, nodeType,isFileNode);
               }
               else
               if(obj.get(key) instanceof JSONObject)
               {
                  String node = key.toString();

                  if(node.equals(JCR_CONTENT))
                  {
                     obj.containsKey(JCR_CONTENT);
                  }
                  else
                  {
                      String nodePath = null;
                      
                      // Avoids a double slash below the root: "/" + "a" gives "/a", while "/b" +
                      // "/" + "a" gives "/b/a".
                      if( parentNodePath.equals("/"))
                      {
                          nodePath = parentNodePath + node;
                      }
                      else
                      {
                          nodePath = parentNodePath + "/" + node;
                      }
                      
                      CQConnectorUtil.WriteStringToLog("{parseJson} nodePath " + nodePath);
                                           
                      nodeElement = doc.createElement("node");
                                  
                      nodeElement.setAttribute("name",node);
                      nodeElement.setAttribute("serverpath",nodePath);
                          
                      JSONObject jsonobj;
                          
                      jsonobj = (JSONObject)obj.get(key);
                        	                            
                      // When the listing gave an empty object for a child, the child's own .0.json
                      // properties are fetched so its type and lock state can be read. A failed or
                      // empty fetch leaves the empty object, and the child is then listed with
                      // default attributes.
                      if (jsonobj.isEmpty())
                      {
                    	  try
                          {
                    		  String metaData = MyHttpClient.GetMetaDataInfoAsString(cmsSession,nodePath + ".0.json");
                    		  
                    		  CQConnectorUtil.WriteStringToLog("parse json GetMetaDataInfoAsString result " + metaData);
                    						  
                    		  JSONParser parser = new JSONParser();
                    						  		   
                              if( ! (metaData == null || metaData.isEmpty() ))
                              {
                            	  jsonobj = (JSONObject) parser.parse(metaData);
                              }				  
                          }
                    	  catch (Exception e)
                          {
                              CQConnectorUtil.WriteStackToLog(e);
                              SetErrorMessage("(" + e.getMessage() + ")");
                          }
                        	                        	    
                      }
                                        
                      //Recursive call for the simple and complex child nodes
                      boolean returnStatus = parseJson(cmsSession,jsonobj,nodeElement,doc,nodePath,userId, nodeType, isFileNode,true);
                                          
                      // The recursive call above runs with nested set, so it only fills
                      // nodeElement's attributes and appends nothing itself; objects found inside
                      // the child are not listed. Only this top-level call appends, and only for a
                      // child the recursion accepted; with sorting on, the child goes before the
                      // first existing element whose name sorts after it.
                      if (returnStatus && ! nested)
                      {
                          Element filterNodeElement = findNodeToInsertBefore(root,node);
                    
                          if (filterNodeElement == null)
                          {
                              root.appendChild(nodeElement);
                          }
                          else
                          {
                              root.insertBefore(nodeElement, filterNodeElement);
                          }
                      }
                          
                   }
               }
               else
               {
                  String str = key.toString();

                  // Scalar keys only update local variables; attributes are written after all keys
                  // are seen, so the order of keys in the JSON does not affect the result.
                  if(str.equals("jcr:primaryType"))
                  {
                      nodeType = obj.get(key).toString();
                  }
                  else
                  if(str.equals("jcr:isCheckedOut"))
                  {
                      String checkedoutvalue = obj.get(key).toString();

                      if(checkedoutvalue.equals("true"))
                      {
                          isCheckedOut = true;
                      }
                  }
                  else
                  if(str.equals("jcr:lockOwner"))
                  {
                      lockOwner = obj.get(key).toString();
                  }
               }
             } // end of while iterator.hasNext()
            
             String strCheckedOut    = CQConnectorUtil.EMPTYSTRING;
             String fileUser         = CQConnectorUtil.EMPTYSTRING;
            
             // With the custom package installed, the server's owner and status string for this
             // node path can override the JSON lock data. It is split on OWNERSTATUSSEPARATOR and
             // used only when there are exactly two parts, neither is the null marker and the
             // owner is not empty; a FILELOCKEDSTRING status makes the node checked out by that
             // owner.
             if (CQIsCustomPackageInstalled(cmsSession))
             {
    		    String ownerStatus = MyHttpClient.GetOwnerAndFileStatus(cmsSession,parentNodePath);
    		    
    			CQConnectorUtil.WriteStringToLog("{parseJson} ownerStatus " + ownerStatus);

    			String values[] = ownerStatus.split(CQConnectorUtil.OWNERSTATUSSEPARATOR);
    		    
    			if ( values != null && values.length == 2 )
    			{
    				if ( !values[0].equals(CQConnectorUtil.NULLSTRING) && !values[1].equals(CQConnectorUtil.NULLSTRING) && !values[0].equals(CQConnectorUtil.EMPTYSTRING) && values[0] != null && values[1] != null )
    				{
    					fileUser = values[0];
    					strCheckedOut = values[1];
    					
    					if ( strCheckedOut.equals(CQConnectorUtil.FILELOCKEDSTRING) )
    					{
    						CQConnectorUtil.WriteStringToLog("{parseJson} ownerStatus file is checked out and owner is " + fileUser);
    				      
    						//If file is checked out set it to true against the lockowner value set in the loop to true
    				        isCheckedOut = true;
    				        
    				        //Files is checked out by owner which is fileUser
    				        lockOwner = fileUser;
    					}
    					CQConnectorUtil.WriteStringToLog("{parseJson} inside loop ownerStatus " + "fileUser" + fileUser + " strCheckedOut " + strCheckedOut + " values[0] " + values[0] +  " values[1] " + values[1]); 					
    				}
    			}
    				
    			CQConnectorUtil.WriteStringToLog("{parseJson} outside loop ownerStatus " + "fileUser" + fileUser + " strCheckedOut " + strCheckedOut + " values[0] " + values[0] +  " values[1] " + (values.length > 1 ? values[1] : CQConnectorUtil.EMPTYSTRING)); 
             }
             
             // For a DAM asset the lock owner alone decides: any owner means checked out, and no
             // owner means not checked out whatever jcr:isCheckedOut said. For other types,
             // checked out by the current user needs both the checked-out flag and an owner equal
             // to the user id.
             boolean isDamAssetNode = IsNodeDamAsset(nodeType);
            
             if (isDamAssetNode)
             {
            	 if (lockOwner != null)
                 {
                     isCheckedOutByCurrUser = lockOwner.equals(userId);
                     
                     //locked by user means it is checked out
                     isCheckedOut = true;
                 }
            	 else
            	 {
            		 //if jcr:lockowner does not exist the file is not checked out
            		 isCheckedOut = false;
            	 }
             }
             else if ( isCheckedOut && lockOwner != null && lockOwner.equals(userId))
             {
            	    isCheckedOutByCurrUser = true;
             }
                
             // nt:file, or dam:Asset on a DAM-aware server, makes the node a file; any other type
             // keeps the caller's isFileNode value.
             if ( IsValidFileNodeType(nodeType) )
             {
            	 isFileNode = true;
             }
             
             if (isCheckedOut)
             {
                 root.setAttribute("ischeckedout","True");
             }
             else
             {
                 root.setAttribute("ischeckedout","False");
             }
             
             if (isFileNode == false)
             {
                root.setAttribute("iscontainer","True");
             }
             else
             {
                root.setAttribute("iscontainer","False");
             }
             
            if (isFileNode)
            {
                root.setAttribute("type","File");
            }
            else if ( nodeType != null && ( nodeType.equals("rep:AuthorizableFolder") || nodeType.equals(NT_FOLDER) || nodeType.equals(SLING_FOLDER) || nodeType.equals(SLING_ORDERED_FOLDER) ) )
            {
                root.setAttribute("type","Folder");
            }
            else
            {
                root.setAttribute("type","General");
            }
            
            // The file type is the text after the last dot of parentNodePath, which in the
            // recursive call is the child's own path. Example: "/a/b/doc.xml" gives "xml"; a path
            // with no dot gives the whole path, because lastIndexOf returns -1.
            if ( isFileNode )
            {
            	int lastIndex = parentNodePath.lastIndexOf(".");
            	
            	String fileExt = parentNodePath.substring(lastIndex + 1, parentNodePath.length());

                root.setAttribute("filetype",fileExt);
            }
            else
            {
                 root.setAttribute("filetype","General");
            }
             
            if (isCheckedOutByCurrUser)
            {
                 root.setAttribute("isCheckedOutByCurrentUser","True");
            }
            else
            {
                 root.setAttribute("isCheckedOutByCurrentUser","False");
            }

            CQConnectorUtil.WriteStringToLog("{parseJson} isFile " + isFileNode + " isCheckedOutByCurrentUser  " + isCheckedOutByCurrUser);
            
            // The dependency download menu is offered only for a file the current user has checked
            // out that lists at least one fmDependents entry; checking it fetches the node once
            // more from the server.
            if (isFileNode && isCheckedOut && isCheckedOutByCurrUser)
            {
                CQNode node = new CQNode(cmsSession,null, parentNodePath, userId);

                if (node.getFmDependents() != null && node.getFmDependents().size()>0)
                {
                    root.setAttribute("showDownloadDepMenu","True");
                }
                else
                {
                    root.setAttribute("showDownloadDepMenu","False");
                }
            }
            else
            {
                root.setAttribute("showDownloadDepMenu","False");
            }

            // With DAM-only display on, a node outside the configured DAM folders returns false
            // after its attributes are already set, and the caller does not append it.
            if  (showDamFileOnly() == true && isDamFolder(parentNodePath, nodeType, isFileNode) == false)
            {
            	CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
                
            	return false;
            }
       }
       catch (DOMException e)
       {
           // Only DOM errors are caught here and logged; any other exception reaches the caller's
           // handler.
           CQConnectorUtil.WriteStringToLog(e.getMessage());
       }
       
       CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
       
       return true;
    }

    /**
     * Lists the direct children of a node: fetches parentNodePath.1.json, lets parseJson fill a
     * root element, and writes the document to a new uniquely named XML file in the TEMP
     * directory, returning that path; null on any error.
     */
    public String GetChildrenNode(String cmsSession, String parentNodePath)
    {
        CQStopWatch cqstart = CQConnectorUtil.StartTime();

        CQConnectorUtil.WriteStringToLog("{GetChildrenNode} cmsSession " + cmsSession + " parentNodePath  " + parentNodePath);
        
        ClearOperationState();

        try
        {
            String metaData = MyHttpClient.GetMetaDataInfoAsString(cmsSession,parentNodePath + ".1.json");
            
            File xmlfile = null;

            CQConnectorUtil.WriteStringToLog("GetChildrenNode GetMetaDataInfoAsString result " + metaData);

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = documentBuilderFactory.newDocumentBuilder();
               // Get a new document
            Document doc = db.newDocument();
            Element rootElem = doc.createElement("root");
            
            doc.appendChild(rootElem);
            // Strict error checking is off, so the DOM implementation may skip some validity
            // checks on the names and values set during parsing.
            doc.setStrictErrorChecking(false);
            
            // Starts null; parseJson reads the root's jcr:primaryType into its own parameter copy,
            // so this variable itself is never updated.
            String nodetype = null;
            
            String userId = MyHttpClient.GetUserID(cmsSession);
            
            JSONParser parser = new JSONParser();
            
            Object obj = parser.parse(metaData);
            
            if(obj!=null)
            {
            	JSONObject jobj = (JSONObject) obj;
            	
            	boolean isFileNode = false;
            	
            	parseJson(cmsSession,jobj,rootElem,doc,parentNodePath,userId, nodetype, isFileNode,false);

                TransformerFactory transfac = TransformerFactory.newInstance();

                Transformer trans = transfac.newTransformer();
                
                trans.setOutputProperty(OutputKeys.ENCODING, "utf-8");
                trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
                trans.setOutputProperty(OutputKeys.STANDALONE, "no");
                trans.setOutputProperty(OutputKeys.INDENT, "yes");
                trans.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
                trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                
                //write the xml tree to a temporary file
                DOMSource source = new DOMSource(doc);
                // The file lands in the directory named by the TEMP environment variable, under a
                // time-based name chosen by generateUniqueXmlFileName.
                xmlfile = new File(generateUniqueXmlFileName(System.getenv("TEMP")));

                StreamResult xmlst = new StreamResult(xmlfile);

                trans.transform(source, xmlst);
                
                CQConnectorUtil.WriteStringToLog("GetChildrenNode xmlFile " + xmlfile.toString());
                
                return xmlfile.toString();
            }
            else
            {
                CQConnectorUtil.WriteStringToLog("GetChildrenNode GetMetaDataInfoAsString result empty and object null");
            }
        }
        catch (Exception e)
        {
            CQConnectorUtil.WriteStackToLog(e);
            SetErrorMessage("(" + e.getMessage() + ")");
        }

        CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
        
        return null;
    }
    
    /**
     * Log out from a previously logged in HTTP session
     * and cleanup all open session states.
     *
     * @param cmsSession Identifies the session
     */
    public void CRXSessionLogout(String cmsSession)
    {
    	CQStopWatch cqstart = CQConnectorUtil.StartTime();
    	
        CQConnectorUtil.WriteStringToLog("CRXSessionLogout cmsSession " + cmsSession);
        // State is cleared before the HTTP logout, so marked nodes, cached paths, missing files
        // and error messages from this session are all dropped.
        ClearOperationState();

        try
        {
            MyHttpClient.LogoutHttpClient(cmsSession);
            CQConnectorUtil.cleanUp(cmsSession);
        }
        catch(Exception e)
        {
            CQConnectorUtil.WriteStackToLog(e, "!!! COULD NOT LOGOUT GRACEFULLY !!!");
            SetErrorMessage(e.getMessage());
        }
        
        CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
    }
     
     /**
      * Adds a CRX Folder.
      *
      * In case the folder already exists the behavior
      * depends on the parameter
      *  alreadyExistAsError=TRUE  -> set an error and return with a NULL
      *  alreadyExistAsError=FALSE -> just return the full path of the folder.
      *
      * @param  nodePath   the parent node path
      * @param  folderName the name of the folder to add
      *
      * @return null in case of error, otherwise the full path of the folder.
      */
     public String CRXAddFolder (String cmsSession, String nodePath, String folderName, boolean alreadyExistAsError)
     {
    	 CQStopWatch cqstart = CQConnectorUtil.StartTime();
    
         CQConnectorUtil.WriteStringToLog("{CRXAddFolder}: Add Folder");

         ClearOperationState();
         
         // The name check below uses the whole name including any extension, and a rejected name
         // also records an internal error for GetNodeInternalErrorStatus.
         try
         {
        	 // Check the validity of the Node name
             if (checkIfNodeNameIsValid(folderName, false) == false)
             {
                 CQConnectorUtil.WriteStringToLog("{CRXAddFolder}: Name invallid");

                 nodeInternalError();
                 
                 CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
                 
                 return null;
             }

             String userId = MyHttpClient.GetUserID(cmsSession);

             CQConnectorUtil.WriteStringToLog("{CRXAddFolder}: userid " + userId);
             
             CQNode cqroot = new CQNode(cmsSession,null, nodePath,userId);

             CQConnectorUtil.WriteStringToLog("{CRXAddFolder}: cqroot " + cqroot.getPath());

             // A parent that does not exist gives null without an error message.
             if (!cqroot.exists())
             {
            	CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
               return null;
             }

             // Literal % and + are escaped first so URLDecoder hands them back unchanged. Example:
             // "a+b%20c" becomes "a%2bb%2520c", which decodes to "a+b%20c" again.
             folderName = folderName.replaceAll("%", "%25").replaceAll("\\+", "%2b");
             
             folderName = URLDecoder.decode(folderName, "UTF-8");
             
             CQConnectorUtil.WriteStringToLog("{CRXAddFolder}: foldername " + folderName);
             
             CQNode folderNode = new CQNode(cmsSession,null,nodePath + "/" + folderName,userId);

             CQConnectorUtil.WriteStringToLog("{CRXAddFolder}: folderNode " + folderNode.getPath());
             
             if (folderNode.exists())
             {
                if (alreadyExistAsError)
                {
                    CQConnectorUtil.WriteStringToLog("{CRXAddFolder}: folder already exists");
                 	SetErrorMessage("Folder already exists");
					CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
                    return null;
                }
                else
                {
                    //Folder already Exists just return the path
                    CQConnectorUtil.WriteStringToLog("{CRXAddFolder}: return value" + folderNode.getPath());
                    CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
                    return folderNode.getPath();
                }
             }

             // Add the folder
        	 String returnValue = addFolderName(cmsSession,cqroot,folderName, alreadyExistAsError);

        	 CQConnectorUtil.WriteStringToLog("{CRXAddFolder}: folderNodePath" + returnValue);

        	 // A null from addFolderName means creation failed; addFolderName has already added an
        	 // error message in that case.
        	 if (returnValue != null)
        	 {
						CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
        		 return returnValue;
        	 }     	 
         }
         catch (Exception e)
         {
             //Error Adding Folder
             CQConnectorUtil.WriteStackToLog(e, nodePath);
             SetErrorMessage(e.getMessage());
         }
         
		 CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
         
         return null;
     }
     
     /**
      * Uploads the files listed in the XML below nodePath. The first entry is the main file and
      * the others are placed relative to it; each upload runs as an executor task. After
      * exitExecutor waits for them, the collected mixin and fmDependents properties are sent in
      * one call, and the main file's server path is returned, or null if no task stored it.
      */
     public String CRXUploadFile(String cmsSession, String nodePath, String xmlFile)
     {
    	CQStopWatch cqstart = CQConnectorUtil.StartTime();
    	 
      	CQConnectorUtil.WriteStringToLog("CRXUploadFile cmsSession " + cmsSession + " nodePath " + nodePath + " xmlFileName " + xmlFile);
         
        // The false argument keeps the handled-path set, marked nodes, cache, missing-file list
        // and error messages from earlier calls; the property map, new-node set, token list and
        // main path are still cleared.
        ClearOperationState( false );
     
        try
        {
            CQConnectorUtil.WriteStringToLog("{Pre Upload}",nodePath);

            CQNode cqroot = new CQNode(cmsSession,null,nodePath,MyHttpClient.GetUserID(cmsSession));
         
            if (!cqroot.exists())
            {
				CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
                return null;
            }

	        ArrayList<CQFileNode> files = CQXmlParser.parseXML(xmlFile);
	     
	     
	        if (CQConnectorUtil.DEBUGLOGGING)
            {
	           CQConnectorUtil.WriteStringToLog("{Upload} list of files " + CQConnectorUtil.ArrayListToStringNode(files));
	        
	           CQConnectorUtil.WriteStringToLog("{Upload} files list");
	        
	           if(files!=null && files.size()>0)
	           {
	              for(CQFileNode s: files)
	              {
	            	 CQConnectorUtil.WriteStringToLog("{Upload} files list" + s.getFile() + "\n");
	              }
	           }
	        }

	        CQConnectorUtil.WriteStringToLog("{Upload}",nodePath);
	  
	        CQConnectorUtil.WriteStringToLog("{Upload} init executor");
            
            // initExecutor must run before any task is queued, and exitExecutor must follow before
            // the property update, so every task's entries are in m_propertyMap when it is sent.
            initExecutor();

            CQConnectorUtil.WriteStringToLog("{Upload} upload all nodes");

            uploadAllNodes( cmsSession, cqroot, files, null );
            
            CQConnectorUtil.WriteStringToLog("{Upload} upload all nodes endd");
            
            exitExecutor();
            
            CQConnectorUtil.WriteStringToLog("{Upload} exist executor");
            
            CQConnectorUtil.WriteStringToLog("{Upload}",nodePath,true);

            //Upload properties
            CQConnectorUtil.WriteStringToLog("{Upload}: Update Properties");
            
            // Runs only after exitExecutor, so all mixin and fmDependents entries from the upload
            // tasks are present in the map.
            updateProperties(cmsSession, nodePath, m_propertyMap);
            
            CQConnectorUtil.WriteStringToLog("{Upload} printing property map");
            printStringPropertyMap(m_propertyMap);
            
            // m_uploadMainNodePath stays null when the main file was rejected, missing locally or
            // failed to upload.
            if ( m_uploadMainNodePath == null )
            {
				CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
                return null;
            }
            
            CQConnectorUtil.WriteStringToLog("{Upload} return value " + m_uploadMainNodePath);
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
            return m_uploadMainNodePath;
        }
        catch(Exception e)
        {
            CQConnectorUtil.WriteStackToLog(e, nodePath);
            SetErrorMessage(e.getMessage());
            // The executor is also shut down after a failure, once its running tasks have
            // finished.
            exitExecutor();
        }
 
        CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
       
        return null;
    }


	/*
	 * CRXUploadFolder parse the folder XML, get the dependency list and
	 * upload the files to the corresponding nodes
	 */
	public String CRXUploadFolder(String cmsSession, String xmlFileName) {
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog("{CRXUploadFolder} clear state");
		CQConnectorUtil.WriteStringToLog("{CRXUploadFolder} xml filename "
				+ xmlFileName);
		ClearOperationState(false);
		String firstNodePath = "";
		try {
			// Each entry maps a target server folder to its file list; the first file of each list
			// is that folder's main file, and its local path is the key under which missing files
			// and errors for the folder are reported.
			List<Map.Entry<String, ArrayList<CQFileNode>>> targetMapList = CQXmlParser
					.parseFolderXML(xmlFileName);
			CQConnectorUtil.WriteStringToLog("{CRXUploadFolder} dependency list");
			printStringOfFolderDependency(targetMapList);
			CQConnectorUtil.WriteStringToLog("{CRXUploadFolder} init executor");
			initExecutor();
			
			for (final Map.Entry<String, ArrayList<CQFileNode>> entry : targetMapList) {
				String nodePath = entry.getKey();
				CQConnectorUtil.WriteStringToLog("{CRXUploadFolder} current node path " + nodePath);
				// The first folder's path is kept for the property update after all uploads.
				if (firstNodePath.isEmpty())
					firstNodePath = nodePath;
				ArrayList<CQFileNode> files = entry.getValue();

				CQConnectorUtil.WriteStringToLog("{Upload}", nodePath);
				CQConnectorUtil.WriteStringToLog("{Upload} list of files", CQConnectorUtil.ArrayListToStringNode(files));
				CQNode cqRootNode = new CQNode(cmsSession, null, nodePath,
						MyHttpClient.GetUserID(cmsSession));
				CQConnectorUtil.WriteStringToLog("{CRXUploadFolder} rootNode " + cqRootNode.getPath());
				// A target folder that does not exist on the server is skipped without a message.
				if (!cqRootNode.exists())
					continue;
				
				CQConnectorUtil.WriteStringToLog("{CRXUploadFolder} start uploading all files" + files.get(0).getFile());
				// All folders' uploads share the same executor run; it is shut down once after the
				// loop.
				uploadAllNodes(cmsSession, cqRootNode, files,
						files.get(0).getFile());
				CQConnectorUtil.WriteStringToLog("{Upload}", nodePath, true);
			}

			CQConnectorUtil.WriteStringToLog("{CRXUploadFolder} exit executor");
			exitExecutor();
			CQConnectorUtil.WriteStringToLog("{CRXUploadFolder}: Update Properties");
			// Uses the first folder's path for the single property update covering every folder's
			// uploads.
			updateProperties(cmsSession, firstNodePath, m_propertyMap);
			printStringPropertyMap(m_propertyMap);
			
			if (m_uploadMainNodePath == null) {
				CQConnectorUtil.EndTime(cqstart, new Exception()
						.getStackTrace()[0].getMethodName());
				return null;
			}
			CQConnectorUtil.EndTime(cqstart, new Exception()
					.getStackTrace()[0].getMethodName());
			return m_uploadMainNodePath;
		} catch (Exception e) {

			CQConnectorUtil.WriteStackToLog(e, firstNodePath);
			SetErrorMessage(e.getMessage());
		}

		CQConnectorUtil.EndTime(cqstart, new Exception()
				.getStackTrace()[0].getMethodName());
		return null;
	}

	/*
	 * CRXNodeHasUUIDProperty
	 * Get whether content node contains UUIDProperty
	 */
	public boolean CRXNodeHasUUIDProperty(String cmsSession, String nodePath) {
		// True only when the node exists and reports a UUID build; any error gives false.
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		try {
			CQConnectorUtil.WriteStringToLog("{NodeIsUUIDBuild} Get content node", nodePath);
			CQNode cqNode = new CQNode(cmsSession, null, nodePath,
					MyHttpClient.GetUserID(cmsSession));
			CQConnectorUtil.WriteStringToLog("{NodeIsUUIDBuild} Get content node", nodePath, true);
			
			CQConnectorUtil.WriteStringToLog("{NodeIsUUIDBuild} Get FM_DEPENDENTS property",
					nodePath);
			boolean status = false;
			if (cqNode.exists()) {
				status = cqNode.isUUIDBuild();
			}
			CQConnectorUtil.WriteStringToLog("{NodeIsUUIDBuild} Get FM_DEPENDENTS property",
					nodePath, true);
			CQConnectorUtil.EndTime(cqstart, new Exception()
					.getStackTrace()[0].getMethodName());
			return status;
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, nodePath);
		}

		CQConnectorUtil.EndTime(cqstart, new Exception()
				.getStackTrace()[0].getMethodName());
		return false;
	}	
	
	/*
	 * CRXNodeContainsFMDependents
	 * GetNodeContainsFMDependents- Get whether content node contains FMDependents
	 */
	public boolean CRXNodeContainsFMDependents(String cmsSession, String nodePath) {
		// True when the node lists at least one fmDependents entry; the node's existence is not
		// checked first, and any error gives false.
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		try {
			CQConnectorUtil.WriteStringToLog("{NodeContainsFMDependents} Get content node", nodePath);
			CQNode cqNode = new CQNode(cmsSession, null, nodePath,
					MyHttpClient.GetUserID(cmsSession));
			CQConnectorUtil.WriteStringToLog("{NodeContainsFMDependents} Get content node", nodePath, true);
			
			CQConnectorUtil.WriteStringToLog("{NodeContainsFMDependents} Get FM_DEPENDENTS property",
					nodePath);
			List dependents = cqNode.getFmDependents();
			// A null or empty dependents list both give false.
			boolean status = (dependents != null && dependents.size() > 0);
			CQConnectorUtil.WriteStringToLog("{NodeContainsFMDependents} Get FM_DEPENDENTS property",
					nodePath, true);
			CQConnectorUtil.EndTime(cqstart, new Exception()
					.getStackTrace()[0].getMethodName());
			return status;
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, nodePath);
		}

		CQConnectorUtil.EndTime(cqstart, new Exception()
				.getStackTrace()[0].getMethodName());
		return false;
	}
	/*
	 * CRXNodeOpenReadOnly Open specific content node and download to local
	 * machine
	 */
	public String CRXNodeOpenReadOnly(String cmsSession, String nodePath,
			boolean viewOnlyDir) {
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog("{CRXNodeOpenReadOnly} nodePath " + nodePath + " viewOnlyDir" + viewOnlyDir);
		ClearOperationState();

		// The target directory is chosen for this call and kept in m_currentDir, which
		// downloadContent uses to build every local path of the walk.
		m_currentDir = viewOnlyDir ? CQConnectorUtil
				.getViewOnlyApplicationDir(cmsSession) : CQConnectorUtil
				.getWorkingApplicationDir(cmsSession);
		String returnnode = null;
		try {
			// Backslashes become '/' so a path written with Windows separators still resolves on
			// the server.
			nodePath = nodePath.replace('\\', '/');
			String userId = MyHttpClient.GetUserID(cmsSession);
			CQNode cqRootNode = new CQNode(cmsSession, null, nodePath, userId);
			if (!cqRootNode.exists()) {
				CQConnectorUtil.EndTime(cqstart, new Exception()
						.getStackTrace()[0].getMethodName());
				return null;
			}
			
			CQConnectorUtil.WriteStringToLog("{OpenReadOnly} Download file(s)", nodePath);
			initExecutor();
			returnnode = downloadNodeAndDependents(cmsSession, cqRootNode,
					nodePath, viewOnlyDir, false);
			// The cyclic dependency map is cleared here and nowhere in ClearOperationState; the
			// catch below clears it too when the download throws.
			ClearCyclicDependancyMap();
			exitExecutor();
			CQConnectorUtil.WriteStringToLog("{OpenReadOnly} Download file(s)", nodePath, true);
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, nodePath);
			SetErrorMessage(e.getMessage());
			ClearCyclicDependancyMap();
			exitExecutor();
		}

		// Only a local path whose file exists after exitExecutor has waited for the download tasks
		// is returned; otherwise the result is null.
		if (returnnode != null && new File(returnnode).exists()) {
			CQConnectorUtil.EndTime(cqstart, new Exception()
					.getStackTrace()[0].getMethodName());
			return returnnode;
		}
		CQConnectorUtil.EndTime(cqstart, new Exception()
				.getStackTrace()[0].getMethodName());
		return null;
	}

	/*
	 * Private method
	 */
	private void ClearOperationState() {
		// Full reset, including the cache, handled paths, marked nodes, missing-file list and
		// error messages.
		ClearOperationState(true);
	}

	private void ClearCyclicDependancyMap() {
		m_nodePathMapCheckCyclicDependancy.clear();
	}

	/**
	 * Clears the state that ClearOperationState(false) keeps: cache, handled paths, marked nodes,
	 * missing-file list and error messages. inmemCache must exist, so a session must have been
	 * created first.
	 */
	public void ClearRenterantData() {
		CQConnectorUtil.WriteStringToLog("CLEARED REENTRANT DATA");
		inmemCache.clearCache();
		m_nodePathMap.clear();
		m_markNodePathMap.clear();
		ClearMissingFile();
		ResetErrorMessage();
	}

	/**
	 * With clearRenterantData false, marked nodes and handled paths survive, which the batch
	 * methods and a checkout without download depend on.
	 */
	private void ClearOperationState(boolean clearRenterantData) {
		CQConnectorUtil.WriteStringToLog("CLEARED DATA");
		setInternalError(0);
		clearCountMap();
		m_newNodePathSet.clear();
		m_propertyMap.clear();
		if (clearRenterantData) {
			ClearRenterantData();
		}

		m_uploadMainNodePath = null;
		// Lock tokens gathered by the previous operation are dropped here; WriteTokenInfo and
		// RemoveToken read this list, so they must run within the same operation that filled it.
		CQNodeToken.ClearNodeTokenList();
		CQConnectorUtil.ClearLogStack();
	}

	/*
	 * CRXNodeCheckout Browse, checkout node from repository
	 */
	public String CRXNodeCheckout(String cmsSession, String nodePath,
			boolean checkoutWithDependents, boolean downloadcontent) {
		CQStopWatch cqstart = CQConnectorUtil.StartTime();

		CQConnectorUtil.WriteStringToLog("{NodeCheckout} clearing operation state");
		CQConnectorUtil.WriteStringToLog("{NodeCheckout} clearing operation state");
		// When downloadcontent is false the existing local file is reused, and the handled paths
		// and marked nodes from earlier calls are kept; when true they are cleared along with the
		// rest.
		ClearOperationState(!downloadcontent);
		m_currentDir = CQConnectorUtil.getWorkingApplicationDir(cmsSession);

		CQConnectorUtil.WriteStringToLog("{NodeCheckout} appdir " + m_currentDir);
		String returnnode = null;
		try {
			String userId = MyHttpClient.GetUserID(cmsSession);
			CQConnectorUtil.WriteStringToLog("{NodeCheckout} userid " + userId);
			// Decided per session; a true answer is cached, and when it is true no lock tokens are
			// stored or written.
			boolean ignoreLockTokens = CQShouldIgnoreLockTokens(cmsSession, nodePath);
			CQNode cqRootNode = new CQNode(cmsSession, null, nodePath, userId);
			CQConnectorUtil.WriteStringToLog("{NodeCheckout} rootnode " + cqRootNode.getName() + " " + cqRootNode.getPath());
			if (!cqRootNode.exists()) {
				CQConnectorUtil.EndTime(cqstart, new Exception()
						.getStackTrace()[0].getMethodName());
				return null;
			}
			CQConnectorUtil.WriteStringToLog("{NodeCheckout} rootnode exists");
			
			CQConnectorUtil.WriteStringToLog("{NodeCheckout} Download file(s)", nodePath);
			CQConnectorUtil.WriteStringToLog("{NodeCheckout} starting executor");
			initExecutor();
			
			CQConnectorUtil.WriteStringToLog("{NodeCheckout} calling checkout files");
			// Returns the root's local path straight away; locking and the dependents' checkouts
			// run as tasks that exitExecutor then waits for.
			returnnode = checkoutFiles(cmsSession, cqRootNode, nodePath, false,
					userId, checkoutWithDependents, ignoreLockTokens,
					downloadcontent);
			
			CQConnectorUtil.WriteStringToLog("{NodeCheckout} finidhed checkout files");
			exitExecutor();
			CQConnectorUtil.WriteStringToLog("{NodeCheckout} exit executror");
			CQConnectorUtil.WriteStringToLog("{NodeCheckout} Download file(s)", nodePath, true);
			
			// Tokens gathered by the checkout tasks are merged into the stored token list only
			// after all tasks have finished.
			if (!ignoreLockTokens){
				CQConnectorUtil.WriteStringToLog("{NodeCheckout} writing token info");
				WriteTokenInfo(cmsSession, userId);
			}
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, nodePath);
			SetErrorMessage(e.getMessage());
		}

		// If the missing-file text contains the root path, null is returned even when other parts
		// of the checkout succeeded.
		if (m_executor.GetMissingFileList().contains(nodePath)) {
			CQConnectorUtil.AlwaysWriteStringToLog("{NodeCheckout} contains missing files");
			CQConnectorUtil.EndTime(cqstart, new Exception()
					.getStackTrace()[0].getMethodName());
			return null;
		}
		CQConnectorUtil.WriteStringToLog("{NodeCheckout} return value" + returnnode);

		//Get Content Node status and owner
		try {
			// The owner status is fetched and logged only; it does not change the result.
			CQConnectorUtil.WriteStringToLog("{NodeCheckout} Getting lock node status" + nodePath);
			String ownerStatus = MyHttpClient.GetOwnerAndFileStatus(cmsSession, nodePath);
			CQConnectorUtil.WriteStringToLog("{NodeCheckout} Getting lock node status " + ownerStatus );
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, nodePath);
			SetErrorMessage(e.getMessage());
		}

		CQConnectorUtil.EndTime(cqstart, new Exception()
				.getStackTrace()[0].getMethodName());
		return returnnode;
	}

	/*
	 * Download dependents for the root node path
	 */
	public String CRXNodeDownloadDependents(String cmsSession, String nodePath,
			boolean isUUID) {
		// Downloads the node and all its dependents read-only into the working directory. With
		// isUUID each file's local name comes from the root's parent folder and the node's UUID
		// instead of its server path.
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadDependents} clearing state");
		ClearOperationState();
		m_currentDir = CQConnectorUtil.getWorkingApplicationDir(cmsSession);
		CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadDependents} current dir " + m_currentDir);
		String returnnode = null;
		try {
			CQNode cqRootNode = new CQNode(cmsSession, null, nodePath,
					MyHttpClient.GetUserID(cmsSession));
			CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadDependents} root node " + cqRootNode.getName() + " " + cqRootNode.getPath());
			if (!cqRootNode.exists()) {
				CQConnectorUtil.EndTime(cqstart, new Exception()
						.getStackTrace()[0].getMethodName());
				return null;
			}
			CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadDependents} root node exists");
			CQConnectorUtil.WriteStringToLog("{NodeDownloadDependents} Download file(s)", nodePath);
			CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadDependents} init executror");
			initExecutor();
			CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadDependents} downloading dependants");
			
			// The cycle map is cleared after the walk so the next download starts fresh; note that
			// an exception skips this clear and the executor shutdown.
			returnnode = downloadNodeAndDependents(cmsSession, cqRootNode,
					nodePath, false, isUUID);
			ClearCyclicDependancyMap();
			CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadDependents} dependants result = " + returnnode);
			CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadDependents} end downloading dependants");
			exitExecutor();
			CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadDependents} end exetor");
			CQConnectorUtil.WriteStringToLog("{NodeDownloadDependents} Download file(s)", nodePath, true);
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, nodePath);
			SetErrorMessage(e.getMessage());
		}
		if (returnnode != null && new File(returnnode).exists()) {
			CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadDependents}return node exists and returning file");
			CQConnectorUtil.EndTime(cqstart, new Exception()
					.getStackTrace()[0].getMethodName());
			return returnnode;
		}
		CQConnectorUtil.EndTime(cqstart, new Exception()
				.getStackTrace()[0].getMethodName());
		return null;
	}

	/*
	 * CRXNodeDownload Download an object node to the working folder
	 */
	public String CRXNodeDownload(String cmsSession, String nodePath) {
		// Downloads a single node read-only without its dependents; the returned path is computed
		// before the download task runs, so it is returned even if that task later fails.
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog("{CRXNodeDownload} nodePath " + nodePath);
		ClearOperationState();
		m_currentDir = CQConnectorUtil.getWorkingApplicationDir(cmsSession);
		CQConnectorUtil.WriteStringToLog("{NodeDownload} appdir" + m_currentDir);
		String returnnode = null;
		try {
			String userId = MyHttpClient.GetUserID(cmsSession);
			CQConnectorUtil.WriteStringToLog("{NodeDownload} userid" + userId);
			CQNode cqRootNode = new CQNode(cmsSession, null, nodePath, userId);
			CQConnectorUtil.WriteStringToLog("{NodeDownload} cqRootNode" + cqRootNode.getPath());
			if (!cqRootNode.exists()) {
				CQConnectorUtil.EndTime(cqstart, new Exception()
						.getStackTrace()[0].getMethodName());
				return null;
			}
			CQConnectorUtil.WriteStringToLog("{NodeDownload} Download file", nodePath);
			initExecutor();
			
			CQConnectorUtil.WriteStringToLog("{CRXNodeDownload} downloadContent ");
			// Read-only is requested, but downloadContent keeps the file writable when the current
			// user has the node checked out.
			returnnode = downloadContent(cmsSession, cqRootNode, nodePath,
					true, false);
			exitExecutor();
			CQConnectorUtil.WriteStringToLog("{NodeDownload} Download file returnnode", returnnode);
			CQConnectorUtil.WriteStringToLog("{NodeDownload} Download file", nodePath, true);
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, nodePath);
			SetErrorMessage(e.getMessage());
		}

		CQConnectorUtil.EndTime(cqstart, new Exception()
				.getStackTrace()[0].getMethodName());
		return returnnode;
	}

	/*
	 * Download the file version to a specific folder Download either live copy
	 * or rendition
	 */
	public String CRXNodeDownloadVersion(String cmsSession, String nodePath,
			String version) {
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadVersion} nodePath " + nodePath + " version " + version);
		ClearOperationState();
		m_currentDir = CQConnectorUtil.getWorkingApplicationDir(cmsSession);
		CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadVersion} appdir" + m_currentDir);
		String returnnode = null;
		try {
			String userId = MyHttpClient.GetUserID(cmsSession);
			CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadVersion} userid" + userId);
			CQNode cqRootNode = new CQNode(cmsSession, null, nodePath, userId);
			CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadVersion} cqRootNode" + cqRootNode.getPath());
			if (!cqRootNode.exists()) {
				CQConnectorUtil.EndTime(cqstart, new Exception()
						.getStackTrace()[0].getMethodName());
				return null;
			}
			
			// The local name is the working directory, the node path and the version, with every
			// '/' turned into the platform's separator. For example, on Windows a working directory "C:\work", node path
			// "/content/a.xml" and version "1.2" give "C:\work\content\a.xml_1.2".
			returnnode = (m_currentDir + nodePath + "_" + version).replace(
					'/', File.separatorChar);
			CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadVersion} Download file returnnode", returnnode);

			String renditionPath = null;
			String versionNodePath = null;
			// "latest" downloads the live node; any other version is resolved through the server
			// to a version node path, and the file at that path plus "/original" is downloaded.
			if (version.equals("latest"))
				versionNodePath = nodePath;
			else {
				// A version the server cannot resolve gives null without an error message.
				renditionPath = MyHttpClient.GetVersionNodePath(cmsSession,
						nodePath, version);
				if (renditionPath == null || renditionPath.isEmpty()) {
					CQConnectorUtil.EndTime(cqstart, new Exception()
							.getStackTrace()[0].getMethodName());
					return null;
				}
				versionNodePath = renditionPath + "/original";
				CQConnectorUtil.WriteStringToLog("{CRXNodeDownloadVersion} renditionPath " + renditionPath + "versionNodePath " + versionNodePath);
			}
			CQConnectorUtil.WriteStringToLog("{NodeDownloadVersion} Download file version", returnnode);
			initExecutor();
			ExecuteTask(new CQDownloadTask(cmsSession, versionNodePath,
					returnnode, false));
			// The existence check comes after exitExecutor, which waits for the download task; a
			// missing file turns the result into null.
			File file = new File(returnnode);
			exitExecutor();
			if (!file.exists())
				returnnode = null;
			CQConnectorUtil.WriteStringToLog("{NodeDownloadVersion} Download file version", returnnode, true);
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, nodePath + "_" + version);
			SetErrorMessage(e.getMessage());
		}

		CQConnectorUtil.EndTime(cqstart, new Exception()
				.getStackTrace()[0].getMethodName());
		return returnnode;
	}

	
	/// <summary>
	/// Clears the in memory information of the connector.
	/// Cancel checksout the file in the specified path
	/// </summary>
	/// <param name="cmsSession">String - session used for the server calls.</param>
	/// <param name="nodePath">String - relative server object file path, can be file/resource or folder.</param>
	/// <param name="revertAllFile">bool - passed on to the cancel checkout task</param>
	/// <param name="revertUnchangedFiles">bool - passed on to the cancel checkout task</param>
	/// <returns>bool - task status of the executor, false if the node does not exist</returns>
	public boolean CRXNodeCancelCheckout (String cmsSession, String nodePath, boolean revertAllFile, boolean revertUnchangedFiles)
	{
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog("{CRXNodeCancelCheckout} nodePath " + nodePath +"revertAllFile "  + revertAllFile + " revertUnchangedFiles" + revertUnchangedFiles);

		ClearOperationState();
		boolean status = false;
		m_currentDir = CQConnectorUtil.getWorkingApplicationDir(cmsSession);
		CQConnectorUtil.WriteStringToLog("{CRXNodeCancelCheckout} appdir" + m_currentDir);

		try
		{
			String userId = MyHttpClient.GetUserID(cmsSession);
			CQConnectorUtil.WriteStringToLog("{CRXNodeCancelCheckout} userid" + userId);
			 boolean ignoreLockTokens = CQShouldIgnoreLockTokens(cmsSession, nodePath);

			CQNode node = new CQNode(cmsSession, null, nodePath, userId);
			if (!node.exists())
			{
				CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
				return status;
			}

			// The token list is cleared before the task runs, so RemoveToken afterwards removes
			// only tokens released by this call.
			CQNodeToken.ClearNodeTokenList();
			CQConnectorUtil.WriteStringToLog("{NodeCancelCheckout} Cancel Checkout File");
			initExecutor();
			List<String> tokens = new ArrayList<String>();
			if (!ignoreLockTokens)
			{				
				// Stored tokens are read once and shared with the task; getLockTokenInfo can
				// return null, which the token lookups treat as no token.
				tokens = getLockTokenInfo(cmsSession, userId);
			}
			ExecuteTask(new CancelCheckoutInit(cmsSession, nodePath,revertAllFile, revertUnchangedFiles, 
					userId, tokens , ignoreLockTokens));
			exitExecutor();
			CQConnectorUtil.WriteStringToLog("{NodeCancelCheckout} Cancel Checkout File", true);
			if (!ignoreLockTokens)
			{
				RemoveToken(cmsSession, userId);
			}
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, nodePath);
			SetErrorMessage(e.getMessage());
		}
		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		// The result is the executor's task status, which the CancelCheckoutInit task sets to true
		// when its cancel walk completes without an exception.
		return m_executor.GetTaskStatus();
	}

	/// <summary>
	/// Get the local file path of a node under the working directory
	/// </summary>
	/// <param name="cmsSession">String - session used to find the working directory.</param>
	/// <param name="nodePath">String - relative server CQ node path.</param>
	/// <returns>String - local file path with the platform's separators.</returns>
	public String CQNodeGetCheckedOutFilePath (String cmsSession, String nodePath)
	{
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog("{CQNodeGetCheckedOutFilePath} nodePath" + nodePath);
		String filePath = CQConnectorUtil.getWorkingApplicationDir(cmsSession) + nodePath;
		CQConnectorUtil.WriteStringToLog("{CQNodeGetCheckedOutFilePath} filePath " + filePath);

		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		// Example on Windows: a working dir of C:\work plus /content/a.txt gives C:\work/content/a.txt, then
		// C:\work\content\a.txt.
		return filePath.replace('/', File.separatorChar);
	}

	/// <summary>
	/// Get the local path under the working dir for a given node path
	/// </summary>
	/// <param name="cmsSession">String - session used for the server calls.</param>
	/// <param name="nodePath">String - cq node path.</param>
	/// <returns>String - local path of the node, null if the node does not exist.</returns>

	public String CMSNodeCheckinGetNode (String cmsSession, String nodePath)
	{
		// Unlike CQNodeGetCheckedOutFilePath, this asks the server first and gives null for a node
		// that does not exist; the path itself uses the node's own getPath value.
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog("{CMSNodeCheckinGetNode} nodePath " + nodePath);
		m_currentDir = CQConnectorUtil.getWorkingApplicationDir(cmsSession);
		CQConnectorUtil.WriteStringToLog("{CMSNodeCheckinGetNode} working dir " + m_currentDir);

		String returnnode = null;
		try
		{
			CQConnectorUtil.WriteStringToLog("{NodeGetPath} Get Node", nodePath);
			CQNode rootNode = new CQNode(cmsSession, null, nodePath, MyHttpClient.GetUserID(cmsSession));
			CQConnectorUtil.WriteStringToLog("{NodeGetPath} Get Node", nodePath, true);
			CQConnectorUtil.WriteStringToLog("{CMSNodeCheckinGetNode} rootnode " + rootNode.getPath());
			if (!rootNode.exists())
			{
				CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
				return returnnode;
			}
			returnnode = m_currentDir + rootNode.getPath();
			returnnode = returnnode.replace('/', File.separatorChar);
			
			CQConnectorUtil.WriteStringToLog("{CMSNodeCheckinGetNode} returnnode " + returnnode);
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			return returnnode;
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, nodePath);
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		}
		return returnnode;
	}

	/// <summary>
	/// Update Node Properties
	/// </summary>
	/// <param name="cmsSession">String - session used for the server calls.</param>
	/// <param name="nodePath">String - relative path to the nodePath.</param>
	/// <param name="propsMap">Map - Map of Property keys and values</param>
	/// <returns>bool - true for success.</returns>
	private boolean updateProperties(String cmsSession, String nodePath, ConcurrentHashMap<String, ArrayList<String>> propsMap) 
	{
		// The map is logged before the request; the boolean from UpdateProperties is the result.
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog("{updateProperties} propsMap ");
		printStringPropertyMap(propsMap);
		CQConnectorUtil.WriteStringToLog("{updateProperties} nodePath " + nodePath);
		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		return MyHttpClient.UpdateProperties(cmsSession, nodePath, propsMap);
	}//updateProperties
	
	/// <summary>
	/// Checks in the files listed in the xml file
	/// </summary>
	/// <param name="cmsSession">String - session used for the server calls.</param>
	/// <param name="xmlFileName">String - xml file listing the files to check in.</param>
	/// <param name="versionLabel">String - Optional - Label for checked in files.</param>
	/// <param name="originalnodepath">String - node path at which a checkin without dependencies stops.</param>
	public void CRXNodeCheckin (String cmsSession, String xmlFileName, String versionLabel, String originalnodepath)
	{
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog("{CRXNodeCheckin} cmsSession " + cmsSession + " xmlFileName " + xmlFileName + " versionLabel" + versionLabel);

		ClearOperationState();

		m_currentDir = CQConnectorUtil.getWorkingApplicationDir(cmsSession);
		
		CQConnectorUtil.WriteStringToLog("{CRXNodeCheckin} working dir " + m_currentDir);

		try
		{
			// Files are checked in in XML order; the first one decides the DAM flag and the
			// lock-token mode for the whole list.
			ArrayList<CQFileNode> files = CQXmlParser.parseXML(xmlFileName);
			CQConnectorUtil.WriteStringToLog("{CRXNodeCheckin} files " + CQConnectorUtil.ArrayListToStringNode(files));

			CQConnectorUtil.WriteStringToLog("{NodeCheckin} Checkin file(s)");
			initExecutor();
			boolean isDam = false;
			String nodePath = null;
			String userId = MyHttpClient.GetUserID(cmsSession);
			//if there are files in the xml then check if the first file path is marked as a dam node
			String curDirPath = m_currentDir.getPath();
			CQConnectorUtil.WriteStringToLog("{CRXNodeCheckin} curDirPath " + curDirPath);
			if (files.size() > 0)
			{
				nodePath = CQConnectorUtil.getRelativePath(files.get(0).getFile(), curDirPath, File.separator);
				CQConnectorUtil.WriteStringToLog("{CRXNodeCheckin} filenodepath " + nodePath);
				// A first file outside the working directory gives an empty path or one starting
				// with "..", which is reported as unresolvable, but the checkin of the list
				// continues.
				if (nodePath == null || nodePath.isEmpty() || nodePath.startsWith(".."))
				{
					CQConnectorUtil.WriteStringToLog("{CRXNodeCheckin} AddToMissingFile " + nodePath);
					
					AddToMissingFile("Checkin failed (Cannot resolve node): " + nodePath);
				}
				// getRelativePath uses the platform's separator; the server path uses forward slashes.
				// A path that could not be resolved stays null and leaves isDam false.
				if (nodePath != null)
				{
					nodePath = nodePath.replace('\\', '/');
					CQNode firstNode = new CQNode(cmsSession, null, nodePath, userId);
					isDam = firstNode.isDamAsset();
				}
			}
			
			 // nodePath is still null here when the list is empty.
			 boolean ignoreLockTokens = CQShouldIgnoreLockTokens(cmsSession, nodePath);
			//get lock tokens
			List<String> tokens  = new ArrayList<String>();
			
			if (!ignoreLockTokens)
			{
				tokens = getLockTokenInfo(cmsSession, userId);
			}	
			
			CQConnectorUtil.WriteStringToLog("{CRXNodeCheckin} getLockTokenInfo " + CQConnectorUtil.ListToString(tokens));
		
			
			// fileAlreadyProcessed both tests and records the local path, so a file listed twice
			// is checked in once.
			for (CQFileNode fileNode : files)
			{
				//skip files that were already processed
				if (fileAlreadyProcessed(fileNode.getFile()))
				{
					CQConnectorUtil.WriteStringToLog("CHECKIN: Already processed: " + fileNode.getFile());
					continue;
				}
				CQConnectorUtil.WriteStringToLog("CHECKIN: Now processing: " + fileNode.getFile());
				// Each file is checked in by its own task; this loop only queues the work.
				ExecuteTask(new CheckinOrUploadTask(cmsSession, fileNode, versionLabel, userId, curDirPath, isDam, tokens  , ignoreLockTokens));
				
				//without dependencies, stop once the original node has been checked in
				if (!CQConnectorUtil.GetCheckInWithDep())
				{
					// The local path is turned back into a server path and compared with the
					// requested node path ignoring case.
					String nodePathActual = CQNodeGetServerPathFromLocalPath(cmsSession, fileNode.getFile());
					if(originalnodepath.equalsIgnoreCase(nodePathActual))
						break;					
					
				}				

			} // for (CQFileNode fileNode : files)
			exitExecutor();

			CQConnectorUtil.WriteStringToLog("CHECKIN: Update Properties");
			// Properties are sent after exitExecutor, so every checkin task has added its
			// fmDependents entries; nodePath is the first file's server path.
			updateProperties(cmsSession, nodePath, m_propertyMap);	  
			
			if (!ignoreLockTokens)
			{
				CQConnectorUtil.WriteStringToLog("CHECKIN: Removing tokens");
				RemoveToken(cmsSession, userId);
			}	
			CQConnectorUtil.WriteStringToLog("CHECKIN: Add Version Labels");		
			
			// Version labels are added on every path the checkin touched, and only when the custom
			// package is not installed.
			if (!CQIsCustomPackageInstalled(cmsSession))
			{
				addVersionLabelOnAllNodes (cmsSession, versionLabel, ignoreLockTokens);
			}
		} // try.
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e);
			SetErrorMessage(e.getMessage());
		}
		
		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		
		
	}	// CRXNodeCheckin

	/// <summary>
	/// Delete a CQ Node
	/// </summary>
	/// <param name="cmsSession">String - session used for the server calls.</param>
	/// <param name="cmsNodePath">String - CMS relative Node Path</param>
	/// <param name="includeDependents">boolean - if true, dependents are deleted too and locked nodes are not checked first</param>
	/// <returns>boolean - true for success.</returns>
	public boolean CRXNodeDelete (String cmsSession, String cmsNodePath, boolean includeDependents)
	{
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		// Handled paths from earlier calls are cleared here and again inside ClearOperationState,
		// so none of them keeps a node out of the delete list.
		ClearRenterantData();
		CQConnectorUtil.WriteStringToLog("{CRXNodeDelete} cmsSession " + cmsSession + " cmsNodePath " + cmsNodePath + " includeDependents" + includeDependents);
		ClearOperationState();
		final AtomicBoolean status = new AtomicBoolean(true);
		m_currentDir = CQConnectorUtil.getWorkingApplicationDir(cmsSession);
		CQConnectorUtil.WriteStringToLog("{CRXNodeDelete} working dir " + m_currentDir);

		
		try
		{
			final String userId = MyHttpClient.GetUserID(cmsSession);
			CQNode cqRootNode = new CQNode(cmsSession, null, cmsNodePath, userId);
			CQConnectorUtil.WriteStringToLog("{CRXNodeDelete} cqRootNode " + cqRootNode.getPath());
			if (!cqRootNode.exists())
			{
				CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
				return status.get();
			}
			
			CQConnectorUtil.WriteStringToLog("{NodeDelete} Delete file(s)", cmsNodePath);
			initExecutor();
			
			// Without dependents, the folder is first searched for checked-out files and any hit
			// cancels the delete; with dependents that search is skipped, and removeFilesFromCQ
			// alone fails on a checked-out node. removeFilesFromCQ deletes nothing: it only fills
			// m_nodePathMap with the paths to remove.
			if (!includeDependents)
			{
				//check current and child nodes for locked
				if (folderHasLockedNodes(cmsSession, cqRootNode))
				{
					status.set(false);
					SetErrorMessage("Check permissions, and lock status.");	
				}
				else
				{
					//add content of existing cmsNodePath + children nodes to list of paths to delete
					removeFilesFromCQ(cmsSession, cqRootNode, includeDependents, status);
					if(!status.get())
					{
						SetErrorMessage("Check file permissions, and lock status.");	
					}
				}					
			}
			else
			{
				//add content of existing cmsNodePath + children nodes to list of paths to delete
				removeFilesFromCQ(cmsSession, cqRootNode, includeDependents, status);
			}
			
			exitExecutor();
			// The dependent tasks may clear status until exitExecutor has waited for them.
			if(includeDependents && !status.get())
			{
				SetErrorMessage("Check file permissions, and lock status.");	
			}
			
			// Deletion runs as a second executor pass only when every collected node was free. A
			// failure to delete the root itself turns the result false, while failures on
			// dependents are only added to the missing-file list.
			if(status.get())
			{
				initExecutor();
				//for each node path from cq, delete the node from the tree
				for(final String node: m_nodePathMap)
				{
					// Local task that deletes one collected path; it reads cmsSession, cmsNodePath
					// and status from the enclosing call.
					class CQDeleteNodeTask extends CQTask
					{
						private final String nodePath;

						CQDeleteNodeTask(String nodePath) {
							super("CQDeleteNodeTask");
							this.nodePath = nodePath;
						}

						@Override
						public void RunInternal () {
							if(!MyHttpClient.Delete(cmsSession, nodePath))
							{
								if(nodePath.equals(cmsNodePath))
									status.set(false);
								AddToMissingFile(nodePath);			
							}	
						}
					}

					ExecuteTask(new CQDeleteNodeTask(node));
				}
				
				exitExecutor();
			}
			else
			{
				CQConnectorUtil.AlwaysWriteStringToLog("{NodeDelete} Delete failed, refreshingsession");
			}
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, cmsNodePath);
			SetErrorMessage(e.getMessage());
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			return false;
		}
		
		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		return status.get();
	}
	
	/**
	 * Goes through the node paths in the search results file and returns the
	 * first node that exists in CQ.
	 *
	 * @param cmsSession session used for the server calls
	 * @param jsonName   String name of the file the contains search results
	 * @return the first existing node, or null if none is found
	 */
	private CQNode matchVersionHistoryNode(String cmsSession, String jsonName) {
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		String str = "";
		try {
			JSONParser parser = new JSONParser();
			str = readJsonFile(jsonName);
			JSONObject jsonObject = (JSONObject) parser.parse(str);

			// A result without a total field fails when unboxed, and the catch then gives null.
			long total = (Long) jsonObject.get("total");

			if (total <= 0) {
				CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
				return null;
			}

			String userId = MyHttpClient.GetUserID(cmsSession);

			JSONArray hits = (JSONArray) jsonObject.get("hits");
			Iterator<Object> iterator = hits.iterator();
			while (iterator.hasNext()) {
				Object o = iterator.next();
				JSONObject path = (JSONObject) o;
				String nodePath = (String) path.get("jcr:path");
				CQNode cqNode = new CQNode(cmsSession, null, nodePath, userId);
				if (cqNode.exists()) {
					CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
					return cqNode;
				}

			}
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
		}

		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		return null;
	}
	
	/**
	 * Searches the version storage tree for full text matching the version history id and returns
	 * the first hit that still exists, or null.
	 */
	private CQNode getVersionHistoryNode(String cmsSession, String versionHistory) {
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		try {
			StringBuilder queryBuilder = new StringBuilder();
			queryBuilder.append("p.hitwriter=full&");
			queryBuilder.append("orderby=path&");
			queryBuilder.append(new StringBuilder("path=").append(JCR_VERSION_STORAGE).append("&").toString());
			queryBuilder.append(new StringBuilder("fulltext=").append(versionHistory).append("&").toString());
			// A limit of -1 asks the querybuilder servlet for all hits instead of one page.
			queryBuilder.append("p.limit=-1&");
			queryBuilder.append("p.offset=0");

			String fileName = executeQuery(cmsSession, queryBuilder);
			if (!fileName.isEmpty()) {
				CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
				return matchVersionHistoryNode(cmsSession, fileName);
			}
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
			SetErrorMessage(e.getMessage());
		}

		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		return null;
	}

	/**
	 * Fetches the jcr:versionLabels node as JSON-like text and splits it into label name and
	 * version id pairs by hand. Example: {"v1":"abc","v2":"def"} gives the pairs (v1, abc) and
	 * (v2, def).
	 */
	private List<NameValuePair> getAllVersionLabels(String cmsSession, CQNode versionHistoryNode) {
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog("{getAllVersionLabels} versionHistoryNode " + versionHistoryNode.getPath());
		
		try 
		{
			
			String metaData = MyHttpClient.GetNodeVersionLabels(cmsSession,
					versionHistoryNode.getPath() + "/" + JCR_VERSION_LABELS);
					

			if (metaData != null && !metaData.isEmpty()) {

				// Curly braces are turned into spaces and trimmed away, leaving the "name":"id"
				// pairs separated by "," for the splits below.
				metaData = metaData.replace('{', ' ').replace('}', ' ').trim();

				String[] labels = null;
				if (!metaData.isEmpty())
					labels = metaData.split("\",\"");

				if (labels.length < 0) {
					CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
					return null;
				}

				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
				for (String label : labels) {
					String[] pair = label.split("\":\"");
					if (pair.length >= 0) {
						pair[0] = pair[0].replace('"', ' ').trim();
						pair[1] = pair[1].replace('"', ' ').trim();

						nameValuePair.add(new BasicNameValuePair(pair[0], pair[1]));
					}
				}

				CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
				return nameValuePair;
			}
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
		}

		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		return null;
	}

	/**
	 * Joins, comma-separated, every label name whose value equals the given version UUID; empty
	 * text when none match. Example: pairs (v1, u1), (v2, u1), (v3, u2) and u1 give "v1,v2".
	 */
	private String getVersionLabels(List<NameValuePair> versionLabels,
			String versionNode) {
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		StringBuilder labels = new StringBuilder();
		for (NameValuePair entry : versionLabels) {
			if (entry.getValue().equals(versionNode)) {
				labels.append(entry.getName() + ",");
			}
		}

		if (labels.length() > 0) {
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			return labels.deleteCharAt(labels.lastIndexOf(",")).toString();
		}
		
		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		return labels.toString();
	}


	/**
	 * Builds an XML list with one element for the live node and one per version child of its
	 * version history, leaving out jcr:versionLabels and jcr:rootVersion, each with created date
	 * and labels, and returns the temp file path; null when the node is missing or anything
	 * throws.
	 */
	public String CRXNodeShowVersion(String cmsSession, String nodePath)
	{
		ClearOperationState();
		try
		{
			File xmlFile = null;
			String userId = MyHttpClient.GetUserID(cmsSession);
			CQNode cqRootNode = new CQNode(cmsSession, null, nodePath, userId);
			if (!cqRootNode.exists())
			{
				return null;
			}
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.newDocument();
			Element root = document.createElement("root");
			Element element = null;
			document.appendChild(root);
			CQConnectorUtil.WriteStringToLog("{ShowVersion} Get Node Name", nodePath);
			String rootNodeName = cqRootNode.getName();
			CQConnectorUtil.WriteStringToLog("{ShowVersion} Get Node Name", nodePath, true);
			CQConnectorUtil.WriteStringToLog("{ShowVersion} Get Node Path", nodePath);
			String rootNodePath = cqRootNode.getPath();
			CQConnectorUtil.WriteStringToLog("{ShowVersion} Get Node Path", nodePath, true);
			// The file type is the text after the last dot in the node name; a name with no dot
			// gives the whole name.
			int index = rootNodeName.lastIndexOf(".");
			String ext = rootNodeName.substring(index + 1, rootNodeName.length());
			cqRootNode.getBaseVersion();
			element = document.createElement("node");
			element.setAttribute("isLatestVersion", "True");
			element.setAttribute("serverpath", rootNodePath);
			element.setAttribute("name", rootNodeName);
			if (cqRootNode.isCheckedOut())
			{
				element.setAttribute("ischeckedout", "True");
			}
			else
			{
				element.setAttribute("ischeckedout", "False");
			}
			element.setAttribute("version", "latest");
			element.setAttribute("filetype", ext);
			if (cqRootNode.isCheckedOutByCurrentUser())
			{
				element.setAttribute("isCheckedOutByCurrentUser", "True");
			}
			else
			{
				element.setAttribute("isCheckedOutByCurrentUser", "False");
			}
			root.appendChild(element);
			String anyVersionNodePath = MyHttpClient.GetAnyVersionNodePath(cmsSession, nodePath);
			List<NameValuePair> versionLabels = null;
			// With the custom package, labels come from the server's comments call; otherwise
			// getAllVersionLabels reads them from the version history's label node further down.
			if (CQIsCustomPackageInstalled(cmsSession))
			{
				versionLabels = MyHttpClient.GetAnyVersionCommentsNodePath(cmsSession, nodePath);
			}
			if (anyVersionNodePath != null)
			{
				// Walk up from the version node until the version history node is reached
				CQNode anyVersionNode;
				// Each step drops the last path segment, so the loop stops at the nearest
				// nt:versionHistory ancestor or at the first path that does not exist.
				for (anyVersionNode = new CQNode(cmsSession, null, anyVersionNodePath, userId); anyVersionNode.exists()
						&& !anyVersionNode.getNodeType().equals(NT_VERSIONHISTORY); anyVersionNode = new CQNode(cmsSession,
						null, anyVersionNode.getPath().substring(0, anyVersionNode.getPath().lastIndexOf("/")), userId)) {}
				CQNode versionHistoryNode = anyVersionNode;
				if (versionHistoryNode.exists() && !versionHistoryNode.getChildren().isEmpty())
				{
					if (!CQIsCustomPackageInstalled(cmsSession))
					{
						versionLabels = getAllVersionLabels(cmsSession, versionHistoryNode);
					}
					for (String nodeName : versionHistoryNode.getChildren())
					{
						if (!nodeName.equals(JCR_VERSION_LABELS) && !nodeName.equals(JCR_VERSION_ROOT))
						{
							CQNode cqVersionNode = new CQNode(cmsSession, null,
									new StringBuilder(String.valueOf(versionHistoryNode.getPath())).append("/")
									.append(nodeName).toString(), userId);
							element = document.createElement("node");
							element.setAttribute("isLatestVersion", "False");
							// Version elements keep the live node's server path and name; the
							// version attribute tells them apart.
							element.setAttribute("serverpath", rootNodePath);
							element.setAttribute("name", rootNodeName);
							element.setAttribute("version", nodeName);
							CQConnectorUtil.WriteStringToLog("{ShowVersion} Version Node Property jcr:created",
									nodePath);
							element.setAttribute("createdon", cqVersionNode.getCreated());
							CQConnectorUtil.WriteStringToLog("{ShowVersion} Version Node Property jcr:created",
									nodePath, true);
							// The checked-out flags for every version row come from the live node,
							// not from the version.
							if (cqRootNode.isCheckedOut())
							{
								element.setAttribute("ischeckedout", "True");
							}
							else
							{
								element.setAttribute("ischeckedout", "False");
							}
							element.setAttribute("versionlabel",
									getVersionLabels(versionLabels, cqVersionNode.getUUID()));
							element.setAttribute("filetype", ext);
							CQConnectorUtil.WriteStringToLog("{ShowVersion} Version Node Is CheckedOut By Current User",
									nodePath);
							if (cqRootNode.isCheckedOutByCurrentUser())
							{
								element.setAttribute("isCheckedOutByCurrentUser", "True");
							}
							else
							{
								element.setAttribute("isCheckedOutByCurrentUser", "False");
							}
							CQConnectorUtil.WriteStringToLog("{ShowVersion} Version Node Is CheckedOut By Current User",
									nodePath, true);
							root.appendChild(element);
						}
					}
				}
			}
			TransformerFactory transfac = TransformerFactory.newInstance();
			Transformer trans = transfac.newTransformer();
			trans.setOutputProperty("encoding", "utf-8");
			trans.setOutputProperty("omit-xml-declaration", "no");
			trans.setOutputProperty("indent", "yes");
			trans.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
			trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			DOMSource source = new DOMSource(document);
			xmlFile = new File(generateUniqueXmlFileName(System.getenv("TEMP")));
			StreamResult result = new StreamResult(xmlFile);
			trans.transform(source, result);
			return xmlFile.toString();
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, nodePath);
			SetErrorMessage(e.getMessage());
			return null;
		}
	}

	/**
	 * Finds a file's dependents through the custom package's breadth-first calls, one level or all
	 * levels by the global switch, and only for extensions listed in TraverserExtension. The flag
	 * is true only when the list holds two or more entries, so a one-entry list counts as no
	 * dependents. Without the package the list is empty and the flag false.
	 */
	public static CustomPair CheckandGetFMDependants(String cmsSession, String parentNodePath)
	{
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		List<String> aemdeps = new ArrayList<>();
		boolean dependantsFound = false;
		if (CQIsCustomPackageInstalled(cmsSession))
		{
			// The extension is lower-cased before the lookup; example: "/a/Book.DITAMAP" gives
			// "ditamap".
			String fileext = FilenameUtils.getExtension(parentNodePath).toLowerCase();
			boolean containsext = CQConnectorUtil.TraverserExtension.contains(fileext);
			if (CQConnectorUtil.GetResolveOneLevelDepOnOrOf())
			{
				if (containsext)
				{
					aemdeps = MyHttpClient.GetAllDependantsByBFSLevel1(cmsSession, parentNodePath);
					if (aemdeps.size() <= 0)
					{
						dependantsFound = false;
					}
					else if (aemdeps.size() == 1)
					{
						dependantsFound = false;
					}
					else
					{
						dependantsFound = true;
					}
				}
				else
				{
					dependantsFound = false;
				}
			}
			else if (containsext)
			{
				aemdeps = MyHttpClient.GetAllDependantsByBFS(cmsSession, parentNodePath);
				if (aemdeps.size() <= 0)
				{
					dependantsFound = false;
				}
				else if (aemdeps.size() == 1)
				{
					dependantsFound = false;
				}
				else
				{
					dependantsFound = true;
				}
			}
			else
			{
				dependantsFound = false;
			}
		}
		CustomPair cp = new CustomPair();
		cp.responseList = aemdeps;
		cp.responseFlag = dependantsFound;
		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		return cp;
	}

	/**
	 * Collects one dependency element per dependent in parallel tasks, then appends them to the
	 * root after exitExecutor and returns the temp XML file path. The node's existence is not
	 * checked first.
	 */
	public String CRXNodeShowDependents(String cmsSession, String nodePath, boolean allDependents)
	{
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog(new StringBuilder("{CRXNodeShowDependents} nodePath ").append(nodePath)
				.toString());
		ClearOperationState();
		try
		{
			File xmlFile = null;
			CQNode cqRootNode = new CQNode(cmsSession, null, nodePath, MyHttpClient.GetUserID(cmsSession));
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.newDocument();
			Element root = document.createElement("root");
			document.appendChild(root);
			CQConnectorUtil.WriteStringToLog("{ShowDependents} Get Dependency Data", nodePath);
			// Tasks add their elements to this concurrent set instead of the document, and the
			// elements are appended to the root only after all tasks have finished.
			ConcurrentHashSet<Element> elems = new ConcurrentHashSet<>();
			initExecutor();
			getDependencyData(cqRootNode, cmsSession, document, allDependents, elems);
			exitExecutor();
			ClearCyclicDependancyMapDep();
			for (Element e : elems)
			{
				root.appendChild(e);
			}
			CQConnectorUtil.WriteStringToLog("{ShowDependents} Get Dependency Data", nodePath, true);
			TransformerFactory transfac = TransformerFactory.newInstance();
			Transformer trans = transfac.newTransformer();
			trans.setOutputProperty("encoding", "utf-8");
			trans.setOutputProperty("omit-xml-declaration", "no");
			trans.setOutputProperty("indent", "yes");
			trans.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
			trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			DOMSource source = new DOMSource(document);
			xmlFile = new File(generateUniqueXmlFileName(System.getenv("TEMP")));
			StreamResult result = new StreamResult(xmlFile);
			trans.transform(source, result);
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			return xmlFile.toString();
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, nodePath);
			SetErrorMessage(e.getMessage());
			exitExecutor();
			ClearCyclicDependancyMapDep();
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			return null;
		}
	}

	/**
	 * Walks the node's whole subtree and lists every checked-out file node in an XML temp file;
	 * null when the node is missing or anything throws.
	 */
	public String CRXNodeShowCheckout(String cmsSession, String nodePath)
	{
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog(new StringBuilder("{CRXNodeShowCheckout} nodePath ").append(nodePath)
				.toString());
		ClearOperationState();
		try
		{
			File xmlFile = null;
			CQNode cqRootNode = new CQNode(cmsSession, null, nodePath, MyHttpClient.GetUserID(cmsSession));
			CQConnectorUtil.WriteStringToLog(new StringBuilder("{CRXNodeShowCheckout} cqRootNode ")
					.append(cqRootNode.getPath()).toString());
			if (!cqRootNode.exists())
			{
				CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
				return null;
			}
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = documentBuilder.newDocument();
			Element root = document.createElement("root");
			document.appendChild(root);
			CQConnectorUtil.WriteStringToLog("{ShowDependents} Get Checked Out Files", nodePath);
			// Recursive and single-threaded; each visited node is built and queried one after
			// another.
			getCheckoutFiles(cmsSession, cqRootNode, document, root);
			CQConnectorUtil.WriteStringToLog("{ShowDependents} Get Checked Out Files", nodePath, true);
			TransformerFactory transfac = TransformerFactory.newInstance();
			Transformer trans = transfac.newTransformer();
			trans.setOutputProperty("encoding", "utf-8");
			trans.setOutputProperty("omit-xml-declaration", "no");
			trans.setOutputProperty("indent", "yes");
			trans.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
			trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			DOMSource source = new DOMSource(document);
			xmlFile = new File(generateUniqueXmlFileName(System.getenv("TEMP")));
			StreamResult result = new StreamResult(xmlFile);
			trans.transform(source, result);
			CQConnectorUtil.WriteStringToLog(new StringBuilder("{CRXNodeShowCheckout} xmlFile ")
					.append(xmlFile.toString()).toString());
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			return xmlFile.toString();
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, nodePath);
			SetErrorMessage(e.getMessage());
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			return null;
		}
	}

	/**
	 * Full-text search below nodePath, or below its parent when nodePath is a file; on a DAM
	 * folder only main dam:Asset hits are asked for. Null input, a missing parent or no result
	 * file give null.
	 */
	public String CRXNodeShowResult(String cmsSession, String nodePath, String searchString)
	{
		ClearOperationState();
		try
		{
			if (nodePath == null || searchString == null)
			{
				return null;
			}
			StringBuilder queryBuilder = new StringBuilder();
			String userId = MyHttpClient.GetUserID(cmsSession);
			CQNode cqNode = new CQNode(cmsSession, null, nodePath, userId);
			// File nodes are replaced by their parent folder, so the search covers the folder the
			// file sits in.
			if (IsValidFileNodeType(cqNode.getNodeType()))
			{
				CQConnectorUtil.WriteStringToLog("{ShowResult} Get Parent", nodePath);
				CQNode parentNode = new CQNode(cmsSession, null, nodePath.substring(0, nodePath.lastIndexOf("/")),
						userId);
				if (!parentNode.exists())
				{
					return null;
				}
				cqNode = parentNode;
				CQConnectorUtil.WriteStringToLog("{ShowResult} Get Parent", nodePath, true);
			}
			queryBuilder.append("p.hitwriter=full&");
			CQConnectorUtil.WriteStringToLog("{ShowResult} Node allows DAM", nodePath);
			if (cqNode.isDamAsset())
			{
				queryBuilder.append("mainasset=true&");
				queryBuilder.append("type=dam:Asset&");
			}
			CQConnectorUtil.WriteStringToLog("{ShowResult} Node allows DAM", nodePath, true);
			queryBuilder.append("orderby=path&");
			queryBuilder.append(new StringBuilder("path=").append(cqNode.getPath()).append("&").toString());
			queryBuilder.append(new StringBuilder("fulltext=").append(searchString).append("&").toString());
			queryBuilder.append("p.limit=-1&");
			queryBuilder.append("p.offset=0");
			CQConnectorUtil.WriteStringToLog("{ShowResult} Execute Query", nodePath);
			String fileName = executeQuery(cmsSession, queryBuilder);
			CQConnectorUtil.WriteStringToLog("{ShowResult} Execute Query", nodePath, true);
			if (fileName.isEmpty())
			{
				return null;
			}
			CQConnectorUtil.WriteStringToLog("{ShowResult} Create search result", nodePath);
			String result = createSearchResult(cmsSession, fileName);
			CQConnectorUtil.WriteStringToLog("{ShowResult} Create search result", nodePath, true);
			return result;
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, nodePath);
			SetErrorMessage(e.getMessage());
			return null;
		}
	}

	/**
	 * Only an existing DAM asset gets a result: its jcr:content/metadata subtree fetched as JSON
	 * under the _METADATA_ name; anything else gives null.
	 */
	public String CRXNodeShowMetadata(String cmsSession, String nodePath)
	{
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog(new StringBuilder("{CRXNodeShowMetadata} nodePath ").append(nodePath)
				.toString());
		ClearOperationState();
		try
		{
			CQNode cqNode = new CQNode(cmsSession, null, nodePath, MyHttpClient.GetUserID(cmsSession));
			if (cqNode.exists() && cqNode.isDamAsset())
			{
				CQConnectorUtil.WriteStringToLog("{ShowMetadata} Get Metadata Info", nodePath);
				String result = MyHttpClient.GetMetaDataInfo(cmsSession,
						nodePath + CONTENT_METADATA_JSON,
						MyHttpClient._METADATA_);
				CQConnectorUtil.WriteStringToLog("{ShowMetadata} Get Metadata Info", nodePath, true);
				CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
				return result;
			}
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, nodePath);
			SetErrorMessage(e.getMessage());
		}
		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		return null;
	}

	/**
	 * Returns the node's own properties (.0.json, without children) through GetMetaDataInfo with a
	 * fixed file name; no error handling is done here.
	 */
	public String CRXNodeShowProperties(String cmsSession, String nodePath)
	{
		CQConnectorUtil.WriteStringToLog(new StringBuilder("{CRXNodeShowProperties} nodePath ").append(nodePath)
				.toString());
		ClearOperationState();
		return MyHttpClient.GetMetaDataInfo(cmsSession,
				nodePath + ".0.json", "nodeProperties.json");
	}

	/**
	 * Returns the CQNode when it exists and null otherwise; both catch blocks log the same way and
	 * also give null.
	 */
	public static Object CRXGetNode(String cmsSession, String cmsObjectPath)
	{
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		try
		{
			CQNode node = new CQNode(cmsSession, null, cmsObjectPath, MyHttpClient.GetUserID(cmsSession));
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			return node.exists() ? node : null;
		}
		catch (IllegalArgumentException ex)
		{
			CQConnectorUtil.WriteStackToLog(ex, cmsObjectPath);
		}
		catch (Exception ex)
		{
			CQConnectorUtil.WriteStackToLog(ex, cmsObjectPath);
		}
		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		return null;
	}

	public boolean CQNodeSupportsDamAsset(String cmsSession, String nodePath)
	{
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		try
		{
			// isDamAsset is asked without checking that the node exists.
			CQNode cqNode = new CQNode(cmsSession, null, nodePath, MyHttpClient.GetUserID(cmsSession));
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			return cqNode.isDamAsset();
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, nodePath);
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			return false;
		}
	}

	/**
	 * A non-DAM folder is its own answer; anything else, such as a file or a DAM folder, gives its
	 * parent's path if that parent exists. Example: "/a/b/doc.xml" gives "/a/b".
	 */
	public String CQGetParentNode(String cmsSession, String nodePath)
	{
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		try
		{
			String userId = MyHttpClient.GetUserID(cmsSession);
			String parentPath = null;
			CQNode cqNode = new CQNode(cmsSession, null, nodePath, userId);
			String nodeType = cqNode.getNodeType();
			// sling:Folder is not in this list, so such a folder also gives its parent.
			boolean isFolder = nodeType.equals(SLING_ORDERED_FOLDER) || nodeType.equals(NT_FOLDER)
					|| nodeType.equals("rep:AuthorizableFolder");
			CQConnectorUtil.WriteStringToLog("{GetParentNode} Get Parent", nodePath);
			if (!cqNode.isDamAsset() && isFolder)
			{
				parentPath = cqNode.getPath();
			}
			else
			{
				CQNode parentNode = new CQNode(cmsSession, null, nodePath.substring(0, nodePath.lastIndexOf("/")),
						userId);
				if (parentNode.exists())
				{
					parentPath = parentNode.getPath();
				}
			}
			CQConnectorUtil.WriteStringToLog("{GetParentNode} Get Parent", nodePath, true);
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			return parentPath;
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, nodePath);
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			return null;
		}
	}

	public boolean CRXIsNodeDamAsset(String cmsSession, String nodePath)
	{
		try
		{
			CQConnectorUtil.WriteStringToLog("{NodeIsDAMAsset} Get Parent", nodePath);
			CQNode node = new CQNode(cmsSession, null, nodePath, MyHttpClient.GetUserID(cmsSession));
			CQConnectorUtil.WriteStringToLog("{NodeIsDAMAsset} Get Parent", nodePath, true);
			return node.isDamAsset();
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, nodePath);
			return false;
		}
	}

	/**
	 * Restores the named version of the node through the JCR session the caller hands in.
	 */
	public boolean CQNodeRestoreVersion(Session cmsSession, String nodePath, String version)
	{
		try
		{
			// With removeExisting true, the restore removes nodes whose identifiers clash with the
			// restored version instead of failing.
			cmsSession.getWorkspace().getVersionManager().restore(nodePath, version, true);
			return true;
		}
		catch (RepositoryException e)
		{
			CQConnectorUtil.WriteStackToLog(e, nodePath);
			SetErrorMessage(e.getMessage());
			return false;
		}
	}

	public boolean PathExist(String cmsSession, String cmsObjectPath)
	{
		try
		{
			CQConnectorUtil.WriteStringToLog("{PathExist} Get Parent", cmsObjectPath);
			boolean result = MyHttpClient.PathExists(cmsSession, cmsObjectPath);
			CQConnectorUtil.WriteStringToLog("{PathExist} Get Parent", cmsObjectPath, true);
			return result;
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, cmsObjectPath);
			return false;
		}
	}

	
	///////////////////
	/* Actual Tasks */
	///////////////////
	private static class CQDownloadTask extends CQTask 
	{
		/**
		 * Server path to fetch and local file to write; the file path is already in platform form.
		 */
		private final String nodePath;
		private final String filePath;
		private final String cmsSession;
		private final boolean readOnly;

		CQDownloadTask(String cmsSession, String nodePath, String filePath, boolean readOnly)
		{
			super("Download");
			this.nodePath = nodePath;			
			this.filePath = filePath;
			this.cmsSession = cmsSession;
			this.readOnly = readOnly;
		}

		/**
		 * Runs on an executor thread. The read-only flag is applied only after a successful fetch;
		 * a failed fetch is added to the missing-file list instead of being thrown.
		 */
		public void RunInternal() 
		{
			CQStopWatch cqstart = CQConnectorUtil.StartTime();
			if(MyHttpClient.GetNodeContent(cmsSession, nodePath, filePath))
			{
				File file = new File(filePath);
				if(readOnly) 
				{
					file.setReadOnly();
				}		
			}
			else
			{
				AddToMissingFile("Download failed: " + nodePath);
			}                  
			CQConnectorUtil.EndTime(cqstart,new Exception().getStackTrace()[0].getMethodName());
		}
	}

	/**
	 * Copies, or with toMove moves, a node on the server; a false result also adds a "Copy failed"
	 * or "Move failed" message. For a copy, an exception inside CopyNode is logged and counted as
	 * false, while a move's exception goes to the outer catch.
	 */
	public boolean CRXCopyNode(String cmsSession, String srcPath, String destPath, boolean toMove)
	{
		try{
			boolean copied;
			if(toMove){
				CQConnectorUtil.WriteStringToLog("{MoveNode}", srcPath);							
				copied = MyHttpClient.CopyNode(cmsSession, srcPath, destPath, true);
				CQConnectorUtil.WriteStringToLog("{MoveNode}", srcPath, true);
				CQConnectorUtil.WriteStringToLog("{MoveNode} Session save");	
				CQConnectorUtil.WriteStringToLog("{MoveNode} Session save", true);	
			}
			else{
				copied = false;
				try{
					CQConnectorUtil.WriteStringToLog("{CopyNode}", srcPath);	
					copied = MyHttpClient.CopyNode(cmsSession, srcPath, destPath, false);
					CQConnectorUtil.WriteStringToLog("{CopyNode}", srcPath, true);

				}catch(Exception e){
					CQConnectorUtil.WriteStackToLog(e, srcPath);
					CQConnectorUtil.WriteStringToLog("{CopyNode}", srcPath);	
					CQConnectorUtil.WriteStringToLog("{CopyNode}", srcPath, true);
				}
				CQConnectorUtil.WriteStringToLog("{CopyNode} Session save");
				CQConnectorUtil.WriteStringToLog("{CopyNode} Session save", true);	
			}

			if (!copied)
				SetErrorMessage((toMove ? "Move" : "Copy") + " failed: " + srcPath + " to " + destPath);
			return copied;
		}
		catch(Exception e){	
			CQConnectorUtil.WriteStackToLog(e);		
			SetErrorMessage(e.getMessage());
			return false;			
		}
	}

	/**
	 * Records a node for a later batch call such as CQCheckoutAndDownloadAllNodes. An entry
	 * already visited is left alone, while an unvisited one is replaced with the new flags and
	 * file path.
	 */
	public void CQMarkNodeForOperation(String cmsSession, 
			String nodePath,
			boolean readOnly,
			boolean withDeps
			)
	{
		CQConnectorUtil.WriteStringToLog("{CQMarkNodeForOperation} nodePath "+ nodePath  + " readOnly " + readOnly + " withDeps" +  withDeps);	

		if(m_markNodePathMap.containsKey(nodePath) && m_markNodePathMap.get(nodePath).isVisited() )
		{
			return;
		}

		String newFilePath = CQConnectorUtil.getWorkingApplicationDir(cmsSession) + nodePath;
		CQConnectorUtil.WriteStringToLog("{CQMarkNodeForOperation} newFilePath "+ newFilePath);	

		// The file path uses the platform's separators. The map key keeps the caller's nodePath
		// unchanged, so later code turns backslashes in the key into '/'.
		newFilePath = newFilePath.replace('/', File.separatorChar);

		CQConnectorUtil.WriteStringToLog("{CQMarkNodeForOperation} newFilePath "+ newFilePath);	

		CQFileCache cqFile   =  new CQFileCache(cmsSession, newFilePath, readOnly, withDeps);
		
		m_markNodePathMap.put(nodePath, cqFile);	

		CQConnectorUtil.WriteStringToLog("{CQMarkNodeForOperation} CQFileCache ");	

		CQConnectorUtil.WriteStringToLog("Marked! Size is " + m_markNodePathMap.size(), nodePath);	
	}

    /**
     * Task that checks out one marked node through checkoutFiles with download on; a non-empty
     * local path from that call sets the shared task status to true.
     */
    class CheckoutInitTask extends CQTask{
     
    	private final String userId;
    	private final String cmsSession;
    	private final boolean curDirIsViewOnly;
    	private final boolean ignoreLockTokens;
    	private String nodePath;
        private final boolean checkoutWithDependents ;   
     	   	
    	public CheckoutInitTask(String cmsSession, String nodePath, String userId,boolean curDirIsViewOnly, 
				boolean checkoutWithDependents,	boolean ignoreLockTokens  )
		{
			super("Checkout Initiator");			
			CQConnectorUtil.WriteStringToLog("{CheckoutInitTask} "+ "cmsSession nodePath userId curDirIsViewOnly checkoutWithDependents ignoreLockTokens" + cmsSession +nodePath +userId +curDirIsViewOnly + checkoutWithDependents + ignoreLockTokens);
			this.userId = userId;
			this.cmsSession = cmsSession;		 		
			this.curDirIsViewOnly =  curDirIsViewOnly;
		 	this.checkoutWithDependents =  checkoutWithDependents;		
		 	this.nodePath = nodePath;
			this.ignoreLockTokens = ignoreLockTokens;
		}
    	
		public void RunInternal() 
		{
			CQStopWatch cqstart = CQConnectorUtil.StartTime();
			
			try
			{
				CQConnectorUtil.WriteStringToLog("{RunInternal}CheckoutInitTask "+ nodePath);
				// Marked keys may hold backslashes; the server path needs forward slashes.
				nodePath = nodePath.replace('\\', '/');
				CQNode cqRootNode = new CQNode(cmsSession, null, nodePath, userId);
				CQConnectorUtil.WriteStringToLog("{RunInternal} cqRootNode "+ cqRootNode.getPath());
	
				if (cqRootNode.exists() == false)
				{ 
					CQConnectorUtil.WriteStringToLog("{RunInternal} AddToMissingFile " +nodePath);
	
					AddToMissingFile(nodePath);
					CQConnectorUtil.EndTime(cqstart,new Exception().getStackTrace()[0].getMethodName());
					return;
				}
	
				CQConnectorUtil.WriteStringToLog("{NodeCheckout} Download file(s)", nodePath);
				// Download is always on here, so the content is fetched before the checkout task
				// is queued.
				String returnnode = checkoutFiles(cmsSession, cqRootNode, nodePath, curDirIsViewOnly, userId, checkoutWithDependents, ignoreLockTokens,true);
	
				CQConnectorUtil.WriteStringToLog("{RunInternal} checkoutFiles returnnode"+ returnnode);
				if (null != returnnode && !returnnode.isEmpty())
				{
					CQConnectorUtil.WriteStringToLog("{RunInternal} returnnode1=null and return node is emoty =false SetTaskStatus=true" +returnnode);
	
					m_executor.SetTaskStatus(true);
				}
				
				CQConnectorUtil.WriteStringToLog("{NodeCheckout} Download file(s)", nodePath, true);
			}
			catch(Exception e)
			{
				CQConnectorUtil.WriteStackToLog(getStackTrace(e));
			}
                                   
			CQConnectorUtil.EndTime(cqstart,new Exception().getStackTrace()[0].getMethodName());
			 
				 
		}
     } 

	/**
	 * Processes every unvisited marked node: writable entries get a CheckoutInitTask, read-only
	 * entries a plain download into their stored file path. Returns the executor's task status.
	 */
	public boolean CQCheckoutAndDownloadAllNodes(String cmsSession, boolean checkoutWithDependents )
	{
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog("{CQCheckoutAndDownloadAllNodes} cmsSession checkoutWithDependents"+cmsSession +checkoutWithDependents);
		// Handled paths and marked nodes are kept, since the marked map is what this call works
		// through.
		ClearOperationState(false);
		m_currentDir = CQConnectorUtil.getWorkingApplicationDir(cmsSession);
		CQConnectorUtil.WriteStringToLog("{CQCheckoutAndDownloadAllNodes} getWorkingApplicationDir "+ m_currentDir);

		try{   
			
		    String userId = MyHttpClient.GetUserID(cmsSession);
			CQConnectorUtil.WriteStringToLog("{CQCheckoutAndDownloadAllNodes} GetUserID "+ userId);
		 
			boolean isInit = false;				
			boolean ignoreLockTokens = false;
			 
 
		 	// True only when the working directory equals the view-only directory for this
		 	// session.
		 	boolean curDirIsViewOnly = m_currentDir.equals(CQConnectorUtil.getViewOnlyApplicationDir(cmsSession)); 
			
			CQConnectorUtil.WriteStringToLog("{CQCheckoutAndDownloadAllNodes} curDirIsViewOnly "+ curDirIsViewOnly);
		
			initExecutor();
			CQConnectorUtil.WriteStringToLog("MARKED ENTRIES: Loop start...");
			for(Map.Entry<String,CQFileCache> entry : m_markNodePathMap.entrySet()  )
	
			{				
				CQFileCache cqFileCache = entry.getValue();
				CQConnectorUtil.WriteStringToLog("{CQCheckoutAndDownloadAllNodes} cqFileCache "+ cqFileCache.getFilePath());
	
				if (cqFileCache.isVisited())
				{
					CQConnectorUtil.WriteStringToLog("MARKED ENTRIES: Already visited", cqFileCache.getFilePath());
					continue;
				} 
				
				CQConnectorUtil.WriteStringToLog("MARKED ENTRIES: Now visiting", cqFileCache.getFilePath());
			 
				boolean readOnly = cqFileCache.isReadOnly();
				
				CQConnectorUtil.WriteStringToLog("{CQCheckoutAndDownloadAllNodes} cqFileCache " + cqFileCache.getFilePath() + " check read only "+ readOnly);
				// Marked visited before any task is queued, so a later batch call skips the entry.
				cqFileCache.setVisited(true);
				
				// Lock-token mode is decided once, from the first marked path, and used for all
				// entries.
				if(!isInit){
					ignoreLockTokens = CQShouldIgnoreLockTokens(cmsSession, entry.getKey());
					isInit = true;
				}
				
				// Writable nodes are checked out; read-only nodes are only downloaded
				if(false == readOnly)
				{		
					
					CQConnectorUtil.WriteStringToLog("{CQCheckoutAndDownloadAllNodes} cqFileCache " + cqFileCache.getFilePath() +" read only is false");
					CQConnectorUtil.WriteStringToLog("{CQCheckoutAndDownloadAllNodes} CheckoutInitTask");
					ExecuteTask(new CheckoutInitTask(cmsSession, entry.getKey(), userId,  curDirIsViewOnly ,checkoutWithDependents,ignoreLockTokens));
				}
				else
				{
					CQConnectorUtil.WriteStringToLog("{CQCheckoutAndDownloadAllNodes} cqFileCache " + cqFileCache.getFilePath() + " read only is true");
	
					CQConnectorUtil.WriteStringToLog("{CQCheckoutAndDownloadAllNodes} CQDownloadTask");
	
					m_newNodePathSet.add(entry.getKey());
					CQConnectorUtil.WriteStringToLog("UNMARKED ENTRIES: new size is: "+ m_newNodePathSet.size(), entry.getKey());
					ExecuteTask(new CQDownloadTask(cmsSession, entry.getKey(), cqFileCache.getFilePath(), readOnly));
				}
	
	
			}
				
			CQConnectorUtil.WriteStringToLog("Exiting Checkout Executor");
			exitExecutor();
			CQConnectorUtil.WriteStringToLog("Exited Checkout Executor");
	
			// Tokens from all checkout tasks are merged into the stored list once, after every
			// task has finished.
			if(!ignoreLockTokens)
			{
				WriteTokenInfo(cmsSession, userId);
			}
			CQConnectorUtil.WriteStringToLog("After ignore lock tokens in checkout");
		}
		catch(Exception e)
		{	CQConnectorUtil.WriteStackToLog(e);
			SetErrorMessage(e.getMessage());
		}
		
		CQConnectorUtil.WriteStringToLog("Checkout trying to return status");
		CQConnectorUtil.WriteStringToLog("{CQCheckoutAndDownloadAllNodes} m_executor status "+ m_executor.GetTaskStatus());
		CQConnectorUtil.EndTime(cqstart,new Exception().getStackTrace()[0].getMethodName());
	
		return m_executor.GetTaskStatus();
	}	
  
	/**
	 * Task that cancels the checkout of one marked node, and of its dependents when revertAllFile
	 * is set, through allNodeCancelCheckout; completion without an exception sets the shared task
	 * status.
	 */
	class CancelCheckoutInit extends CQTask{
 
		private final String cmsSession;		 		
		private final boolean revertAllFile;
		private final boolean ignoreLockTokens;
		private String nodePath;
		private final boolean revertUnchangedFile ;
		private final String userId;
		private final List <String> tokens;
		 
 
		
		public CancelCheckoutInit(String cmsSession, String nodePath, 
				boolean revertAllFile,boolean revertUnchangedFile,String userId,List <String> tokens, boolean ignoreLockTokens )
		{
			super("Cancel Checkout Initiator");			
			
		CQConnectorUtil.WriteStringToLog("{CancelCheckoutInit} "+ "cmsSession nodePath userId revertAllFile revertUnchangedFile ignoreLockTokens" + cmsSession +nodePath +userId +revertAllFile +revertUnchangedFile+ignoreLockTokens);
			this.cmsSession = cmsSession;		 		
			this.revertAllFile = revertAllFile;
		 	this.revertUnchangedFile =  revertUnchangedFile;		
		 	this.nodePath = nodePath;
		 	this.userId = userId;
			this.tokens = tokens;
			this.ignoreLockTokens = ignoreLockTokens;
		}
		
 
		public void RunInternal() 
		{	
			CQStopWatch cqstart = CQConnectorUtil.StartTime();
			CQConnectorUtil.WriteStringToLog("{RunInternal}CancelCheckoutInit " +nodePath);
			// Marked paths may arrive with backslashes; they are normalised to '/' as for checkout.
			nodePath = nodePath.replace('\\', '/');
			CQNode node = new CQNode(cmsSession, null, nodePath, userId);

 
			boolean status  = allNodeCancelCheckout( cmsSession, node, nodePath, userId, revertAllFile, revertUnchangedFile,tokens, ignoreLockTokens  )  ;
		
			if (status ) {
					m_executor.SetTaskStatus(true);
			}

			CQConnectorUtil.EndTime(cqstart,new Exception().getStackTrace()[0].getMethodName());
 
		}
	 }
	 
	 /**
	  * Cancels the checkout of every marked node in parallel tasks. Unlike the checkout batch,
	  * visited flags are neither checked nor set.
	  */
	 public boolean CQCancelCheckoutAllNodes(String cmsSession, boolean revertAllFile, 
			boolean revertUnchangedFile) 	    
	 {
			CQStopWatch cqstart = CQConnectorUtil.StartTime();
			CQConnectorUtil.WriteStringToLog("{CQCancelCheckoutAllNodes} "+ cmsSession);
			ClearOperationState(false);
			m_currentDir = CQConnectorUtil.getWorkingApplicationDir(cmsSession);
			CQConnectorUtil.WriteStringToLog("{CQCancelCheckoutAllNodes} getWorkingApplicationDir "+ m_currentDir);

			try{   
				String userId = MyHttpClient.GetUserID(cmsSession);

				boolean isInit = false;	 	
				boolean ignoreLockTokens = false;
			 
				initExecutor();
				List <String> tokens = new ArrayList<String>();  
				CQConnectorUtil.WriteStringToLog("{CQCancelCheckoutAllNodes} tokens "+ CQConnectorUtil.ListToString(tokens));
				CQConnectorUtil.WriteStringToLog("{CQCancelCheckoutAllNodes} Cancel Checkout File");

				for(Map.Entry<String,CQFileCache> entry : m_markNodePathMap.entrySet()  ){  
					if (!isInit){
						ignoreLockTokens = CQShouldIgnoreLockTokens(cmsSession, entry.getKey());
						// Token mode and stored tokens are read once, on the first entry, and
						// shared by every task.
						tokens = ignoreLockTokens?new ArrayList<String>():getLockTokenInfo(cmsSession, userId); 
						isInit= true;
					}
					
					// Dependents are reverted only for entries marked withDeps; example:
					// revertAllFile true with withDeps false gives false.
					boolean revertDependencies = entry.getValue().withDeps() ? revertAllFile : false; 
				    ExecuteTask(new CancelCheckoutInit(cmsSession, entry.getKey(),revertDependencies,revertUnchangedFile,userId,tokens,ignoreLockTokens ));
				} 
			 
				CQConnectorUtil.WriteStringToLog("{CQCancelCheckoutAllNodes} Cancel Checkout File");
				exitExecutor();
				// Tokens released by the tasks are then removed from the stored list.
				if(!ignoreLockTokens)
				{
					RemoveToken(cmsSession, userId);
				}
			}	 
			catch(Exception e)
			{
				CQConnectorUtil.WriteStackToLog(e);
			}
			CQConnectorUtil.EndTime(cqstart,new Exception().getStackTrace()[0].getMethodName());
			return m_executor.GetTaskStatus();

	 }// end of CQCancelCheckoutAllNodes
	
	/**
	 * Downloads each unvisited marked node with its dependents, one root at a time, while the
	 * individual download tasks run in parallel; task status turns true once any root's local path
	 * comes back.
	 */
	public boolean CQDownloadAllNodes(String cmsSession )
	{
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog("{CQDownloadAllNodes} cmsSession "+cmsSession);

		ClearOperationState(false);
		m_currentDir = CQConnectorUtil.getWorkingApplicationDir(cmsSession);
		CQConnectorUtil.WriteStringToLog("{CQDownloadAllNodes} getWorkingApplicationDir "+ m_currentDir);

		try{   
			String userId = MyHttpClient.GetUserID(cmsSession);
			CQConnectorUtil.WriteStringToLog("{CQDownloadAllNodes} userId "+ userId);

			initExecutor();
			CQConnectorUtil.WriteStringToLog("MARKED ENTRIES: Loop start...");
			// Holding the map's lock keeps CQMarkNodeForOperation from adding entries while this
			// loop walks it.
			synchronized (m_markNodePathMap) {
				for(Map.Entry<String, CQFileCache> entry : m_markNodePathMap.entrySet()  ){ 
					CQFileCache cqFileCache = entry.getValue();
					CQConnectorUtil.WriteStringToLog("{CQDownloadAllNodes} cqFileCache "+ cqFileCache.getFilePath());


					if (cqFileCache.isVisited()) {
						CQConnectorUtil.WriteStringToLog("MARKED ENTRIES: Already visited", cqFileCache.getFilePath());
						continue;
					}
					
					CQConnectorUtil.WriteStringToLog("MARKED ENTRIES: Now visiting", cqFileCache.getFilePath());
					boolean readOnly = cqFileCache.isReadOnly();
					
					cqFileCache.setVisited(true);
					m_newNodePathSet.add(entry.getKey());
					CQConnectorUtil.WriteStringToLog("UNMARKED ENTRIES: new size is: "+ m_newNodePathSet.size(), entry.getKey());
					CQNode node = new CQNode(cmsSession, null, entry.getKey().replace('\\', '/'), userId);
 
					CQConnectorUtil.WriteStringToLog("{CQDownloadAllNodes} downloadNodeAndDependents " +"entry.getKey()"+ entry.getKey() +" node " + node.getPath());

					String downloaded = downloadNodeAndDependents(cmsSession, node, entry.getKey().replace('\\', '/'), readOnly,false) ;
					if (downloaded != null && !downloaded.isEmpty())
						m_executor.SetTaskStatus(true);
					// The cycle map is cleared per root, so two marked roots that share a
					// dependent each reach it; the handled-path set still stops a second download
					// of that file.
					ClearCyclicDependancyMap();
				}
			}

			exitExecutor();
		}
		catch(Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e);
		}

		CQConnectorUtil.WriteStringToLog("{CQDownloadAllNodes} m_executor.GetTaskStatus() "+m_executor.GetTaskStatus());
		CQConnectorUtil.EndTime(cqstart,new Exception().getStackTrace()[0].getMethodName());
		return m_executor.GetTaskStatus();
	}
	
	///////////////////////////////////////
	/* Helper Methods for Task Execution */
	///////////////////////////////////////
	public static void ExecuteTask(CQTask task)
	{
		// Prerun runs on the calling thread before the task is handed to the executor;
		// initExecutor must have been called first.
		task.Prerun();
		m_executor.execute(task);
	}

	/**
	 * Adds a new Folder with the given name below the given node
	 * @param cmsSession
	 * @param node
	 * @param folderName
	 * @param alreadyExistAsError
	 * @return the path of the folder, or null on failure
	 */
	private static String addFolderName(String cmsSession, CQNode node ,  String folderName, boolean alreadyExistAsError)
	{
		// The full path is built before the name check, so an empty name still produces a path
		// ending in "/" for the log.
		String cmsObjectPath = node.getPath() + "/" + folderName ;
		CQConnectorUtil.WriteStringToLog("{addFolderName}: cmsObjectPath"+cmsObjectPath);

		try{		

			if (folderName == null || folderName.trim().isEmpty()){
				CQConnectorUtil.WriteStringToLog("{addFolderName}: folder name empty");

				return null;
			}

			// Check whether the folder already exists. If so, just return success
			if (!alreadyExistAsError)
			{
				CQNode newNode = new CQNode(cmsSession, null, cmsObjectPath , MyHttpClient.GetUserID(cmsSession));
				CQConnectorUtil.WriteStringToLog("  {addFolderName} Folder already exists", folderName);
				if (newNode.exists()) {
					return newNode.getPath();	
				}
			}
			CQConnectorUtil.WriteStringToLog("  {addFolderName} Trying to create folder", folderName);
			// On a DAM parent the new folder is created as a DAM folder.
			if (!MyHttpClient.CreateFolder(cmsSession, node.getPath(), folderName, node.isDamAsset()))
			{

				if (!checkPermission(cmsSession, node.getPath(), "add_node"))
				{
					SetErrorMessage("Creation failed : " + folderName + " (Access denied in " + node.getPath()  + ")");
				}
				else
				{
					SetErrorMessage("Creation failed: "+ folderName);
				}
				return null;
			}			
			CQConnectorUtil.WriteStringToLog("  {addFolder} Folder created", folderName);	 			
 			CQConnectorUtil.WriteStringToLog("{addFolderName}:return value "+cmsObjectPath);
 			
			return cmsObjectPath; 
		}
		catch(Exception e )
		{
			CQConnectorUtil.WriteStackToLog(e, cmsObjectPath);
			SetErrorMessage(e.getMessage());
			return null;
		}						
	}

	

	/////////////////////////////////////////////////////////////////////////
	//
	// uploadAllNodes
	//
	/////////////////////////////////////////////////////////////////////////
	private void uploadAllNodes(final String				session,
							    final CQNode 				parentNode,
							    final ArrayList<CQFileNode> files,
							    final String 				baseFilePath) 
	{		
		// Queues one FileUploadWrapperTask per listed file that exists locally; the first list
		// entry is the main file and the reference point for the others' relative paths. Missing
		// local files are reported against baseFilePath when given. The exist set, shared by the
		// tasks, remembers server folders already ensured.
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		CQConnectorUtil.WriteStringToLog("{uploadAllNodes}:parentNode " + parentNode);
		CQConnectorUtil.WriteStringToLog("{uploadAllNodes}:list of files " + CQConnectorUtil.ArrayListToStringNode(files));
		CQConnectorUtil.WriteStringToLog("{uploadAllNodes}:baseFilePath " + baseFilePath);
	
		// An empty list does nothing; the main file is always index 0 below.
		if (files.size() == 0)
		{
			return;
		}
		final String 						mainFileLocalPath 		= files.get(0).getFile();
		final String 						parentNodePath 			= parentNode.getPath();
		final String 						userId 					= parentNode.getUserID();
		final ConcurrentHashSet<String> 	exist	 				= new ConcurrentHashSet<String>();
		
		
		// The target folder is known to exist, so files placed directly in it skip EnsureExist.
		exist.add(parentNodePath);

		for (final CQFileNode fileNode : files)
		{
			String localFilePath = fileNode.getFile();
			
			if (new File(localFilePath).exists() == false)
			{
				CQConnectorUtil.WriteStringToLog("  {UploadAllNodes} File doesn't exists: ", localFilePath);
				
				if ((baseFilePath != null) && (baseFilePath.isEmpty() == false))
				{
					AddToMissingFile(localFilePath, baseFilePath);
				}
				else
				{
					AddToMissingFile(localFilePath);
				}
				
				continue;
			}
				
			// Runs on an executor thread and reads the enclosing call's final locals.
			class FileUploadWrapperTask extends CQTask
			{
				private final CQFileNode fileNode;
				
				FileUploadWrapperTask(CQFileNode fileNode)
				{
					super("FileUploadWrapperTask");
					
					this.fileNode = fileNode;
				}
				
				void AddToMissingFileWrapper(final String localPath, final String basePath)
				{					
					if ((basePath != null) && (basePath.isEmpty() == false))
					{
						CQConnectorUtil.WriteStringToLog("{uploadAllNodes}:AddToMissingFile " + localPath + " " + basePath);
						AddToMissingFile(localPath, basePath);
					}
					else
					{
						CQConnectorUtil.WriteStringToLog("{uploadAllNodes}:AddToMissingFile localPath" + localPath);
						AddToMissingFile(localPath);
					}
				}
				
				public void RunInternal() 
				{
					CQStopWatch cqstart = CQConnectorUtil.StartTime();
					
					try 
					{
						CQConnectorUtil.WriteStringToLog("{uploadAllNodes}:RunInternal");
						String curParentNodePath = parentNodePath;
						// The main file is recognised by a case-insensitive comparison of local
						// paths.
						boolean isMainNode = mainFileLocalPath.equalsIgnoreCase(fileNode.getFile());
						CQConnectorUtil.WriteStringToLog("{uploadAllNodes}:curParentNodePath " + curParentNodePath + " isMainNode " + isMainNode);
						// Literal % and + in the local path are escaped so the URLDecoder call
						// below gives them back unchanged.
						String localFilePath = fileNode.getFile().replaceAll("%","%25").replaceAll("\\+" , "%2b" );
						CQConnectorUtil.WriteStringToLog("{uploadAllNodes}:localFilePath " + localFilePath);

						// Each occurrence of this marker in the relative path climbs one folder up
						// the server path.
						String dotdot = "../";
						if (!isMainNode) 
						{
							// The main file's path is escaped the same way, so both sides of the
							// relative path agree on folder names holding "%" or "+".
							String relNodePath = CQConnectorUtil.getRelativePath(localFilePath, mainFileLocalPath.replaceAll("%","%25").replaceAll("\\+" , "%2b" ), File.separator);
							CQConnectorUtil.WriteStringToLog("{uploadAllNodes}:relNodePath " + relNodePath);

							if ((relNodePath == null) || (relNodePath.isEmpty() == true))
							{				
								AddToMissingFileWrapper(localFilePath, baseFilePath);
								return;
							}

							// Example: parent "/c/docs" and relative path "../img/p.png" climb to
							// "/c", leaving "img/p.png", so the folder that must exist is
							// "/c/img".
							relNodePath = relNodePath.replace('\\', '/');

							// Move up in the relative path.
							while (relNodePath.contains(dotdot)) 
							{
								// Climbing above the top segment leaves no parent, which is
								// reported as a missing file just below.
								if (!curParentNodePath.contains("/")) 
								{
									curParentNodePath = null;
									break;
								}

								curParentNodePath = curParentNodePath.substring(0, curParentNodePath.lastIndexOf('/'));
								relNodePath = relNodePath.substring(relNodePath.indexOf(dotdot) + dotdot.length());
							}

							if (curParentNodePath != null) 
							{
								// Add more dirs from the relative path.
								String nodePath = curParentNodePath + "/" + relNodePath;
								// The node path minus its last segment, the file name, is the
								// folder that must exist.
								curParentNodePath = nodePath.substring(0, nodePath.lastIndexOf('/'));

								CQConnectorUtil.WriteStringToLog("CHECKING: " + curParentNodePath);

								// Ensure that the path exists on the server.
								if (!exist.contains(curParentNodePath)) 
								{	
									// EnsureExist creates missing folders one level at a time; a
									// success is cached in exist so later tasks skip the server
									// check for that folder.
									curParentNodePath = EnsureExist(session, parentNode.isDamAsset(), curParentNodePath);

									if (curParentNodePath != null) 
									{
										CQConnectorUtil.WriteStringToLog("ADDING: " + curParentNodePath);
										exist.add(curParentNodePath);
									}
								}
							}
						}

						// An error occured.
						if ((curParentNodePath == null) || (curParentNodePath.isEmpty() == true)) 
						{
							AddToMissingFileWrapper(localFilePath, baseFilePath);
							return;
						}

						// Create the node object, it will be either current main node path, or a calculated path
						// if there is a relative path.
						CQNode cqNode = curParentNodePath.equals(parentNodePath) ? parentNode : new CQNode(session, null, curParentNodePath, userId);
						
						// Extract the name of the node from the file path.
						String nodeName   = localFilePath.substring(localFilePath.lastIndexOf(File.separatorChar) + 1);
						// Dependent names come from the local XML entry, not from the server.
						String[] dependents = fileNode.getDependents().toArray(new String[fileNode.getDependents().size()]);
						
						if (CQConnectorUtil.DEBUGLOGGING == true)
						{
							String str = Arrays.toString(dependents);
							CQConnectorUtil.WriteStringToLog("dependents list: " + str);
							CQConnectorUtil.WriteStringToLog("local file path: " + localFilePath);
						}
							
						// Decoding undoes the escaping above and gives back the real local path
						// for reading the file.
						localFilePath = URLDecoder.decode(localFilePath, "UTF-8");
						String currentNodePathInCQ = cqNode.getPath() + "/" +  nodeName;
						CQConnectorUtil.WriteStringToLog("currentNodePathInCQ: " + currentNodePathInCQ);
												
						CQNode cqNewNode = new CQNode(session, null, currentNodePathInCQ, cqNode.getUserID());
						// A target node locked by another user is reported with the locked-node
						// message and not overwritten.
						if ((cqNewNode.exists() == true) && (cqNewNode.isCheckedOut() == true) && (cqNewNode.isCheckedOutByCurrentUser() == false))
						{
							AddToMissingFileWrapper(currentNodePathInCQ + CQConnectorUtil.GetNodeIsLockedMessage(), baseFilePath);
							CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
							return;
						}						
					
						CQConnectorUtil.WriteStringToLog("  {UploadAllNodes} Upload file", localFilePath);
						// The content upload itself is queued as a further task by
						// uploadSingleNode.
						boolean status = uploadSingleNode(session, cqNode, localFilePath, nodeName, dependents, userId, isMainNode, baseFilePath);
						CQConnectorUtil.WriteStringToLog("  {UploadAllNodes} Upload file", localFilePath, true);
						
						// uploadSingleNode returns true only when the path was already handled in
						// this operation; for a fresh upload, the queued task sets
						// m_uploadMainNodePath itself after the content is stored.
						if (status == true)
						{
							if (isMainNode == true)
							{
								m_uploadMainNodePath = cqNewNode.getPath();
							}
						}
					} 
					catch (Exception e) 
					{
						CQConnectorUtil.WriteStackToLog(e, fileNode.getFile());
					}
					
					CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
				}
			}
			
			ExecuteTask(new FileUploadWrapperTask(fileNode));
		}

		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
	}

	/////////////////////////////////////////////////////////////////////////
	//
	// executeUploadTask
	//
	/////////////////////////////////////////////////////////////////////////
	private static void executeUploadTask(final String		session,
										  final CQNode 		node,
			 					 		  final String		newNodesPath,
			 					 		  final String		nodeName,
			 					 		  final String 		localFilePath, 
			 					 		  final String[]	dependency,
			 					 		  final boolean		isMainNode,
			 					 		  final String		baseFilePath) 
	{
		// Uploads one file's content to newNodesPath, then queues the versionable and lockable
		// mixins for the later property update. For a non-DAM node it checks the new node out
		// around recording fmDependents and checks it back in afterwards.
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		
		try 
		{
			CQConnectorUtil.WriteStringToLog("{executeUploadTask}:" +
									 		"newNodesPath " + newNodesPath +
									 		" localFilePath" + 
									 		" dependency " + dependency.toString() +
									 		" baseFilePath " + baseFilePath);

			
			final boolean isNodeDamAsset = node.isDamAsset();
			

			CQConnectorUtil.WriteStringToLog("  {executeUploadTask} Upload Content", newNodesPath);
			// The node's comment goes with the upload in "upload" mode; on failure the path is
			// reported as a creation failure, against baseFilePath when given, and nothing else is
			// done.
			if (!MyHttpClient.PutNodeContent(session, newNodesPath, localFilePath, node.getComment(), "upload"))				
			{
				CQConnectorUtil.WriteStringToLog("  {executeUploadTask} Upload Content failed", newNodesPath, true);
				
				if ((baseFilePath != null) && (baseFilePath.isEmpty() == false))
				{
					AddToMissingFile("Creation failed: " + newNodesPath, baseFilePath);
				}
				else
				{
					AddToMissingFile("Creation failed: " + newNodesPath);
				}
				return;
			}
			CQConnectorUtil.WriteStringToLog("  {executeUploadTask} Upload Content", newNodesPath, true);
			
			// This replaces any mixin list already queued for the same path.
			addLockingMixinsToPropertyMap(session, newNodesPath);
			
			CQNode cqNewNode = new CQNode(session, null, newNodesPath, node.getUserID());

			// Do check-out.
			if (isNodeDamAsset == false && cqNewNode.isCheckedOut() == false) 
			{
				CQConnectorUtil.WriteStringToLog("executeUploadTask  setCheckOut to true");
				cqNewNode.setCheckOut(true);

			}

			// Set fmDependents property.
			CQConnectorUtil.WriteStringToLog("executeUploadTask  {setFMDependentProperty} ", cqNewNode.getPath());
			// Files whose extension is listed in TraverserExtension get no fmDependents entry;
			// example: "/c/Book.DITAMAP" is checked as "ditamap".
			String fileext = FilenameUtils.getExtension(newNodesPath).toLowerCase();
			boolean containsext = CQConnectorUtil.TraverserExtension.contains(fileext); 
			
			if (!containsext)
			{
				setFMDependentProperty(session, cqNewNode, newNodesPath, dependency, isNodeDamAsset);
			}
	
			// Undo check-out.
			if (isNodeDamAsset == false && cqNewNode.isCheckedOut()) 
			{
				CQConnectorUtil.WriteStringToLog("executeUploadTask  setCheckOut to false");
				cqNewNode.setCheckOut(false);
			}
			
			// Only the main file's task writes m_uploadMainNodePath.
			if (isMainNode == true)
			{
				m_uploadMainNodePath = newNodesPath;
			}
		} 
		catch (Exception e) 
		{
			CQConnectorUtil.WriteStackToLog(e, newNodesPath);
		}
		
		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
	}


	/////////////////////////////////////////////////////////////////////////
	//
	// setFMDependentProperty
	//
	/////////////////////////////////////////////////////////////////////////
	 private static void setFMDependentProperty(	final String 	session,
											   	final CQNode 	node, 
												final String 	newNodesPath, 
												final String[] 	dependency, 
												final boolean 	isNodeDamAsset) 
	{
		// Writes nothing to the server: it appends each dependency name to the m_propertyMap list
		// under newNodesPath/jcr:content/fmDependents, which updateProperties sends later.
		// Example: "/c/a.xml" with ["b.png"] adds "b.png" under
		// "/c/a.xml/jcr:content/fmDependents". A null or empty array adds nothing, and so does a
		// node that does not exist.
		try
		{
			CQConnectorUtil.WriteStringToLog("setFMDependentProperty  node" + node.getPath() + " newNodesPath " + newNodesPath + " dependency" + dependency.toString());
			
			if (node == null) 
			{
				return;
			}
	
			if (node.exists() == false) 
			{
				return;
			}
	
			// Several uploads of the same path in one operation would append to one list, but
			// uploadSingleNode lets each path through only once.
			String key = newNodesPath + "/" + JCR_CONTENT + "/" + FM_DEPENDENTS	;
			
			CQConnectorUtil.WriteStringToLog("{setFMDependentProperty}  key " + key);
			
			if (dependency != null && dependency.length > 0) 
			{
				for (int i = 0; i< dependency.length;i++)
				{
					if (m_propertyMap.containsKey(key) == false) 
					{
						m_propertyMap.put(key, new ArrayList<String>());
					}
	
					ArrayList<String> list = m_propertyMap.get(key);					
	
					list.add(dependency[i]);
	
					CQConnectorUtil.WriteStringToLog("{setFMDependentProperty}  list " + CQConnectorUtil.ArrayListToString(list));
				}
				
				return;
			}
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(CQConnectorInterface.getStackTrace(e));
		}
	}
	 
	/////////////////////////////////////////////////////////////////////////
	//
	// uploadSingleNode
	//
	/////////////////////////////////////////////////////////////////////////
	public static boolean uploadSingleNode(	final String 	session,
			 								final CQNode 	node, 
											final String 	localFilePath,  
											final String 	nodeName, 
											final String[] 	dependency, 
											final String 	userId,
											final boolean 	isMainNode,
											final String 	baseFilePath) 
	{
		// Claims newNodesPath in the handled-path set, checks the node name without its extension,
		// then queues a CQUploadTask. Returns true only when the path was already claimed; a
		// queued upload returns false because its outcome is not known yet, and a rejected name
		// also returns false after being reported.
		try 
		{
			CQStopWatch cqstart = CQConnectorUtil.StartTime();
			
			CQConnectorUtil.WriteStringToLog("  {uploadSingleNode} Adding" + localFilePath + " dependency " + dependency.toString());
			
			final String newNodesPath = node.getPath() + "/" +  nodeName;  
			CQConnectorUtil.WriteStringToLog("  {uploadSingleNode} newNodesPath " + newNodesPath);
						
			// Holding the set's lock makes the test and the add one step, so two tasks with the
			// same target path cannot both queue an upload.
			synchronized (m_nodePathMap)
			{				
				if (m_nodePathMap.contains(newNodesPath) == true)
				{
					CQConnectorUtil.WriteStringToLog("  {uploadSingleNode} CACHE HIT" + newNodesPath);
					CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
					return true;
				}			
				
				CQConnectorUtil.WriteStringToLog("  {uploadSingleNode} Adding" + newNodesPath);
				// The path is recorded before the name is validated; a rejected name is removed
				// again, so a later call for the same path checks the name again.
				m_nodePathMap.add(newNodesPath);
				dumpNodeMap();
					
				// Example with character checking on and no extra characters allowed: "my
				// file.xml" is checked as "my file" and fails on the space.
				if (checkIfNodeNameIsValid(nodeName, true) == false)
				{
					CQConnectorUtil.WriteStringToLog("  {uploadSingleNode} node name is not valid " + nodeName);
					m_nodePathMap.remove(newNodesPath);
					
					if ((baseFilePath != null) && (baseFilePath.isEmpty() == false))
					{
						AddToMissingFile(newNodesPath +  " (" + CQConnectorUtil.GetNodeNameHasInvalidCharsMsg() + ")", baseFilePath);
						nodeInternalError(baseFilePath);
					}
					else
					{
						CQConnectorUtil.WriteStringToLog("  {uploadSingleNode} node name is not valid " + nodeName);
						AddToMissingFile(newNodesPath +  " (" + CQConnectorUtil.GetNodeNameHasInvalidCharsMsg() + ")");
						nodeInternalError();
					}
					
					CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());	
					return false;
				}
			}

			// Task wrapper that runs executeUploadTask on an executor thread, with its fields
			// holding the arguments.
			class CQUploadTask extends CQTask
			{
				private final String   session;
				private final CQNode   parentNode;
				private final String   nodeName;
				private final String   localFilePath;
				private final String[] dependency;
				private final boolean  isMainNode;
				private final String   baseFilePath;
				
				CQUploadTask( final String session,
							  final CQNode parentNode, 
							  final String nodeName,
							  final String localFilePath, 
							  final String[] dependency,
							  final boolean isMainNode,
							  final String 	baseFilePath)
				{
					super("CQUploadTask");
					
					CQConnectorUtil.WriteStringToLog("  {CQUploadTask} parentNode  nodeName localFilePath dependency baseFilePath "  +
																			parentNode + 
																			nodeName + 
																			localFilePath + 
																			dependency.toString() + 
																			baseFilePath); 
					
					this.session			= session;
					this.parentNode			= parentNode;
					this.nodeName			= nodeName;
					this.localFilePath		= localFilePath;
					this.dependency			= dependency;	
					this.isMainNode		    = isMainNode;
					this.baseFilePath		= baseFilePath;
				}
				
				public void RunInternal() 
				{
					try 
					{
						CQConnectorUtil.WriteStringToLog("  {RunInternal} CQUploadTask");					
						executeUploadTask(session, parentNode, parentNode.getPath()  + "/" + nodeName, nodeName, localFilePath, dependency, isMainNode, baseFilePath);
					} 
					catch (Exception e) 
					{
						CQConnectorUtil.WriteStackToLog(CQConnectorInterface.getStackTrace(e));
					}
				}
			}
			
			
			ExecuteTask(new CQUploadTask(session, node, nodeName, localFilePath, dependency, isMainNode, baseFilePath));
			
			// False here means only that the upload was queued; the caller cannot tell success
			// from this value.
			return false;
		} 
		catch (Exception e) 
		{
			CQConnectorUtil.WriteStackToLog(CQConnectorInterface.getStackTrace(e));
			
			if ((baseFilePath != null) && (baseFilePath.isEmpty() == false))
			{
				SetErrorMessage(e.getMessage(), baseFilePath);
			}
			else
			{
				SetErrorMessage(e.getMessage());	
			}
			
			
		}
		
		return false;
	}	
	

	/////////////////////////////////////////////////////////////////////////
	//
	// executeCancelCheckout
	//
	/////////////////////////////////////////////////////////////////////////
	private void executeCancelCheckout(final String 		cmsSession,
									   final CQNode 		cmsNode, 
									   final String 		cmsNodePath, 
									   final boolean 		revertUnchangedFiles, 
									   final String 		userId, 
									   final List<String> 	tokens, 
									   final boolean 		ignoreLockTokens) 
	{

		// Cancels the current user's checkout of one node. With tokens in use and none stored for
		// the path, the node is not unlocked; if lock menus are disabled the local file is still
		// replaced by a fresh read-only copy. A successful unlock records the token for removal
		// and replaces the local file with a read-only download.
		try 
		{
			boolean ignoreFileCancelCheckout = false;
			boolean cancelCheckoutSuccess    = false;
			String filename = m_currentDir + cmsNodePath;
			String token = null;
			// The stored token is looked up by server path, the first field of each
			// "path::token::time" entry.
			if (ignoreLockTokens == false)
			{
				token = getTokenInfoFromList(cmsSession, cmsNodePath, tokens);
				
				CQConnectorUtil.WriteStringToLog("  {executeCancelCheckout} Get token = " + token, cmsNodePath);
				if (token == null) 
				{
					CQConnectorUtil.AlwaysWriteStringToLog("  {executeCancelCheckout} !!! No Lock Token Supplied !!! ", cmsNodePath);
					if (CQConnectorUtil.IsLockUnLockMenuDisabled() == true)
					{
						CQConnectorUtil.WriteStringToLog("  {executeCancelCheckout} Delete local file", cmsNodePath);
						CQConnectorUtil.deleteLocalFile(m_currentDir + cmsNodePath);
						CQConnectorUtil.WriteStringToLog("  {executeCancelCheckout} Update local file", cmsNodePath);
						cmsNode.setCheckedOutByCurrentUser(false);
						downloadContent(	cmsSession, 
											cmsNode, 
											cmsNodePath, 
											true,	 // read-only
											false);	 // current dir not view-only
					}	
					
					return;
				}
			}

			// The stored time is the third field of the token entry, which WriteTokenInfo set to
			// the file's modification time at checkout. Example: stored 1000 and local 1500 mean
			// the file was edited, so its checkout is kept; a missing local file counts as time 0
			// and is cancelled.
			if (revertUnchangedFiles == true) 
			{
				File file = new File(filename);
				long fileCreationTime = getCreationTimeInfo(cmsSession, cmsNodePath, tokens);
				long fileModifiedTime = 0;

				if (file.exists() == true) 
				{
					fileModifiedTime = file.lastModified();
				}

				if (fileCreationTime < fileModifiedTime) 
				{
					ignoreFileCancelCheckout = true;
				}
			}

			if (ignoreFileCancelCheckout == false) 
			{
				CQConnectorUtil.WriteStringToLog("  {executeCancelCheckout} Is checked out by current user?", cmsNodePath);
				// Only a node checked out by this user is unlocked; otherwise nothing changes.
				if (cmsNode.isCheckedOutByCurrentUser() == true) 
				{
					CQConnectorUtil.WriteStringToLog("  {executeCancelCheckout} Trying to unlock", cmsNodePath);
					if (unlockNode(cmsSession, cmsNode.getPath(), token, ignoreLockTokens) == true) 
					{
						if (ignoreLockTokens == false) 
						{
							CQNodeToken.GetNodeTokenList().add(new CQNodeToken(cmsNodePath, token, userId, 0L));
						}
						
						cancelCheckoutSuccess = true;
					}
				}

				if (cancelCheckoutSuccess == true) 
				{
					CQConnectorUtil.WriteStringToLog("  {executeCancelCheckout} Delete local file", cmsNodePath);
					// The local file is deleted first so downloadContent cannot keep the old copy
					// through its timestamp check.
					CQConnectorUtil.deleteLocalFile(m_currentDir + cmsNodePath);

					CQConnectorUtil.WriteStringToLog("  {executeCancelCheckout} Update local file", cmsNodePath);
					// The in-memory node is marked not held by this user, so downloadContent makes
					// the new copy read-only.
					cmsNode.setCheckedOutByCurrentUser(false);
					downloadContent(	cmsSession, 
										cmsNode, 
										cmsNodePath, 
										true, 	// read-only
										false);	// current dir not view-only
				}
			}
		} 
		catch (Exception e) 
		{
			CQConnectorUtil.WriteStackToLog(e, cmsNodePath);
		}
	}


	private boolean allNodeCancelCheckout(String cmsSession, CQNode cmsNode, String cmsNodePath, String userId, boolean revertAllFile, boolean revertUnchangedFiles, 
			List<String> tokens, boolean ignoreLockTokens)
	{	
		// Cancels the checkout of the node once per operation and, with revertAllFile, recurses
		// into each existing dependent. Returns true unless an exception occurs; dependents that
		// do not exist are skipped without a message.
		try {
			// The handled-path set ends cycles: a dependent that points back to an earlier node
			// stops at the cache hit.
			synchronized (m_nodePathMap) {
				if (m_nodePathMap.contains(cmsNodePath)) {
					CQConnectorUtil.WriteStringToLog("  {allNodeCancelCheckout} Cache Hit Successful", cmsNodePath);
					return true;
				} else {
					m_nodePathMap.add(cmsNodePath);
					dumpNodeMap();
					CQConnectorUtil.WriteStringToLog("  {allNodeCancelCheckout} Cache not hit. Adding...", cmsNodePath);
				}
			}
			
			executeCancelCheckout(cmsSession, cmsNode, cmsNodePath, revertUnchangedFiles, userId, tokens,ignoreLockTokens);	

			// Also revert the existing dependents, resolved relative to this node's folder unless
			// they came from the API as absolute paths
			if (revertAllFile) {
				List<String> fmDependents = cmsNode.getFmDependents();

				if (fmDependents == null || fmDependents.size() == 0) {
					return true;
				}

				for (String depPath : fmDependents) {
					// Example: "/a/b/doc.xml" gives "/a/b/", so the dependent "img.png" becomes
					// "/a/b/img.png".
					String currentDirPath = cmsNodePath.substring(0, cmsNodePath.lastIndexOf("/") + 1);					
					String absDepPath = (cmsNode.isUsedApiForDependents() ? "" : currentDirPath) + depPath;
					CQNode cqChildNode = new CQNode(cmsSession, null, absDepPath, userId);
					if (false == cqChildNode.exists()) {
						continue;
					}

					allNodeCancelCheckout(cmsSession, cqChildNode, cqChildNode.getPath(), userId, revertAllFile, revertUnchangedFiles, tokens,ignoreLockTokens);
				}

			}
			return true;
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, cmsNodePath);
			SetErrorMessage(e.getMessage());
			return false;
		}
	}



	private static boolean unlockNode(String cmsSession, String nodePath, String lockToken, boolean ignoreLockTokens)
	{
		// With tokens in use, a missing or empty token returns false without calling the server;
		// with tokens ignored, the server unlock runs with whatever token was given.
		boolean result = true;
		CQConnectorUtil.WriteStringToLog("  {unlockNode} nodePath lockToken" + nodePath + lockToken);
		if (!ignoreLockTokens) {
			if ((lockToken != null) && !lockToken.isEmpty()) {
				CQConnectorUtil.WriteStringToLog("Unlocking using token: " + lockToken, nodePath);
			}
			else
			{
				return false;
			}
		}
		else
		{
			CQConnectorUtil.WriteStringToLog("Unlocking without using token", nodePath);
		}

		result = MyHttpClient.UnlockNode(cmsSession, nodePath, lockToken, ignoreLockTokens);
		if (result)
		{
			CQConnectorUtil.WriteStringToLog("Unlocking Success", nodePath);
		}
		else
		{
			CQConnectorUtil.WriteStringToLog("Unlocking Failure", nodePath);
		}

		return result;
	}



	private boolean NodeTryCheckout(String cmsSession, CQNode node, String nodePath, boolean isNodeDamAsset, String userId, String filePath, boolean ignoreLockTokens) 
	{
		// Makes the node lockable if needed, locks it and records the token for WriteTokenInfo.
		// Returns true when a lock was obtained, or when lock menus are disabled and no lock was
		// tried; otherwise the reason goes to the missing-file list.
		CQStopWatch cqstart = CQConnectorUtil.StartTime();	
		String lockToken = null;
		try {
			CQConnectorUtil.WriteStringToLog("{NodeTryCheckout} cmsSession node nodePath isNodeDamAsset userId filePath ignoreLockTokens isLockable " +cmsSession + node.getPath() + isNodeDamAsset + userId + filePath + ignoreLockTokens+ node.isLockable());

			if(!node.isLockable())
			{
				CQConnectorUtil.WriteStringToLog("{NodeTryCheckout} enableLocking");
				enableLocking(cmsSession, nodePath);
			}

			CQConnectorUtil.WriteStringToLog("{NodeTryCheckout} lockNode");
			// Passing the lock-menu-disabled flag makes lockNode return null without asking the
			// server when the flag is set.
			lockToken = lockNode(cmsSession, nodePath, userId, CQConnectorUtil.IsLockUnLockMenuDisabled(), ignoreLockTokens) ;
			CQConnectorUtil.AlwaysWriteStringToLog("{NodeTryCheckout} lockToken " + lockToken);


			// Keep the retrieved token in the node token list
			if (lockToken != null) {
				// With tokens ignored, a successful lock still returns a non-null value, but
				// nothing is stored.
				if (!ignoreLockTokens)
				{
					CQConnectorUtil.WriteStringToLog("{NodeTryCheckout} appendLockToken " + lockToken);
					appendLockToken(nodePath, lockToken, userId, filePath);
				}
			} else {
				if (CQConnectorUtil.IsLockUnLockMenuDisabled()) {
					CQConnectorUtil.WriteStringToLog("{NodeTryCheckout} IsLockUnLockMenuDisabled is true ");
					CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
					return true;
				} else {
					CQConnectorUtil.WriteStringToLog("{NodeTryCheckout} can't be locked." + nodePath);
					setListOfMissingFile(nodePath + " can't be locked.");
				}
			}
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			if( lockToken != null)
				return true;
			else
				return false;

		} catch (Exception ex) {
			CQConnectorUtil.WriteStackToLog(getStackTrace(ex));
			// On an exception, a lock already held by this same user is reported as "locked by";
			// any other case reports the exception text.
			String lockOwner = node.getLockOwner();
			CQConnectorUtil.WriteStringToLog("{NodeTryCheckout} lockOwner" + lockOwner);
			if ((lockOwner != null) && (lockOwner.equals(MyHttpClient.GetUserID(cmsSession)))) {
				CQConnectorUtil.WriteStringToLog("{NodeTryCheckout} is locked by " + lockOwner);
				setListOfMissingFile(nodePath + " is locked by " + lockOwner);
			} else {

				CQConnectorUtil.WriteStringToLog("{NodeTryCheckout}" + ex.getMessage());
				setListOfMissingFile(ex.getMessage());
			}
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			return false;
		}

	}



	private void appendLockToken(String nodePath, String lockToken, String userId, String filePath) {
		// Adds an in-memory record that WriteTokenInfo later merges into the stored preference
		// list; filePath supplies the modification time written with it.
		ConcurrentHashSet<CQNodeToken> tokenList = CQNodeToken.GetNodeTokenList();
		CQNodeToken token = new CQNodeToken(nodePath, lockToken, userId, filePath);
		tokenList.add(token);
	}




	private String checkoutFiles(String cmsSession, CQNode node, String objectNodePath, boolean curDirIsViewOnly, String userId, boolean checkoutWithDependents,
								 boolean ignoreLockTokens, boolean downloadcontent) 

	{
		// Ensure that we do not unnecessarily download the same file again and again.
		String nodeDownloadedFilePath;
		// Checks out one node: claims the path once per operation, gets the local file by download
		// or reuse, and queues a CQCheckoutTask that locks the node and walks its dependents. The
		// local path comes back straight away, before locking has happened.
		if (fileAlreadyProcessed(objectNodePath)) {
			CQConnectorUtil.WriteStringToLog("{checkoutFiles} file is already processed" +objectNodePath);
			CQConnectorUtil.WriteStringToLog("{checkoutFiles} file is already processed" +(m_currentDir + objectNodePath).replace('/', File.separatorChar));
			// This is the same path downloadContent builds, returned without checking that the
			// file exists.
			return (m_currentDir + objectNodePath).replace('/', File.separatorChar);
		}
		// Recorded in the new-node set that GetNewNodeSetAsStringList reports.
		m_newNodePathSet.add(objectNodePath);

		CQConnectorUtil.WriteStringToLog("UNMARKED ENTRIES: new size is: " + m_newNodePathSet.size(), objectNodePath);

		boolean isNodeDamAsset = node.isDamAsset();

		nodeDownloadedFilePath = "";
		//Download the content
		if( downloadcontent) {
			// Read-only is not requested, so the downloaded copy is writable unless the directory
			// is view-only.
			nodeDownloadedFilePath = downloadContent(cmsSession, node, objectNodePath, false, curDirIsViewOnly);
			CQConnectorUtil.WriteStringToLog("{checkoutFiles} have to download the content" + nodeDownloadedFilePath);
		}
		else
		{
			// use the local file and only update its write permission
			CQConnectorUtil.WriteStringToLog("checkoutFiles: ", objectNodePath);
			nodeDownloadedFilePath = CQNodeGetLocalFilePath(cmsSession, objectNodePath);
			CQConnectorUtil.WriteStringToLog("{checkoutFiles} local file path" + nodeDownloadedFilePath);
			CQConnectorUtil.WriteStringToLog("checkoutFiles: RemoveReadOnlyLock ", objectNodePath);
			// null when the path is outside the working directory or the node no longer exists,
			// as downloadContent gives in the branch above.
			nodeDownloadedFilePath = RemoveReadOnlyLock(cmsSession, node, objectNodePath, false, curDirIsViewOnly);

		}

		// check out the node in a task
		CQCheckoutTask checkoutTask = new CQCheckoutTask(cmsSession, node, isNodeDamAsset, nodeDownloadedFilePath, curDirIsViewOnly, true, checkoutWithDependents,ignoreLockTokens);
		// The lock and dependent checkouts happen on an executor thread; the caller's exitExecutor
		// waits for them.
		ExecuteTask(checkoutTask);
		return nodeDownloadedFilePath;
	}
	private static void dumpNodeMap() {
	}


	/**
	 * Test-and-set on m_nodePathMap under its lock: the first call for a path records it and
	 * returns false, later calls return true. Example: two calls with "/a" give false, then true.
	 * Any exception gives false.
	 */
	private boolean fileAlreadyProcessed(String absDepPath) {
		CQStopWatch cqstart = CQConnectorUtil.StartTime();			    	        
		try{
			CQConnectorUtil.WriteStringToLog("fileAlreadyProcessed: ",absDepPath);
			printStringMap(m_nodePathMap);
			synchronized (m_nodePathMap) {
				if (m_nodePathMap.contains(absDepPath)) {
					CQConnectorUtil.WriteStringToLog("  {syncronizeMap} CACHE HIT ", absDepPath);
					CQConnectorUtil.EndTime(cqstart,new Exception().getStackTrace()[0].getMethodName());
					return true;
				}
				else 
				{
					m_nodePathMap.add(absDepPath);
					dumpNodeMap();
				}
			}
		}
		catch(Exception e)
		{

		}
		CQConnectorUtil.EndTime(cqstart,new Exception().getStackTrace()[0].getMethodName());
		return false;
	}
	
	private void nodeIsSeen(String path)
	{
		 try{
			 if(m_nodePathMapCheckCyclicDependancy.containsKey(path)){
	        	 // This counts sightings per path. IsNodeSeen checks only that the path is
	        	 // present.
	        	 m_nodePathMapCheckCyclicDependancy.put(path, m_nodePathMapCheckCyclicDependancy.get(path)+1);
	         }
	         else
	         {
	        	 m_nodePathMapCheckCyclicDependancy.put(path, 1);
	         }
	     }
	     catch(Exception e)
	     {
	    	
	     }
	  }
	private boolean IsNodeSeen(String path)
	{
	    	try{
	           if(m_nodePathMapCheckCyclicDependancy.containsKey(path)){
	              return true;
	           }
	           else
	           {
	              return false;
	           }
	        }
	        catch(Exception e)
	        {
	           return false;
	         
	        }
	    }

	private String downloadNodeAndDependents(String cmsSession, CQNode node, String objectNodePath, boolean curDirIsViewOnly, boolean isUUID) 
	{
		// Breadth-first download of a node and its fmDependents. Each dequeued node is downloaded
		// read-only, and the first one's local path is the return value. With one-level resolution
		// only the root's direct dependents are queued, otherwise every level is. The cycle map
		// keeps a node from being queued twice, and dependents that do not exist go to the
		// missing-file list.
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		String rootNodePath = "";
		try {
			CQNode cqChildNode = null;
			String userId = MyHttpClient.GetUserID(cmsSession);


			int firstlevel = 0;
			boolean isroot = false;
			Queue<CQNode> queueBFS = new LinkedList<CQNode>();
			// A root already seen in this walk, or one that does not exist, gives null.
			if (null != node && !IsNodeSeen(node.getPath()) && node.exists()) {
				queueBFS.add(node);
				firstlevel = 0;				
				nodeIsSeen(node.getPath());
				CQConnectorUtil.WriteStringToLog("{downloadNodeAndDependents}Adding root to queue " + node.getPath());
			}
			else
			{
				return null;
			}
			// The root's parent folder is the base of UUID-named download paths.
			Path rootFolder = Paths.get(node.getPath()).getParent();
			String rootfolderPath = rootFolder.toString();
			// breadth-first walk over the node and its dependents
			while(!queueBFS.isEmpty())
			{
				CQNode currentNode = queueBFS.remove();

				String pathfordownload = isUUID ? rootfolderPath + currentNode.getNodeUUid() : currentNode.getPath();
				pathfordownload = downloadNodeAndDependentsImpl(cmsSession, currentNode, pathfordownload, curDirIsViewOnly);

				if(!isroot) {
					isroot = true;
					rootNodePath = pathfordownload;
				}

				List<String> dependents = currentNode.getFmDependents();
				try
				{
					CQConnectorUtil.WriteStringToLog("{downloadNodeAndDependents}All DEPS-- ");
					for( int i =0 ; i<dependents.size(); i++) {
						CQConnectorUtil.WriteStringToLog("{downloadNodeAndDependents}list of dependants " + dependents.get(i));
					}
				}
				catch(Exception e)
				{

				}
				if (null != dependents && dependents.size() > 0) {
					CQConnectorUtil.WriteStringToLog("{downloadNodeAndDependents}processing current node dependants " + currentNode.getPath());
					for (String currentDep : dependents) {
						// Example: current node "/a/b/doc.xml" and dependent "img.png" give
						// "/a/b/img.png"; dependents from the API are used as given.
						String parentNodePath = currentNode.getPath().substring(0, currentNode.getPath().lastIndexOf("/") +  1);
						String depPath = "";
						if (null != node  && true  == node.isUsedApiForDependents() )
						{
							depPath = currentDep;
						}
						else
						{
							depPath = parentNodePath + currentDep;
						}
						CQConnectorUtil.WriteStringToLog("{downloadNodeAndDependents}current dep path " + depPath);
						cqChildNode = null;
						try {
							if(getResolveLevelOneDep()  ) {
								cqChildNode = new CQNode(cmsSession, null, depPath, userId,false);
							}
							else
							{
								cqChildNode = new CQNode(cmsSession, null, depPath, userId);
							}
						} catch (Exception e) {
							CQConnectorUtil.WriteStackToLog(e, depPath);
						}
						// A child is queued only the first time it is seen; later sightings are
						// skipped without a message.
						if (null !=  cqChildNode && (false == IsNodeSeen(cqChildNode.getPath())) )
						{
							if (false == cqChildNode.exists()) {
								CQConnectorUtil.WriteStringToLog("{downloadNodeAndDependents}missing child node" + depPath);
								
								AddToMissingFile(depPath);
								continue;
							}
							nodeIsSeen(cqChildNode.getPath());
							if(firstlevel<1  && getResolveLevelOneDep()  )  // only the root's direct dependents when resolving one level
							{
								queueBFS.add(cqChildNode);
							}
							else	if (! getResolveLevelOneDep()) // otherwise follow dependents at every level
							{
								queueBFS.add(cqChildNode);
							}
						}
						else
						{
							// A child that could not be constructed is reported missing. An
							// already-seen child is passed over.
							if (cqChildNode == null) {
								CQConnectorUtil.WriteStringToLog("{downloadNodeAndDependents}missing child node" + depPath);
								AddToMissingFile(depPath);
							}
						}
					}
				}
				// The counter rises once per dequeued node, so after the root it is 1 and only the
				// root's dependents pass the one-level test.
				firstlevel = firstlevel +1;
			}
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			return rootNodePath;
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, node.getPath());
			SetErrorMessage(e.getMessage());
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			return null;
		}
	}

	private String downloadNodeAndDependentsImpl(String cmsSession, CQNode node, String objectNodePath, boolean curDirIsViewOnly) {
		// Downloads one node read-only once per operation; a node already handled just gets its
		// computed local path, with no existence check.
		CQStopWatch cqstart = CQConnectorUtil.StartTime();	
		if (fileAlreadyProcessed(node.getPath())) {
			return (m_currentDir + objectNodePath).replace('/', File.separatorChar);
		}
		String nodeDownloadedFilePath = null;
		try {
			CQConnectorUtil.WriteStringToLog("{downloadNodeAndDependentsImpl}downloading file" + objectNodePath);
			CQConnectorUtil.WriteStringToLog("{downloadNodeAndDependentsImpl}downloading file" + objectNodePath);
			nodeDownloadedFilePath = downloadContent(cmsSession, node, objectNodePath, true, curDirIsViewOnly);
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			return nodeDownloadedFilePath;
		}
		catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, node.getPath());
			SetErrorMessage(e.getMessage());
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			return null;
		}
	}

	private String RemoveReadOnlyLock(String cmsSession, CQNode cmsObjectNode, String nodePath, boolean isReadOnly, boolean curDirIsViewOnly){

        // Reuses the existing local file for checkout instead of downloading it: returns the
        // computed path and, when the file exists, makes it writable unless the directory is
        // view-only or another user holds the node. A missing local file still gives its path;
        // null only for a path outside the working directory or a node that no longer exists.
        String newFilePath = (m_currentDir + nodePath).replace('/', File.separatorChar);
        CQConnectorUtil.WriteStringToLog("{RemoveReadOnlyLock} newFilePath" + newFilePath);
        File file = new File(newFilePath);

        if (!isInsideCurrentDir(file)) {
            CQConnectorUtil.WriteStringToLog("{RemoveReadOnlyLock} path outside working directory" + newFilePath);
            return null;
        }

        // check if node still exists
        if (false == cmsObjectNode.exists()) {
            CQConnectorUtil.WriteStringToLog("{RemoveReadOnlyLock} no object return");
            return null;
        }

        boolean readOnly = false;
        // lock as read only in case folder is read only or the node is checked out by another user
        if (curDirIsViewOnly || isReadOnly || (cmsObjectNode.isCheckedOut() && !cmsObjectNode.isCheckedOutByCurrentUser())) {
            CQConnectorUtil.WriteStringToLog(" RemoveReadOnlyLock readOnly = true");
            readOnly = true;
        }


        // Only the permission changes here; the content of an existing file is kept as it is.
        if (file.exists()) {
            CQConnectorUtil.WriteStringToLog(" RemoveReadOnlyLock file.exists");
            file.setWritable(!readOnly);
            CQConnectorUtil.WriteStringToLog(" RemoveReadOnlyLock file.setWritable to " + !readOnly);
            CQConnectorUtil.WriteStringToLog(" RemoveReadOnlyLock" + newFilePath);
            return newFilePath;
        } else {
            CQConnectorUtil.WriteStringToLog(" RemoveReadOnlyLock file does not exist" + newFilePath);
            return newFilePath;
        }
    }
	
	private String downloadContent(String cmsSession, CQNode cmsObjectNode, String nodePath, boolean isReadOnly, boolean curDirIsViewOnly) {

		// Returns the local path at once and queues a download only when needed: a file the
		// current user has checked out is kept, and so is a local file at least as new as the
		// server's lastModified. Null when the path leaves the working directory or the node no
		// longer exists.
		CQStopWatch cqstart = CQConnectorUtil.StartTime();


		// The local path is m_currentDir's text plus the node path with '/' turned into the platform's
		// separator, e.g. on Windows
		// "C:\w" + "/content/a.txt" gives "C:\w\content\a.txt". Any path that builds or compares
		// local file names must use the same formula.
		String newFilePath = (m_currentDir + nodePath).replace('/', File.separatorChar);
		CQConnectorUtil.WriteStringToLog(" downloadContent newFilePath" + newFilePath);
		File file = new File(newFilePath);

		// A node path whose .. segments would land outside m_currentDir gives null and no
		// download.
		if (!isInsideCurrentDir(file)) {
			CQConnectorUtil.WriteStringToLog(" downloadContent path outside working directory" + newFilePath);
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			return null;
		}

		// check if node still exists before downloading
		if (false == cmsObjectNode.exists()) {
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			return null;
		}

		boolean readOnly = false;
		// lock as read only in case folder is read only, or the file is requested read only and not checked out by the current user
		if (curDirIsViewOnly || (isReadOnly && !cmsObjectNode.isCheckedOutByCurrentUser())) {
			CQConnectorUtil.WriteStringToLog(" downloadContent curDirIsViewOnly isReadOnly == true");
			readOnly = true;
		}


		// An existing file is never downloaded again when the user holds the node or the local
		// copy is not older; in both cases only its write permission changes.
		if (file.exists()) {
			if (cmsObjectNode.isCheckedOutByCurrentUser()) {
				// checked out by the current user: keep the local file, only update its write permission
				file.setWritable(!readOnly);
				CQConnectorUtil.WriteStringToLog(" downloadContent file.setWritable " + !readOnly);
				return newFilePath;
			} else if (cmsObjectNode.getLastModified().getTime() <= file.lastModified()) {
				// do not download again if the local file is not older than the node
				CQConnectorUtil.WriteStringToLog(" downloadContent file.setWritable " +  cmsObjectNode.getLastModified().getTime() + file.lastModified() + " "+ !readOnly);
				file.setWritable(!readOnly);
				CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
				return newFilePath;
			}
		}

		CQConnectorUtil.WriteStringToLog("  {downloadContent} Get content", nodePath);
		ExecuteTask(new CQDownloadTask(cmsSession, cmsObjectNode.getPath(), newFilePath, readOnly));
		CQConnectorUtil.WriteStringToLog("  {downloadContent} Get content", nodePath, true);
		CQConnectorUtil.EndTime(cqstart,new Exception().getStackTrace()[0].getMethodName());
		return newFilePath;	

	}

	private boolean isInsideCurrentDir(File file) {
		// Compares canonical paths, so .. segments and links are resolved before the prefix test;
		// Path.startsWith compares whole segments, so "C:\work2" is not inside "C:\work". With no
		// working directory, the process's current directory is the base.
		try {
			File baseDir = (m_currentDir != null) ? m_currentDir : new File("");
			Path base = baseDir.getCanonicalFile().toPath();
			return file.getCanonicalFile().toPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}



	private static String relativizeNodePath(String basePath, 
		String depPath)
	{
		// Resolves depPath against basePath with URL rules. Example: base "/a/b/" and "../c/d.png"
		// give "/a/c/d.png"; "img.png" gives "/a/b/img.png"; an absolute "/x/y" stays "/x/y". Null
		// when the result still contains .. or the URL cannot be built.
		String result = null;

		try
		{
			URL baseURL = new URL("file://" + basePath);
			URL dep = new URL(baseURL, depPath);

			result = dep.getPath();
			if (result.contains(".."))
			{
				CQConnectorUtil.WriteStringToLog(
					"Could not relativize: " + depPath, 
					basePath);
				
				result = null;
			}
		}
		catch(Exception e)
		{
			CQConnectorUtil.WriteStackToLog(
				e, 
				"Could not relativize: " + depPath + 
					" for: " + basePath);
			
			result = null;
		}

		return result;
	}

	
	private void removeFilesFromCQ(String cmsSession, CQNode cmsNode, 
		boolean traverseDependents, AtomicBoolean status)
	{
		// Collects the node, and with traverseDependents its dependents through parallel tasks,
		// into m_nodePathMap as paths to delete. Any checked-out node sets status false, which
		// stops further collection and the later delete pass.
		if (status.get() == false)
		{
			return;
		}
		
		// Besides ending cycles, this call is what adds the path to the delete list.
		if (fileAlreadyProcessed(cmsNode.getPath()))
		{
			return;
		}
		
		String basePath = cmsNode.getPath();
		
		CQConnectorUtil.WriteStringToLog(
			"DELETE NODE: started...", 
			basePath);
		
		if (!cmsNode.exists())
		{
			CQConnectorUtil.WriteStringToLog(
				"DELETE NODE: Node already deleted. Success", 
				basePath);
			
			return;
		}

		// The path is already in the set at this point; the false status is what keeps the delete
		// pass from running.
		if (cmsNode.isCheckedOut())
		{
			CQConnectorUtil.AlwaysWriteStringToLog(
				"DELETE NODE: Node already checkedout. Failure", 
				basePath);
		
			status.set(false);
			return;
		}
		
		if (traverseDependents)
		{
			List<String> deps = cmsNode.getFmDependents();
			
			for(final String dep : deps)
			{
				if (status.get() == false)
				{
					return;
				}
	
				// Dependents resolve against this node's folder; one that cannot be resolved is
				// skipped.
				String absDepPath = relativizeNodePath(
					basePath.substring(0, basePath.lastIndexOf("/") + 1), 
					dep);
	
				
				if (absDepPath != null)
	            {
					// Each dependent is walked on an executor thread, and all of them share the
					// one status flag.
					class CQDeleteDependentTask extends CQTask 
	        		{
	        			private final String dependent ;
	        			
	    		        CQDeleteDependentTask(final String dependent) 
	    		        { 
	    		        	super("CQDeleteDependentTask"); 
	    		        	this.dependent = dependent;
	    		        }
	    			    
	    			    @Override 
	    			    public void RunInternal()
		                {
							CQConnectorUtil.WriteStringToLog(
								"DELETE NODE: Trying to get absolute path", 
								this.dependent);
								
							CQNode cqChildNode = new CQNode(
								cmsSession, null, this.dependent, 
								cmsNode.getUserID());
								
							removeFilesFromCQ(cmsSession, cqChildNode, 
								traverseDependents, status);
		                }
	        		}
					
					CQConnectorInterface.ExecuteTask(
						new CQDeleteDependentTask(absDepPath));
	            }
			}
		}
	}
	
	
	/**
	 * Makes sure nodePath exists, creating missing ancestors from the top down by recursion, and
	 * returns nodePath on success or null when a level cannot be made. A failed create still
	 * succeeds if the path exists by then, for example when another task created it first.
	 * Example: with only "/c" present, "/c/x/y" creates "x" under "/c", then "y" under "/c/x".
	 */
	public static String EnsureExist(String cmsSession, boolean isDamAsset, 
		String nodePath)
	{
		String result = null;
		boolean exists = MyHttpClient.PathExists(cmsSession, nodePath);
		
		if (exists)
		{
			result = nodePath;
		}
		else
		{
			if (nodePath.indexOf('/') != -1)
			{
				String parent = EnsureExist(cmsSession, isDamAsset, 
					nodePath.substring(0, nodePath.lastIndexOf('/')));
				
				if (parent != null)
				{
					if (MyHttpClient.CreateFolder(cmsSession, parent, 
						nodePath.substring(nodePath.lastIndexOf('/') + 1), 
						isDamAsset))
					{
						result = nodePath;
					}
					else if (MyHttpClient.PathExists(cmsSession, nodePath))
					{
						result = nodePath;
					}		
				}
			}
		}
		
		return result;
	}
	
	
	public static boolean ExecuteCheckin(String cmsSession, 
		CQNode cqNode, String localPath, String serverPath, 
		String versionName, String[] fmDeps, 
		List<String> tokenInfo, boolean ignoreLockTokens)
	{
		// Checks in one local file; when the file is missing or the update fails it returns false
		// and reports "Checkin failed", and on success it marks the local file read-only.
		boolean result = false;

		try
		{
			CQConnectorUtil.WriteStringToLog(
				"ExecuteCheckin: " + 
				"cmsSession node nodePath " +
					"versionLabel dependency lockTokenInfos" +
				cmsSession +
				cqNode.getPath() +
				versionName + 
				fmDeps.toString() +
				CQConnectorUtil.ListToString(tokenInfo));
				
			File cmsFile = new File(localPath);
			
			if (cmsFile.exists())
			{
				CQConnectorUtil.WriteStringToLog(
					"CHECKIN: Uploading file", 
					localPath);
					
				result = updateContentOfNode(cmsSession, cqNode, 
					localPath, serverPath, versionName, 
					fmDeps, tokenInfo, ignoreLockTokens);
			}
			else
			{
				CQConnectorInterface.SetErrorMessage(
					"Cannot Checkin File: " + localPath + 
					" (File is missing from the disk)");
			}
			
			if (result == false)
			{
				CQConnectorInterface.AddToMissingFile(
					"Checkin failed: " + serverPath);
			}
			else
			{
				CQConnectorUtil.makeLocalFileReadOnly(localPath);
				
				CQConnectorUtil.WriteStringToLog(
					"CHECKIN: Marked local file read only", 
					localPath);
			}
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, serverPath);
			
			CQConnectorInterface.SetErrorMessage(e.getMessage());
		}
		
		return result;
	}

	
	private void addVersionLabelOnAllNodes(final String cmsSession, 
		final String versionLabel, final boolean ignoreLockTokens)
	{
		// Adds the version label to every path in m_newNodePathSet through parallel tasks and
		// waits for all of them; it runs after the checkin tasks so the set is complete.
		initExecutor();
		
		for (final String nodePath : m_newNodePathSet)
		{
			class AddVersionLabelTask extends CQTask 
    		{
    			private final String nodePath ;
    			
    		    AddVersionLabelTask(final String nodePath) 
    		    { 
    		    	super("AddVersionLabelTask"); 
    		    	this.nodePath = nodePath;
    		    }
    			    
    		    @Override 
    			public void RunInternal()
                {
    		    	addVersionLabel(cmsSession, this.nodePath, 
    					versionLabel, ignoreLockTokens);
                }
    		}

    		CQConnectorInterface.ExecuteTask(
    			new AddVersionLabelTask(nodePath));
		}
		
		exitExecutor();
	}
	
	
	private String getBaseVersionNode(String cmsSession, 
		CQNode node, String baseVersion)
	{
		// Finds the child of a version history whose UUID equals the base version id, skipping
		// jcr:versionLabels; null if none matches or on error.
		String res = null;
		
		try
		{
			String userId = MyHttpClient.GetUserID(cmsSession);
			List<String> children = node.getChildren();
			
			for (String name : children)
			{
				if (name.equals(JCR_VERSION_LABELS))
				{
					continue;
				}
				
				CQNode child = new CQNode(cmsSession, null, 
					node.getPath() + "/" + name, userId);
				
				if (child.exists())
				{
					if (child.getUUID().equals(baseVersion))
					{
						res = child.getPath();
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e);
		}
		
		return res;
	}
	
	
	public void addVersionLabel(String cmsSession, 
		String nodePath, String versionLabel, 
		boolean ignoreLockTokens)
	{
		// The token mode picks the route: WebDAV labelling of the base version node when tokens
		// are used, plain HTTP labelling when they are ignored.
		if (ignoreLockTokens == false)
		{
			addVersionLabelWebdav(cmsSession, 
				nodePath, versionLabel);
		}
		else
		{
			addVersionLabelHttp(cmsSession, 
				nodePath, versionLabel);
		}
	}


	public void addVersionLabelHttp(String cmsSession, 
		String nodePath, String versionLabel)
	{
		CQConnectorUtil.WriteStringToLog(
			"  {addVersionLabel} Setting verion to: " + versionLabel, 
			nodePath);
		
		try
		{
			// A node that does not exist is skipped; the label is sent only when the custom
			// package is not installed.
			String userId = MyHttpClient.GetUserID(cmsSession);
			CQNode parentNode = new CQNode(cmsSession, null, 
				nodePath, userId);
			
			if (!parentNode.exists())
			{
				return;
			}
			

            CQConnectorUtil.WriteStringToLog(
            	"  {addVersionLabel} Add Version Label", 
            	nodePath);

            if (!CQConnectorInterface.CQIsCustomPackageInstalled(cmsSession))
            {
            	MyHttpClient.SetNodeVersionLabelHttp(
            		cmsSession, nodePath, versionLabel);
            }

            CQConnectorUtil.WriteStringToLog(
            	"  {addVersionLabel} Add Version Label", 
            	nodePath, 
            	true);
		}
		catch(Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e);
			
			CQConnectorInterface.SetErrorMessage(e.getMessage());
		}
	}


	public void addVersionLabelWebdav(String cmsSession, String nodePath, 
		String versionLabel)
	{
		CQConnectorUtil.WriteStringToLog(
			"  {addVersionLabel} Setting verion to: " + versionLabel, 
			nodePath);
		
		try
		{
			// Finds a version node of the file, walks up to its version history, picks the child
			// whose UUID equals the file's base version and labels that child. A step that finds
			// nothing ends the call quietly.
			String userId = MyHttpClient.GetUserID(cmsSession);
			CQNode parentNode = new CQNode(cmsSession, null, 
				nodePath, userId);
			
			if (!parentNode.exists())
			{
				return;
			}
			
			String parentNodePath = MyHttpClient.GetAnyVersionNodePath(cmsSession, nodePath);
			
			if (parentNodePath == null)
			{
				return;
			}

            CQNode root = new CQNode(
				cmsSession, null, parentNodePath, userId);

            // walk up from the version node to its version history node
            while (root.exists())
            {
            	if (root.getNodeType().equals(NT_VERSIONHISTORY))
            	{
            		break;
            	}
            	
            	root = new CQNode(cmsSession, null, 
            		root.getPath().substring(0, 
            			root.getPath().lastIndexOf("/")), userId);
            }

            if (root.exists() && !root.getChildren().isEmpty())
            {
            	CQConnectorUtil.WriteStringToLog(
					"  {addVersionLabel} Add Version Label", 
					nodePath);
            	
            	String baseVersionNodePath = getBaseVersionNode(
					cmsSession, root, parentNode.getBaseVersion());
            	
            	if (baseVersionNodePath != null)
            	{
            		MyHttpClient.SetNodeVersionLabelWebdav(
            			cmsSession, baseVersionNodePath, versionLabel);
            	}
            	
            	CQConnectorUtil.WriteStringToLog(
					"  {addVersionLabel} Add Version Label", 
					nodePath, 
					true);
            }
		}
		catch(Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e);
			CQConnectorInterface.SetErrorMessage(e.getMessage());
		}
	}

	
	private static boolean checkinSingleNode(String cmsSession, 
		CQNode cmsObjectNode, String serverPath, String localPath, 
		String versionLabel)
	{
		// Uploads the local file to the server path in "checkin" mode with the version label;
		// false on failure or exception.
		boolean result = true;
		
		try
		{
			CQConnectorUtil.WriteStringToLog(
				"  {checkinSingleNode} Upload Content", 
				serverPath);
				
			if(!MyHttpClient.PutNodeContent(
				cmsSession, serverPath, localPath, 
				versionLabel, "checkin"))
			{
				result = false;
				
				CQConnectorUtil.AlwaysWriteStringToLog(
					"  {checkinSingleNode} Upload Content failed", 
					serverPath, 
					true);
				
				return result;
			}
			
			CQConnectorUtil.WriteStringToLog(
				"  {checkinSingleNode} Upload Content", 
				serverPath, 
				true);
		}
		catch(Exception e)
		{
			result = false;
			CQConnectorUtil.WriteStackToLog(e, serverPath);
		}
		
		return result;
	}
	
	
	private static boolean updateContentOfNode(String cmsSession, 
		CQNode cmsObjectNode, String localFile, String serverPath, 
		String versionName, String[] fmDeps, 
		List<String> tokenInfo, boolean ignoreLockTokens)
	{
		try
		{
			// Checks in one file. With tokens, the stored token is looked up first, and a missing
			// token fails the checkin unless lock menus are disabled. The fmDependents entries are
			// queued, then the file is unlocked and uploaded; a successful upload adds its path to
			// m_newNodePathSet for version labelling.
			String token = null;
			String userId = cmsObjectNode.getUserID();
			
			// The lookup uses serverPath as the key, the same path form WriteTokenInfo stored.
			if (ignoreLockTokens == false)
			{
				CQConnectorUtil.WriteStringToLog(
					"  {updateContentOfNode} Get Token Info", 
					serverPath);
					
				token = getTokenInfoFromList(
					cmsSession, serverPath, tokenInfo);
				
				CQConnectorUtil.WriteStringToLog(
					"  {updateContentOfNode} Get Token Info", 
					serverPath, 
					true);
				
				if (token == null && !CQConnectorUtil.IsLockUnLockMenuDisabled())
				{
					CQConnectorUtil.AlwaysWriteStringToLog(
						"!!! Could not acquire token !!!", 
						serverPath);
					
					return false;
				}
			}
			
			CQConnectorUtil.WriteStringToLog(
				"  {updateContentOfNode} Set FM_DEPENDENTS Property", 
				serverPath);
			
			// Traverser files get no per node dependency property
			String fileext = FilenameUtils.getExtension(serverPath).toLowerCase();
			boolean containsext = CQConnectorUtil.TraverserExtension.contains(fileext);
			
			if (!containsext)
			{
				setFMDependentProperty(
					cmsSession, cmsObjectNode, 
					serverPath, fmDeps, 
					cmsObjectNode.isDamAsset());
			}
			
			CQConnectorUtil.WriteStringToLog(
				"  {updateContentOfNode} Set FM_DEPENDENTS Property", 
				serverPath, 
				true);
			
			// WebDAV case
			if (ignoreLockTokens == false)
			{
				CQConnectorUtil.WriteStringToLog(
					"  {updateContentOfNode} WebDav case", 
					serverPath, 
					true);
				
				// With tokens the node is unlocked before the upload; the released token is
				// recorded so RemoveToken drops it from the stored list afterwards.
				if (unlockNode(cmsSession, serverPath, 
						token, ignoreLockTokens))
				{
					if (ignoreLockTokens == false)
					{
						CQNodeToken.GetNodeTokenList().add(
							new CQNodeToken(serverPath, token, userId, localFile));
					}
				}
				else if (!CQConnectorUtil.IsLockUnLockMenuDisabled())
				{
					return false;
				}

				if (!checkinSingleNode(cmsSession, cmsObjectNode, 
					serverPath, localFile, versionName))
				{
					return false;
				}
				
				m_newNodePathSet.add(serverPath);
			}
			// Http case
			else
			{
				CQConnectorUtil.WriteStringToLog(
					"  {updateContentOfNode} HTTP case", 
					serverPath, 
					true);
					
				// Without tokens the order is reversed: upload first, unlock afterwards.
				if (!checkinSingleNode(cmsSession, cmsObjectNode, 
					serverPath, localFile, versionName))
				{
					return false;
				}
				
				m_newNodePathSet.add(serverPath);

				if (unlockNode(cmsSession, serverPath, 
						token, ignoreLockTokens))
				{
					if (ignoreLockTokens == false)
					{
						CQNodeToken.GetNodeTokenList().add(
							new CQNodeToken(serverPath, token, userId, localFile));
					}
				}
				else if (!CQConnectorUtil.IsLockUnLockMenuDisabled())
				{
					return false;
				}
			}
			
			return true;
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(getStackTrace(e));

			CQConnectorInterface.SetErrorMessage(e.getMessage());
			
			return false;
		}
	}
	
	
	private void getDependencyData(CQNode cmsObjectNode,
		String cmsSession, Document dtDocument,
		boolean traverseDependents, ConcurrentHashSet<Element> elems)
	{
		// Builds one node element per dependent in parallel tasks and, with traverseDependents,
		// recurses into dependents not yet counted. Elements go into the shared concurrent set for
		// the caller to append. A dependent with no node gets m_missingFileMessage as its
		// serverpath.
		final String basePath = cmsObjectNode.getPath();
		// The node is not one of its own dependents, although the API's list starts with it.
		fileAlreadyProcessed(basePath);
		
		// Counts visits per path; a path already counted is not walked again by the tasks below,
		// which stops cycles.
		if (m_nodePathMapCheckCyclicDependancyDep.containsKey(basePath))
		{
			CQConnectorUtil.WriteStringToLog(
				"{downloadNodeAndDependents}keyy is already present in the map" + basePath);
			
			m_nodePathMapCheckCyclicDependancyDep.put(basePath, 
				m_nodePathMapCheckCyclicDependancyDep.get(basePath) + 1);
			
			CQConnectorUtil.WriteStringToLog(
				"{downloadNodeAndDependents}" + 
					m_nodePathMapCheckCyclicDependancyDep.get(basePath));
		}
		else
		{
			m_nodePathMapCheckCyclicDependancyDep.put(basePath, 1);
		}

		try
		{
			List<String> deps = cmsObjectNode.getFmDependents();
			
			for(final String dep : deps)
			{
				// Local task that builds one dependent's element; it reads basePath, cmsSession,
				// dtDocument, traverseDependents and elems from the enclosing call.
				class DependencyTask extends CQTask 
        		{
    				private final String dependent ;
        			
    		        DependencyTask(final String dependent) 
    		        { 
    		        	super("DependencyTask"); 
    		        	this.dependent = dependent;
    		        }
    			    
            		
        		    @Override 
        			public void RunInternal() 
        		    {
        		    	try
        		    	{        		    	
	        		    	// Example: base "/a/b/doc.xml" and dependent "img.png" resolve to
	        		    	// "/a/b/img.png".
	        		    	String serverPath = 
	        		    		relativizeNodePath(
        					basePath.substring(0, basePath.lastIndexOf("/") + 1), 
        					this.dependent);
        					
	        		    	CQConnectorUtil.WriteStringToLog(
								"  {getDependencyData} Get Child Path", 
								serverPath);
									        			
		        			// Each dependent appears once even when several nodes list it, because
		        			// the handled-path set is shared by all tasks.
		        			if (!fileAlreadyProcessed(serverPath))
		        			{
			    				CQNode cqChildNode = new CQNode(cmsSession, null, 
			    					serverPath, cmsObjectNode.getUserID());
			    				Element elem = dtDocument.createElement("node");
			    				
			    				if (serverPath.contains("/"))
			    				{
			    					elem.setAttribute("name", 
			    						serverPath.substring(serverPath.lastIndexOf('/') + 1));
			    				}
			    				else
			    				{
			    					elem.setAttribute("name", this.dependent);
			    				}
			    				
			    				if(cqChildNode.exists())
			    				{
			    					elem.setAttribute("serverpath", serverPath);
			    				}
			    				else 
			    				{
									elem.setAttribute("serverpath", m_missingFileMessage);
			    				}	
			    				
			    				if (cqChildNode.isVersionable()) 
			    			    {
			    					elem.setAttribute("version", "Latest");
			    					
			    					CQConnectorUtil.WriteStringToLog(
										"  {getDependencyData} Get Version jcr:created", 
										serverPath);
										
			    					elem.setAttribute("createdon", cqChildNode.getCreated());
			    					
			    					CQConnectorUtil.WriteStringToLog(
										"  {getDependencyData} Get Version jcr:created", 
										serverPath, 
										true);
			    			    } 
			    			    else 
			    			    {
			    					elem.setAttribute("version", "");
			    					
			    					CQConnectorUtil.WriteStringToLog(
										"  {getDependencyData} Get Version jcr:created", 
										serverPath);
										
			    					elem.setAttribute("createdon", cqChildNode.getCreated());
			    					
			    					CQConnectorUtil.WriteStringToLog(
										"  {getDependencyData} Get Version jcr:created", 
										serverPath, 
										true);
			    			    }

			    			    if (cqChildNode.isCheckedOut()) 
			    			    {
			    					elem.setAttribute("ischeckedout", "True");
			    			    } 
			    			    else 
			    			    {
			    					elem.setAttribute("ischeckedout", "False");
			    			    }

			    			    // The file type is the text after the last dot of the dependent as
			    			    // listed.
			    			    int dotIndex = this.dependent.lastIndexOf(".");
			    			    
			    				String ext = this.dependent.substring(
			    					dotIndex+1, this.dependent.length());
			    				
			    			    if (cqChildNode.exists()) 
			    			    {
			    					elem.setAttribute("filetype", ext);
			    			    } 
			    			    else 
			    			    {
			    					elem.setAttribute("filetype", "");
			    			    }

			    			    if (cqChildNode.isCheckedOutByCurrentUser()) 
			    			    {
			    					elem.setAttribute("isCheckedOutByCurrentUser", "True");
			    			    } 
			    			    else 
			    			    {
			    					elem.setAttribute("isCheckedOutByCurrentUser", "False");
			    			    }

			    			    elem.setAttribute("isLatestVersion", "True");
			    				CQConnectorUtil.WriteStringToLog(
									"  {getDependencyData} Add Elems", 
									serverPath);
			    			    
			    				elems.add(elem);
	
			    				CQConnectorUtil.WriteStringToLog(
									"  {getDependencyData} Add Elems", 
									serverPath, 
									true);
	
			    				// A path counted before is only counted again; otherwise, with
			    				// traversal on, its own dependents are walked.
			    				if (m_nodePathMapCheckCyclicDependancyDep.containsKey(serverPath))
			    				{
			    					CQConnectorUtil.WriteStringToLog(
										"{downloadNodeAndDependents}keyy is " + 
											"already present in the map" + serverPath);
											
			    					m_nodePathMapCheckCyclicDependancyDep.put(serverPath, 
			    						m_nodePathMapCheckCyclicDependancyDep.get(serverPath) + 1);
			    					
			    					CQConnectorUtil.WriteStringToLog(
										"{downloadNodeAndDependents}" + 
											m_nodePathMapCheckCyclicDependancyDep.get(serverPath));
			    				}
			    				else if (traverseDependents)
			    				{
									// recursively get the dependency
									getDependencyData(cqChildNode, cmsSession, 
										dtDocument, traverseDependents, elems);
			    				}
		        			}
        		    	}
        		    	catch(Exception e)
        		    	{
        		    		CQConnectorUtil.WriteStackToLog(e, this.dependent);
        		    	}
        		    }
        		}
    			
    			CQConnectorInterface.ExecuteTask(
    				new DependencyTask(dep));
			}
		}
		catch(Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e);
		}
	}
	
	public boolean CutIsNotAllowedOnNode(String cmsSession, String serverPath)
	{
		try
		{
			// True when the node's folder holds a checked-out file according to
			// folderHasLockedNodes; false on errors.
			String userId = MyHttpClient.GetUserID(cmsSession);
		
			CQNode cmsNode = new CQNode(cmsSession, null, serverPath, userId);
			
			if (folderHasLockedNodes(cmsSession, cmsNode))
			{
				return true;
			}
		}
		catch(Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, serverPath);
		}
		
		return false;
	}

	
	public boolean folderHasLockedNodes(String cmsSession, CQNode cqNode)
	{
		// Runs a querybuilder search for every node below the folder, or below the parent when
		// given a file, and reports whether any hit is an existing non-folder node that is checked
		// out. On a DAM folder the search covers only main dam:Asset nodes.
		try
		{ 
			StringBuilder queryBuilder = new StringBuilder();
			String userId = MyHttpClient.GetUserID(cmsSession);
			String nodePath = cqNode.getPath();
			
			// If the specified node is not a folder, then get the parent node
			if ( IsValidFileNodeType(cqNode.getNodeType()) )
			{
				CQConnectorUtil.WriteStringToLog("{ShowResult} Get Parent", nodePath);
				CQNode parentNode = new CQNode(cmsSession, null, nodePath.substring(0, nodePath.lastIndexOf("/")), userId);
				if ( parentNode.exists() == false )
					return false;
				cqNode = parentNode;
				CQConnectorUtil.WriteStringToLog("{ShowResult} Get Parent", nodePath, true);
			}
			
			// Construct the search parameters
			queryBuilder.append("p.hitwriter=" + "full" + "&");
			
			CQConnectorUtil.WriteStringToLog("{ShowResult} Node allows DAM", nodePath);
			if ( cqNode.isDamAsset() ) {
				queryBuilder.append("mainasset=true" + "&");
				queryBuilder.append("type=" + DAM_ASSET + "&");
			}
			CQConnectorUtil.WriteStringToLog("{ShowResult} Node allows DAM", nodePath, true);
			
			queryBuilder.append("orderby=path&");
			queryBuilder.append("path=" + cqNode.getPath() + "&");
			queryBuilder.append("p.limit=-1&");
			queryBuilder.append("p.offset=0");
			
			CQConnectorUtil.WriteStringToLog("{ShowResult} Execute Query", nodePath);
			// Execute the search
			String fileName = executeQuery(cmsSession, queryBuilder);
			CQConnectorUtil.WriteStringToLog("{ShowResult} Execute Query", nodePath, true);
			
			// Check whether there are checked-out nodes in the search result
			if ( fileName == null || fileName.isEmpty() ) {
				return false;
			}
			return checkSearchResultHasCheckedOutNodes(cmsSession, fileName);
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, cqNode.getPath());
			SetErrorMessage(e.getMessage());
			return false;
		}
	}
	@SuppressWarnings("unused")
	private void getCheckoutFiles(String cmsSession, CQNode node, Document document, Element root)
	{
		// Depth-first walk over the node and all its children, appending an element for each
		// checked-out file node; errors on a branch are logged and end only that branch.
		try
		{  
			Element element = null;
			if (node == null) {
				return;
			}
			
			String nodePath = node.getPath();
			CQConnectorUtil.WriteStringToLog("  {getCheckoutFiles} Get Name", nodePath);
			String nodeName = nodePath.substring(nodePath.lastIndexOf('/') + 1);
			CQConnectorUtil.WriteStringToLog("  {getCheckoutFiles} Get Name", nodePath, true);
			// jcr:content subtrees are neither listed nor walked.
			if (nodeName.equals(JCR_CONTENT)) {
				return;
			}

			// Only file types count; a checked-out folder is walked but not listed.
			if ( node.isCheckedOut() && IsValidFileNodeType(node.getNodeType()) )
			{
				element = document.createElement("node");
				//node name
				element.setAttribute("name", nodeName);
				//full path in CQ
				element.setAttribute("serverpath", nodePath);
				//version
				if ( node.isVersionable() )
				{
					CQConnectorUtil.WriteStringToLog("  {getCheckoutFiles} Get Base Version", nodePath);
					element.setAttribute("version", "latest");
					CQConnectorUtil.WriteStringToLog("  {getCheckoutFiles} Get Base Version", nodePath, true);
				}
				else
				{
					element.setAttribute("version", "");
				}
				//Created on
				CQConnectorUtil.WriteStringToLog("  {getCheckoutFiles} Get Node Property jcr:created", nodePath);
				element.setAttribute("createdon", node.getCreated());
				CQConnectorUtil.WriteStringToLog("  {getCheckoutFiles} Get Node Property jcr:created", nodePath, true);
				//is checked out
				if ( node.isCheckedOut() )
				{
					element.setAttribute("ischeckedout", "True");
				}
				else
				{
					element.setAttribute("ischeckedout", "False");
				}
				//file type
				int index = nodeName.lastIndexOf(".");
				String ext = nodeName.substring(index + 1, nodeName.length());
				element.setAttribute("filetype", ext);
				//is checked out by current user
				if ( node.isCheckedOutByCurrentUser() )
				{
					element.setAttribute("isCheckedOutByCurrentUser", "True");
				}
				else
				{
					element.setAttribute("isCheckedOutByCurrentUser", "False");
				}
				//is latest version
				element.setAttribute("isLatestVersion", "True");
				//Add it to the result
				root.appendChild(element);
			}
			
			CQConnectorUtil.WriteStringToLog("  {getCheckoutFiles} Get Child Nodes", nodePath);
			List<String> children = node.getChildren();
			CQConnectorUtil.WriteStringToLog("  {getCheckoutFiles} Get Child Nodes", nodePath, true);
			for (String child : children)
			{
				CQNode cqChildNode = new CQNode(cmsSession, null, node.getPath() + "/" + child, node.getUserID());
				getCheckoutFiles(cmsSession, cqChildNode, document, root);
			}
		}
		
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e, node.getPath());
		}
	}
	
	
	private void RepositoryIsCQ(String session)
	{
		// Starts false, so any failure leaves the node-type helpers in plain nt:file mode.
		m_RepositoryIsCQ = false;
		
		try
		{   
			CQConnectorUtil.WriteStringToLog("  {RepositoryIsCQ} Get NodeTypeManager");
			CQNode root = new CQNode(session, null, "/", null);
			m_RepositoryIsCQ = root.supportDam();
			CQConnectorUtil.WriteStringToLog("  {RepositoryIsCQ} Get NodeTypeManager", true);
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(getStackTrace(e));
		}	
	}
	
	private boolean IsValidFileNodeType(String nodeType) 
	{
		// nt:file is always a file; dam:Asset counts only on a DAM-aware server.
		try
		{
			if (m_RepositoryIsCQ && nodeType != null)
			{				
				if (nodeType.equals(NT_FILE) || nodeType.equals(DAM_ASSET))
				{
					return true;
				}
			}
			else if (nodeType != null && nodeType.equals(NT_FILE))
			{				
				return true;
			}
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(getStackTrace(e));
		}
		return false;
	}
	public static boolean IsNodeDamAsset(String nodeType)
	{
		try
		{
			// Since only dam aware instances can have dam assets
			if (m_RepositoryIsCQ && nodeType != null && nodeType.equals(DAM_ASSET) )
			{
				return true;
			}
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(getStackTrace(e));
		}
		return false;
	}

	/**
	 * All error text lives in the shared executor, so messages added by tasks and by callers end
	 * up in one place.
	 */
	private void ResetErrorMessage() {
		m_executor.ClearTaskMessage();
	}
	
	public static void SetErrorMessage(String errMsg) {
		m_executor.AddTaskMessage(errMsg);
	}	
	
	/**
	 * Path-keyed variant: messages stored against a local base path and read back through
	 * GetErrorMessage(path).
	 */
	public static void SetErrorMessage(String errMsg, String nodeLocalPath) {
		m_executor.AddTaskMessage(errMsg, nodeLocalPath);
	}
	
	public String GetErrorMessage() {
		return m_executor.GetTaskMessage();
	}	
	
	public String GetErrorMessage(String nodeLocalPath) {
		return m_executor.GetTaskMessage(nodeLocalPath);
	}
	
	private void ClearMissingFile() {
		m_executor.ClearMissingFileList();
	}
	
	@SuppressWarnings("unused")
	private static void setListOfMissingFile(String initString) {
		m_executor.AddToMissingFileList(initString);	
	}
	
	/**
	 * Each entry ends with a newline, so GetMissingFileAlert returns one line per item; the catch
	 * retries the same add once.
	 */
	public static void AddToMissingFile(String file) {
		
		CQConnectorUtil.WriteStringToLog("  {AddToMissingFile}", file);
		
		try {		
			m_executor.AddToMissingFileList(file + "\n");		
		}
		catch (Exception e) {
			CQConnectorUtil.AlwaysWriteStringToLog(" EXCEPTION {AddToMissingFile}", file);			
			m_executor.AddToMissingFileList(file + "\n");	
		}
	}
	
	public static void AddToMissingFile(String file, String nodeLocalPath) {
		
		CQConnectorUtil.WriteStringToLog("  {AddToMissingFile}", nodeLocalPath);
		
		// Only a file: URI converts to a canonical path here; other text, such as a plain local
		// path, throws and is stored as given.
		try {			
			File vFile = new File(new URI(file));			
			m_executor.AddToMissingFileList(vFile.getCanonicalPath() + "\n", nodeLocalPath);	
		}
		catch (Exception e) {
			CQConnectorUtil.WriteStringToLog(" EXCEPTION {AddToMissingFile}", nodeLocalPath);
			m_executor.AddToMissingFileList(file + "\n", nodeLocalPath);	
		}
	}
	
	public boolean IsMissingFileListEmpty() {
		return m_executor.IsMissingFileListEmpty();
	}
	
	public boolean IsMissingFileListEmpty(String nodeLocalPath) {
		return m_executor.IsMissingFileListEmpty(nodeLocalPath);
	}
	
	public String GetMissingFileAlert() {
		return m_executor.GetMissingFileList();
	}
	
	public String GetMissingFileAlert(String nodeLocalPath) {
		return m_executor.GetMissingFileList(nodeLocalPath);
	}
	
	/**
	 * Reads the search preference XML, fills the label-to-MIME maps for file types and tags, and
	 * writes a summary document listing each label with include="false" to appDataPrefFile. False
	 * when the file is missing, a section fails or anything throws; the summary is written only
	 * when every section succeeded.
	 */
	private boolean readPreference(String prefFileName, String appDataPrefFile)
	{
		try
		{
			File prefFile = new File(prefFileName);
			boolean status = true;
			if ( prefFile.exists() )
			{
				// This builder only creates the empty output document.
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			     
			    // create root element
			    m_document = documentBuilder.newDocument();
			    Element root = m_document.createElement("AdvanceSearch");
			    m_document.appendChild(root);
			    m_element = m_document.createElement("FileTypes");
			    root.appendChild(m_element);
			    
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities or DTDs
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(prefFile);
				// Every section is read even after one fails; status remembers any failure.
				status = (readSection(doc, "FmDocuments", m_SearchFileTypeFmDocumentsMap) == false) ? false : status;
				status = (readSection(doc, "Images", m_SearchFileTypeImagesMap) == false) ? false : status;
				status = (readSection(doc, "Documents", m_SearchFileTypeDocumentsMap) == false) ? false : status;
				status = (readSection(doc, "Multimedia", m_SearchFileTypeMultimediaMap) == false) ? false : status;
				
				// m_element switches to the Tags section, so the following readSection calls add
				// their entries there.
				m_element = m_document.createElement("Tags");
			    root.appendChild(m_element);
			    
				status = (readSection(doc, "Business", m_SearchTagBusinessMap) == false) ? false : status;
				status = (readSection(doc, "Industry", m_SearchTagIndustryMap) == false) ? false : status;
				status = (readSection(doc, "Lifestyle", m_SearchTagLifeStyleMap) == false) ? false : status;
				status = (readSection(doc, "Nature", m_SearchTagNatureMap) == false) ? false : status;
				status = (readSection(doc, "Vectors", m_SearchTagVectorsMap) == false) ? false : status;
				
				m_element = null;
				if ( status == true )
				{
					 //setup and then trigger the transformation
				    TransformerFactory transfac = TransformerFactory.newInstance();
				    Transformer trans = transfac.newTransformer();
				    trans.setOutputProperty(OutputKeys.ENCODING, "utf-8");
				    trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
				    trans.setOutputProperty(OutputKeys.INDENT, "yes");
				    trans.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
				    trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
				    DOMSource source = new DOMSource(m_document);
				    File xmlFile = new File(appDataPrefFile);
				    StreamResult result = new StreamResult(xmlFile);
				    trans.transform(source, result);
				}
			}
			else
			{
				return false;
			}
			return status;
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(getStackTrace(e));
			return false;
		}
	}
	
	/**
	 * Appends one group value per MIME type in each section element's mimetypes attribute.
	 * Example: group 1, m_prefix 3 and mimetypes "a/b, c/d" append
	 * "1_group.property.3_value=a/b&1_group.property.4_value=c/d&".
	 */
	private void readOtherSection(Document doc, String section, HashMap<String, String> map, StringBuilder queryString, int group_prefix)
	{
		try
		{
			NodeList nList = doc.getElementsByTagName(section);
			
			for (int count = 0; count < nList.getLength(); count++) 
			{ 
				Node nNode = nList.item(count); 
				if (nNode.getNodeType() == Node.ELEMENT_NODE)
				{
					Element elem = (Element) nNode;
					String mimeType = elem.getAttribute("mimetypes");
					String[] labels = mimeType.split(",");
					for (int i = 0; i < labels.length; i++)
					{
						String label = labels[i];		    
				    	queryString.append(group_prefix + "_group.property." + m_prefix++ + "_value=" + label.trim() + "&");	
					}
				}
			}
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(getStackTrace(e));
		}
	}
	/**
	 * Preference variant: for each child element with both mimetypes and label, stores label to
	 * mimetypes in map and adds an Entry element to the current output section. m_element must
	 * already point at a section element.
	 */
	private boolean readSection(Document doc, String section, HashMap<String, String> map)
	{
		try
		{
			NodeList nList = doc.getElementsByTagName(section);
			Element element = m_document.createElement(section);
			m_element.appendChild(element);
			
			for (int count = 0; count < nList.getLength(); count++) 
			{ 
				Node nNode = nList.item(count); 
				for (Node child = nNode.getFirstChild(); child != null; child = child.getNextSibling())
				{
				    if (child.getNodeType() == Node.ELEMENT_NODE)
				    {
						Element elem = (Element) child;
						String name = elem.getAttribute("mimetypes");		
						String label = elem.getAttribute("label");
						if ( !name.isEmpty() && !label.isEmpty() )
						{
							Element childElem = m_document.createElement("Entry");
							childElem.setAttribute("label", label);
							childElem.setAttribute("include", "false");
							element.appendChild(childElem);
							map.put(label, name);	
						}
				    }
				}
			}
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(getStackTrace(e));
			return false;
		}		

		return true;
	}
	
	/**
	 * Adds a daterange predicate on jcr:content/jcr:lastModified for each DateModified element.
	 * Example: index 0 with from F and to T appends
	 * "0_daterange.property=jcr:content/jcr:lastModified&0_daterange.lowerBound=F&0_daterange.upperBound=T&".
	 */
	private void readDateBetweenSection(Document doc, StringBuilder queryBuilder, int index)
	{
		try
		{
			NodeList nList = doc.getElementsByTagName("DateModified");
			for (int count = 0; count < nList.getLength(); count++) 
			{ 
				Node nNode = nList.item(count); 
				if (nNode.getNodeType() == Node.ELEMENT_NODE)
				{
					Element elem = (Element) nNode;
					String from = elem.getAttribute("from");		
					String to = elem.getAttribute("to");
					queryBuilder.append(index + "_daterange.property=" + JCR_CONTENT + "/jcr:lastModified&");
					queryBuilder.append(index + "_daterange.lowerBound=" + from + "&");
					queryBuilder.append(index + "_daterange.upperBound=" + to + "&");
				}
			}
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(getStackTrace(e));
		}			
	}
	/**
	 * Builds two OR groups: file types on jcr:content/metadata/dc:format under index, then tags on
	 * jcr:content/metadata/cq:tags under index + 1.
	 */
	private void readSearchTypeAndTagSection(Document doc, StringBuilder queryString, int index)
	{
		try
		{
			// Each search numbers its file-type values from 1.
			m_prefix = 1;
			readSection(doc, "FmDocuments", m_SearchFileTypeFmDocumentsMap, queryString, index);
			readSection(doc, "Images", m_SearchFileTypeImagesMap, queryString, index);
			readSection(doc, "Multimedia", m_SearchFileTypeMultimediaMap, queryString, index);
			readSection(doc, "Documents", m_SearchFileTypeDocumentsMap, queryString, index);
			readOtherSection(doc, "Others", m_SearchFileTypeOthersMap, queryString, index);
			queryString.append(index + "_group.property=" + JCR_CONTENT + "/metadata/dc:format&");
			queryString.append(index + "_group.p.or=true&");
			
			// Example: buildQuery passes 1, so file types use 1_group and tags use 2_group.
			++index;
			m_prefix = 1;
			readSection(doc, "Business", m_SearchTagBusinessMap, queryString, index);
			readSection(doc, "Industry", m_SearchTagIndustryMap, queryString, index);
			readSection(doc, "Lifestyle", m_SearchTagLifeStyleMap, queryString, index);
			readSection(doc, "Nature", m_SearchTagNatureMap, queryString, index);
			readSection(doc, "Vectors", m_SearchTagVectorsMap, queryString, index);
			readOtherSection(doc, "OtherTags", m_SearchTagOtherMap, queryString, index);
			
			queryString.append(index + "_group.property=" + JCR_CONTENT + "/metadata/cq:tags&");
			queryString.append(index + "_group.p.or=true&");
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(getStackTrace(e));
		}		
	}
	
	/**
	 * Appends prefix=value from the first matching element's attribute, or prefix= when there is
	 * none. Example: <FullText label="x"/> gives "fulltext=x&".
	 */
	private void readNodeAttribute(Document doc, String nodeName, String queryPrefix, String attribute, StringBuilder queryBuilder)
	{
		try
		{
			String value;
			NodeList nList = doc.getElementsByTagName(nodeName);
			if ( nList.getLength() > 0 )
			{
				value = ((Element)nList.item(0)).getAttribute(attribute);
				queryBuilder.append(queryPrefix + "=" + value + "&");
			}
			else
			{
				queryBuilder.append(queryPrefix + "=" + "&");
			}
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(getStackTrace(e));
		}			
	}
	
	/**
	 * Query variant: for each element whose label is a key of map, appends one group value per
	 * MIME type stored for that label; labels the preference file did not define add nothing.
	 */
	private void readSection(Document doc, String section, HashMap<String, String> map, StringBuilder queryString, int group_prefix)
	{
		try
		{
			NodeList nList = doc.getElementsByTagName(section);
			
			for (int count = 0; count < nList.getLength(); count++) 
			{ 
				Node nNode = nList.item(count); 
				for (Node child = nNode.getFirstChild(); child != null; child = child.getNextSibling())
				{
				    if (child.getNodeType() == Node.ELEMENT_NODE)
				    {
						Element elem = (Element) child;
						String label = elem.getAttribute("label");
						if ( !label.isEmpty() && map.containsKey(label) )
						{
							String[] mimetypes = map.get(label).split(","); 
							for (int i = 0; i < mimetypes.length; i++)
							{
								String mimetype = mimetypes[i];	
							    queryString.append(group_prefix + "_group.property." + m_prefix++ + "_value=" + mimetype.trim() + "&");	
							}
						}							
				    }
				}
			}
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(getStackTrace(e));
		}		
	}
	
	/**
	 * Builds the querybuilder string: fixed DAM asset predicates, full text and path from the
	 * query XML, a date range as group 0, the type and tag groups, and unlimited paging. Null when
	 * the file is missing or parsing fails.
	 */
	private StringBuilder buildQuery(String queryFile)
	{
		try
		{
			File qFile = new File(queryFile);
			if ( qFile.exists() == false  )
			{
				return null;
			}
			
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(qFile);

			StringBuilder queryBuilder = new StringBuilder();
			int index=0;
			
			queryBuilder.append("p.hitwriter=" + "full" + "&");
			queryBuilder.append("mainasset=true" + "&");
			queryBuilder.append("type=" + DAM_ASSET + "&");
			
			readNodeAttribute(doc, "FullText", "fulltext", "label", queryBuilder);
			readNodeAttribute(doc, "Path", "path", "path", queryBuilder);
			queryBuilder.append("orderby=path&");
			
			// The post-increment passes 0 to the date range and leaves 1 for the type groups.
			readDateBetweenSection(doc, queryBuilder, index++);
			readSearchTypeAndTagSection(doc, queryBuilder, index);
		    
			queryBuilder.append("p.limit=-1&");
			queryBuilder.append("p.offset=0");
			
			return queryBuilder;
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e);
			return null;
		}
				
	}
	
	/**
	 * Writes the querybuilder response to searchResult.json under the TEMP directory, using the
	 * platform's separator. The fixed name means each call overwrites the previous result. Returns
	 * that path, or null when the request fails or throws.
	 */
	private String executeQuery(String cmsSession, StringBuilder queryBuilder)
	{
		try
		{
			String tempFile = System.getenv("TEMP") + File.separator + "searchResult.json";
			CQConnectorUtil.WriteStringToLog("  {executeQuery} Get Node Content");
			if ( (MyHttpClient.GetNodeContent(cmsSession, "/bin/querybuilder.json?" + queryBuilder.toString(), tempFile)) == false )
			{
				CQConnectorUtil.WriteStringToLog("  {executeQuery} Get Node Content", true);
				return null;
			}
			CQConnectorUtil.WriteStringToLog("  {executeQuery} Get Node Content", true);
			return tempFile;
		}
		catch (Exception e)
		{
			CQConnectorUtil.WriteStackToLog(e);
			return null;
		}
	}


	/**
	 * Reads the saved querybuilder JSON and returns true at the first hit that exists, is not a
	 * folder and is checked out; false when total is 0 or on error.
	 */
	private boolean checkSearchResultHasCheckedOutNodes(String cmsSession, String jsonName)
	{
		try {
			JSONParser parser = new JSONParser();
			String str = this.readJsonFile(jsonName);
			Object obj = parser.parse(str);      
			JSONObject jsonObject = (JSONObject) obj;
			long iCount = (Long) jsonObject.get("total");
			if (iCount <= 0) {
				return false;
			}
			String user = MyHttpClient.GetUserID(cmsSession);

			// loop array
			JSONArray hits = (JSONArray) jsonObject.get("hits");
			Iterator<Object> iterator = hits.iterator();
			while (iterator.hasNext()) {
                JSONObject hit = (JSONObject) iterator.next();
                String name = (String)hit.get("jcr:path");

                CQNode node = new CQNode(cmsSession, null, name, user);
				if (node.exists() && !this.nodeIsFolder(cmsSession, node) && node.isCheckedOut()) {
					return true;
				}
			}
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
		}
		return false;
	}

	/**
	 * Turns saved querybuilder hits into an XML file with one node element per distinct existing
	 * non-folder path and returns its temp path; null when total is zero or on error. A result
	 * made only of folders still gives a file with an empty root.
	 */
	private String createSearchResult(String cmsSession, String jsonName)
	{
		HashSet<String>  seenPaths = new HashSet<String>(); 
		try {

			// read json
			JSONParser parser = new JSONParser();
			String str = this.readJsonFile(jsonName);
			Object obj = parser.parse(str);      
			JSONObject jsonObject = (JSONObject) obj;
			long iCount = (Long) jsonObject.get("total");
			if (iCount <= 0) {
				return null;
			}

			// create xml
			File resultFile = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			org.w3c.dom.Document doc = db.newDocument();
			Element rootElement = doc.createElement("root");
			doc.appendChild(rootElement);
			Element nodeElement = null;
            String user = MyHttpClient.GetUserID(cmsSession);

			// loop array
			JSONArray hits = (JSONArray) jsonObject.get("hits");
			Iterator<Object> iterator = hits.iterator();
			while (iterator.hasNext()) {
                JSONObject hit = (JSONObject) iterator.next();
                String name = (String)hit.get("jcr:path");
                CQNode node = new CQNode(cmsSession, null, name, user);
				// seenPaths.add also drops duplicate paths, so each existing non-folder node appears
				// once in the result.
				if (node.exists() && !this.nodeIsFolder(cmsSession, node) && seenPaths.add(name)) {

					CQConnectorUtil.WriteStringToLog("  {createSearchResult} Get Path", name);
					String path = node.getPath();
					CQConnectorUtil.WriteStringToLog("  {createSearchResult} Get Path", name, true);
					CQConnectorUtil.WriteStringToLog("  {createSearchResult} Get Name", name);
					String sName = node.getName();
					CQConnectorUtil.WriteStringToLog("  {createSearchResult} Get Name", name , true);

					nodeElement = doc.createElement("node");
					nodeElement.setAttribute("name", sName); //nodeName
					nodeElement.setAttribute("serverpath", path); //nodeRemotePath

					if (node.isVersionable()) {
						CQConnectorUtil.WriteStringToLog("  {createSearchResult} Get Base Version", name);
						nodeElement.setAttribute("version", "latest"); // nodeVersion
						CQConnectorUtil.WriteStringToLog("  {createSearchResult} Get Base Version", name, true);
					} else {
						nodeElement.setAttribute("version", ""); // nodeVersion
					}

					CQConnectorUtil.WriteStringToLog("  {createSearchResult} Get jcr:created", name);
					nodeElement.setAttribute("createdon", node.getCreated());
					CQConnectorUtil.WriteStringToLog("  {createSearchResult} Get jcr:created", name , true);

					if (node.isCheckedOut()) {
						nodeElement.setAttribute("ischeckedout", "True");
					} else {
						nodeElement.setAttribute("ischeckedout", "False");
					}

					// The file type is the text after the last dot of the node name; a name
					// without a dot gives the whole name.
					int i = sName.lastIndexOf(".");
					String ext = sName.substring(i + 1, sName.length());
					nodeElement.setAttribute("filetype", ext); 

					if (node.isCheckedOutByCurrentUser()) {
						nodeElement.setAttribute("isCheckedOutByCurrentUser", "True"); 
					} else {
						nodeElement.setAttribute("isCheckedOutByCurrentUser", "False"); 
					}
					// latest version always on search version
					nodeElement.setAttribute("isLatestVersion", "True"); 

					rootElement.appendChild(nodeElement);
				}
			}
			TransformerFactory transfac = TransformerFactory.newInstance();
			Transformer trans = transfac.newTransformer();
			trans.setOutputProperty(OutputKeys.ENCODING, "utf-8");
			trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			trans.setOutputProperty(OutputKeys.INDENT, "yes");

			// write xml tree to a temp file
			trans.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
			trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			DOMSource source = new DOMSource(doc);
			resultFile = new File(this.generateUniqueXmlFileName(System.getenv("TEMP")));
			StreamResult result = new StreamResult(resultFile);
			trans.transform(source, result);

			return resultFile.toString();
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
		}
		return null;
	}

	/**
	 * Looks for the user's preferences node in order: the path stored for the session, then three
	 * layouts under /home/users/ built from the first one, two and three letters of the user id.
	 * Example for user "abcd": /home/users/a/abcd, then /home/users/a/ab/abcd, then
	 * /home/users/a/ab/abc/abcd, each followed by /preferences. Null if none exists.
	 */
	private static CQNode userPrefNode(String cmsSession, String user)
	{
        try {
            String locPrefNode = m_SessionUserPrefNodeMap.get(cmsSession);
            if (locPrefNode != null) {
                CQNode prefNode = new CQNode(cmsSession, null, locPrefNode + "/" + COMMON_PREFERENCE_FILE, user);
                if (prefNode.exists()) {
                    return prefNode;
                }
            }
            {
                // An empty user id throws at charAt, and the catch then gives null.
                CQNode prefNode = new CQNode(cmsSession, null, USER_AREA_FOLDER + user.charAt(0) + "/" + user + "/" + COMMON_PREFERENCE_FILE, user);
                if (prefNode.exists()) {
                    return prefNode;
                }
            }
            if (user.length() > 2) {
                CQNode prefNode = new CQNode(cmsSession, null, USER_AREA_FOLDER + user.charAt(0) + "/" + user.charAt(0) + user.charAt(1) + "/" + user + "/" + COMMON_PREFERENCE_FILE, user);
                if (prefNode.exists()) {
                    return prefNode;
                }
            }
            if (user.length() > 3) {
                CQNode prefNode = new CQNode(cmsSession, null, USER_AREA_FOLDER + user.charAt(0) + "/" + user.charAt(0) + user.charAt(1) + "/" + user.charAt(0) + user.charAt(1) + user.charAt(2) + "/" + user + "/" + COMMON_PREFERENCE_FILE, user);
                if (prefNode.exists()) {
                    return prefNode;
                }
            }
        } catch (Exception e) {
        	CQConnectorUtil.WriteStackToLog(e);
        }
        return null;
    }

	/**
	 * Returns the stored token entries for the user: those on the user's own preference node when
	 * it holds any, otherwise the entries read from the everyone group's preferences for this user
	 * id; null on error.
	 */
	public static List<String> getLockTokenInfo(final String cmsSession, final String userId) {
		try {
			CQNode prefNode = CQConnectorInterface.userPrefNode(cmsSession, userId);
			CQConnectorUtil.WriteStringToLog("Get User Lock TOKEN preference", userId);
			if (prefNode != null && prefNode.exists() && !prefNode.getFmPreference().isEmpty()) {
				return prefNode.getFmPreference();
			} else {
				CQConnectorUtil.WriteStringToLog("Get Everyone Lock TOKEN preference");
				return MyHttpClient.GetGroupPreferenceNodeInfo(cmsSession, COMMON_EVERYONE_FOLDER + "/" + COMMON_PREFERENCE_FILE + "/" + userId + ".1.json", userId);
			}
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
		}
		return null;
    }

	/**
	 * Writes the whole list back: to the user's preference node when one is found, otherwise to
	 * the everyone group's preferences node under the user id.
	 */
	private static void setLockTokenInfo(String cmsSession, String userId , List<String>lockTokenList) {
		try {
			CQNode prefNode = userPrefNode(cmsSession, userId);
			CQConnectorUtil.WriteStringToLog("Set Lock TOKEN preference");
			if (prefNode == null || !prefNode.exists()) {
				prefNode = new CQNode(cmsSession, null, COMMON_EVERYONE_FOLDER + "/" + COMMON_PREFERENCE_FILE, userId);
				MyHttpClient.SetUserFMPreferenceInfo (cmsSession, prefNode.getPath(), userId, lockTokenList);
			}
			else
			{
				MyHttpClient.SetUserFMPreferenceInfo(cmsSession, prefNode.getPath(), lockTokenList);
			}
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e);
		}
	}

	private static List<String>readTokenInfo(String cmsSession, String user) {
		return getLockTokenInfo(cmsSession, user);
	}

	/**
	 * Drops from the stored list each entry whose path and token match a token released in this
	 * operation, then writes the list back. Example: released ("/a/x.xml", T1) removes
	 * "/a/x.xml::T1::1000" but keeps "/a/x.xml::T2::1000".
	 */
	private void RemoveToken(String cmsSession, String user) {
		try {
			ConcurrentHashSet<CQNodeToken> lockTokenList = CQNodeToken.GetNodeTokenList();
			if (lockTokenList.isEmpty()) {
				return;
			}
			List<String> tokenInfos = getLockTokenInfo(cmsSession, user);
			if (tokenInfos == null) {
				return;
			}
			for (CQNodeToken nodeToken:lockTokenList) {
				for (int i=0; i<tokenInfos.size(); i++) {
					String localPath = tokenInfos.get(i).substring(0, tokenInfos.get(i).indexOf("::"));
					String lockToken = nodeToken.getLockToken();
					if (localPath.equals(nodeToken.getNodePath())) {
						String tokenInfo = tokenInfos.get(i);
						int sepPos = tokenInfo.indexOf("::");
						String nodeLockToken = tokenInfo.substring(sepPos + 2);
						int sepPos2 = nodeLockToken.lastIndexOf("::");
						if (sepPos2 != -1) {
							nodeLockToken = nodeLockToken.substring(0, sepPos2); 
						}
						if (nodeLockToken.equals(lockToken)) { 
							// The break right after the removal keeps the index loop valid; at
							// most one entry is removed per released token.
							tokenInfos.remove(i);
							break;
						}						
					}
				}
			}
			CQConnectorInterface.setLockTokenInfo(cmsSession, user, tokenInfos);
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(CQConnectorInterface.getStackTrace(e));
		}	
	}

	/**
	 * Returns the token part of the first entry for the path. Example: "/a/x.xml::T1::1000" gives
	 * "T1", and an entry with only "/a/x.xml::T1" gives "T1" too; a null list or no match gives
	 * null.
	 */
	private static String getTokenInfoFromList(String cmsSession, String localPath, List<String> tokenInfos) {
		if (tokenInfos == null) {
			return null;
		}
		for (int i=0; i<tokenInfos.size(); i++) {
			String tokenInfo = tokenInfos.get(i);
			int pos = tokenInfo.indexOf("::");
			String absPath = tokenInfo.substring(0, pos);
			if (absPath.equals(localPath)) {
				tokenInfo = tokenInfo.substring(pos + 2);
				int sepPos = tokenInfo.lastIndexOf("::");
				if (sepPos != -1) {
					return tokenInfo.substring(0, sepPos); 
				}
				return tokenInfo;				
			}
		}
		return null;
	}

	private static String getTokenInfo(String cmsSession, String localPath, String user) {
		List<String> tokenInfos = CQConnectorInterface.readTokenInfo(cmsSession, user);
		return CQConnectorInterface.getTokenInfoFromList(cmsSession, localPath, tokenInfos);
	}

	/**
	 * Returns the time after the last "::" of the entry for the path. Example:
	 * "/a/x.xml::T1::1000" gives 1000; an entry without a time, a missing entry or a null list
	 * gives 0.
	 */
	private long getCreationTimeInfo(String cmsSession, String localPath, List<String>tokenInfos) {
		if (tokenInfos == null) {
			return 0;
		}
		for (int i=0; i<tokenInfos.size(); i++) {
			String tokenInfo = tokenInfos.get(i);
			int pos = tokenInfo.indexOf("::");
			String absPath = tokenInfo.substring(0, pos);
			if (absPath.equals(localPath)) {
				tokenInfo = tokenInfo.substring(pos + 2);
				int sepPos = tokenInfo.lastIndexOf("::");
				if (sepPos != -1) {
					tokenInfo = tokenInfo.substring(sepPos + 2); 
					long fileTime = Long.parseLong(tokenInfo, 10);
					return fileTime;
				}
				return 0;			
			}
		}
		return 0;
	}

	/**
	 * Merges this operation's tokens into the stored list: an entry for the same path is
	 * overwritten, otherwise a new "path::token::time" entry is added. The time is the local
	 * file's modification time, or the token's recorded time when the file is missing. The list is
	 * then written back in one call.
	 */
	private void WriteTokenInfo(String cmsSession,String user) {
		try {
		ConcurrentHashSet<CQNodeToken> lockTokenList = CQNodeToken.GetNodeTokenList();
		if (lockTokenList.isEmpty()) {
			return;
		}
		List<String> tokenInfos = getLockTokenInfo(cmsSession, user);
		if (tokenInfos == null) {
			tokenInfos = new ArrayList<String>();	
		}
		for (CQNodeToken nodeToken:lockTokenList) {
			boolean bFound = false;	
			File nodeFile = new File(nodeToken.getFilePath());
			long fileModTime=0;
			if (nodeFile.exists()) {
				fileModTime = nodeFile.lastModified();
			} else {
				fileModTime = nodeToken.getFileModTime();
			}
			for (int i=0; i<tokenInfos.size(); i++) {
				// Empty entries are skipped because they hold no "::" to split on.
				if (tokenInfos.get(i).isEmpty() || tokenInfos.get(i).equals("")) {
					continue;
				}
				String localPath = tokenInfos.get(i).substring(0, tokenInfos.get(i).indexOf("::"));
				if (localPath.equals(nodeToken.getNodePath())) {
					tokenInfos.set(i, nodeToken.getNodePath() + "::" + nodeToken.getLockToken() +
					"::" +  fileModTime);	
					bFound = true;
				}
			}
			if (!bFound) {
				String nodeTokenValue = nodeToken.getNodePath() + "::" + nodeToken.getLockToken() + 
						"::" + fileModTime; 
				tokenInfos.add(nodeTokenValue);	
			}
		}
		CQConnectorInterface.setLockTokenInfo(cmsSession,user,tokenInfos);
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(CQConnectorInterface.getStackTrace(e));
		}		
	}

	/**
	 * A null or empty folder list turns the DAM-folder restriction off, while the flag still
	 * decides whether filtering runs.
	 */
	public void SetShowDamFilesOnly(boolean bValue, String folders) {
		m_ShowDamFilesOnly = bValue;
		m_DamFolders = folders != null && !folders.isEmpty() ? folders.split(",") : null;
	}

	public void SetSortChildren(boolean bValue) {
		m_SortChildren = bValue;	
	}

	private boolean showDamFileOnly() {
		return m_ShowDamFilesOnly;
	}

	/**
	 * Only the last extension is dropped when bSkipExtension is set, so "a.b.xml" is checked as
	 * "a.b" and still needs '.' allowed. Example with checks on and allowed "-_": "doc-1.xml"
	 * passes, while "doc 1.xml" fails on the space.
	 */
	private static boolean checkIfNodeNameIsValid(String nodeName, boolean bSkipExtension) {	
		String checkNodeName = nodeName;
		if (bSkipExtension && nodeName.contains(".")) {
			int pos = nodeName.lastIndexOf(".");
			checkNodeName = nodeName.substring(0, pos);
		}
		if (m_iAllowedChar > 1 && (m_iAllowedChar & 0x01) != 0x01) {
			if ((m_iAllowedChar & 0x02) == 0x02) {	//Check reserved chars
				for (int i = 0; i < checkNodeName.length(); i++) {
					char data = checkNodeName.charAt(i);
					//Check regular character
					if ((data >= 'a' && data <= 'z') || (data >= 'A' && data <= 'Z') || (data >= '0' && data <= '9')) {
						continue;
					}
					if (m_allowedChars != null && !m_allowedChars.isEmpty()) {
						boolean bFound = false;
						for (int j = 0; j < m_allowedChars.length(); j++) {
							if (data == m_allowedChars.charAt(j)) {
								bFound = true;
								break;
							}
						}
						if (!bFound) {
							return false;
						}
					} else {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Sets both inputs of checkIfNodeNameIsValid; they affect CRXAddFolder and every later upload.
	 */
	public void SetAllowedChar(int iAllowedChar, String allowedChars) {
		m_iAllowedChar = iAllowedChar;
		m_allowedChars = allowedChars;
	}

	/**
	 * True when no internal error was recorded since the last reset; each operation's
	 * ClearOperationState sets the count back to 0.
	 */
	public boolean GetNodeInternalErrorStatus() {
		return m_executor.GetInternalError() == 0;
	}

	public boolean GetNodeInternalErrorStatus(String path) {
		return m_executor.GetInternalError(path) == 0;
	}

	/**
	 * A node passes when it is a folder type or a file, and, if DAM folders are configured, when
	 * one of them contains its path or is contained in it by plain text matching. Example: folder
	 * "/content/dam" passes "/content" and "/content/dam/x" but not "/content/other".
	 */
	private boolean isDamFolder(String path, String type, boolean bSysUpdateEnabled) {
		boolean bStatus = true;
		try {
			if (type == null || (!type.equals(SLING_FOLDER) && !type.equals(SLING_ORDERED_FOLDER) &&
					!type.equals(NT_FOLDER) && !bSysUpdateEnabled)) {
				bStatus = false;
			}
			if (bStatus && m_DamFolders != null && m_DamFolders.length > 0) {
				boolean bDamFolder = false;
				for (int i=0;i<m_DamFolders.length;i++) {
					String folder = m_DamFolders[i].trim();
					if (folder.length() > path.length() && folder.contains(path) || 
							folder.length() <= path.length() && path.contains(folder)) {
						bDamFolder = true;
						continue;
					}
				}
				if (!bDamFolder) {
					bStatus = false;
				}
			}
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(CQConnectorInterface.getStackTrace(e));
		}
		return bStatus;
	}

	/**
	 * When useLock is true no lock is taken and null comes back; NodeTryCheckout passes the
	 * lock-menu-disabled flag here.
	 */
	private static String lockNode(String cmsSession, String nodePath, String user, boolean useLock, boolean bIgnoreTokens) {
		if (useLock) {
			return null;
		}
		return CQConnectorInterface.lockNode(cmsSession, nodePath, user, bIgnoreTokens);
	}

 	/**
 	 * With tokens, a null or empty reply is a failure and becomes null; with tokens ignored, any
 	 * non-null reply, even an empty one, counts as locked.
 	 */
 	private static String lockNode(String cmsSession, String nodePath, String user, boolean bIgnoreTokens) {
		CQConnectorUtil.WriteStringToLog("lockNode : Trying to lock node", nodePath);
		String lockToken = MyHttpClient.LockNode(cmsSession, nodePath, user, bIgnoreTokens);
		CQConnectorUtil.WriteStringToLog("lockNode :: " + lockToken);
		if (bIgnoreTokens == false) {
			if (lockToken==null || lockToken.isEmpty()) {
				CQConnectorUtil.AlwaysWriteStringToLog("Lock Failed", nodePath);
				lockToken = null;
			} else {
				CQConnectorUtil.WriteStringToLog("Lock Succeded with token: " + lockToken, nodePath);
			} 
		} else {
			if (lockToken==null) {
				CQConnectorUtil.WriteStringToLog("Lock Failed", nodePath);
				lockToken = null;
			} else {
				CQConnectorUtil.WriteStringToLog("Lock Succeded without token", nodePath);
			}
		}
		return lockToken;
	}

	private static void nodeInternalError() {
		CQConnectorInterface.m_executor.InternalError();
	}

	private static void nodeInternalError(String nodeLocalPath) {
		CQConnectorInterface.m_executor.InternalError(nodeLocalPath);
	}

	private void setInternalError(int value) {
		m_executor.SetInternalError(value);
	}

	private void clearCountMap() {
		m_executor.ClearCountMap();
	}

 	private static boolean checkPermission(String cmsSession, String nodePath, String type) {
 		return true;
	}

	/**
	 * Queues mix:versionable and mix:lockable for the new node's jcr:mixinTypes; the values reach
	 * the server in the later updateProperties call.
	 */
	private static void addLockingMixinsToPropertyMap(String cmsSession, String nodePath) {
		ArrayList<String> arrayList = new ArrayList<String>();
		arrayList.add(CQConnectorInterface.MIX_VERSIONABLE);
		arrayList.add(CQConnectorInterface.MIX_LOCKABLE);
		CQConnectorUtil.WriteStringToLog("addLockingMixinsToPropertyMap :: " + nodePath + " " + CQConnectorUtil.ArrayListToString(arrayList));
		CQConnectorInterface.m_propertyMap.put(nodePath + "/jcr:mixinTypes", arrayList);				
	}

	/**
	 * Asks the server to update the node's mixins so it can be locked; false on failure or
	 * exception.
	 */
	private static boolean enableLocking(String cmsSession, String nodePath) {
		try {
			CQConnectorUtil.WriteStringToLog("enableLocking :: Update mixing");
			if (!MyHttpClient.UpdateMixinProperties(cmsSession, nodePath)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, nodePath);
		}
		return false;
	}

	/**
	 * The four folder types count as folders; a node whose type cannot be read counts as not a
	 * folder.
	 */
	private boolean nodeIsFolder(String cmsSession, CQNode node) {
		try {
			String type = node.getNodeType();
			if (type.equals("rep:AuthorizableFolder") || type.equals(NT_FOLDER) || 
					type.equals(SLING_FOLDER) || type.equals(SLING_ORDERED_FOLDER)) {
				return true;
			}
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(CQConnectorInterface.getStackTrace(e));
		}
		return false;
	}

    
    public void SetNodeIsLockedMsg(String msg){
    	CQConnectorUtil.SetNodeIsLockedMessage(msg);
    }
  

    /**
     * Returns the first existing node element whose name sorts after the new name ignoring case,
     * so inserting before it keeps the list ordered. Example: existing "a" and "c" with new "B"
     * give the "c" element; null when sorting is off or no name sorts later.
     */
    private Element findNodeToInsertBefore(Element root, String name)
    {
    	try
    	{
    		
    		if (!m_SortChildren)
    		{
    			return null;
    		}
    		NodeList nodeList = root.getElementsByTagName("node");
    		
    		for (int count = 0; count < nodeList.getLength(); count++)
    		{
    			Element elem =(Element) nodeList.item(count);
    			String nodeName = elem.getAttributes().getNamedItem("name").getNodeValue();
    			
    			if (nodeName.compareToIgnoreCase(name) > 0)
    				return elem;    			
    		}  		
    		return null;
    	}
    	catch (Exception e)
    	{
    		CQConnectorUtil.WriteStackToLog(e);
    	}
    	
    	return null;
    }
    /**
     * Reads the whole file as UTF-8 text; on error the stream is closed quietly and null is
     * returned.
     */
    private String readJsonFile(String fileName)
    {
    	FileInputStream fis = null;
    	try
    	{
    		fis = new FileInputStream(fileName);
    		InputStreamReader in = new InputStreamReader(fis, "UTF-8");
    		StringWriter writer = new StringWriter();
    		IOUtils.copy(in, writer);    
    		fis.close();
    		return writer.toString();
    	}
    	catch (Exception e)
    	{
    		CQConnectorUtil.WriteStackToLog(CQConnectorInterface.getStackTrace(e));
    		IOUtils.closeQuietly(fis);
    		return null;
    	}
    }

    /**
     * Inner task that locks one node unless the current user already holds it, then, with
     * checkoutWithDependents, calls checkoutFiles on each existing dependent, which queues further
     * checkout tasks. Dependents that do not exist and nodes held by others go to the missing-file
     * list.
     */
    private class CQCheckoutTask extends CQTask
    {
      private final String cmsSession;
      private final CQNode node;
      private final boolean isNodeDamAsset;
      private final boolean ignoreLockTokens;
      private final String filePath;
      private final boolean curDirIsViewOnly;
      private final boolean checkoutWithDependents;

      CQCheckoutTask(String cmsSession, CQNode node, boolean isNodeDamAsset, String filePath, boolean curDirIsViewOnly, boolean downloadSuccess, boolean checkoutWithDependents, boolean ignoreLockTokens)
      {
        super("Checkout");
        this.cmsSession = cmsSession;
        this.node = node;
        this.isNodeDamAsset = isNodeDamAsset;
        this.filePath = filePath;
        this.curDirIsViewOnly = curDirIsViewOnly;
        this.checkoutWithDependents = checkoutWithDependents;
        this.ignoreLockTokens = ignoreLockTokens;
      }

      public void RunInternal()
      {
        try
        {
          String nodePath = this.node.getPath();
          // A node this user already holds is not locked again, but its dependents are still
          // walked.
          if (!this.node.isCheckedOutByCurrentUser()) {
            if (this.node.isCheckedOut()) {
              CQConnectorInterface.AddToMissingFile("File is already checked out by other user: " + nodePath);
              return;
            }
            if (!NodeTryCheckout(this.cmsSession, this.node, nodePath, this.isNodeDamAsset, this.node.getUserID(), this.filePath, this.ignoreLockTokens)) {
              return;
            }
          }
          if (!this.checkoutWithDependents)
            return;
          // Marks the in-memory node as held by this user; the server state was set by the lock
          // above.
          this.node.setCheckedOutByCurrentUser(true);

          List<String> dependents = this.node.getFmDependents();

          // Dependents from the API are used as absolute paths; the others are resolved against
          // the node's own folder.
          if (dependents != null) {
            // Dependent names are resolved against the node's parent folder, keeping the trailing
            // slash: "/a/b/doc.xml" plus "img.png" gives "/a/b/img.png". Dependents from the API
            // are already absolute paths.
            String parentNodePath = nodePath.substring(0, nodePath.lastIndexOf("/") + 1);
            Iterator<String> iterator = dependents.iterator();
            String userId = this.node.getUserID();
            while (iterator.hasNext()) {
              String depPath = (this.node.isUsedApiForDependents() ? "" : parentNodePath) + iterator.next();

              CQNode cqChildNode = new CQNode(this.cmsSession, null, depPath, userId);
              CQConnectorUtil.WriteStringToLog("  {downloadNodeAndDependents} Get Path", depPath);

              String absDepPath;
              // The node's own path is used when it exists, so a dependent is claimed under the
              // same path form as other callers use.
              if (cqChildNode.exists())
                absDepPath = cqChildNode.getPath();
              else {
                absDepPath = depPath;
              }
              CQConnectorUtil.WriteStringToLog("  {downloadNodeAndDependents} Get Path", depPath, true);

              if (!cqChildNode.exists())
              {
                CQConnectorInterface.AddToMissingFile(absDepPath);
              }
              else
              {
                CQNode newNode = new CQNode(this.cmsSession, null, absDepPath, userId);
                // Recursion goes through checkoutFiles, whose handled-path check stops a dependent
                // from being checked out twice and ends cycles.
                CQConnectorInterface.this.checkoutFiles(this.cmsSession, newNode, absDepPath, this.curDirIsViewOnly,
                    userId, this.checkoutWithDependents, this.ignoreLockTokens, true);
              }
            }
          }
        }
        catch (Exception e) {
          CQConnectorUtil.WriteStackToLog(CQConnectorInterface.getStackTrace(e));
          CQConnectorInterface.SetErrorMessage(e.getMessage());
        }
      }
    }

    /**
     * Must run before ExecuteTask; each operation pairs it with exitExecutor.
     */
    public void initExecutor()
      {
        m_executor.initCQExecutor();
      }

    /**
     * Waits in two stages: first polls every 10 ms until the shared running-task count reaches
     * zero, then shuts the executor down and waits for termination in 5-second steps. Interrupts
     * are ignored, so the wait simply continues.
     */
    public void exitExecutor()
    {
      while (CQTask.getConcurrentTasks().get() > 0) {
        try {
          Thread.sleep(10L);
        } catch (InterruptedException e) {
        }
      }
      m_executor.shutdown();
      while (!m_executor.isTerminated())
        try {
          m_executor.awaitTermination(5L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
    }

    public void SetLogging(boolean value)
    {
      CQConnectorUtil.m_enableLogging = value;
    }
    
  /**
   * Example: 0 gives 1, 250 gives 100, and 8 stays 8.
   */
  public void SetMaxThreads(int value)
  {
    CQConnectorUtil.WriteStackToLog("SETTING MAX THREADS VALUE TO: " + value);
	if (value < 1)
		MYTHREADS = 1;
	else if (value > 100)
		MYTHREADS = 100;
	else
		MYTHREADS = value;
  }


    /**
     * Renders the full stack trace as text for log lines.
     */
    public static String getStackTrace(Throwable t)
    {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      t.printStackTrace(pw);
      return sw.toString();
    }

    /**
     * Returns the paths touched by the last operation, each also logged; null if the copy fails.
     */
    public static String[] GetNewNodeSetAsStringList()
  {
    String[] arrayString = null;
    try {
      arrayString = new String[m_newNodePathSet.size()];
      arrayString = m_newNodePathSet.toArray(arrayString);
      for (String s : arrayString)
        CQConnectorUtil.WriteStringToLog("GetNewNodeSetAsStringList: " + s + " ");
    }
    catch (Exception e)
    {
      CQConnectorUtil.WriteStackToLog(e);
      SetErrorMessage(e.getMessage());
    }
    return arrayString;
  }
    
    public void SetNodeNameHasInvalidCharsMsg(String msg){
    	CQConnectorUtil.SetNodeNameHasInvalidCharsMsg(msg);
    }

    /**
     * Returns the first dependent path whose listed name contains depNodeName and that does not
     * exist on the server, resolved against the node's folder; null when none qualifies.
     */
    public String CQGetMissingNodePath(String cmsSession, String nodePath, String depNodeName)
    {
      CQNode node = new CQNode(cmsSession, null, nodePath, MyHttpClient.GetUserID(cmsSession));

      for (String nodeName : node.getFmDependents()) {
        if (nodeName.contains(depNodeName))
        {
          String depNodePath = relativizeNodePath(nodePath.substring(0, nodePath.lastIndexOf("/") + 1), nodeName);
          if (!MyHttpClient.PathExists(cmsSession, depNodePath))
          {
            return depNodePath;
          }
        }
      }

      return null;
    }

    public boolean IsNodeIsCheckedOutByCurrentUser(String cmsSession, String nodePath)
    {
      CQConnectorUtil.WriteStringToLog("{IsNodeIsCheckedOutByCurrentUser} " + cmsSession + " " + nodePath);

      CQNode node = new CQNode(cmsSession, null, nodePath, MyHttpClient.GetUserID(cmsSession));

      CQConnectorUtil.WriteStringToLog("{IsNodeIsCheckedOutByCurrentUser} node" + node.getPath() + " is checkout value " + node.isCheckedOutByCurrentUser());

      return node.isCheckedOutByCurrentUser();
    }

    public boolean IsNodeIsCheckedOut(String cmsSession, String nodePath)
    {
      CQConnectorUtil.WriteStringToLog("{IsNodeIsCheckedOut} " + cmsSession + " " + nodePath);

      CQNode node = new CQNode(cmsSession, null, nodePath, MyHttpClient.GetUserID(cmsSession));

      CQConnectorUtil.WriteStringToLog("{IsNodeIsCheckedOut} node" + node.getPath() + " is checkout value " + node.isCheckedOut());

      return node.isCheckedOut();
    }

    public void SetMissingFileMessage(String message)
    {
      m_missingFileMessage = message;
    }

    public void SetExplicitLockUnlockMenus(boolean value)
  {
    CQConnectorUtil.m_enableExplicitLockUnlockMenus = value;
  }
  /**
   * Explicit lock from the caller: clears the in-memory token list, locks the node and, with
   * tokens in use, stores the token against nodePath, which also serves as its file path, then
   * writes the stored list back.
   */
  public boolean LockNode(String cmsSession, String nodePath)
  {
      try {
          CQConnectorUtil.WriteStringToLog("LockNode :: Customisation" + cmsSession + " " + nodePath);
          CQNodeToken.ClearNodeTokenList();
    	String userId = MyHttpClient.GetUserID(cmsSession);
    	boolean ignoreLockTokens = CQShouldIgnoreLockTokens(cmsSession, nodePath);
        String lockToken = lockNode(cmsSession, nodePath, userId, ignoreLockTokens);
	    CQConnectorUtil.WriteStringToLog("LockNode :: lockToken " + lockToken);
	    if (lockToken == null)
	      	return false;
  	    if (!ignoreLockTokens) {
		    appendLockToken(nodePath, lockToken, userId, nodePath);
			WriteTokenInfo(cmsSession, userId);
  	    }
      	return true;
      } catch (Exception e) {
        CQConnectorUtil.WriteStackToLog(e, nodePath);
        SetErrorMessage(e.getMessage());
      }
      return false;
  }
  /**
   * Explicit unlock: with tokens, the stored token for nodePath is required, and after unlocking
   * it is removed from the stored list; with tokens ignored the server unlock runs directly. On
   * success the local copy at m_currentDir plus nodePath is made read-only.
   */
  public boolean UnlockNode(String cmsSession, String nodePath)
  {
      try {
      	CQConnectorUtil.WriteStringToLog("UnlockNode :: nodePath " + nodePath);
      	CQNodeToken.ClearNodeTokenList();
  	    String userId = MyHttpClient.GetUserID(cmsSession);
  	    boolean ignoreLockTokens = CQShouldIgnoreLockTokens(cmsSession, nodePath);
  	    List<String> tokens = !ignoreLockTokens ? getLockTokenInfo(cmsSession, userId) : new ArrayList<String>();
  	    CQConnectorUtil.WriteStringToLog("UnlockNode :: tokens " + CQConnectorUtil.ListToString(tokens));
  	    String token = null;
  	    if (!ignoreLockTokens) {
	  	    token = getTokenInfoFromList(cmsSession, nodePath, tokens);
		    CQConnectorUtil.WriteStringToLog("UnlockNode :: getTokenInfoFromList " + token);
		    if (token == null)
		    	return false;
	  	    if (!unlockNode(cmsSession, nodePath, token, ignoreLockTokens))
	  	    	return false;
	        CQNodeToken.GetNodeTokenList().add(new CQNodeToken(nodePath, token, userId, 0L));
		    CQConnectorUtil.makeLocalFileReadOnly(m_currentDir + nodePath);
	  	    CQConnectorUtil.WriteStringToLog("UnlockNode :: makeLocalFileReadOnly " + m_currentDir + nodePath);
    	    RemoveToken(cmsSession, userId);
		    return true;
  	    }
	    else {
	    	if (!unlockNode(cmsSession, nodePath, token, ignoreLockTokens))
		    	return false;
	    }
  	    CQConnectorUtil.WriteStringToLog("UnlockNode :: makeLocalFileReadOnly " + m_currentDir + nodePath);
	    CQConnectorUtil.makeLocalFileReadOnly(m_currentDir + nodePath);
	    
	    return true;
      } catch (Exception e) {
        CQConnectorUtil.WriteStackToLog(e, nodePath);
        SetErrorMessage(e.getMessage());
      }
      return false;
  }
  
  
  
  /**
   * Strips the working directory prefix and turns backslashes into '/'. Example on Windows: base
   * "C:\w" and "C:\w\c\a.xml" give "/c/a.xml"; a path outside the base only has its separators
   * converted.
   */
  public String CQNodeGetServerPathFromLocalPath(String cmsSession, String localpath)
  {
      try
      {
          CQConnectorUtil.WriteStringToLog("CQNodeGetServerPathFromLocalPath: " + cmsSession+" "+ localpath);
          String basepath = CQConnectorUtil.getWorkingApplicationDir(cmsSession).getAbsolutePath();
          CQConnectorUtil.WriteStringToLog("CQNodeGetServerPathFromLocalPath: " + basepath);

          if (localpath.length()> basepath.length())
          {
              localpath = localpath.startsWith(basepath) ? localpath.substring(basepath.length()) : localpath;
          }
          CQConnectorUtil.WriteStringToLog("CQNodeGetServerPathFromLocalPath: Got local path " + localpath);
          localpath=localpath.replace('\\', '/');
          CQConnectorUtil.WriteStringToLog("CQNodeGetServerPathFromLocalPath: Returning local path " + localpath);
          return localpath;
          
      }
      catch (Exception ex)
      {
          CQConnectorUtil.WriteStackToLog(ex,localpath);
          CQConnectorInterface.SetErrorMessage(ex.getMessage());
          return null;
      }
      
  }

  
    public String CQNodeGetLocalFilePath(String cmsSession, String nodePath) {
    	// Builds a local path from the working directory and the server path, with every slash
    	// turned into the platform's separator.
    	return (CQConnectorUtil.getWorkingApplicationDir(cmsSession) + nodePath).replace('/', File.separatorChar);
    }
    
    /**
     * Same formula as CQNodeGetLocalFilePath, built on the view-only directory.
     */
    public String CQNodeGetLocalFilePathViewOnly(String cmsSession, String nodePath) {
    	return (CQConnectorUtil.getViewOnlyApplicationDir(cmsSession) + nodePath).replace('/', File.separatorChar);
    }
    
    
    /**
     * These comment calls need a path inside the session's user area; getCmsFilePathFromFilePath
     * gives empty text otherwise, and the call is skipped with a default result.
     */
    public String CQGetReviewComments(String cmsSession, String filePath) {
    	String relativePath = getCmsFilePathFromFilePath(cmsSession, filePath);
	    if (relativePath.length() != 0)
	        return MyHttpClient.GetReviewComments(cmsSession, relativePath);
	    return "";
    }
    
    /**
     * Empty input gives empty text without a server call.
     */
    public String CQConvertUUIDToAbsolutePath(String cmsSession, String uuidPath) {
	    if (uuidPath.length() != 0)
	        return MyHttpClient.ConvertUUIDToAbsolutePath(cmsSession, uuidPath);
	    return "";
    }
    
    public boolean CQStartReviewComments(String cmsSession, String filePath) {
    	String relativePath = getCmsFilePathFromFilePath(cmsSession, filePath);
	    if (relativePath.length() != 0)
	        return MyHttpClient.StartReviewComments(cmsSession, relativePath);
	    return false;
    }

    public boolean CQAddReviewComment(String cmsSession, String filePath, String comment) {
    	String relativePath = getCmsFilePathFromFilePath(cmsSession, filePath);
	    if (relativePath.length() != 0)
	        return MyHttpClient.AddReviewComment(cmsSession, relativePath, comment);
	    return false;
    }

    public boolean CQAddReviewReply(String cmsSession, String filePath, String commentId, String reply) {
    	String relativePath = getCmsFilePathFromFilePath(cmsSession, filePath);
        if (relativePath.length() != 0)
            return MyHttpClient.AddReviewReply(cmsSession, relativePath, commentId, reply);
        return false;
    }
    
    public List <String> CQGetSearchResults(String cmsSession, String path, String query) {
        return MyHttpClient.GetSearchResults(cmsSession, path, query);
    }
    
    public int CQIsUnderReview(String cmsSession, String filePath) {
    	String relativePath = getCmsFilePathFromFilePath(cmsSession, filePath);
        if (relativePath.length() != 0)
            return MyHttpClient.IsUnderReview(cmsSession, relativePath);
        return 0;
    }
    
    public boolean CQCommentStatusChange(String cmsSession, String filePath, String commentId, String status) {
    	String relativePath = getCmsFilePathFromFilePath(cmsSession, filePath);
        if (relativePath.length() != 0)
            return MyHttpClient.CommentStatusChange(cmsSession, relativePath, commentId, status);
        return false;
    }
      
    public String CQGetServerURL(String cmsSession) {
    	return MyHttpClient.GetServerURL(cmsSession);
    }
    
    /**
     * Asks the server once per session and caches the answer, true or false, in a shared map.
     */
    public static boolean CQIsCustomPackageInstalled(String cmsSession) {
    	HashMap <String, Boolean> map = CQConnectorUtil.m_sessionCustomPackageInstalledMap;
		if (map.containsKey(cmsSession))
			return map.get(cmsSession);
		boolean isInstalled = MyHttpClient.IsCustomPackageInstalled(cmsSession);
		map.put(cmsSession, isInstalled);
		return isInstalled;
    }
    
    /**
     * Compares dotted version strings numerically part by part. Example: "1.10" against "1.9"
     * gives 1, "1.2" against "1.2.1" gives -1, and equal strings give 0.
     */
    private static int versionCompare(String str1, String str2) {
	    String[] vals1 = str1.split("\\.");
	    String[] vals2 = str2.split("\\.");
	    int i = 0;
	    while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
	      i++;
	    }
	    if (i < vals1.length && i < vals2.length) {
	        int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
	        return Integer.signum(diff);
	    }
	    return Integer.signum(vals1.length - vals2.length);
    }
    
    /**
     * Only a true answer is cached per session; a false answer is asked again on every call, so it
     * can turn true later.
     */
    public boolean CQShouldIgnoreLockTokens(String cmsSession, String path) {
    	HashMap <String, Boolean> map = CQConnectorUtil.m_sessionIgnoreLockTokensMap;
		if (map.containsKey(cmsSession))
			return map.get(cmsSession);
		boolean ignore = MyHttpClient.IsVersionAPIPackageInstalled(cmsSession, path);
		if (ignore)
			map.put(cmsSession, ignore);
		return ignore;
    }
    
    
    private String getCmsFilePathFromFilePath(String cmsSession, String filePath){
    	if (filePath.startsWith(CQConnectorUtil.m_sessionUserAreaList.get(cmsSession))) {
    		String relativePath = filePath.substring(CQConnectorUtil.m_sessionUserAreaList.get(cmsSession).length());	    
    	if (relativePath.length() != 0) {
	        relativePath = relativePath.replace('\\', '/');
	        String[] folders = relativePath.split("/");
	        relativePath = "";
	        // the first two path segments are skipped
	        for (int i = 2; i < folders.length; i++) {
	          
	          relativePath += "/";
	          relativePath += folders[i];
	  	      }
		  	      
		  return relativePath;
		    }
    	}
    	return "";
    }

  
    /**
     * The no-argument form returns the default user area, not a session's working directory.
     */
    public String GetCQApplicationDataDir()
    {
      CQConnectorUtil.WriteStringToLog("GetDefaultUserArea" + CQConnectorUtil.GetDefaultUserArea());
      return CQConnectorUtil.GetDefaultUserArea();
    }

    /**
     * Settings are passed on only when type and server are both non-empty; a null port becomes
     * "80".
     */
    public void SetupProxySettings(String proxyType, String server, String port)
    {
      try {
        CQConnectorUtil.AlwaysWriteStringToLog("================================================================STARTING SESSION ================================================================================================");
        CQConnectorUtil.AlwaysWriteStringToLog("SetupProxySettings");
        CQConnectorUtil.AlwaysWriteStringToLog(proxyType);
        CQConnectorUtil.AlwaysWriteStringToLog(server);
        CQConnectorUtil.AlwaysWriteStringToLog(port);

        if ((proxyType == null) || (server == null)) {
          CQConnectorUtil.AlwaysWriteStringToLog("proxyType or server is null");
          return;
        }
        if ((proxyType.length() == 0) || (server.length() == 0)) {
          CQConnectorUtil.AlwaysWriteStringToLog("proxyType or server length =0");

          return;
        }
        if (port == null) {
          CQConnectorUtil.AlwaysWriteStringToLog("checking port");

          port = "80";
        }

        CQConnectorUtil.AlwaysWriteStringToLog("SetupProxySettings");

        CQConnectorUtil.AlwaysWriteStringToLog("proxyType  " + proxyType);
        CQConnectorUtil.AlwaysWriteStringToLog("server " + server);
        CQConnectorUtil.AlwaysWriteStringToLog("port " + port);

        MyHttpClient.SetProxyInfo(proxyType, server, port);
      } catch (Exception e) {
        CQConnectorUtil.WriteStackToLog(e);
      }
    }

    /**
     * Names the file from the GMT time text with spaces and colons removed plus the current
     * milliseconds, and loops until a name that does not exist yet is found; the file itself is
     * not created here.
     */
    private String generateUniqueXmlFileName(String directory)
    {
      boolean success = false;
      String filename = "";
      while (!success) {
        long millis = System.currentTimeMillis();
        String datetime = new Date().toGMTString();
        datetime = datetime.replace(" ", "");
        datetime = datetime.replace(":", "");

        filename = directory + File.separator + datetime + "_" + millis + ".xml";
        CQConnectorUtil.WriteStringToLog(filename);
        File file = new File(filename);
        if (!file.exists()) {
          success = true;
        }
      }

      return filename;
    }
}
