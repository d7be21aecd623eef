import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.jcr.Session;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.NameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Exposes repository operations as plain strings and booleans. Failures are logged, and an XML or
 * JSON result comes back as null when something goes wrong.
 */
public class CQConnectorInterface {

	/**
	 * Appended to an asset path, e.g. "/content/dam/a.jpg" becomes
	 * "/content/dam/a.jpg/jcr:content/metadata.infinity.json".
	 */
	private static String CONTENT_METADATA_JSON = "/jcr:content/metadata.infinity.json";

	static public String NT_FOLDER = "nt:folder";
	static public String NT_VERSIONHISTORY = "nt:versionHistory";
	static public String SLING_ORDERED_FOLDER = "sling:OrderedFolder";
	static public String JCR_VERSION_LABELS = "jcr:versionLabels";
	static public String JCR_VERSION_ROOT = "jcr:rootVersion";

	/**
	 * Writes an XML file listing the node itself (version "latest") followed by one entry per
	 * stored version, and returns the file path. Returns null when the node does not exist or any
	 * step throws.
	 */
	public String CRXNodeShowVersion(String cmsSession, String nodePath)
	{
		// Resets error state first, so a message set later belongs to this call only.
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
			// With no dot, lastIndexOf gives -1 and the whole name becomes the type, e.g.
			// "report.pdf" gives "pdf" but "README" gives "README".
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
			// Labels come from the custom package when it is installed; otherwise they are read
			// from the version history further down.
			if (CQIsCustomPackageInstalled(cmsSession))
			{
				versionLabels = MyHttpClient.GetAnyVersionCommentsNodePath(cmsSession, nodePath);
			}
			if (anyVersionNodePath != null)
			{
				// Walk up from the version node until the version history node is reached
				CQNode anyVersionNode;
				for (anyVersionNode = new CQNode(cmsSession, null, anyVersionNodePath, userId); anyVersionNode.exists()
						&& !anyVersionNode.getNodeType().equals(NT_VERSIONHISTORY); anyVersionNode = new CQNode(cmsSession,
						null, anyVersionNode.getPath().substring(0, anyVersionNode.getPath().lastIndexOf("/")), userId)) {}
				CQNode versionHistoryNode = anyVersionNode;
				// The history node is used only if the upward walk stopped on an existing node. If
				// the walk ran past the top, the file holds just the "latest" entry.
				if (versionHistoryNode.exists() && !versionHistoryNode.getChildren().isEmpty())
				{
					if (!CQIsCustomPackageInstalled(cmsSession))
					{
						versionLabels = getAllVersionLabels(cmsSession, versionHistoryNode);
					}
					for (String nodeName : versionHistoryNode.getChildren())
					{
						// These two children are bookkeeping nodes, not versions, so they get no
						// entry.
						if (!nodeName.equals(JCR_VERSION_LABELS) && !nodeName.equals(JCR_VERSION_ROOT))
						{
							CQNode cqVersionNode = new CQNode(cmsSession, null,
									new StringBuilder(String.valueOf(versionHistoryNode.getPath())).append("/")
									.append(nodeName).toString(), userId);
							element = document.createElement("node");
							element.setAttribute("isLatestVersion", "False");
							element.setAttribute("serverpath", rootNodePath);
							element.setAttribute("name", rootNodeName);
							element.setAttribute("version", nodeName);
							CQConnectorUtil.WriteStringToLog("{ShowVersion} Version Node Property jcr:created",
									nodePath);
							element.setAttribute("createdon", cqVersionNode.getCreated());
							CQConnectorUtil.WriteStringToLog("{ShowVersion} Version Node Property jcr:created",
									nodePath, true);
							// Checkout flags on every version row repeat the current node's state,
							// not the version's own.
							if (cqRootNode.isCheckedOut())
							{
								element.setAttribute("ischeckedout", "True");
							}
							else
							{
								element.setAttribute("ischeckedout", "False");
							}
							// Labels are matched to each version by the version node's UUID.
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
			// The same serialization settings are used by every XML-producing method here.
			TransformerFactory transfac = TransformerFactory.newInstance();
			Transformer trans = transfac.newTransformer();
			trans.setOutputProperty("encoding", "utf-8");
			trans.setOutputProperty("omit-xml-declaration", "no");
			trans.setOutputProperty("indent", "yes");
			// Both namespaced indent keys are set so that two-space indentation applies with
			// either transformer implementation. A namespaced key the implementation does not know
			// is not rejected.
			trans.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
			trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			DOMSource source = new DOMSource(document);
			// The output goes into the directory named by the TEMP environment variable. The
			// caller receives the file path, not the XML text.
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
	 * Key is true only when dependants beyond the node itself were found; value is the list as
	 * returned. Without the custom package, or for an extension not in TraverserExtension, the key
	 * is false and the list is empty.
	 */
	public static CustomPair CheckandGetFMDependants(String cmsSession, String parentNodePath)
	{
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		List<String> aemdeps = new ArrayList<>();
		boolean dependantsFound = false;
		if (CQIsCustomPackageInstalled(cmsSession))
		{
			// Lower-cased so "PDF" and "pdf" match the same entry.
			String fileext = FilenameUtils.getExtension(parentNodePath).toLowerCase();
			boolean containsext = CQConnectorUtil.TraverserExtension.contains(fileext);
			// Chooses between resolving only direct dependants and a full breadth-first traversal.
			if (CQConnectorUtil.GetResolveOneLevelDepOnOrOf())
			{
				if (containsext)
				{
					aemdeps = MyHttpClient.GetAllDependantsByBFSLevel1(cmsSession, parentNodePath);
					// A one-entry result counts as no dependants, the same as an empty one.
					if (aemdeps.size() <= 0)
					{
						dependantsFound = false;
					}
					else if (aemdeps.size() == 1)
					{
						if (aemdeps.get(0).equals(parentNodePath)) {}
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
					if (aemdeps.get(0).equals(parentNodePath)) {}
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
		cp.value = aemdeps;
		cp.key = dependantsFound;
		// The method name for the timing log is read from the first stack frame of a fresh
		// exception, which is this method.
		CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
		return cp;
	}

	/**
	 * Writes an XML file of dependency elements for the node and returns its path, or null on any
	 * exception.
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
			// Elements are gathered in a concurrent set and attached to the root only after the
			// executor has been shut down. The order of the children therefore follows set
			// iteration, not discovery order.
			ConcurrentHashSet<Element> elems = new ConcurrentHashSet<>();
			initExecutor();
			getDependencyData(cqRootNode, cmsSession, document, allDependents, elems);
			exitExecutor();
			// Clears the per-call cycle map so a later call starts without nodes seen in this one.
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
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			return null;
		}
	}

	/**
	 * Returns the path of an XML file listing checked-out files under the node, or null if the
	 * node is missing or an exception occurs.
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
	 * Runs a full-text search scoped to the node's folder and returns the result built from the
	 * query output. Returns null for null arguments, no result file, or an exception.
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
			// For a file node the search runs in its parent folder, e.g. "/content/dam/a/b.png"
			// searches "/content/dam/a".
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
			// Resulting query, e.g.
			// "p.hitwriter=full&orderby=path&path=/content/dam/a&fulltext=foo&p.limit=-1&p.offset=0".
			// A limit of -1 returns all hits.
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
	 * Returns asset metadata only for existing DAM assets; any other node, or an exception, gives
	 * null.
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
						new StringBuilder(String.valueOf(nodePath)).append(CONTENT_METADATA_JSON).toString(),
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
	 * Has no try block, so exceptions from the request reach the caller. The ".0.json" selector
	 * asks Sling for the node's own properties without children.
	 */
	public String CRXNodeShowProperties(String cmsSession, String nodePath)
	{
		CQConnectorUtil.WriteStringToLog(new StringBuilder("{CRXNodeShowProperties} nodePath ").append(nodePath)
				.toString());
		ClearOperationState();
		return MyHttpClient.GetMetaDataInfo(cmsSession,
				new StringBuilder(String.valueOf(nodePath)).append(".0.json").toString(), "nodeProperties.json");
	}

	public static Object CRXGetNode(String cmsSession, String cmsObjectPath)
	{
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		try
		{
			CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
			return null;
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

	/**
	 * Returns false both for non-assets and when the check throws.
	 */
	public boolean CQNodeSupportsDamAsset(String cmsSession, String nodePath)
	{
		CQStopWatch cqstart = CQConnectorUtil.StartTime();
		try
		{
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
	 * A non-DAM folder (ordered, plain or authorizable) is its own result. Anything else resolves
	 * to the path with its last segment removed, or to null if that node does not exist.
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
			boolean status = nodeType.equals(SLING_ORDERED_FOLDER) || nodeType.equals(NT_FOLDER)
					|| nodeType.equals("rep:AuthorizableFolder");
			CQConnectorUtil.WriteStringToLog("{GetParentNode} Get Parent", nodePath);
			if (!cqNode.isDamAsset() && status)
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

	/**
	 * Returns false both for non-assets and when the lookup throws.
	 */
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

	public boolean CQNodeRestoreVersion(Session cmsSession, String nodePath, String version)
	{
		return false;
	}

	/**
	 * Any exception is logged and reported as the path not existing.
	 */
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

}
