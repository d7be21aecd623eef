/*
 * Wraps one repository node given by a path and loads its metadata lazily: the first call to most
 * getters runs ensureInit, which fetches the path plus ".1.json" through
 * MyHttpClient.GetMetaDataInfoAsString and parses it into fields once. parseJson fills lock,
 * checkout, type, version and mixin fields and appends to the children, dependents and preference
 * lists. It then combines an owner and status lookup, made only when
 * CQConnectorInterface.CQIsCustomPackageInstalled is true, with the node type to decide whether
 * the node is checked out and by whom. forceInit clears the lists and fetches again, and a fetch
 * that returns nothing or throws marks the node as not existing.
 */
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.io.FilenameUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CQNode {

	private Node node;
	private boolean isCheckedOut;
	private boolean isCheckedOutByCurrentUser;
	/**
	 * Set by ensureInit after the first fetch even when it failed, so a failed fetch is not
	 * retried until forceInit is called.
	 */
	private boolean init;
	private boolean lockable;
	private boolean versionable;
	private List<String> fmDependents;
	private List<String> children;
	private String lockOwner;
	private String userId;
	private String nodeType;
	private final String cmsSession;
	
	private String nodePath;
	
	private String created;
	private String lastModified;
	private boolean exist;
	private List<String> fmPreference;
	private boolean isDam;
	
	private String baseVersion;
	private String versionHistory;
	private String uuid;
	private String comment;
	/**
	 * True when fmDependents came from CheckandGetFMDependants rather than from the node's own
	 * JSON.
	 */
	private boolean usedApiForDependents;
	/**
	 * When false, parseJson makes no dependents lookup and leaves fmDependents empty.
	 */
	private boolean updateDependants;
	/**
	 * Built from the fmUuid value in jcr:content; null when there is none.
	 */
	private String nodeUUIDName;
	

	/**
	 * Stores the arguments without fetching anything; metadata is loaded later by ensureInit, and
	 * the dependents lookup is on by default.
	 */
	public CQNode(String cmsSession, Node node, String nodePath, String userId) {
		super();
		this.cmsSession = cmsSession;
		this.node = node;
		this.updateDependants  = true;
		this.nodePath = nodePath;
		this.userId = userId;
		this.isCheckedOutByCurrentUser = false;
		this.isCheckedOut = false;
		this.lockOwner = null;
		this.usedApiForDependents = false;
		this.fmDependents = new ArrayList<String>();
		this.init = false;
		this.setLockable(false);
		this.setNodeType(null);
		this.children = new ArrayList<String>();
		this.versionable = false;
		this.setCreated(null);		
		this.exist = false;
		this.fmPreference = new ArrayList<String>();
		this.isDam = false;
		this.baseVersion = null;
		this.versionHistory = null;
		this.uuid = null;
		this.nodeUUIDName = null;
		updatePathToAbsolutePath();

	}

	/**
	 * Same as the four-argument constructor, but lets the caller turn off the dependents lookup; a
	 * null fetchDependants throws NullPointerException when it is unboxed.
	 */
	public CQNode(String cmsSession, Node node, String nodePath, String userId, Boolean fetchDependants) {
		super();
		this.cmsSession = cmsSession;
		this.node = node;
		this.updateDependants  = fetchDependants;
		this.nodePath = nodePath;
		this.userId = userId;
		this.isCheckedOutByCurrentUser = false;
		this.isCheckedOut = false;
		this.lockOwner = null;
		this.usedApiForDependents = false;
		this.fmDependents = new ArrayList<String>();
		this.init = false;
		this.setLockable(false);
		this.setNodeType(null);
		this.children = new ArrayList<String>();
		this.versionable = false;
		this.setCreated(null);		
		this.exist = false;
		this.fmPreference = new ArrayList<String>();
		this.isDam = false;
		this.baseVersion = null;
		this.versionHistory = null;
		this.uuid = null;
		this.nodeUUIDName = null;
		updatePathToAbsolutePath();

	}	
	
	/**
	 * Resolves . and .. segments, then the regex turns each backslash into a slash, so
	 * "a\\b\\..\\c" becomes "a/c". When normalize returns null, as for a path that climbs above
	 * its root, the next step throws, the exception is only logged, and nodePath is left null.
	 */
	private void updatePathToAbsolutePath()
	{
		try {
			CQConnectorUtil.WriteStringToLog("{Pre updatePathToAbsolutePath}",this.nodePath);
			this.nodePath = FilenameUtils.normalize(this.nodePath);
			this.nodePath = this.nodePath.replaceAll("\\\\", "/");
			CQConnectorUtil.WriteStringToLog("{Post updatePathToAbsolutePath}",this.nodePath); 
		} catch (Exception e) {

			CQConnectorUtil.WriteStackToLog(e);
		}	
	}

	public String getSession() {
		return this.cmsSession;
	}
	
	/**
	 * False until a fetch returns non-empty text that parses without error.
	 */
	public boolean exists()
	{
		ensureInit();
		return exist;
	}

	public boolean supportDam() {
		ensureInit();
		return isDam;
	}
	
	public String getNodeUUid() {
		return this.nodeUUIDName;
	}
	
	/**
	 * Reads only what the last parse left behind and triggers no fetch, so it is false before any
	 * getter has loaded the node.
	 */
	public boolean isUUIDBuild() {
		
		if( this.nodeUUIDName != null ) {
			return true;
		}
		return false;
	}

	/**
	 * Any failure, including a parse error or a top-level value that is not an object, sets exist
	 * to false; fields already set by a partial parseJson keep their values.
	 */
	private void getNodeInfo() {
		try {

			String result = MyHttpClient.GetMetaDataInfoAsString(this.cmsSession, nodePath + ".1.json");
			
			if (result == null || result.isEmpty()) {
				exist = false;
				return;
			}

			exist = true;

			JSONParser jsonParser = new JSONParser();
			Object object = jsonParser.parse(result);
			JSONObject jsonObject = (JSONObject) object;
			parseJson(jsonObject, nodePath);
		} catch (Exception e) {
			CQConnectorUtil.WriteStackToLog(e, nodePath);
			exist = false;
		}
	}

	/**
	 * init is not changed here, so calling this before any getter still lets the first getter
	 * fetch a second time.
	 */
	public void forceInit() {
		// A refresh starts from empty lists and no checkout by the current user, as a new node does.
		this.children.clear();
		this.fmDependents.clear();
		this.fmPreference.clear();
		this.isCheckedOutByCurrentUser = false;
		getNodeInfo();
	}

	private void ensureInit() {
		if (!init) {
			getNodeInfo();
		}
		init = true;

	}
	/**
	 * return JCR Node 
	 * @return JCR Node
	 */
	public Node getNode() {
		return this.node;
	}

	public String getPath() {
		return this.nodePath;
	}

	public String getName() {
		// Only a slash after index 0 counts, so "/a/b" gives "b", while "/a" is returned whole as
		// "/a"; no fetch is needed.
		if( nodePath.lastIndexOf("/") > 0 ) {
			return nodePath.substring(nodePath.lastIndexOf("/") + 1);
		} else {
			return nodePath;
		}
	}

	/**
	 * return true if node have check out property 
	 * @return true if node has check out property
	 */
	public boolean isCheckedOut() {
		ensureInit();
		return isCheckedOut;
	}
	
	public boolean isUsedApiForDependents() {
		ensureInit();
		return usedApiForDependents;
	}

	/**
	 * return true if node is check out by current user
	 * @return true if node is check out by current user
	 */
	public boolean isCheckedOutByCurrentUser() {
		ensureInit();
		return isCheckedOutByCurrentUser;
	}

	/**
	 * return user id of lock owner (null if node not lock)
	 * @return user id of lock owner (null if node not lock)
	 */
	public String getLockOwner() {
		ensureInit();
		return lockOwner;
	}

	/**
	 * return list of all node dependents 
	 * @return list of all node dependents 
	 */
	public List<String> getFmDependents() {
		ensureInit();
		return fmDependents;
	}

	/**
	 * A missing key gives null; a key whose value is null throws on toString, which is caught,
	 * logged and also gives null. Values that are not strings come back as their toString text, so
	 * true becomes "true".
	 */
	private String getStringProperty(JSONObject jsonObject, String property) {
		try {
			if (!jsonObject.containsKey(property)) {
				return null;
			}
			return jsonObject.get(property).toString();
		} catch (Exception e) {
			CQConnectorUtil.WriteStringToLog(e.getMessage());
			return null;
		}
	}
	
	/**
	 * Lists such as children, fmDependents and fmPreference are appended to here; forceInit
	 * clears them before it parses again.
	 */
	private void parseJson(JSONObject jsonObject, String parentNodePath) {
		this.lockOwner = getStringProperty(jsonObject, "jcr:lockOwner");
		
	
		String strCheckedOut = getStringProperty(jsonObject, "jcr:isCheckedOut");
		// A missing value, or any value other than true (case ignored), means not checked out; the
		// owner lookup and the node-type rules below can still change this.
		this.isCheckedOut =(strCheckedOut == null)? false:strCheckedOut.equalsIgnoreCase("true");

		this.nodeType = getStringProperty(jsonObject, CQConnectorInterface.JCR_PRIMARY_TYPE);
		this.setCreated(getStringProperty(jsonObject, CQConnectorInterface.JCR_CREATED));
		
		// check dam type
		String type = getStringProperty(jsonObject, CQConnectorInterface.SLING_RESOURCE_TYPE);
		// Only the exact value sling:redirect sets isDam; a missing or empty type gives false.
		this.isDam = type==null || type.isEmpty()?false:type.equals("sling:redirect");
		
		this.versionHistory = getStringProperty(jsonObject, CQConnectorInterface.JCR_VERSION_HISTORY);
		this.baseVersion = getStringProperty(jsonObject, CQConnectorInterface.JCR_BASE_VERSION);
		this.uuid = getStringProperty(jsonObject, CQConnectorInterface.JCR_UUID);
		
		
		// fmPreference
		if( jsonObject.containsKey("fmPreference")) {
			// An array adds each element cast to String; any other value adds its text unless it
			// is exactly a newline.
			Object deps = jsonObject.get("fmPreference");
			if (deps instanceof JSONArray) {
				JSONArray array = (JSONArray)deps;
				for( Object obj : array) {
					this.fmPreference.add((String)obj);
				}
			} else if (!deps.equals("\n")) {
				this.fmPreference.add(deps.toString());
			}			
		}		
				
		
		// check for mixin
		if( jsonObject.containsKey("jcr:mixinTypes")) {
			CQConnectorUtil.WriteStringToLog("Found MIXIN", parentNodePath);
			JSONArray array = (JSONArray) jsonObject.get("jcr:mixinTypes");
			if( array.contains(CQConnectorInterface.MIX_LOCKABLE)) {
				CQConnectorUtil.WriteStringToLog("Node is lockable", parentNodePath);
				setLockable(true);
			} else {
				CQConnectorUtil.WriteStringToLog("Node is NOT lockable",parentNodePath);
			}
			if( array.contains(CQConnectorInterface.MIX_VERSIONABLE)) {
				CQConnectorUtil.WriteStringToLog("Node is versionable",parentNodePath);
				versionable = true;
			} else {
				CQConnectorUtil.WriteStringToLog("Node is NOT versionable",parentNodePath);
			}
			
		} else {
			CQConnectorUtil.WriteStringToLog("Did NOT find MIXIN",parentNodePath);
		}
		
		// check in content
		if( jsonObject.containsKey("jcr:content")) {
			JSONObject jcontent = (JSONObject) jsonObject.get("jcr:content");	
			
			// Overwritten on each parse, so a jcr:content without fmUuid makes it null again.
			this.nodeUUIDName = getStringProperty(jcontent, "fmUuid");
			
			// if fmUuid exist
			if( this.isUUIDBuild() ) {
				// For a path ending in topic.XML with fmUuid abc123 this gives "/abc123.xml"; a
				// path with no extension gives "/abc123.".
				this.nodeUUIDName  = "/" + this.nodeUUIDName + "." + FilenameUtils.getExtension(nodePath).toLowerCase();
			}

			// The dependents API is asked first, and only when its flag is false is the
			// fmDependents value in jcr:content used, either as an array of strings or as one
			// value's text.
			if(updateDependants) {
			// check if fmDependents exist
			CustomPair cp = CQConnectorInterface.CheckandGetFMDependants(this.cmsSession, parentNodePath);
			boolean dependantsFound = cp.responseFlag;
			List<String> aemdeps = cp.responseList;
				if(dependantsFound) {
					this.usedApiForDependents = true;
					for (int k = 0; k < aemdeps.size(); k++) {
						this.fmDependents.add(aemdeps.get(k));
					}
				} 
				else
				{
					// not found through the API, fall back to the node's own JSON
					this.usedApiForDependents = false;
					if(jcontent.containsKey("fmDependents"))
					{
						Object deps = jcontent.get("fmDependents");
						if (deps instanceof JSONArray) {
							JSONArray array = (JSONArray) deps;
							for (Object obj : array) {
								this.fmDependents.add((String) obj);
							}
						} 
						else {
							this.fmDependents.add(deps.toString());
						}
					}
				}

			}

			
			// Read only from jcr:content; when that child is missing, lastModified keeps its
			// earlier value, which is null on a first parse.
			this.lastModified = getStringProperty(jcontent, CQConnectorInterface.JCR_LASTMODIFIED);
		}
		
		String localstrCheckedOut = CQConnectorUtil.EMPTYSTRING;
		String fileUser = CQConnectorUtil.EMPTYSTRING;
		
		// The lookup returns owner and status joined by OWNERSTATUSSEPARATOR. It is used only when
		// it splits into exactly two parts, neither equal to NULLSTRING, with an owner that is not
		// EMPTYSTRING. A status equal to FILELOCKEDSTRING then marks the node checked out with
		// that owner, overriding the JSON values.
		if(CQConnectorInterface.CQIsCustomPackageInstalled(this.cmsSession)) {
		String ownerStatus = MyHttpClient.GetOwnerAndFileStatus(this.cmsSession,parentNodePath);
		String[] values = ownerStatus.split(CQConnectorUtil.OWNERSTATUSSEPARATOR);
		if(values!=null && values.length == 2 ) {
											if(!values[0].equals(CQConnectorUtil.NULLSTRING)
													&& !values[1].equals(CQConnectorUtil.NULLSTRING)
													&& !values[0].equals(CQConnectorUtil.EMPTYSTRING)
													&& values[0]!= null && values[1]!= null )  {
												fileUser	 = values[0];
												localstrCheckedOut = values[1];
												if( localstrCheckedOut.equals(CQConnectorUtil.FILELOCKEDSTRING))
												{
													this.isCheckedOut = true;
													this.lockOwner = fileUser;
												}
											}			
		} 
		}
		
		
		// For the four asset and folder types the lock owner alone decides: any owner means
		// checked out, an owner equal to userId also means checked out by the current user, and no
		// owner clears isCheckedOut even if the JSON said true. Other types need both the checkout
		// flag and an owner equal to userId.
		if (isStringDamType(nodeType)) {
			//asset
		if (lockOwner != null) {
				if (lockOwner.equals(userId)) {
					this.isCheckedOutByCurrentUser = true;
				}
				this.isCheckedOut = true;
			}
		else
		{
			this.isCheckedOut = false;
		}
		
		} else {
			if (isCheckedOut && lockOwner != null && lockOwner.equals(userId)) {
				this.isCheckedOutByCurrentUser = true;

			}
		}
		
		// go through all the childs
		Set<Object> set = jsonObject.keySet();
		Iterator<Object> iterator = set.iterator();
		while (iterator.hasNext()) {
			Object obj = iterator.next();
			if (jsonObject.get(obj) instanceof JSONObject
					&& !obj.toString().equals("jcr:content")) {
				children.add(obj.toString());
			}
		}
	}
	
	public String getUserID() {
		return userId;
	}

	private void setLockable(boolean lockable) {
		this.lockable = lockable;
	}

	/**
	 * return true if node is lockable: node has the lockable mixin
	 * @return true if node is lockable: node has the lockable mixin
	 */
	public boolean isLockable() {
		ensureInit();
		return this.lockable;
	}
	
	/**
	 * A value set before the first getter is overwritten when ensureInit then parses; forceInit
	 * also resets this one to false.
	 */
	public void setCheckedOutByCurrentUser(boolean value)
	{
		this.isCheckedOutByCurrentUser = value;
	}
	
	public void setCheckOut(boolean value)
	{
		this.isCheckedOut = value;
	}
	
	public void setNode(Node newNode)
	{
		this.node = newNode;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public String getNodeType() {
		ensureInit();
		return nodeType;
	}

	/**
	 * Uses the parsed type string when there is one; otherwise it asks the JCR node, then its
	 * parent, whether either matches one of the four types. A null node or any
	 * RepositoryException, including one from asking a root node for its parent, gives false.
	 */
	public boolean isDamAsset() {
		ensureInit();
		if (this.nodeType == null) {
			if (this.node == null ) {
				CQConnectorUtil.AlwaysWriteStringToLog("!!! Node is NULL !!!", this.nodePath);
				return false;
			}
			try {
				if (isNodeDamType(this.node)) {
					return true;
				}
			} catch (RepositoryException e1) {
				CQConnectorUtil.AlwaysWriteStringToLog("!!! COULD NOT DETERMINE NODE TYPE !!!", this.nodePath);
				return false;
			}
			try {
				Node parent = node.getParent();
				if (parent == null) {
					return false;
				}
				if (!isNodeDamType(parent)) {
					return false;
				}
				return true;
			} catch (RepositoryException e) {
				CQConnectorUtil.AlwaysWriteStringToLog("!!! COULD NOT DETERMINE NODE TYPE !!!", this.nodePath);
				return false;
			}
		} else {
			return isStringDamType(this.nodeType);
		}
	}

	/**
	 * Matches any of DAM_ASSET, SLING_ORDERED_FOLDER, SLING_FOLDER and NT_FOLDER, including
	 * subtypes as isNodeType reports them.
	 */
	private boolean isNodeDamType(Node node) throws RepositoryException {
		if (!node.isNodeType(CQConnectorInterface.DAM_ASSET)
				&& !node.isNodeType(CQConnectorInterface.SLING_ORDERED_FOLDER)
				&& !node.isNodeType(CQConnectorInterface.SLING_FOLDER)
				&& !node.isNodeType(CQConnectorInterface.NT_FOLDER)) {
			return false;
		}
		return true;
	}

	/**
	 * String form of isNodeDamType: the comparison ignores case and has no subtype check, and a
	 * null string throws.
	 */
	private boolean isStringDamType(String str) {
		if (!str.equalsIgnoreCase(CQConnectorInterface.DAM_ASSET)
				&& !str.equalsIgnoreCase(CQConnectorInterface.SLING_ORDERED_FOLDER)
				&& !str.equalsIgnoreCase(CQConnectorInterface.SLING_FOLDER)
				&& !str.equalsIgnoreCase(CQConnectorInterface.NT_FOLDER)) {
			return false;
		}
		return true;
	}

	/**
	 * return true if node has a child with the given name
	 * @return true if node has a child with the given name
	 */
	public boolean hasNode(String folderName) {
		ensureInit();
		// Compares exact child names from the parse, so case matters.
		Iterator<String> iterator = getChildren().iterator();
		while( iterator.hasNext() ) {
			if( iterator.next().equals(folderName)) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isVersionable() {
		ensureInit();
		return versionable;
	}
	
	/**
	 * Returns the stored list itself, so hasNode sees changes a caller makes to it, and forceInit
	 * clears it.
	 */
	public List<String> getChildren() {
		ensureInit();
		return children;
	}
	
	public void setCreated(String created) {
		this.created = created;
	}

	/**
	 * return created date
	 * @return created date
	 */
	public String getCreated() {
		ensureInit();
		return created;
	}

	/**
	 * return last modified date (current date if it can not be parsed)
	 * @return last modified date
	 */
	public Date getLastModified() {
		ensureInit();
		// The pattern expects a day name, month name, day, year, time, then a literal GMT and
		// zone. Names are English, as the repository writes them, whatever the default locale. A
		// null or unparseable value logs and returns the current time.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(
				"EEE MMM dd yyyy HH:mm:ss 'GMT'z", Locale.ENGLISH);
		try {
			Date result = dateFormatter.parse(lastModified);
			if( result != null) {
				return result;
			}						
		} catch( Exception e) {
			
		}
		CQConnectorUtil.AlwaysWriteStringToLog("!!! DATE NOT IN STANDARD FORMAT " + lastModified + "!!!", this.nodePath);
		return new Date();
	}

	/**
	 * Unlike most getters this triggers no fetch, so the list is empty until another getter or
	 * forceInit has loaded the node.
	 */
	public List<String> getFmPreference() {
		return fmPreference;
	}
	
	public String getVersionHistory() {
		ensureInit();
		return versionHistory;
	}
	
	public String getUUID() {
		ensureInit();
		return uuid;
	}
	
	public String getBaseVersion() {
		ensureInit();
		return baseVersion;
	}

	/**
	 * Set only through setComment; parsing never touches it.
	 */
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
