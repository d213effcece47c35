/*
 * Holds what is learnt about one server process, identified either by a pid or by a core file
 * name: its threads, the shared libraries it loaded and its command name. Data comes in through
 * add and addLibrary, mostly from a backtracer created by loadBacktraces, and through ps, kill,
 * pldd, pfiles and lsof commands run via BatchJob and the log. summarize groups threads by
 * identical backtrace text and asks BacktraceAnalyzer for a description of each group; the
 * grouping is computed on its first call and kept, so threads added later are not counted there.
 * getCrashingThread picks the first thread flagged as crashed, falling back to a default thread.
 */
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * LWP and stack trace data for a process.
 */

public class ServerProcess {
    
    /** Constructor for a live process. */
    
    ServerProcess (long pid) {
        setPid(pid);
        this.description = "process " + pid;
    }
    
    /** Constructor for a core file. */
    
    ServerProcess (String corename) {
        // The pid is left at 0 here, which heading reports as an unknown id.
        this.corename = corename;
        this.description = "core file " + corename;
    }
    
    void setDefaultThread (ServerThread defaultThread) {
        // getCrashingThread returns this thread when no thread is seen to crash.
        this.defaultThread = defaultThread;
    }
    //
    // DATA COLLECTION METHODS.
    
    // LIBRARIES
    
    public ArrayList getLibraries() {
        return libraries;
    }
    
    /**
     * Recording any library marks the libraries as saved, so reportLoadedLibraries later writes
     * nothing.
     */
    public void addLibrary (String v) {
        libraries.add(v);
        savedLoadedLibraries = true;
    }
    
    
    // THREADS
    
    ArrayList getThreads() {
        return threads;
    }
    
    // SIGNALS
    
    boolean SIGCONT (ServerDocLog log) {
        // Resumes a process that gdb left stopped; a failed kill is logged and returned as false.
        boolean okay = log.runCommand ("kill -CONT " + getPid());
        
        if (!okay) {
            log.println ("Error: We failed to wake up the process.");
        }
        
        return okay;
    }
    
    /**
     * These checks are substring tests against the library list, so they can only answer true
     * after libraries have been recorded.
     */
    public boolean hasModJK() {
        return hasLibraryString("mod_jk");
    }
    
    public boolean hasSunApacheAgent() {
        return hasLibraryString("libamsdk");
    }
    
    public boolean hasWebLogic() {
        return hasLibraryString("mod_wl");
    }
    
    public boolean hasWebSpherePlugin() {
        return (hasLibraryString("mod_was_ap2") || hasLibraryString("mod_ibm_app_server_http") || hasLibraryString("mod_app_server_http"));
    }
    
    public boolean hasSiteminder() {
        return hasLibraryString("mod_sm");
    }
    
    /**
     * The presence of this module is taken as evidence that the library list was actually
     * captured.
     */
    public boolean loadedlibrariesAvail() {
        return hasLibraryString("mod_log_config");
    }
    
    public boolean has4764() {
        return hasLibraryString("libpkcs11xcrypto.so");
    }
    
    /** See if any library known to this process contains a given string. */
    
    private boolean hasLibraryString (String match) {
        for (int i = 0; i < libraries.size(); i++) {
            String entry = (String) libraries.get(i);
            if (entry.indexOf (match) != -1) {
                return true;
            }
        }
        return false;
    }
    
    // CMD NAME
    //
    void setCmdName (String name) {
        cmd_name = name;
    }
    
    /** Retrieve the name of the binary executable for this process. */
    
    String getCmdName (ServerDocLog log) {
        // The name is cached: a value set through setCmdName or found once by ps is returned
        // without running ps again.
        if (cmd_name != null) {
            return cmd_name;
        }
        
        String ps_invocation = "ps " + Platform.psCmdOpts + " -p " + getPid();
        BatchJob psProc = new BatchJob (ps_invocation);
        psProc.setEnvvars (Platform.psEnvvars);
        boolean succeeded = psProc.run();
        
        log.reportJobResults (psProc);
        
        if (succeeded && psProc.getExitCode() == 0) {
            // Exactly two lines are expected, a header and the process row, whose first token is
            // the name; any other shape, a failed run or a non-zero exit logs an error and returns
            // null.
            if (psProc.getStdout().size() == 2) {
                cmd_name = new StringTokenizer ((String) psProc.getStdout().get(1), " ").nextToken();
                return cmd_name;
            }
        }
        
        log.println ("Error: can't retrieve command for process " + getPid() + " via ps command");
        return null;
        }
        
    public long getCumulativeCPU (ServerDocLog log) {
        String psTimeInvocation = "ps  -p " + getPid() + " -o time";
        BatchJob psTimeProc = new BatchJob (psTimeInvocation);
        psTimeProc.setEnvvars (Platform.psEnvvars);
        boolean succeeded = psTimeProc.run();
        
        log.reportJobResults (psTimeProc);
        
        int numTokensExpected = 4;
        int numTokensRequired = 2;
        if (succeeded && psTimeProc.getExitCode() == 0) {
            if (psTimeProc.getStdout().size() == 2) {
                // Splitting on spaces, dashes and colons turns ps time formats into up to four
                // numbers; more than four, fewer than two, or any non-number logs an error and
                // returns 0.
                StringTokenizer st = new StringTokenizer((String) psTimeProc.getStdout().get(1), " -:");
                long[] tokenValues = new long[numTokensExpected];
                int i = 0;
                
                while (st.hasMoreTokens()) {
                    if (i >= numTokensExpected)
                        break;
                    
                    try {
                        tokenValues[i++] = Long.parseLong(st.nextToken());
                    }
                    
                    catch (NumberFormatException e) {
                        log.println("Error: can't understand ps output for process " + getPid());
                        return(0);
                    }                   
                    
                }
                
                if (st.hasMoreTokens() || (i < numTokensRequired)) {
                    log.println ("Error: can't understand ps output for process " + getPid());
                    return 0;
                }
                
                long[] timeMultiples = {1, 60, 3600, 86400};
                int j = 0; //j is an index used with timeMultiples
                long cumulativeSeconds = 0;
                
                // The last token is seconds and each earlier one takes the next multiplier.
                // Example: "1-02:03:04" gives 4 + 3*60 + 2*3600 + 1*86400 = 93784 seconds; "02:03"
                // gives 123.
                while (i > 0) {
                    i--;
                    cumulativeSeconds += tokenValues[i] * timeMultiples[j++];
                }
                
                return(cumulativeSeconds);
            }
        }
        log.println("Error: can't retrieve cpu time for process " + getPid() + " via ps command");
        return(0);
  }
    
    // IS ALIVE
    
    public boolean loadBacktraces (ServerDocLog log) {
        // The backtracer is made and run once; its result, success or failure, is cached and
        // returned on every later call.
        if (bt == null) {
            bt = ServerBackTracer.create(log);
            couldLoadBacktraces = bt.getBacktraces(this);
        }
        
        return couldLoadBacktraces;
    }
    
    public boolean isAlive (ServerDocLog log) {
        // On Windows, being alive and being accessible are both judged by whether backtraces could
        // be loaded.
        if (Platform.isWin32) {
            return (loadBacktraces(log));
        }
        BatchJob checkP = new BatchJob("ps -p " + this.getPid());
        checkP.run();
        log.reportJobResults (checkP);
        return (checkP.ranOk() && checkP.getExitCode() == 0);
    }
    
    public boolean isAccessible (ServerDocLog log) {
        if (Platform.isWin32) {
            return (loadBacktraces (log));
        }
        // Signal 0 only checks that the process exists and may be signalled by this user, without
        // affecting it.
        BatchJob checkP = new BatchJob ("kill -0 " + pid);
        checkP.run();
        log.reportJobResults (checkP);
        return (checkP.ranOk() && checkP.getExitCode() == 0);
    }
    
    // REPORT LOADED LIBRARIES
    public void reportLoadedLibraries(ServerDocLog log, PrintStream writer) {
        // Nothing is written when libraries were already recorded, e.g. from gdb output or an
        // earlier pldd run.
        if (savedLoadedLibraries) {
            return;
        }
        writer.println ("Saving loaded libraries for " + description + " to the log");
        
        if (Platform.isSolaris) {
            String plddCommand = null;
            if (corename != null) {
                plddCommand = "pldd " + corename;
            }
            else {
                plddCommand = "pldd " + getPid();
            }
            
            BatchJob p = new BatchJob(plddCommand);
            boolean ran = p.run();
            if (ran && p.ranOk()) {
                ArrayList lines = p.getStdout();
                // keep only the lines that are absolute library paths
                int i = 0;
                String line = null;
                while (i < lines.size()) {
                    line = (String) lines.get(i++);
                    // Keeping only lines that start with "/" also marks the libraries as saved,
                    // through addLibrary.
                    if (line.indexOf("/") == 0) {
                        addLibrary (line);
                    }
                }
            }
            log.reportJobResults(p);
        }
        
        else if (corename != null) {
            // Without pldd, nothing is reported for a core file.
            return;
        }
        
        else if (Platform.hasLsof) {
            // lsof output goes to the log through runCommand, not into the library list, so the
            // saved flag stays false.
            if (!log.runCommand ("lsof -n -P -p " + getPid())) {
                writer.println ("  (operation failed; see the log)");
            }
        }
        
        else if (Platform.hasLsofImplementation) {
            writer.println ("  (no tool to retrieve that information; please install lsof)");
        }
    }
    
// REPORT OPEN FILES
    public void reportOpenFiles(ServerDocLog log, PrintStream writer) {
        String command;
        String heading = "Saving open file descriptors for process " + getPid() + " to the log";
        
        // The heading is printed only when a tool or an install hint applies; with neither, the
        // method writes nothing.
        if (Platform.isSolaris) {
            command = "pfiles " + getPid();
        }
        else if (Platform.hasLsof) {
            command = "lsof -n -P -p " + getPid();
        }
        else if (Platform.hasLsofImplementation) {
            writer.println (heading);
            writer.println ("  (no tool to retrieve that information; please install lsof)");
            return;
        }
        
        else {
            return;
        }
        
        writer.println (heading);
        if (!log.runCommand (command)) {
            writer.println ("  (operation failed; see the log)");
        }
        
    }
    
    //
    // REPORTING METHODS
    //
    
    // HEADING
    private void heading (StringBuffer sb) {
        if (this.getPid() != 0) {
            sb.append ("Process " + this.getPid() + "\n");
        }
        else {
            sb.append ("Process with unknown id" + "\n");
        }
    }
    
    
    // CRASHING THREAD
    //
    /**
      * If we knew that a thread crashed, return info on it.
      * If not, return the default thread, which may be null.
      */
    public ServerThread getCrashingThread() {
        // Threads are searched in insertion order and the first crashed one wins.
        for (Iterator i = threads.iterator(); i.hasNext();) {
            ServerThread t = (ServerThread) i.next();
            if (t.isCrashed()) {
                return t;
            }
        }
        return defaultThread;
    }
    
    // HASH THE BACKTRACES
    void hashBacktraces() {
        // Keys are the backtrace text from toString(true) and values how many threads share it;
        // exited threads and missing or empty traces are left out.
        this.backtraceHash = new HashMap();
        
        for (Iterator i = threads.iterator(); i.hasNext();) {
            ServerThread thread = (ServerThread) i.next();
            if (!thread.isExited()) {
                ServerBackTrace bt = thread.getBackTrace();
                if (bt != null && bt.size() != 0) {
                    String sig = bt.toString(true);
                    Integer numTimesObj = (Integer) backtraceHash.get(sig);
                    if (numTimesObj == null) {
                        backtraceHash.put(sig, new Integer(1));
                    }
                    else {
                        backtraceHash.put(sig, new Integer(numTimesObj.intValue()+1));
                    }
                }
            }
        }
    }
    
    // SUMMARIZE
    //
    /**
      * Display thread summary info for this process.
      * This is an analysis of the call stacks.
      */
    public String summarize() {
        StringBuffer sb = new StringBuffer("");
        
        if (backtraceHash == null) {
            hashBacktraces();
        }
        
        heading (sb);
        
        if (!backtraceHash.isEmpty()) {
            // HashMap iteration order is unspecified, so groups may appear in any order.
            for (Iterator i = backtraceHash.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                Integer numTimes = (Integer) e.getValue();
                sb.append (numTimes + " thread");
                if (numTimes.intValue() > 1) {
                    sb.append ("s");
                }
                sb.append (": " + e.getKey());
                sb.append ("\n");
                BacktraceAnalyzer ba = new BacktraceAnalyzer((String) e.getKey(), false, this);
                String ses = ba.getDescription();
                if (ses != null) {
                    sb.append ("    (" + ses + ")");
                    sb.append ("\n");
                }
            }
        }
        else {
            // Also printed when threads exist but none had a usable backtrace.
            sb.append ("  (no further information available)\n");
        }
        
        return new String(sb);
    }
    
    // TO STRING
    public String toString() {
        StringBuffer sb = new StringBuffer("");
        heading (sb);
        
        // numThreads counts successful add calls.
        if (numThreads != 0) {
            sb.append (numThreads + " threads\n");
            for (Iterator i = threads.iterator(); i.hasNext();) {
                ServerThread thread = (ServerThread) i.next();
                sb.append (thread + "\n");
            }
        }
        
        return new String(sb);
    }
    
    
    // SETTERS
    //
    boolean add (ServerThread t) {
        // ArrayList.add always returns true, so the counter rises on every call.
        boolean okay = threads.add (t);
        if (okay) {
            numThreads++;
        }
        return okay;
    }
    
    void noteLibrariesSaved (boolean v) {
        this.savedLoadedLibraries = v;
    }
    
    void setPid (long pid) {
        this.pid = pid;
    }
    
    // GETTERS
    //
    long getPid() {
        return this.pid;
    }
    
    // CLASS VARIABLES
    
    // THREADS
    
    private ArrayList threads = new ArrayList();
    private int numThreads = 0;
    private long pid;
    private String corename = null;
    private String description;
    
    // BACKTRACER
    
    private ServerBackTracer bt = null;
    private boolean couldLoadBacktraces = false;
    
    // OTHER INFO
    
    private boolean savedLoadedLibraries = false;
    private ArrayList libraries = new ArrayList(30);
    
    private String cmd_name = null;
    
    // DERIVED INFO
    
    private Map backtraceHash = null;
    private ServerThread defaultThread = null;
    
    
    // MAIN -- just for testing
    
    public static void main(String [] args) {
        ServerDocLog log = new ServerDocLog();	
        
        long pid;
        try {
            // Non-numeric input gives pid -1, which is passed to ps as it is.
            pid = Integer.parseInt(args[0]);
        }
        catch (NumberFormatException nfe) {
            pid = -1;
        }
        ServerProcess currHttpd = new ServerProcess(pid);
        
        long cpuTime = currHttpd.getCumulativeCPU(log);
        System.out.println ("Cumulative CPU: " + cpuTime + " seconds");
    }
}
// class ServerProcess
