/*
 * Static helpers shared by the whole connector: global settings (logging, dependency options,
 * single sign-on, OAuth details), per-session maps that turn a session name into working and
 * view-only directories, path and file helpers, and a timestamped log. Every log writer goes
 * through WriteStringToLogImpl, which checks the logging flags, writes a separator line, then
 * writes a start entry that pushes a Date onto dateStack or an end entry that pops one to report a
 * duration. createCRXApplicationDir must run for a session before the directory getters or cleanUp
 * use that session; otherwise their map lookups return null and the built path contains "null".
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

import javax.jcr.RepositoryException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class CQConnectorUtil {

	//oauth details
	
    public enum CQPrefOauthKeys {
		HOST("host"), PORT("port"), PROTOCOL("protocol"), AEMCONFIGID("aemcongifid") ;
		
		private String cqprefkey;
		
		private CQPrefOauthKeys(String _cqprefkey) { this.cqprefkey = _cqprefkey; } 
		
		public String getCqprefkey() { return cqprefkey; }
		
		/**
		 * Built once from every constant's key string, so get returns null for any key that no
		 * constant carries.
		 */
		private static final Map<String, CQPrefOauthKeys> lookup = new HashMap<String, CQPrefOauthKeys>();
		
		static {
	        for (CQPrefOauthKeys env : CQPrefOauthKeys.values()) {
	            lookup.put(env.getCqprefkey(), env);
	        }
	    }
		
		public static CQPrefOauthKeys get(String _cqprefkey) { return lookup.get(_cqprefkey); }
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------------------------------------------------------------------

    private static String userAreaDir = System.getenv("APPDATA") + "\\Adobe\\FrameMaker\\CQ".replace('\\', File.separatorChar);
    /**
     * Holds the start time of each entry written with end false, including plain messages and
     * stack traces, so an end entry pops the most recent push rather than a matched start; it is
     * one stack shared by every thread.
     */
    public static Stack<Date> dateStack =  new Stack<>();

    /**
     * Only non-always writes check this in WriteStringToLogImpl, and the public debug writers also
     * check DEBUGLOGGING first.
     */
    public static boolean m_enableLogging = true;
    public static boolean m_enableExplicitLockUnlockMenus = false;

    /**
     * Session name to connection name, filled by createCRXApplicationDir and read when building
     * directory paths.
     */
    static HashMap<String, String> m_sessionConnNameMap = new HashMap<String, String>();
    /**
     * Session name to the user area folder chosen when the session's directory was created.
     */
    static HashMap<String, String> m_sessionUserAreaList = new HashMap<String, String>();
    static HashMap<String, Boolean> m_sessionCustomPackageInstalledMap = new HashMap<String, Boolean>();
    static HashMap<String, Boolean> m_sessionIgnoreLockTokensMap = new HashMap<String, Boolean>();
    public final static String LOGIN_TOKEN = "login-token";
    private static String m_msgNodeIsLocked;
    private static String m_msgNodeNameHasInvalidChars;
    private static String m_CurrentDate;
    /**
     * m_CurrentDate is still null during class initialization; SetCurrentDateAndLogFile rebuilds this
     * name before the first log write.
     */
    private static String fileNameNew = System.getenv("APPDATA") + "\\Adobe\\FrameMaker\\CQ\\cqconnectorj_".replace('\\', File.separatorChar) + CQConnectorUtil.m_CurrentDate;
    private static String fileNameOld = System.getenv("APPDATA") + "\\Adobe\\FrameMaker\\CQ\\cqconnectorj".replace('\\', File.separatorChar);
    /**
     * Logging uses the undated name until SetCurrentDateAndLogFile switches to the dated one.
     */
    private static String filenameToUse = CQConnectorUtil.fileNameOld;
    private static File logFile = new File(CQConnectorUtil.filenameToUse);

    public static String FILELOCKEDSTRING = "locked";
    public static String FILEUNLOCKEDSTRING = "unlocked";
    public static String NULLSTRING = "null";
    public static String OWNERSTATUSSEPARATOR = ":";
    public static String EMPTYSTRING = "";
    public static boolean DEBUGLOGGING = false;
    public static boolean ResolveOneLevelDepOn = false;
    public static boolean CheckinWithDep = false;
    public static String CQPREFERENCEFILE = System.getenv("APPDATA") + "\\Adobe\\FrameMaker\\16\\CQPreference.xml".replace('\\', File.separatorChar);
    /**
     * A mutable list that callers may add to or remove from; it starts with five extensions.
     */
    public static List<String> TraverserExtension = new ArrayList<String>(Arrays.asList("ditamap", "dita", "xml", "ditaval", "bookmap"));

    public static boolean isSingleSignOn = false;

    /**
     * One shared instance; SetOauthDetails overwrites its fields in place rather than replacing
     * it.
     */
    public static  CustomPair OauthDetails = new CustomPair();

    public static  Integer MaxCacheCapacity = 0;
    public static Integer SingleLevelTTL = 0;
    public static Integer MultiLevelTTL = 0;

    /**
     * ConvertToMACApiAssetsUri replaces this prefix with MAC_API_ASSETS_URI.
     */
    public final static String CONTENT_DAM_URI = "/content/dam/";
    public final static String MAC_API_ASSETS_URI = "/api/assets/";
    public final static String API_PARAM_NAME_ASSET_API = "name";
    public final static String API_PARAM_FILE_ASSET_API = "file";
    public final static String MAC_API_ASSET_UPLOAD_STREAM = "application/octet-stream";


    /**
     * Returns null unless debug logging is on; EndTime accepts null, so callers can pair the two
     * without checking the flag.
     */
    public static CQStopWatch StartTime(){
    	
        if(DEBUGLOGGING)
        {
            return new CQStopWatch();

        }
        return null;
    }

    /**
     * Always creates a stopwatch; pair it with EndTimeF, which logs whatever the debug setting.
     */
    public static CQStopWatch StartTimeF(){

        return new CQStopWatch();

    }

    /**
     * funcname is joined straight onto the text, so "Save" is logged as "Saveelapsed time :: "
     * followed by the elapsed value.
     */
    public static void EndTime(CQStopWatch cq, String funcname){
    	
        if(DEBUGLOGGING)
            if(cq != null){
                try {
                    CQConnectorUtil.WriteStringToLog(funcname + "elapsed time :: " + cq.elapsedTime());
                }catch (Exception e)
                {
                    WriteStackToLog(e);
                }
            }
    }

    /**
     * Uses the always-write path, so the timing is logged even when DEBUGLOGGING is false.
     */
    public static void EndTimeF(CQStopWatch cq, String funcname){

            if(cq != null)
                try {
                    CQConnectorUtil.AlwaysWriteStringToLog(funcname + "elapsed time :: " + cq.elapsedTime());
                }catch (Exception e)
                {
                    WriteStackToLog(e);
                }
        
    }

    /**
     * Copies field by field into the shared OauthDetails, so a reference obtained earlier from
     * GetOauthDetails sees the new values.
     */
    public static void SetOauthDetails(CustomPair settingval)
    {
        CQStopWatch cqstart = StartTime();
        OauthDetails.clientId = settingval.clientId;
        OauthDetails.token = settingval.token;
        OauthDetails.username = settingval.username;
        OauthDetails.aemconfigid = settingval.aemconfigid;
        OauthDetails.aemclientid  = settingval.aemclientid;
        OauthDetails.aemclientdetails = settingval.aemclientdetails;
        OauthDetails.tokenurl = settingval.tokenurl;
        OauthDetails.host = settingval.host;
        OauthDetails.port = settingval.port;
        OauthDetails.protocol = settingval.protocol;
        OauthDetails.ck = settingval.ck;

        // The top frame of a freshly made exception is this method, so the logged name is
        // "SetOauthDetails".
        EndTime(cqstart, new Exception().getStackTrace()[0].getMethodName());
    }

    /**
     * Returns the shared instance itself, so changes made by the caller reach every other user.
     */
    public static CustomPair GetOauthDetails()
    {
        return  OauthDetails;
    }


    public static void SetisSingleSignOn(boolean settingval)
    {
        isSingleSignOn = settingval;
    }

    public static boolean GetisSingleSignOn()
    {
        return  isSingleSignOn;
    }


    public static void SetDebugLogOnOrOff(boolean settingval)
    {
        CQConnectorUtil.DEBUGLOGGING = settingval;
    }

    public static boolean GetDebugLogOnOrOff()
    {
        return  CQConnectorUtil.DEBUGLOGGING;
    }


    public static void SetResolveOneLevelDepOnOrOf(boolean settingval)
    {
        CQConnectorUtil.ResolveOneLevelDepOn = settingval;
    }

    public static boolean GetResolveOneLevelDepOnOrOf()
    {
        return  CQConnectorUtil.ResolveOneLevelDepOn;
    }


    public static void SetCheckInWithDep(boolean settingval)
    {
        CQConnectorUtil.CheckinWithDep = settingval;
    }

    public static boolean GetCheckInWithDep()
    {
        return  CQConnectorUtil.CheckinWithDep;
    }

    // Stores the current date and switches the log file to the dated name
    public static void SetCurrentDateAndLogFile()
    {
        // The yyyy-MM-dd pattern gives a four-digit year, then two-digit month and day, joined by
        // hyphens.
        m_CurrentDate = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
        // fileNameNew always carries the "cqconnectorj_" prefix and fileNameOld does not, so this
        // block runs on every call; since writeStringToFile calls this before each write, the log
        // moves to a new file when the date changes.
        if(!(fileNameOld.equals(fileNameNew)))
        {
            // On the main server the process id is added, giving a name ending in
            // _<date>_<procid>.log, so each process writes its own file.
            if(CQConnectorInterface.isMainServer)
                fileNameNew = System.getenv("APPDATA") + "\\Adobe\\FrameMaker\\CQ\\cqconnectorj_".replace('\\', File.separatorChar) + m_CurrentDate + "_" + CQConnectorInterface.m_fmprocid + ".log";
            else
                fileNameNew = System.getenv("APPDATA") + "\\Adobe\\FrameMaker\\CQ\\cqconnectorj_".replace('\\', File.separatorChar) + m_CurrentDate + ".log";

            filenameToUse = fileNameNew;
            logFile = new File(CQConnectorUtil.filenameToUse);
        }

    }


    public static String GetNodeIsLockedMessage() {
        return m_msgNodeIsLocked;
    }

    public static void SetNodeIsLockedMessage(String message) {
        m_msgNodeIsLocked = message;
    }


    public static String  GetNodeNameHasInvalidCharsMsg() {
        return m_msgNodeNameHasInvalidChars;
    }


    /**
     * Puts a tab after every element, the last one included; an empty list gives "" and a null
     * list fails, which is logged and also gives "".
     */
    public static String ArrayListToStringNode(ArrayList<CQFileNode> in)
    {
        try {
            StringBuilder sb = new StringBuilder();

            for (final CQFileNode s : in) {
                sb.append(s.getFile());
                sb.append("\t");
            }
            return sb.toString();
        } catch (final Exception e) {
        	CQConnectorUtil.WriteStackToLog(e);
            return "";
        }
    }

    public static String ArrayListToString(ArrayList<String> in)
    {
        try {
            StringBuilder sb = new StringBuilder();

            for (final String s : in) {
                sb.append(s);
                sb.append("\t");
            }
            return sb.toString();
        } catch (final Exception e) {
        	CQConnectorUtil.WriteStackToLog(e);
            return "";
        }
    }

    public static String ListToString(List<String> in)
    {
        try {
            StringBuilder sb = new StringBuilder();

            for (final String s : in) {
                sb.append(s);
                sb.append("\t");
            }
            return sb.toString();
        } catch (final Exception e) {
        	CQConnectorUtil.WriteStackToLog(e);
            return "";
        }
    }


    public static void SetNodeNameHasInvalidCharsMsg(String message) {
        m_msgNodeNameHasInvalidChars = message;
    }

    public static String GetDefaultUserArea() {
        return userAreaDir;
    }

    /**
     * A null or empty folder is ignored; an existing folder is adopted; a missing one is adopted
     * only when createFolder is true, and mkdir creates only the last path level, with userAreaDir
     * set whether or not that succeeds.
     */
    public static void SetUserArea(String folder, boolean createFolder) {
        if(folder == null || folder.isEmpty()) {
            return;
        }
        File file = new File(folder);
        if(file.exists()) {
            userAreaDir = folder;
        } else {
            if(createFolder) {
                file.mkdir();
                userAreaDir = folder;
            }
        }
    }

    /**
     * Builds userArea/connectionName on the main server with a further /procid level, from the
     * maps that createCRXApplicationDir filled for this session.
     */
    public static File getWorkingApplicationDir(String cmsSession) {
        String workingAppDir;
        if(CQConnectorInterface.isMainServer)
             workingAppDir = m_sessionUserAreaList.get(cmsSession) + File.separator + m_sessionConnNameMap.get(cmsSession) + File.separator +CQConnectorInterface.m_fmprocid;
        else
             workingAppDir = m_sessionUserAreaList.get(cmsSession) + File.separator + m_sessionConnNameMap.get(cmsSession);
        return new File(workingAppDir);
    }


    /**
     * Same layout as the working directory, with "_viewOnly" added to the connection name, for
     * example area/conn_viewOnly/procid on the main server.
     */
    public static File getViewOnlyApplicationDir(String cmsSession) {
        String viewonlyAppDir;
        if(CQConnectorInterface.isMainServer)
            viewonlyAppDir = m_sessionUserAreaList.get(cmsSession) + File.separator + m_sessionConnNameMap.get(cmsSession) + "_viewOnly" + File.separator +CQConnectorInterface.m_fmprocid;
        else
            viewonlyAppDir = m_sessionUserAreaList.get(cmsSession) + File.separator + m_sessionConnNameMap.get(cmsSession) + "_viewOnly";

        return new File(viewonlyAppDir);
    }

    /**
     * Rebuilds the view-only path exactly as getViewOnlyApplicationDir does.
     */
    public static void cleanUp(String cmsSession)
    {
        String viewonlyAppDir;

        if(CQConnectorInterface.isMainServer)
            viewonlyAppDir = m_sessionUserAreaList.get(cmsSession) + File.separator + m_sessionConnNameMap.get(cmsSession) + "_viewOnly" + File.separator +CQConnectorInterface.m_fmprocid;
        else
            viewonlyAppDir = m_sessionUserAreaList.get(cmsSession) + File.separator + m_sessionConnNameMap.get(cmsSession) + "_viewOnly";

        File folder = new File(viewonlyAppDir);
        
        if(folder.exists())
        {
        	// File.delete removes only a file or an empty directory and returns false otherwise;
        	// the result is not checked, so a folder that still holds files stays.
        	folder.delete();
        }

    }

    /**
     * An empty userArea falls back to the global userAreaDir; the session maps are recorded before
     * the folder is made, and mkdirs also creates any missing parent folders.
     */
    public static void createCRXApplicationDir(String cmsSession, String userArea, String Name) throws RepositoryException {

        String workingAppDir;
        File workingApplicationDir;

        String crxUserArea = userArea.isEmpty()? userAreaDir : userArea;
        if(CQConnectorInterface.isMainServer)
        {
            workingAppDir = crxUserArea + File.separator + Name + File.separator +CQConnectorInterface.m_fmprocid;
            workingApplicationDir = new File(workingAppDir);
        }
        else {
            workingAppDir = crxUserArea + File.separator + Name;
            workingApplicationDir = new File(workingAppDir);
        }
        m_sessionConnNameMap.put(cmsSession, Name);
        m_sessionUserAreaList.put(cmsSession, crxUserArea);
        if(!workingApplicationDir.exists()){
            workingApplicationDir.mkdirs();
        }
    }

    public static void deleteLocalFile(String fileName) {
        File localFile;
        try {
            localFile = new File(fileName);
            if (localFile.exists()) {
                // forceDelete also removes a directory with everything in it; a failure logs the
                // message only in debug mode but always logs the stack.
                FileUtils.forceDelete(localFile);
            }
        } catch (Exception e) {
            WriteStringToLog("  {deleteLocalFile} failed" ,fileName);
            WriteStackToLog(e);
        }
    }

    /**
     * A failure is logged only when debug logging is on, and no stack trace is written.
     */
    public static void makeLocalFileReadOnly(String fileName) {
        File localFile;
        try {
            localFile = new File(fileName);
            if (localFile.exists()) {
                localFile.setReadOnly();
            }
        } catch (Exception e) {
                WriteStringToLog("  {makeLocalFileReadOnly} failed" ,fileName);
            }
    }

    /**
     * Deletion is deferred until the JVM exits; a file that does not exist at the time of the call
     * is left alone, and any error is ignored.
     */
    public static void deleteTempFile(String fileName) {
        File localFile;
        try {
            localFile = new File(fileName);
            if (localFile.exists()) {
                localFile.deleteOnExit();
            }
        } catch (Exception e) {}
    }

    /**
     * Returns targetPath relative to basePath, or null for an unsupported separator, a differing
     * first segment or any exception. Segments are compared ignoring case. Example with "/":
     * target /a/b/c.txt and base /a/d/e.txt split into ["", a, b, c.txt] and ["", a, d, e.txt];
     * the loop matches "" and "a", so common is "/a/" and commonIndex is 2; a base that is a file
     * climbs 4-2-1=1 level, giving "../" followed by target from index 3, that is "../b/c.txt".
     */
    public static String getRelativePath(String targetPath, String basePath, String pathSeparator)
    {
        String normalizedTargetPath=null;
        String normalizedBasePath=null;
        try{
        normalizedTargetPath = FilenameUtils.normalizeNoEndSeparator(targetPath);
        normalizedBasePath = FilenameUtils.normalizeNoEndSeparator(basePath);
        // Both paths are converted to the requested separator so that the split below breaks them
        // at every level.
        if (pathSeparator.equals("/"))
        {
            normalizedTargetPath = FilenameUtils.separatorsToUnix(normalizedTargetPath);
            normalizedBasePath = FilenameUtils.separatorsToUnix(normalizedBasePath);
        }
        else if (pathSeparator.equals("\\"))
        {
            normalizedTargetPath = FilenameUtils.separatorsToWindows(normalizedTargetPath);
            normalizedBasePath = FilenameUtils.separatorsToWindows(normalizedBasePath);
        }
        else
        {
            return null;
        }

        // Pattern.quote is needed because split takes a regex and "\\" would otherwise be read as
        // an escape.
        String [] base = normalizedBasePath.split(Pattern.quote(pathSeparator));
        String [] target = normalizedTargetPath.split(Pattern.quote(pathSeparator));

        StringBuffer common = new StringBuffer();
        int commonIndex = 0;
        while (commonIndex < target.length && commonIndex < base.length&&target[commonIndex].equalsIgnoreCase(base[commonIndex]))
        {
            if (commonIndex == base.length - 1)
                common.append(target[commonIndex]);
            else
                common.append(target[commonIndex] + pathSeparator);

            commonIndex++;
        }

        // Zero shared leading segments, for example two different Windows drives, means no
        // relative path can be formed.
        if (commonIndex == 0)
        {
            return null;
        }

        boolean baseIsFile = true;

        File baseResource = new File(normalizedBasePath);

        // Whether the base is a file is read from disk when it exists; otherwise a trailing
        // separator on the original basePath marks a directory, and anything else is treated as a
        // file.
        if (baseResource.exists()) {
            baseIsFile = baseResource.isFile();
        }
        else if (basePath.endsWith(pathSeparator))
        {
            baseIsFile = false;

        }

        StringBuffer relative = new StringBuffer();

        if (base.length != commonIndex)
        {
            // A base that is a file sits inside its last directory, so its own name is not a level
            // to climb out of, hence the minus one.
            int numDirsUp = baseIsFile ? base.length - commonIndex - 1 : base.length - commonIndex;

            for (int i = 0; i < numDirsUp; i++)
            {
                relative.append(".." + pathSeparator);
            }
        }
        // common holds the matched text in target spelling, so its length is exactly where the
        // unmatched tail of the target starts.
        relative.append(normalizedTargetPath.substring(common.length()));
        return relative.toString();
        }
        catch (Exception e) {
            return null;
        }
    }

    static class NoCommonPathFoundException extends RuntimeException
    {
        NoCommonPathFoundException(String msg)
        {
            super(msg);
        }
    }

    /**
     * Maps the whole file read-only and decodes it with the platform default charset; any failure,
     * such as a missing file, returns null.
     */
    static String ReadFile( String fileName)
    {
        try {
            FileInputStream stream = new FileInputStream(new File(fileName));
            FileChannel fc = stream.getChannel();
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
            String retString =Charset.defaultCharset().decode(bb).toString();
            stream.close();
            return retString;
        }
        catch (Exception e)
        {
            return null;
        }
    }



    /**
     * Drops every pending start time, for example after start and end entries stop matching up.
     */
    public static void ClearLogStack()
    {
        dateStack.clear();
    }

    public static void WriteStringToLog(String message, String nodePath, boolean end )
    {
        if(DEBUGLOGGING)
            WriteStringToLogImpl(message, nodePath, end, false);
    }

    public static void AlwaysWriteStringToLog(String message, boolean end )
    {
        WriteStringToLogImpl(message, "", end, true);
    }

    public static void AlwaysWriteStringToLog(String message)
    {
    	 WriteStringToLogImpl(message, "", false, true);
    }


    public static void AlwaysWriteStringToLog(String message, String nodePath)
    {
        WriteStringToLogImpl(message, nodePath, false, true);
    }

    public static void AlwaysWriteStringToLog(String message, String nodePath ,boolean end)
    {
        WriteStringToLogImpl(message, nodePath, end, true);
    }


    /**
     * Only when both m_enableLogging and always are false is the entry skipped. An end entry with
     * no pending start makes pop throw EmptyStackException after the separator line is written;
     * the catch swallows it, so only the separator appears.
     */
    public static void WriteStringToLogImpl(String message, String nodePath, boolean end ,boolean always )
    {
        // If logging is disabled, just return
        //
        if (!m_enableLogging && !always)
            return;

        try {	
            // The text timestamp and the Date used for durations are read separately, so they can
            // differ by a few milliseconds.
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            String timestamp = formatter.format(new Date());

            //get current date time with Localtime
            Date date = GetLocalTime();

            final String nl = "\n";

           String nodeMsg = "";

            String start ="[AEM]";
            start = start +  " [Thread = " +  Thread.currentThread().getId() + " [procid = " +CQConnectorInterface.m_fmprocid +"]" ;

            if(!nodePath.isEmpty())
            {
                nodeMsg = " [" + nodePath + "]"  ;
            }

            writeStringToFile(filenameToUse, "=======================================================================================================================================================================================================\n");
            if(end == false) {
                writeStringToFile(filenameToUse, (start + nodeMsg + message + " start = (" + timestamp + ") " + nl));
                dateStack.push(date);
            }
            else {
                Date d = dateStack.pop();
                // The duration is the difference in milliseconds: a start pushed at 1000 and an
                // end at 1250 print "duration = (250 ms)".
                writeStringToFile(filenameToUse, (start + nodeMsg + message + " end = (" + timestamp + "), duration = (" + (date.getTime() - d.getTime() ) + " ms)" + ") " + nl));
            }
        }catch (final Exception ignored) {
        }
    }

    /**
     * The file is opened in "rw" mode with the channel at offset 0, so data replaces the file's
     * leading bytes instead of being appended; an exclusive OS file lock is held during the write
     * and every error is ignored.
     */
    public static void WriteStringToFile(String fName, String data )
    {
        try {
            RandomAccessFile raf = new RandomAccessFile(fName, "rw");
            FileChannel fileChannel = raf.getChannel();
            FileLock lock = null;
            try {
                lock = fileChannel.lock();
                ByteBuffer buffer = ByteBuffer.wrap(data.getBytes());
                fileChannel.write(buffer);
                fileChannel.close();
            } catch (IOException e) {
            } finally {
                if (lock != null) {
                    try {
                        lock.release();
                    } catch (IOException e) {
                    }
                }
            }
        }
        catch (Exception e){
        }
    }

    private static void writeStringToFile(String fileName, String data ) {
        // The caller read fileName before this refresh, so this entry goes to the name in force
        // before the call, and only later writes use the refreshed name.
        SetCurrentDateAndLogFile();
        try {
            // One lock for all threads, so entries do not interleave and logFile is not raced.
            synchronized (CQConnectorUtil.class) {
                logFile = new File(fileName);
                if (!logFile.exists()) {
                    logFile.createNewFile();
                }
                // Append mode; closing the BufferedWriter flushes the data to the file.
                FileWriter fw = new FileWriter(logFile.getAbsoluteFile(), true);
                BufferedWriter bw = new BufferedWriter(fw);
                bw.write(data);
                bw.close();
                fw.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Renders the full trace, causes included, into a string so it can go through the normal log
     * writer.
     */
    private static String getStackTrace(final Throwable t)
    {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Stack traces are written whatever the debug setting, because WriteStringToLogStack uses the
     * always path.
     */
    public static void WriteStackToLog(Throwable t)
    {
        String errMessage = getStackTrace(t);
        WriteStringToLogStack(errMessage, "");
    }

    public static void WriteStackToLog(Throwable t, String nodePath)
    {
        String errMessage = getStackTrace(t);
        WriteStringToLogStack(errMessage, nodePath);
    }

    public static void WriteStackToLog(String message)
    {
        WriteStringToLogStack(message, "");
    }

    /**
     * The debug-only writers check DEBUGLOGGING here and pass always as false, so m_enableLogging
     * is checked as well.
     */
    public static void WriteStringToLog(String message, String nodePath)
    {
        if(DEBUGLOGGING)
            WriteStringToLogImpl(message, nodePath, false, false);
    }

    public static void WriteStringToLogStack(String message, String nodePath)
    {
        WriteStringToLogImpl(message, nodePath, false, true);
    }

    public static void WriteStringToLog(String message )
    {
        if(DEBUGLOGGING)
            WriteStringToLogImpl(message, "", false, false);
    }

    public static void WriteStringToLog(String message, boolean end )
    {
        if(DEBUGLOGGING)
            WriteStringToLogImpl(message, "", end, false);
    }

    private static Date GetLocalTime()
    {
        return Calendar.getInstance().getTime();
    }

    /**
     * Returns m_enableExplicitLockUnlockMenus unchanged, which is false unless a caller sets it.
     */
    public static boolean IsLockUnLockMenuDisabled() { return m_enableExplicitLockUnlockMenus ; }

    public static String GetLeafFileOrFolderName(String filepath)
    {
        // Returns the last path element, so "/docs/a.dita" gives "a.dita"; a root path has no file
        // name, so getFileName returns null and this throws NullPointerException.
        return Paths.get(filepath).getFileName().toString();
    }

    // Maps a DAM content path to the assets API path
    public static String ConvertToMACApiAssetsUri(String uri)
    {
        if (uri != null)
        {
            // replaceFirst reads the first argument as a regex, which is harmless here since it
            // has no special characters, and replaces only the first match wherever it occurs:
            // "/content/dam/docs/a.dita" becomes "/api/assets/docs/a.dita". A null uri is returned
            // as is.
            return uri.replaceFirst(CONTENT_DAM_URI, MAC_API_ASSETS_URI);
        }
        return uri;
    }
    
}
