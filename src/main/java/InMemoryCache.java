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
	private CustomPair FindOldestEntry() {
		
		if(!doublyQueue.isEmpty()) {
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

		return (nodepath+"_"+Uri).hashCode();
	}

	// Refers the required page
	public synchronized CustomPair refer( String nodepath,String  Uri)
	{
		
		int hash=getHash(nodepath,Uri);
	    boolean haveToAdd=false;
	    
	    if (!hashSet.contains(hash))
		{
	    	
	    	// evict the oldest entry when the cache is full
	    	if(!doublyQueue.isEmpty() && (doublyQueue.size()==CACHE_SIZE)) {
	    		
	    		CustomPair cp=FindOldestEntry();
	    		if(cp!=null) {
	    			
	    			CQConnectorUtil.WriteStringToLog("REMOVING FROM CACHE SINCE FULL"+cp.nodePath+" = "+cp.uri+" ,"+cp.epochTime);
	    			doublyQueue.remove(cp.hash);
					hashSet.remove(cp.hash);
	    		}
	    	}
	    	
	    	haveToAdd=true;
		}

		// already exists found in the hashset
		else
		{
			
			CustomPair cp= doublyQueue.get(hash);
			long currentTime=Instant.now().toEpochMilli();
			// The TTL in milliseconds comes from the one-level or the multi-level setting,
			// depending on the resolve mode.
			int ttl=1000;
			
			if(CQConnectorUtil.GetResolveOneLevelDepOnOrOf()) {
				
				ttl=CQConnectorUtil.SingleLevelTTL;
			}
			else {
				ttl=CQConnectorUtil.MultiLevelTTL;
			}

			// The absolute difference also treats a clock set backwards by more than the TTL as
			// expired. An entry still waiting for its response is not handed out.
			if(!cp.answered || Math.abs(currentTime-cp.epochTime)>ttl) {
				haveToAdd=true;
				CQConnectorUtil.WriteStringToLog("REMOVING FROM CACHE SINCE TIME EXPIRED"+cp.nodePath+" = "+cp.uri+" ,"+cp.epochTime);
				// The key stays in hashSet because a fresh entry replaces this one below.
				doublyQueue.remove(hash);
			}
			else {
				
				// update the timestamp of the entry
				cp.epochTime=currentTime;
				doublyQueue.put(hash, cp);
				CQConnectorUtil.WriteStringToLog("CACHE HIT "+cp.nodePath+" = "+cp.uri+" ,"+cp.epochTime);
			}


		}

		// add a fresh entry
		if(haveToAdd) {
			
			CustomPair cp=new CustomPair();
			cp.hash=hash;
			cp.nodePath=nodepath;
			cp.uri=Uri;
			cp.epochTime=Instant.now().toEpochMilli();
			CQConnectorUtil.WriteStringToLog("Adding in CACHE "+cp.nodePath+" = "+cp.uri+" ,"+cp.epochTime);
			doublyQueue.put(hash, cp);
			hashSet.add(hash);
			return null;
			
		}
		else {
			
			
			return doublyQueue.get(hash);
			
		}
	}

	/**
	 * Stores a response only for a key already cached. Otherwise the call does nothing.
	 */
	public synchronized void UpdateQueueObjectWithResponse(String nodepath,String  Uri,boolean response,List< String > values) {


		int hash=getHash(nodepath,Uri);
		if(hashSet.contains(hash)) {

			CustomPair cp=doublyQueue.get(hash);
			cp.responseFlag=response;
			cp.responseList=values;
			cp.answered=true;
			
			doublyQueue.put(hash, cp);
			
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
                               + set.getValue().nodePath+" ,"+set.getValue().uri+" ,"+set.getValue().epochTime);
            
        }
	}
	
	public void clearCache() {
		
		doublyQueue.clear();
		hashSet.clear();
	 }

}
