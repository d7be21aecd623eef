/*
 * Reads XML into lists of files with their relative dependent paths, and reads settings from the
 * preference file into shared static state. parseXML and parseFolderXML walk every "node" element,
 * taking its leading text as a file name and the text of each child element as a dependent path.
 * parseFolderXML also splits those nodes into groups keyed by a "target" attribute.
 * GetVersionFromCQPackageList pulls one version string from a package list held in memory.
 * GetCacheInitDetails and GetOauthTokenListFromCQPreferenceFile both parse
 * CQConnectorUtil.CQPREFERENCEFILE and write into CQConnectorUtil fields and the
 * CQConnectorInterface.OauthVariables map; every method logs its exceptions instead of throwing
 * them.
 */
import java.io.File;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CQXmlParser 
{	
	/**
	 * Returns one CQFileNode per "node" element, in document order and nested ones included. A
	 * file that does not exist gives an empty list, and any exception ends the walk and returns
	 * the nodes built so far.
	 */
	public static ArrayList<CQFileNode> parseXML(String xmlFile) 
	{
		ArrayList<CQFileNode> retVal = new ArrayList<CQFileNode>();
		File fXmlFile = new File(xmlFile);
		if(fXmlFile.exists())
		{
			try 
			{
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// External general and parameter entities and the external DTD are not loaded, so
				// only this file's own content is parsed.
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(fXmlFile);
				NodeList nList = doc.getElementsByTagName("node");

				for (int i = 0; i < nList.getLength(); i++) 
				{
					Node node = nList.item(i);
					// The file name is the trimmed text of the first child. If the node has no
					// children, or its first child is an element (whose node value is null), this
					// throws and the parse stops in the catch.
					String fileName = node.getFirstChild().getNodeValue().trim();
					CQConnectorUtil.WriteStringToLog("XML PARSE: New node", fileName);
					ArrayList<String> dependents = new ArrayList<String>();
					// The walk starts again from the first child, but only element children count
					// as dependents, so the leading text that gave the file name is skipped.
					for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) 
					{
					    if (child.getNodeType() == Node.ELEMENT_NODE) 
					    {
					    	// Only "%20" is decoded; every other escape survives literally,
					    	// because "%" and "+" are re-escaped before decoding. For example
					    	// "a%20b+c%41" becomes "a b+c%2541" then "a b%2bc%2541", which decodes
					    	// to "a b+c%41".
					    	String childNodeValue = child.getFirstChild().getNodeValue().trim().replaceAll("%20", " ").replaceAll("%","%25").replaceAll("\\+", "%2b");
					    	childNodeValue = URLDecoder.decode(childNodeValue, "UTF-8");
					    	File file = new File(childNodeValue);
					    	// Absolute dependent paths are logged and dropped; only paths relative
					    	// to the parent file are kept.
					    	if(file.isAbsolute())
					    	{
					    		CQConnectorUtil.WriteStringToLog("XML PARSE: Dependent not added", childNodeValue);
					    	}
					    	else
					    	{
					    		CQConnectorUtil.WriteStringToLog("XML PARSE: Dependent added", childNodeValue);
				    			// Backslashes become forward slashes, so "img\\x.png" is stored as
				    			// "img/x.png".
				    			dependents.add(childNodeValue.replace('\\', '/'));
					    	}
					    }
					}
					retVal.add(new CQFileNode(fileName, dependents));
				}
			}
			catch (Exception e) 
			{
				CQConnectorUtil.WriteStackToLog(e, xmlFile);
			}
		}
		return retVal;
	}
	
	/**
	 * Same walk as parseXML, but the nodes are grouped: a node with a non-empty "target" attribute
	 * starts a new group that includes itself. For example A(target=x), B, C(target=y), D gives
	 * [(x,[A,B]), (y,[C,D])]. A repeated target yields separate entries, and nodes before the
	 * first target are discarded.
	 */
	public static List<Map.Entry<String, ArrayList<CQFileNode>>> parseFolderXML(String xmlFile) 
	{
		List<Map.Entry<String, ArrayList<CQFileNode>>> pairList = new ArrayList<Map.Entry<String, ArrayList<CQFileNode>>>();
		File fXmlFile = new File(xmlFile);
		if(fXmlFile.exists())
		{
			try 
			{
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(fXmlFile);
				NodeList nList = doc.getElementsByTagName("node");
				ArrayList<CQFileNode> nodes = new ArrayList<CQFileNode>();
				String target = "";
				for (int i = 0; i < nList.getLength(); i++) 
				{
					Node node = nList.item(i);
					// getAttribute returns an empty string when the attribute is absent, so such a
					// node stays in the current group.
					String newtarget = ((Element) node).getAttribute("target");
					if(!newtarget.isEmpty())
					{
						// When the first target appears, target is still empty, so any nodes
						// collected before it are dropped rather than paired.
						if(!target.isEmpty() && nodes.size() != 0)
						{
							Map.Entry<String, ArrayList<CQFileNode>> pair = new AbstractMap.SimpleEntry<String, ArrayList<CQFileNode>>(target, nodes);
				        	pairList.add(pair);
						}
						target = newtarget;
						nodes = new ArrayList<CQFileNode>();
					}
					String fileName = node.getFirstChild().getNodeValue().trim();
					CQConnectorUtil.WriteStringToLog("XML PARSE: New node", fileName);
					ArrayList<String> dependents = new ArrayList<String>();
					for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) 
					{
					    if (child.getNodeType() == Node.ELEMENT_NODE) 
					    {
					    	// Unlike parseXML, "%20" is not turned into a space here. "a%20b"
					    	// becomes "a%2520b", which decodes back to "a%20b".
					    	String childNodeValue = child.getFirstChild().getNodeValue().trim().replaceAll("%","%25").replaceAll("\\+", "%2b");
					    	childNodeValue = URLDecoder.decode(childNodeValue, "UTF-8");
					    	File file = new File(childNodeValue);
					    	if(file.isAbsolute())
					    	{
					    		CQConnectorUtil.WriteStringToLog("XML PARSE: Dependent not added", childNodeValue);
					    	}
					    	else
					    	{
					    		CQConnectorUtil.WriteStringToLog("XML PARSE: Dependent added", childNodeValue);
				    			dependents.add(childNodeValue.replace('\\', '/'));
					    	}
					    }
					}
					nodes.add(new CQFileNode(fileName, dependents));
				}
				// Closes the last open group, which no later target would otherwise flush.
				if(!target.isEmpty() && nodes.size() != 0)
				{
					Map.Entry<String, ArrayList<CQFileNode>> pair = new AbstractMap.SimpleEntry<String, ArrayList<CQFileNode>>(target, nodes);
		        	pairList.add(pair);
				}
			} 
			catch (Exception e) 
			{
				// On failure, the groups already closed are returned and the open group is lost.
				CQConnectorUtil.WriteStackToLog(e, xmlFile);
			}
		}
		return pairList;
	}
	
	/**
	 * Returns the text of the first "version" element under a "package" element with the matching
	 * "group" child. It returns null when the string does not parse or nothing matches.
	 */
	public static String GetVersionFromCQPackageList (String packmgr)
	{
		try
		{
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setValidating(false);
			// the package list comes from the server, so external entities are not resolved
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// Entity references stay as nodes instead of being replaced by their text.
			domFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(packmgr));
			Document doc = builder.parse(is);
			XPathExpression xpath = XPathFactory.newInstance().newXPath().compile("//package[group='com.adobe.fmdita']/version");			
			NodeList nodeList = (NodeList)xpath.evaluate(doc,XPathConstants.NODESET);
			// With no match, item(0) is null and getTextContent throws, which falls into the catch
			// and returns null.
			Element el =(Element)nodeList.item(0);
			return el.getTextContent();
	     }
		catch (Exception e) 
		{
			CQConnectorUtil.WriteStackToLog(e);
		}
		return null;	
	}
	 
	 /**
	  * Sets CQConnectorUtil.MaxCacheCapacity, SingleLevelTTL and MultiLevelTTL from the "value"
	  * attribute of the first element of each name. A missing element leaves its field unchanged,
	  * while an empty or absent attribute sets the default shown. The TTLs are compared against
	  * epoch milliseconds by the cache.
	  */
	 public static void GetCacheInitDetails() {
		 
		  final String FilePath = CQConnectorUtil.CQPREFERENCEFILE;
		  try {
			  
			  Document doc=null;
			  DocumentBuilderFactory dbf =  DocumentBuilderFactory.newInstance();
			  dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			  dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			  dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			  DocumentBuilder db=dbf.newDocumentBuilder();
			  doc = db.parse(FilePath);
			  // normalize merges adjacent text nodes; the values read here come from attributes,
			  // so it does not change them.
			  doc.getDocumentElement().normalize();
			
              if (doc != null) {
            
                // update the key value and pair for time to live and max cap  
	              NodeList nList = doc.getElementsByTagName("MaxCapacityOfUriCache");
	              
	              if(nList !=null && nList.getLength() >0 ) {
	            	  
	            	  Node nNode = nList.item(0);
	            	  
	            	  Element eElement = (Element) nNode;
	                  String valuesVal = eElement.getAttribute("value");
	                  int val=50000;
	                  if(valuesVal != null  && !valuesVal.isEmpty()) {
	                	  // A non-numeric value throws NumberFormatException and skips every
	                	  // setting read after this one, in the order capacity, single-level TTL,
	                	  // multi-level TTL.
	                	  val=Integer.parseInt(valuesVal);
	                  }
	                  CQConnectorUtil.MaxCacheCapacity=val;
	              }
	              
	              NodeList singleLevelList = doc.getElementsByTagName("SingleLevelTTL");
	              
	              if(singleLevelList !=null && singleLevelList.getLength() >0 ) {
	            	  		Node nNode = singleLevelList.item(0);
	            	  
	            	  Element eElement = (Element) nNode;
	                  String valuesVal = eElement.getAttribute("value");
	                  int val=1000;
	                  if(valuesVal != null  && !valuesVal.isEmpty()) {
	                	  val=Integer.parseInt(valuesVal);
	                  }
	                  CQConnectorUtil.SingleLevelTTL=val;
	              }
	              
	              NodeList multiLevelList = doc.getElementsByTagName("MultiLevelTTL");
	              
	              if(multiLevelList !=null && multiLevelList.getLength() >0 ) {
	            	  Node nNode = multiLevelList.item(0);
	            	  Element eElement = (Element) nNode;
	                  String valuesVal = eElement.getAttribute("value");
	                  int val=2000;
	                  if(valuesVal != null  && !valuesVal.isEmpty()) {
	                	  val=Integer.parseInt(valuesVal);
	                  }
	                  CQConnectorUtil.MultiLevelTTL=val;
	              }
              }
			  
			  
		  }
		  catch (Exception e) 
		  {
			  CQConnectorUtil.WriteStackToLog(e);
		  }
	  		}
	  
	  /**
	   * Copies each OauthField whose label matches HOST, PORT, PROTOCOL or AEMCONFIGID (ignoring
	   * case) into CQConnectorInterface.OauthVariables. When a label appears twice, the later
	   * field overwrites the earlier one.
	   */
	  public static void GetOauthTokenListFromCQPreferenceFile() {
		 
			  final String inputFile = CQConnectorUtil.CQPREFERENCEFILE;

			  try {
			    // Read xml file 
			    Document doc=null;
			    DocumentBuilderFactory dbf =DocumentBuilderFactory.newInstance();
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder db=dbf.newDocumentBuilder();
				doc = db.parse(inputFile);
				doc.getDocumentElement().normalize();
				
				
			    String cqprefval="";
			    CQConnectorUtil.CQPrefOauthKeys cqprefkey=null;
			    if (doc != null) 
			    {
			      // Traverse all `OauthField` nodes
			      NodeList nList = doc.getElementsByTagName("OauthField");

			      for (int i = 0; i < nList.getLength(); i++) 
			      {
			        Node nNode = nList.item(i);
			        Element eElement = (Element) nNode;
			        // Reset on every field so that a match from the previous field cannot be
			        // stored again under an unmatched label.
			        cqprefkey=null;
			        cqprefval="";

			        String labelVal = eElement.getAttribute("label");
			        // These fields carry their value in "values", plural, unlike the cache
			        // settings, which use "value".
			        String valuesVal = eElement.getAttribute("values");  
			        
			        if(labelVal.equalsIgnoreCase(CQConnectorUtil.CQPrefOauthKeys.HOST.getCqprefkey())) {
			        	cqprefkey=CQConnectorUtil.CQPrefOauthKeys.HOST;
			        	cqprefval=valuesVal;
			        }
			        else if(labelVal.equalsIgnoreCase(CQConnectorUtil.CQPrefOauthKeys.PORT.getCqprefkey())) {
			        	cqprefkey=CQConnectorUtil.CQPrefOauthKeys.PORT;
			        	cqprefval=valuesVal;
			        }
			        
			        else if(labelVal.equalsIgnoreCase(CQConnectorUtil.CQPrefOauthKeys.PROTOCOL.getCqprefkey())) {
			        	cqprefkey=CQConnectorUtil.CQPrefOauthKeys.PROTOCOL;
			        	cqprefval=valuesVal;
			        }
			        
			        else if(labelVal.equalsIgnoreCase(CQConnectorUtil.CQPrefOauthKeys.AEMCONFIGID.getCqprefkey())) {
			        	
			        	cqprefkey =CQConnectorUtil.CQPrefOauthKeys.AEMCONFIGID;
			        	cqprefval=valuesVal;
			        	
			        }
			        
			        // Lock on the map itself so this put does not interleave with other blocks
			        // that synchronize on the same map.
			        // A label that matches none of the keys is passed over.
			        if (cqprefkey != null)
			        synchronized (CQConnectorInterface.OauthVariables) {
			        	  
			        	// Update or add to map
			        	CQConnectorInterface.OauthVariables.put(cqprefkey, cqprefval);
					}
			          
			          
			        
			      }
			    }
			  } catch (Exception e) {
			    
				  CQConnectorUtil.WriteStackToLog(e);
			  }
		  		}

}
