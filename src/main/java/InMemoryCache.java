import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches per node path and URI, keyed by the hash code of "nodepath_Uri", so two pairs with the
 * same hash share one entry. hashSet mirrors the map's keys, and both must change together.
 */
public class InMemoryCache {

	private Map<Integer,CustomPair> doublyQueue=Collections.synchronizedMap(new LinkedHashMap<Integer,CustomPair>());
	private HashSet< Integer > hashSet;
	private int CACHE_SIZE;

	/**
	 * Returns the oldest entry, the one at the end of the queue that leaves first: the
	 * LinkedHashMap's first. A put on an existing key keeps that key's place in the order.
	 */
	private CustomPair FindLasstEntryWithArrayMethod() {
		
		if(!doublyQueue.isEmpty() && doublyQueue.size()>0) {
			return  ( CustomPair )doublyQueue.values().toArray()[0];
		}
		
		return null;
		
	}
	InMemoryCache(int capacity)
  {
	  hashSet=new HashSet<Integer>();
      CACHE_SIZE = capacity;
  }

	
	public int getHash(String nodepath,String Uri) {

		String finalSyring=nodepath+"_"+Uri;

		int Val=finalSyring.hashCode(); 

		return Val;				 
	}

	// Refers the required page
	public synchronized CustomPair refer( String nodepath,String  Uri)
	{
		
		int page=getHash(nodepath,Uri);
	    boolean haveToAdd=false;
	    
	    if (!hashSet.contains(page))
		{
	    	
	    	// evict the oldest entry when the cache is full
	    	if(!doublyQueue.isEmpty() && doublyQueue.size()>0 && (doublyQueue.size()==CACHE_SIZE)) {
	    		
	    		CustomPair cp=FindLasstEntryWithArrayMethod();
	    		if(cp!=null) {
	    			
	    			CQConnectorUtil.WriteStringToLog("REMOVING FROM CACHE SINCE FULL"+cp.keyS+" = "+cp.valueS+" ,"+cp.ecpochTime);
	    			doublyQueue.remove(cp.valueI);
					hashSet.remove((cp.valueI));
	    		}
	    	}
	    	
	    	haveToAdd=true;
		}

		// already exists found in the hashset
		else
		{
			
			CustomPair cp= doublyQueue.get(page);
			long currentTime=Instant.now().toEpochMilli();
			// The TTL in milliseconds comes from the one-level or the multi-level setting,
			// depending on the resolve mode.
			int diftocheck=1000;
			
			if(CQConnectorUtil.GetResolveOneLevelDepOnOrOf()) {
				
				diftocheck=CQConnectorUtil.SingleLevelTTL;
			}
			else {
				diftocheck=CQConnectorUtil.MultiLevelTTL;
			}

			// The absolute difference also treats a clock set backwards by more than the TTL as
			// expired. An entry still waiting for its response is not handed out.
			if(!cp.answered || Math.abs(currentTime-cp.ecpochTime)>diftocheck) {
				haveToAdd=true;
				CQConnectorUtil.WriteStringToLog("REMOVING FROM CACHE SINCE TIME EXPIRED"+cp.keyS+" = "+cp.valueS+" ,"+cp.ecpochTime);
				// The key stays in hashSet because a fresh entry replaces this one below.
				doublyQueue.remove(page);
			}
			else {
				
				// update the timestamp of the entry
				cp.ecpochTime=currentTime;
				doublyQueue.put(page, cp);
				CQConnectorUtil.WriteStringToLog("CACHE HIT "+cp.keyS+" = "+cp.valueS+" ,"+cp.ecpochTime);
			}


		}

		// add a fresh entry
		if(haveToAdd) {
			
			CustomPair cp=new CustomPair();
			cp.valueI=page;
			cp.keyS=nodepath;
			cp.valueS=Uri;
			cp.ecpochTime=Instant.now().toEpochMilli();
			CQConnectorUtil.WriteStringToLog("Adding in CACHE "+cp.keyS+" = "+cp.valueS+" ,"+cp.ecpochTime);
			doublyQueue.put(page, cp);
			hashSet.add(page);
			return null;
			
		}
		else {
			
			
			CustomPair cp= doublyQueue.get(page);
			return cp;
			
		}
	}

	/**
	 * Stores a response only for a key already cached. Otherwise the call does nothing.
	 */
	public synchronized void UpdateQueueObjectWithResponse(String nodepath,String  Uri,boolean val1,List< String > values) {


		int page=getHash(nodepath,Uri);
		if(hashSet.contains(page)) {

			CustomPair cp=doublyQueue.get(page);
			cp.key=val1;
			cp.value=values;
			cp.answered=true;
			
			doublyQueue.put(page, cp);
			
		}


	}
	public void display()
	{	    
		// Iterate map entries using entrySet() and an iterator
        Iterator<Map.Entry<Integer, CustomPair>> itr = doublyQueue.entrySet().iterator();
         
        while(itr.hasNext())
        {
        	Map.Entry<Integer, CustomPair> set = itr.next();
            
        	CQConnectorUtil.WriteStringToLog(set.getKey() + " = "
                               + set.getValue().keyS+" ,"+set.getValue().valueS+" ,"+set.getValue().ecpochTime);
            
        }
	}
	
	public void clearCache() {
		
		doublyQueue.clear();
		hashSet.clear();
	 }

}
