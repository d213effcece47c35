/*
 * Reads a text dump file for a crashed process and turns its traceback into one ServerThread on a
 * ServerProcess. getBacktraces scans forward to the thread information. It then collects frame
 * rows from each block that starts at an "Exception" line, until the "Parameters, Registers, and
 * Variables" marker, and each row passes through buildStack and checkStackFrame. Failures met
 * while reading the file are recorded in failureReason, which getFailureReason and main show,
 * rather than thrown. Live processes are not handled.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class ServerZCEEBackTracer extends ServerBackTracer {
    private ServerDocLog log;
    /**
     * Stays null until a call fails, and later calls do not clear it.
     */
    private String failureReason = null;

    static boolean available() {
        return true; // XXX Implement better check, maybe
    }

    public String getFailureReason() {
	if (failureReason != null) {
	    return failureReason;
	} else {
	    return "(unknown)";
	}
    }


    public ServerZCEEBackTracer(ServerDocLog log) {
	this.log = log;
    }

    /**
     * Frames from buildStack always carry an instruction pointer of 0, so the last test marks the
     * thread crashed for any frame built there.
     */
    private void checkStackFrame(ServerThread thread, ServerStackFrame 
			frame) {
	String entry = frame.getEntryPointName();
	if (entry.equals("sig_coredump"))
            thread.setCrashed();
	else if (entry.equals("abort.abort"))
            thread.setCrashed();
	else if (frame.getInstructionPtr() == 0)
            thread.setCrashed();
    }

    public boolean getBacktraces(ServerProcess process, String coreID) {
	String line;
        ServerThread thread = null;
	String prevline = null;
	String pid;
	String fname;
        String[] components;

        // the pid is the fourth dot-separated part of the file name
        fname = new File(coreID).getName();
        // The pid is set only for names with exactly four dot-separated parts and a numeric last
        // part, e.g. "a.b.c.1234" gives 1234.
        components = fname.split("\\.");
        if (components.length == 4 && components[3].matches("[0-9]+")) {
            pid = components[3];
            process.setPid(Long.parseLong(pid));
        }

        // Any exception lands in the catch below and becomes the failure reason. This includes the
        // NullPointerException when readLine reaches end of file before a marker, and an index
        // error on a row shorter than the columns read. Try-with-resources closes the reader on
        // every exit.
        try (BufferedReader reader = new BufferedReader(new FileReader(coreID))) {

	    line = reader.readLine();

	    while (line.indexOf("Information for thread") == -1)
		line = reader.readLine();

	    // One thread object takes the frames of every exception block, and the contains check
	    // below keeps it from being added to the process twice.
	    thread = new ServerThread(-1, -1, 1);

	    while (line.indexOf("Parameters, Registers, and Variables") == -1) {
		// This column header marks the 31-bit layout, which is rejected.
		if (line.indexOf("PU Offset") != -1 &&
			line.indexOf("Statement") != -1) {
		    failureReason = "This dump was created for a 31-bit process.  That isn't supported by this tool.  IBM HTTP Server for WebSphere is 64-bit only.";
		    return false;
		}

		log.println(line);
		if (line.indexOf("Exception") != -1) {

                    // When the Exception row itself starts with '+', the block is read from the
                    // row before it instead.
                    if (line.trim().charAt(0) == '+')
                        line = prevline;
			
		   
		    // Frame rows run until the first blank line.
		    while (!(line.trim().equalsIgnoreCase("")))  {
    		    
			if (!(line.trim().regionMatches(true, 0, "DSA", 0, 3))) {
			    // A row with a blank at index 4 is passed over, and the row after it supplies the
			    // entry name.
			    if (line.charAt(4) == ' ') {
				line = reader.readLine();
				log.println(line);
			    }

			    String ep;

			    // The entry name starts at column 14. On rows longer than 65 chars it ends at the
			    // first '+' after that column, if there is one.
			    if (line.length() > 65 && line.indexOf('+', 14) != -1) {
				ep = line.substring(14, line.indexOf('+', 14)).trim();
			    } else {
				ep = line.substring(14).trim();
			    }

			    ServerStackFrame sf = buildStack(ep);
			    thread.addStackFrame(sf);
			    checkStackFrame(thread, sf);

			    line = reader.readLine();
			    log.println(line);
			} else {
			    // A column header row repeated among the frames is skipped.
			    line = reader.readLine();
			    log.println(line);
			}
		    }
		    if (thread != null && !process.getThreads().contains(thread))
			process.add(thread);
                }

		prevline = line;
                line = reader.readLine();
	    }

            

            return true;
        } catch (Exception e) { // catch-all
            failureReason = "the dump could not be parsed: " + e;
            return false;
        }
    }

    public ServerStackFrame buildStack(String ep) {
	long retaddr = 0;
	String entry = ep;

	ServerStackFrame frame = new ServerStackFrame();

	frame.setEntryPointName(entry);
	frame.setInstructionPtr(retaddr);
	
	return frame;
    }

    public boolean getBacktraces(ServerProcess process) {
	// live CEE processes can't be analyzed
	failureReason = "analysis of live processes not implemented by ServerZCEEBackTracer";

	return false;
    }
    
    /**
     * The keepFiles flag is ignored; both of these overloads just forward to the forms without it.
     */
    public boolean getBacktraces(ServerProcess process,
				    boolean keepFiles) {
        return getBacktraces(process);
    }

    public boolean getBacktraces(ServerProcess process, 
				    String coreID, boolean keepFiles) {
        return getBacktraces(process, coreID);
    }

    public static void main(String[] args) {
	ServerDocLog log;
	ServerZCEEBackTracer backTracer;

	log = new ServerDocLog();
	backTracer = new ServerZCEEBackTracer(log);

	if (args.length != 1) {
	    System.err.println("Usage: java ServerZCEEBackTracer ceedump-filename");
	    System.exit(1);
	}

        ServerProcess process = new ServerProcess(args[0]);
        if (!backTracer.getBacktraces(process, args[0])) {
	    System.err.println("backtraces could not be retrieved from the core");
	    System.err.println("reason: " + backTracer.getFailureReason());
	    System.exit(1);
	}

	System.out.print(process.summarize());

	ServerThread thr = process.getCrashingThread();

	if (thr != null) {
	    System.out.println();
	    System.out.println("Information about the thread which crashed:");
	    System.out.print(thr);
	} else {
	    System.out.println("The crashing thread could not be determined automatically.");
	}
    }
}
