/*
 * Collects error messages, file strings and counters, each kept twice: once as one shared value
 * and once per node local path in a map keyed by that path. Initialize must run before any other
 * method, because every field stays null until it builds them. The path-keyed add and increment
 * methods create a path's entry on first use with putIfAbsent, so two threads adding for a new
 * path end up in one entry. The reader methods join a set into one string. ClearErrorMessage and
 * ClearStringList empty the shared and per-path stores together, while ClearCountMap leaves the
 * shared count alone.
 */
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CQErrorHandling {

	private ConcurrentHashSet<String> errorMessage;
	private ConcurrentHashSet<String> stringList;
	/**
	 * A flag that only SetStatus changes and only GetStatus reads; no other method in the class
	 * looks at it.
	 */
	private AtomicBoolean status;
	private AtomicInteger count;
	
	/**
	 * Per-path stores keyed by node local path; a path gets an entry only on its first add or
	 * increment.
	 */
	private ConcurrentHashMap<String, ConcurrentHashSet<String>> errorMessageMap;
	private ConcurrentHashMap<String, ConcurrentHashSet<String>> stringListMap;
	private ConcurrentHashMap<String,AtomicInteger> countMap;
	
	/**
	 * Builds every store empty, with status false and count 0; a second call replaces the objects,
	 * so everything stored before is dropped.
	 */
	public void Initialize()
	{
		this.errorMessage = new ConcurrentHashSet<String>();
		this.stringList = new ConcurrentHashSet<String>();
		this.status = new AtomicBoolean(false);
		this.count = new AtomicInteger(0);
		
		this.errorMessageMap = new ConcurrentHashMap<String,ConcurrentHashSet<String>>();
		this.stringListMap = new ConcurrentHashMap<String,ConcurrentHashSet<String>>();
		this.countMap = new ConcurrentHashMap<String,AtomicInteger>();
	}
	
	public void SetStatus(boolean status)
	{
		this.status.set(status);
	}
	
	public boolean GetStatus()
	{
		return this.status.get();
	}
	
	
	public void SetCount(int value)
	{
		this.count.set( value);
	}
	
	/**
	 * Empties only the per-path counters; the shared count keeps its value until SetCount changes
	 * it.
	 */
	public void ClearCountMap()
	{
		this.countMap.clear();	
	}
	
	
	public int GetCount()
	{
		return this.count.get();
	}
	
	/**
	 * A path that was never incremented, or was dropped by ClearCountMap, reads as 0.
	 */
	public int GetCount(String nodeLocalPath)
	{
		
		if(this.countMap.containsKey(nodeLocalPath))
		{
			AtomicInteger privCount = this.countMap.get(nodeLocalPath);
			return privCount.get();
		}
		return 0;
	}
	
	public void IncrementCount()
	{
		this.count.incrementAndGet();
	}
	
	public void IncrementCount(String nodeLocalPath)
	{
		
		if(this.countMap.containsKey(nodeLocalPath))
		{
			AtomicInteger privCount = this.countMap.get(nodeLocalPath);
			privCount.incrementAndGet();
		}
		else
		{
			// A path's first increment stores a counter already at 1. When another thread stored
			// the path's counter first, that counter is incremented instead.
			AtomicInteger privCount = new AtomicInteger(0);
			privCount.incrementAndGet();
			AtomicInteger stored = countMap.putIfAbsent(nodeLocalPath, privCount);
			if(stored != null)
				stored.incrementAndGet();
		}
		
	}
	public void ClearErrorMessage()
	{
		this.errorMessage.clear();
		this.errorMessageMap.clear();
	}
	
	public void AddErrorMessage(String errMsg)
	{
		
		// Null, empty and the literal text "null" are ignored, so a null reference turned into
		// text, for example by string concatenation, is skipped too.
		if(errMsg == null || errMsg.isEmpty() || errMsg.equals("null") )
		{
			return;
		}
		this.errorMessage.add(errMsg);

	}
	
	public void AddErrorMessage(String errMsg, String nodeLocalPath)
	{
		
		if(errMsg == null || errMsg.isEmpty() || errMsg.equals("null") )
		{
			return;
		}
		// The message is checked before any entry is made, so a rejected message creates no entry
		// for the path.
		if(this.errorMessageMap.containsKey(nodeLocalPath))
		{
			ConcurrentHashSet<String> messages = this.errorMessageMap.get(nodeLocalPath);
			messages.add(errMsg);
		}
		else
		{
			// When another thread stored the path's set first, the message goes into that set.
			ConcurrentHashSet<String> messages = new ConcurrentHashSet<String>();
			messages.add(errMsg);
			ConcurrentHashSet<String> stored = this.errorMessageMap.putIfAbsent(nodeLocalPath, messages);
			if(stored != null)
				stored.add(errMsg);
		}

	}
	
	public String GetErrorMessage()
	{
		StringBuffer buff = new StringBuffer();
		// Each message is followed by a newline, so messages a and b give "a\nb\n" in the set's
		// iteration order; with nothing stored the result is empty, and it is logged before being
		// returned in either case.
		for(String s : this.errorMessage)
		{
			buff.append(s);
			buff.append("\n");
		}
		CQConnectorUtil.AlwaysWriteStringToLog("GetErrorMessage", buff.toString());

		return buff.toString();
		
	}
	
	public String GetErrorMessage(String nodeLocalPath)
	{
		StringBuffer buff = new StringBuffer();
		// A path with no entry gives an empty string, which is still logged.
		if(this.errorMessageMap.containsKey(nodeLocalPath))
		{
			ConcurrentHashSet<String> messages = this.errorMessageMap.get(nodeLocalPath);
			for(String s : messages)
			{
				buff.append(s);
				buff.append("\n");
			}
		}
		CQConnectorUtil.AlwaysWriteStringToLog("GetErrorMessage", buff.toString());

		return buff.toString();
		
	}
	
	public void ClearStringList()
	{
		CQConnectorUtil.WriteStringToLog("ClearStringList");
		this.stringList.clear();
		this.stringListMap.clear();	
	}
	
	
	public void AddToStringList(String string)
	{
		CQConnectorUtil.WriteStringToLog("Adding File", string);
		this.stringList.add(string);
		
	}
	
	public void AddToStringList(String string, String nodeLocalPath)
	{
		CQConnectorUtil.WriteStringToLog("Adding File nodeLocalPath", nodeLocalPath);
		if(this.stringListMap.containsKey(nodeLocalPath))
		{
			ConcurrentHashSet<String> list = this.stringListMap.get(nodeLocalPath);
			CQConnectorUtil.WriteStringToLog("Adding File file", string);
			list.add(string);
		}
		else
		{
			// When another thread stored the path's set first, the file goes into that set.
			ConcurrentHashSet<String> list = new ConcurrentHashSet<String>();
			CQConnectorUtil.WriteStringToLog("Adding File file", string);
			list.add(string);
			ConcurrentHashSet<String> stored = this.stringListMap.putIfAbsent(nodeLocalPath, list);
			if(stored != null)
				stored.add(string);
		}
		
	}
	
	
	public String GetStringListAsString()
	{
		StringBuffer buff = new StringBuffer();
		// Entries are joined with no separator, so "a.xml" and "b.xml" give "a.xmlb.xml" in
		// iteration order; an empty set gives an empty string.
		for(String s : this.stringList)
		{
			buff.append(s);
		}
		return buff.toString();
		
	}
	public String GetStringListAsString(String nodeLocalPath)
	{
		StringBuffer buff = new StringBuffer();
		if(this.stringListMap.containsKey(nodeLocalPath))
		{
			ConcurrentHashSet<String> list = this.stringListMap.get(nodeLocalPath);
			for(String s : list)
			{
				buff.append(s);
			}
		}
		
		return buff.toString();
		
	}
	
	public boolean IsStringListEmpty()
	{
		CQConnectorUtil.WriteStringToLog("IsStringListEmpty");
		// Also reports empty when Initialize has not run and the set is still null.
		if(this.stringList != null && !this.stringList.isEmpty())
		{
			return false;
		}
		return true;
	}
	
	public boolean IsStringListEmpty(String nodeLocalPath)
	{
		CQConnectorUtil.WriteStringToLog("IsStringListEmpty", nodeLocalPath);
		// A path with no entry counts as empty, the same as a path whose set exists but holds
		// nothing.
		if(this.stringListMap.containsKey(nodeLocalPath))
		{
			ConcurrentHashSet<String> list = this.stringListMap.get(nodeLocalPath);
			if(list != null && !list.isEmpty())
			{
				return false;
			}
			return true;
		}
		return true;		
			
	}
}
