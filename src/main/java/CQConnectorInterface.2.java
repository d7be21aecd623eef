import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Instances of this class hold the information and state of the operations
 * that Adobe Interface needs.
 * User Interface is not involved - the results of the operations are returned
 * via methods the caller calls to determine the result of an operation.
 */
public class CQConnectorInterface
{
    /**
     * The node types listed as folders when the "type" attribute is set, along with
     * rep:AuthorizableFolder.
     */
    public static String NT_FOLDER             = "nt:folder";
    public static String SLING_ORDERED_FOLDER  = "sling:OrderedFolder";
    public static String SLING_FOLDER          = "sling:Folder";
    public static String JCR_CONTENT           = "jcr:content";

    private static String  m_uploadMainNodePath = null;

    /**
     * Static, so the map is shared by every instance. It is sent to updateProperties after each
     * upload.
     */
    public static ConcurrentHashMap<String, ArrayList<String>> m_propertyMap = new ConcurrentHashMap<String, ArrayList<String>>();

    /**
     * Fills the attributes of root for the node at parentNodePath and creates child elements. Only
     * the top-level call, with nested false, attaches children to root, so the output holds one
     * level. Nested calls only compute the attributes of their own element. Returns false when
     * root is null or when the node is filtered out by DAM-only mode.
     */
    private boolean parseJson(String cmsSession, JSONObject obj, Element root, Document doc, String parentNodePath, String userId, String nodeType, boolean isFileNode, boolean nested)
    {
        CQStopWatch cqstart = CQConnectorUtil.StartTime();
    	
        try
        {
            CQConnectorUtil.WriteStringToLog("{parseJson} cmsSession" + cmsSession + " parentNodePath " + parentNodePath);

            Element znode                 = null;
            boolean isCheckedOut           = false;
            String lockOwner               = null;
            boolean isCheckedOutByCurrUser = false;
      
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

                  // jcr:content is not listed as a child node.
                  if(node.equals(JCR_CONTENT))
                  {
                     obj.containsKey(JCR_CONTENT);
                  }
                  else
                  {
                      String nodePath = null;
                      
                      // Avoids a double slash under the root. "/" + "a" gives "/a", while
                      // "/content" + "a" gives "/content/a".
                      if( parentNodePath.equals("/"))
                      {
                          nodePath = parentNodePath + node;
                      }
                      else
                      {
                          nodePath = parentNodePath + "/" + node;
                      }
                      
                      CQConnectorUtil.WriteStringToLog("{parseJson} nodePath " + nodePath);
                                           
                      znode = doc.createElement("node");
                                  
                      znode.setAttribute("name",node);
                      znode.setAttribute("serverpath",nodePath);
                          
                      JSONObject jsonobj;
                          
                      jsonobj = (JSONObject)obj.get(key);
                        	                            
                      // A child at the depth limit of the ".1.json" listing arrives as an empty
                      // object. Its own properties are fetched with ".0.json". If that fetch
                      // fails, the error message is set and the child is still parsed as empty.
                      if (jsonobj.isEmpty())
                      {
                    	  try
                          {
                    		  String metaData = MyHttpClient.GetMetaDataInfoAsString(cmsSession,nodePath + ".0.json");
                    		  
                    		  CQConnectorUtil.WriteStringToLog("parse json GetMetaDataInfoAsString result " + metaData);
                    						  
                    		  JSONParser parser = new JSONParser();
                    						  		   
                              if( ! (metaData == null || metaData.isEmpty() ))
                              {
                            	  Object obj1 = parser.parse(metaData);
                            	  jsonobj = (JSONObject) obj1;
                              }				  
                          }
                    	  catch (Exception e)
                          {
                              CQConnectorUtil.WriteStackToLog(e);
                              SetErrorMessage("(" + e.getMessage() + ")");
                          }
                        	                        	    
                      }
                                        
                      //Recursive call for the simple and complex child nodes
                      boolean returnStatus = parseJson(cmsSession,jsonobj,znode,doc,nodePath,userId, nodeType, isFileNode,true);
                                          
                      // A child is attached only at top level and only when its own parse returned
                      // true. Returning false is how DAM-only mode drops it.
                      if (returnStatus && ! nested)
                      {
                          // A null result means no sibling should follow this one, so the element
                          // is appended at the end.
                          Element filterNodeElement = findNodeToInsertBefore(root,node);
                    
                          if (filterNodeElement == null)
                          {
                              root.appendChild(znode);
                          }
                          else
                          {
                              root.insertBefore(znode, filterNodeElement);
                          }
                      }
                          
                   }
               }
               else
               {
                  String str = key.toString();

                  if(str.equals("jcr:primaryType"))
                  {
                      // Overwrites the local copy only. Children recursed before this key is
                      // reached get the incoming nodeType, later ones get this value. JSONObject
                      // is a HashMap, so key order is not fixed.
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
            
             // The status from the custom package can turn isCheckedOut on and replace lockOwner.
             // It never turns isCheckedOut off.
             if (CQIsCustomPackageInstalled(cmsSession))
             {
    		    String ownerStatus = MyHttpClient.GetOwnerAndFileStatus(cmsSession,parentNodePath);
    		    
    			CQConnectorUtil.WriteStringToLog("{parseJson} ownerStatus " + ownerStatus);

    			// split treats the separator as a regular expression. values[0] is the owner and
    			// values[1] the status.
    			String values[] = ownerStatus.split(CQConnectorUtil.OWNERSTATUSSEPARATOR);
    		    
    			// Owner and status are used only when there are exactly two parts, neither equals
    			// NULLSTRING, and the owner is not empty.
    			if ( values != null && values.length == 2 )
    			{
    				if ( !values[0].equals(CQConnectorUtil.NULLSTRING) && !values[1].equals(CQConnectorUtil.NULLSTRING) && !values[0].equals(CQConnectorUtil.EMPTYSTRING) && values[0] != null && values[1] != null )
    				{
    					fileUser = values[0];
    					strCheckedOut = values[1];
    					
    					// Only FILELOCKEDSTRING marks the file as checked out. Any other status
    					// keeps the values found in the JSON.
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
    				
    			CQConnectorUtil.WriteStringToLog("{parseJson} outside loop ownerStatus " + "fileUser" + fileUser + " strCheckedOut " + strCheckedOut + " values[0] " + values[0] +  " values[1] " + values[1]); 
             }
             
             // For DAM assets the lock owner alone decides. Any owner means checked out, and none
             // means not, even if jcr:isCheckedOut was "true".
             boolean isDamaAssetNode = IsNodeDamAsset(nodeType);
            
             if (isDamaAssetNode)
             {
            	 if (lockOwner != null)
                 {
                     isCheckedOutByCurrUser = lockOwner.equals(userId) ? true:false;
                     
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
            	    // For other nodes, both the checked-out flag and a lock owner equal to userId
            	    // are required.
            	    isCheckedOutByCurrUser = true;
             }
                
             // A primary type can only set isFileNode, never clear a value passed in by the
             // caller.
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
             
             // iscontainer is always the inverse of isFileNode.
             if (isFileNode == false)
             {
                root.setAttribute("iscontainer","True");
             }
             else
             {
                root.setAttribute("iscontainer","False");
             }
             
            // The file check comes first, so a file node is never typed as Folder.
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
            
            if ( isFileNode )
            {
            	// The extension is the text after the last dot of the path. "/content/dam/a.fm"
            	// gives "fm". With no dot, lastIndexOf is -1 and the whole path is used.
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
            
            // Dependents are looked up only for files checked out by the current user, since this
            // costs another CQNode.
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

            // In DAM-only mode a non-DAM node returns false after its attributes are set, so the
            // caller leaves it out.
            if  (showDamFileOnly() == true && isDamFolder(parentNodePath, nodeType, isFileNode) == false)
            {
            	CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
                
            	return false;
            }
       }
       catch (DOMException e)
       {
           CQConnectorUtil.WriteStringToLog(e.getMessage());
       }
       
       CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
       
       return true;
    }

    /**
     * Lists the direct children of parentNodePath. Returns the path of a temporary XML file, or
     * null with the error message set on failure. The root element describes parentNodePath
     * itself.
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
            doc.setStrictErrorChecking(false);
            
            String nodetype = null;
            
            String userId = MyHttpClient.GetUserID(cmsSession);
            
            JSONParser parser = new JSONParser();
            
            Object obj = parser.parse(metaData);
            
            // parse returns null when the server sends the JSON literal null. A JSON array fails
            // the cast below and ends up in the catch.
            if(obj!=null)
            {
            	JSONObject jobj = (JSONObject) obj;
            	
            	boolean isFileNode = false;
            	
            	// The result is ignored. root is always written, even when DAM-only mode would
            	// have dropped it.
            	parseJson(cmsSession,jobj,rootElem,doc,parentNodePath,userId, nodetype, isFileNode,false);

                TransformerFactory transfac = TransformerFactory.newInstance();

                Transformer trans = transfac.newTransformer();
                
                trans.setOutputProperty(OutputKeys.ENCODING, "utf-8");
                trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
                trans.setOutputProperty(OutputKeys.STANDALONE, "no");
                trans.setOutputProperty(OutputKeys.INDENT, "yes");
                // Indent width is set under both qualified keys. A transformer ignores a qualified
                // name it does not know, so setting both does no harm.
                trans.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
                trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                
                //write the xml tree to a temporary file
                DOMSource source = new DOMSource(doc);
                // Each call writes a new file in the TEMP directory. This method does not delete
                // it.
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
        // State is cleared before logout, so a failure leaves only this call's error message.
        ClearOperationState();

        try
        {
            MyHttpClient.LogoutHttpClient(cmsSession);
            // Local cleanup runs only when the HTTP logout does not throw.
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

             // A missing parent returns null without setting an error message.
             if (!cqroot.exists())
             {
            	CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
               return null;
             }

             // Escaping every % and + first makes the decode give them back unchanged. "a+b%"
             // becomes "a%2bb%25" and decodes back to "a+b%".
             folderName = folderName.replaceAll("%", "%25").replaceAll("\\+", "%2b");
             
             folderName = URLDecoder.decode(folderName, "UTF-8");
             
             CQConnectorUtil.WriteStringToLog("{CRXAddFolder}: foldername " + folderName);
             
             // The existence check uses the decoded name, the same one passed to addFolderName.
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

        	 // A null from addFolderName falls through to the null return below.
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
      * Uploads the files listed in xmlFile under nodePath, then applies the collected properties.
      * Returns m_uploadMainNodePath, or null on failure or when it is not set.
      */
     public String CRXUploadFile(String cnmsSession, String nodePath, String xmlFile)
     {
    	CQStopWatch cqstart = CQConnectorUtil.StartTime();
    	 
      	CQConnectorUtil.WriteStringToLog("CRXUploadFile cmsSession " + cnmsSession + " nodePath " + nodePath + " xmlFileName " + xmlFile);
         
        ClearOperationState( false );
     
        try
        {
            CQConnectorUtil.WriteStringToLog("{Pre Upload}",nodePath);

            CQNode cqroot = new CQNode(cnmsSession,null,nodePath,MyHttpClient.GetUserID(cnmsSession));
         
            // A missing target node returns null without setting an error message.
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
            
            // The executor is set up before the upload and shut down after it. The property update
            // runs only once exitExecutor has returned.
            initExecutor();

            CQConnectorUtil.WriteStringToLog("{Upload} upload all nodes");

            uploadAllNodes( cnmsSession, cqroot, files, null );
            
            CQConnectorUtil.WriteStringToLog("{Upload} upload all nodes endd");
            
            exitExecutor();
            
            CQConnectorUtil.WriteStringToLog("{Upload} exist executor");
            
            CQConnectorUtil.WriteStringToLog("{Upload}",nodePath,true);

            //Upload properties
            CQConnectorUtil.WriteStringToLog("{Upload}: Update Properties");
            
            updateProperties(cnmsSession, nodePath, m_propertyMap);
            
            CQConnectorUtil.WriteStringToLog("{Upload} printing property map");
            printStringPropertyMap(m_propertyMap);
            
            // Null here means the upload did not record a main node path.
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
        }
 
        CQConnectorUtil.EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
       
        return null;
    }
}
