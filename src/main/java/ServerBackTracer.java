/*
 * Defines the common contract of the tools that collect thread backtraces from a running process,
 * plus a factory that picks one implementation for the host. The available and create methods walk
 * the same platform checks in the same order, so available(mode) is true exactly when create(log,
 * mode) returns a tracer, as long as the tool flags do not change in between. main wires these
 * together for one process id given on the command line.
 */
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public abstract class ServerBackTracer {
    /**
     * Mode value that selects the CEEDUMP analyzer on z/OS; 0, used by the one-argument overloads,
     * selects the normal order.
     */
    static final int AnalyzeCEEDUMP = 1;

    static boolean available(){
        return available(0);
    }

    static boolean available(int mode){
        if (Platform.isSolaris && ServerPstackBackTracer.available())
            return true;
        if (Platform.isAIX && ServerDbxBackTracer.available())
            return true;
        if (Platform.isWin32 && ServerCdbBackTracer.available())
           return true;
        // On z/OS this mode succeeds without checking for any tool.
        if (Platform.iszOS && mode == AnalyzeCEEDUMP)
           return true;
        if (Platform.iszOS && ServerZDbxBackTracer.available())
           return true;
        // Last resort on any platform, including unrecognized ones.
        if (ServerGdbBackTracer.available())
            return true;
        return false;
    }

    static ServerBackTracer create(ServerDocLog log){
        return create(log, 0);
    }

    /**
     * Returns null when no branch matches, so callers must call available first with the same
     * mode.
     */
    static ServerBackTracer create(ServerDocLog log, int mode){
       if (Platform.isSolaris && ServerPstackBackTracer.available())
          return new ServerPstackBackTracer(log);
       if (Platform.isAIX && ServerDbxBackTracer.available())
          return new ServerDbxBackTracer(log);
       if (Platform.isWin32 && ServerCdbBackTracer.available())
          return new ServerCdbBackTracer(log);
       if (Platform.iszOS && mode == AnalyzeCEEDUMP)
          return new ServerZCEEBackTracer(log);
       if (Platform.iszOS && ServerZDbxBackTracer.available())
           return new ServerZDbxBackTracer(log);
       if (ServerGdbBackTracer.available())
          return new ServerGdbBackTracer(log);
       return null;
    }

    /**
     * Implementations return false on failure and describe the failure through getFailureReason.
     */
    public abstract boolean getBacktraces(ServerProcess process);

    public abstract boolean getBacktraces(ServerProcess process, boolean fast);

    public abstract boolean getBacktraces(ServerProcess process, String exe);

    public abstract boolean getBacktraces(ServerProcess process,
                           String exe, boolean fast); 

    public abstract String getFailureReason();

    public static void main(String[] args) {
        String logFileName = "ServerBackTracer.log";
        ServerDocLog log = null;

        try {
            log = new ServerDocLog(new BufferedOutputStream(new FileOutputStream(logFileName)));
        } catch (FileNotFoundException e) {
            System.err.println(e);
            System.err.println(new StringBuffer().append("Log file ").append(logFileName).append(" could not be opened.").toString());
            e.printStackTrace();
            System.exit(1);
        }

        if (!available()) {
            System.err.println("No backtrace tool is implemented on this platform.");
            System.exit(1);
        }

        ServerBackTracer tracer = create(log);
    
        // Integer.decode accepts decimal, 0x-prefixed hex and 0-prefixed octal, so "0x1F" and "31"
        // both give 31.
        int processId = (Integer.decode(args[0])).intValue();
        ServerProcess process = new ServerProcess(processId);

        // On failure the tracer's reason is printed and the program exits before printing any
        // summary.
        if ( ! tracer.getBacktraces(process) ) {
            System.err.println("Fatal error: backtraces could not be loaded");
            System.err.println(new StringBuffer().append("Reason: ").append(tracer.getFailureReason()).toString());
            System.exit(1);
        }

        System.out.println(process.summarize());
    }
}
