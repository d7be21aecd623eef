import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CQConnectorInterface 
{
	private static String NT_FILE = "nt:file";
	public static String DAM_ASSET = "dam:Asset";
	public static String JCR_CONTENT = "jcr:content";
	private static Document m_document;
	private static Element m_element;
	// Holds if the CQ repository has DAM support
	private static boolean m_RepositoryIsCQ;
	private static int m_prefix = 1;
	static HashMap<String, String> m_SearchFileTypeFmDocumentsMap = new HashMap<String, String>();
	static HashMap<String, String> m_SearchFileTypeImagesMap = new HashMap<String, String>();
	static HashMap<String, String> m_SearchFileTypeMultimediaMap = new HashMap<String, String>();
	static HashMap<String, String> m_SearchFileTypeDocumentsMap = new HashMap<String, String>();
	static HashMap<String, String> m_SearchFileTypeOthersMap = new HashMap<String, String>();
	
	
	static HashMap<String, String> m_SearchTagBusinessMap = new HashMap<String, String>();
	static HashMap<String, String> m_SearchTagIndustryMap = new HashMap<String, String>();
	static HashMap<String, String> m_SearchTagLifeStyleMap = new HashMap<String, String>();
	static HashMap<String, String> m_SearchTagNatureMap = new HashMap<String, String>();
	static HashMap<String, String> m_SearchTagVectorsMap = new HashMap<String, String>();
	static HashMap<String, String> m_SearchTagOtherMap = new HashMap<String, String>();

	
	private static CQExecutorService m_executor = new CQExecutorService();
	
	/**
	 * Reports whether any node under the folder, or under a file's parent folder, is checked out.
	 * Any exception yields false and is recorded as the task error message.
	 */
	public boolean folderHasLockedNodes(String cmsSession, CQNode cqNode)
	{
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
			// The search is limited to main dam:Asset nodes only when the folder itself is a DAM
			// asset; otherwise every node type under the path is returned.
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
			if (nodeName.equals(JCR_CONTENT)) {
				return;
			}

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
				// With no dot, the index is -1 and the whole name becomes the type, for example
				// "README" stays "README", while "a.pdf" gives "pdf".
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
		// Reset first so that a failed probe leaves the repository treated as lacking DAM support.
		// The flag is static and shared by all instances.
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
	
	/**
	 * With DAM support, both nt:file and dam:Asset count as files; without it, only nt:file does.
	 * A null type is never a file.
	 */
	private boolean IsValidFileNodeType(String nodeType) 
	{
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

	private void ResetErrorMessage() {
		m_executor.ClearTaskMessage();
	}
	
	public static void SetErrorMessage(String errMsg) {
		m_executor.AddTaskMessage(errMsg);
	}	
	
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
	
	public static void AddToMissingFile(String file) {
		
		CQConnectorUtil.WriteStringToLog("  {AddToMissingFile}", file);
		
		try {		
			m_executor.AddToMissingFileList(file);		
		}
		catch (Exception e) {
			CQConnectorUtil.AlwaysWriteStringToLog(" EXCEPTION {AddToMissingFile}", file);			
			m_executor.AddToMissingFileList(file);	
		}
	}
	
	public static void AddToMissingFile(String file, String nodeLocalPath) {
		
		CQConnectorUtil.WriteStringToLog("  {AddToMissingFile}", nodeLocalPath);
		
		try {			
			// file is expected to be a URI string. When it cannot be turned into a canonical path,
			// the raw string is stored instead. The trailing newline separates entries in the
			// alert text.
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
	 * Reads the saved search preference file and mirrors it into a new AdvanceSearch document with
	 * FileTypes and Tags groups, one element per section and one Entry per label with include set
	 * to false. The mirror is written to appDataPrefFile only when every section read succeeded.
	 * Returns false when the file is absent or on any exception.
	 */
	private boolean readPreference(String prefFileName, String appDataPrefFile)
	{
		try
		{
			File prefFile = new File(prefFileName);
			boolean status = true;
			if ( prefFile.exists() )
			{
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			     
			    // create root element
			    m_document = documentBuilder.newDocument();
			    Element root = m_document.createElement("AdvanceSearch");
			    m_document.appendChild(root);
			    m_element = null;
			    
			    m_element = m_document.createElement("FileTypes");
			    root.appendChild(m_element);
			    
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities or DTDs
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(prefFile);
				// Once status is false it stays false, but the remaining sections are still read
				// so that every map is filled.
				status = (readSection(doc, "FmDocuments", m_SearchFileTypeFmDocumentsMap) == false) ? false : status;
				status = (readSection(doc, "Images", m_SearchFileTypeImagesMap) == false) ? false : status;
				status = (readSection(doc, "Documents", m_SearchFileTypeDocumentsMap) == false) ? false : status;
				status = (readSection(doc, "Multimedia", m_SearchFileTypeMultimediaMap) == false) ? false : status;
				
				// readSection attaches each section element to m_element, so m_element must point
				// at Tags before the tag sections are read.
				m_element = null;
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
				    // Both vendor keys are set so that the indent of 2 applies whichever
				    // transformer implementation is loaded.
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
	 * Unlike readSection, the comma-separated mimetypes come straight from the section element's
	 * own attribute and do not go through the map.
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
	 * Fills the map with label to comma-separated mimetypes for each child of the section that has
	 * both attributes; children missing either attribute are skipped. A repeated label overwrites
	 * the earlier value, and entries accumulate across calls because the maps are static.
	 */
	private boolean readSection(Document doc, String section, HashMap<String, String> map)
	{
		try
		{
			NodeList nList = doc.getElementsByTagName(section);
			Element element = null;
			element = m_document.createElement(section);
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
							Element childElem = null;
							childElem = m_document.createElement("Entry");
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
	private void readSearchTypeAndTagSection(Document doc, StringBuilder queryString, int index)
	{
		try
		{
			readSection(doc, "FmDocuments", m_SearchFileTypeFmDocumentsMap, queryString, index);
			readSection(doc, "Images", m_SearchFileTypeImagesMap, queryString, index);
			readSection(doc, "Multimedia", m_SearchFileTypeMultimediaMap, queryString, index);
			readSection(doc, "Documents", m_SearchFileTypeDocumentsMap, queryString, index);
			readOtherSection(doc, "Others", m_SearchFileTypeOthersMap, queryString, index);
			queryString.append(index + "_group.property=" + JCR_CONTENT + "/metadata/dc:format&");
			queryString.append(index + "_group.p.or=true&");
			
			// The tags use the next group number, and numbering restarts at 1 so their values are
			// numbered within their own group.
			++index;
			m_prefix = 1;
			readSection(doc, "Business", m_SearchTagBusinessMap, queryString, index);
			readSection(doc, "Industry", m_SearchTagIndustryMap, queryString, index);
			readSection(doc, "LifeStyle", m_SearchTagLifeStyleMap, queryString, index);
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
	 * Only the first matching element is used. When the element is absent the parameter is still
	 * sent with an empty value, for example "fulltext=&".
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
	 * Turns each child label that was already loaded into the map into one query value per
	 * mimetype. Labels not in the map add nothing, so readPreference must run first.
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
							    // m_prefix is shared and post-incremented across all sections of
							    // one group. For example, two image mimetypes followed by one from
							    // Others give 1_group.property.1_value, .2_value and .3_value.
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
			// Group numbers are positional: 0 is the date range, 1 is file types (dc:format) and 2
			// is tags (cq:tags), each group's values combined with p.or.
			int index=0;
			
			queryBuilder.append("p.hitwriter=" + "full" + "&");
			queryBuilder.append("mainasset=true" + "&");
			queryBuilder.append("type=" + DAM_ASSET + "&");
			
			readNodeAttribute(doc, "FullText", "fulltext", "label", queryBuilder);
			readNodeAttribute(doc, "Path", "path", "path", queryBuilder);
			queryBuilder.append("orderby=path&");
			
			readDateBetweenSection(doc, queryBuilder, index++);
			readSearchTypeAndTagSection(doc, queryBuilder, index);
		    
			// A limit of -1 asks for all hits in one response, with no paging.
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
	 * Windows separator. The fixed name means each call overwrites the previous result. Returns
	 * that path, or null when the request fails or throws.
	 */
	private String executeQuery(String cmsSession, StringBuilder queryBuilder)
	{
		try
		{
			String tempFile = System.getenv("TEMP") + "\\searchResult.json";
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
}
