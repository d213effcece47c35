import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Builds thread backtraces from pstack text output for a live pid or a core file. For cores,
 * pflags output is also used to mark the threads that may have crashed.
 */
public class ServerPstackBackTracer extends ServerBackTracer {
    private ServerDocLog log;


    static boolean available() {
	return (Platform.hasPstack ? true : false);
    }

    public String getFailureReason() {
	return "(unknown)"; // log contains reason
    }


    public ServerPstackBackTracer(ServerDocLog log) {
	this.log = log;
    }

    /**
     * Clears the crashed flag on threads whose backtrace contains one of these idle read or wait
     * call chains, so they are not reported as the crasher.
     */
    private void ihsCrashFilter(ServerProcess process) {
	Iterator threads = process.getThreads().iterator();

	while(threads.hasNext()) {
	    ServerThread thr = (ServerThread)threads.next();
	    if (thr.isCrashed()) {
		String ioTrace = thr.getBackTrace().toString(true);
		if (ioTrace.indexOf("read<ap_mpm_pod_check<") != -1 ||
			ioTrace.indexOf("_read<child_main<make_child") != -1) {
		    thr.setCrashed(false);  
		} else if (ioTrace.equals("_signotifywait<thr_yield")) {
		    thr.setCrashed(false);
		}
	    }
	}
    }


    /**
     * A line starting with '-' opens a new thread. Every other line is a frame of the current
     * thread. crashInfo maps decimal lwp strings to markers.
     */
    private boolean parseBacktraces(ServerProcess process, BatchJob job, 
				    HashMap crashInfo) {
	ArrayList lines = job.getStdout();
	ServerStackFrame frame;
	ServerThread thread = null;
	StringTokenizer tokenizer;
	int i;
	int nthreads = 0;
	String line;
        List potentialCrashers = new LinkedList();
        boolean signalHandlerCalled = false;

	i = 0;

	// The first line is a header. For a core whose pid is still 0, the pid is taken from after "
	// of " up to the colon, e.g. "core core.77 of 4567:" gives 4567.
	String lone= (String)lines.get(i++);
        if ((process.getPid()==0)&&(lone.length()>4)&&(lone.substring(0,4).equals("core"))) {
	    int tp=lone.indexOf(" of ");
	   if (tp!=-1) {
	   tokenizer = new StringTokenizer(lone.substring(tp+4),":");
	   process.setPid(Long.parseLong(tokenizer.nextToken()));
	   }
       }
	while (i < lines.size()) {
	    line = (String)lines.get(i);
	    i++;

	    // A header reads like "lwp# 3 / thread# 3". Each number runs up to the next space, and j
	    // starts one past pos, so at least one digit is assumed.
	    if (line.charAt(0) == '-') { // start new thread
		if (thread != null)
		    process.add(thread);

		nthreads++;
		thread = new ServerThread();

		int pos, j;

		pos = line.indexOf("lwp# ");

		if (pos != -1) {
		    pos += 5;
		    j = pos + 1;

		    while (line.charAt(j) != ' ')
			j++;

		    thread.setLwp(Integer.parseInt(line.substring(pos, j), 10));
		}

		pos = line.indexOf("thread# ");

		if (pos != -1) {
		    pos += 8;
		    j = pos + 1;

		    while (line.charAt(j) != ' ')
			j++;

		    thread.setId(Integer.parseInt(line.substring(pos, j), 10));
		}

                // Listed threads are only marked crashed at the end, and only if no signal-handler
                // frame was seen.
                if (crashInfo.get (Integer.toString(thread.getLwp())) != null)
                    potentialCrashers.add (thread);

		// The header line holds no frame; the next line may be this thread's first frame or
		// another header.
		continue;
	    } else if (thread == null) {
		// Frames without a preceding thread header: assume a
		// single thread with lwp 1.
		thread = new ServerThread(1, 1, 1);

                if (crashInfo.get (Integer.toString(thread.getLwp())) != null)
                    thread.setCrashed();
	    }

	    frame = new ServerStackFrame();

	    // A signal-handler frame is direct evidence of the crash. It marks this thread and
	    // overrides the pflags candidates.
	    if (line.indexOf("called from signal handler") != -1) {
		frame.setEntryPointName("signal_handler_called");
		frame.setInstructionPtr(0);
		thread.setCrashed();
                signalHandlerCalled = true;
	    } else {
		try {
		    int pos, j; // position in the line

		    // Skip whitespace at the beginning of the line.
		    // There should be either an address or
		    // "** zombie" here.

		    pos = 0;
		    while ((line.charAt(pos) == ' ') ||
				(line.charAt(pos) == '\t')) {
			pos++;
		    }

		    // Zombie lines carry no frame, so continue skips adding one.
		    if (line.indexOf("** zombie") == pos) {
			thread.setZombie(true);
			continue;
		    }

		    j = pos;

		    while (line.charAt(pos) != ' ')
			pos++;

		    long retaddr;

		    try {
			retaddr = Long.parseLong(line.substring(j, pos), 16);
		    } catch (NumberFormatException e) {
			retaddr = 1; // unparsable address, keep it non-zero
		    }

		    frame.setInstructionPtr(retaddr);

		    while (line.charAt(pos) == ' ')
			pos++;

		    // A routine name goes here.  Copy the existing
		    // part of the string.

		    j = pos;

		    while ((line.charAt(pos) != ' ') &&
				(line.charAt(pos) != '('))
			pos++;

		    frame.setEntryPointName(line.substring(j, pos));

		    // skip routine arguments:
		    // hit the open paren

		    while (line.charAt(pos) != '(')
			pos++;

		    // find the close paren

		    while (line.charAt(pos) != ')')
			pos++;

		    pos++;

		    // skip spaces

		    while (pos < line.length() && line.charAt(pos) == ' ')
			pos++;

		    // If we're not at the end of the line yet, it
		    // should be a + sign.  The hex number after it is
		    // the offset from the entry point.
		    //
		    // The value we wish to retrieve is after the plus
		    // sign.

		    if (pos < line.length() && line.charAt(pos) == '+') {
			pos++;

			// skip whitespace

			while (pos < line.length() && line.charAt(pos) == ' ')
			    pos++;

			// If we're not at the end of the line, we have
			// more data.  We should now be at the start of
			// a hex number.  Count hex chars.

			if (pos < line.length()) {
			    j = 0;
			    while (((pos + j) < line.length()) &&
					(line.charAt(pos + j) != ','))
				j++;

			    // The offset is hex and runs to a comma or the end of the line, e.g. "d5" gives
			    // 213.
			    frame.setEntryPointOffset(Integer.parseInt(line.substring(pos, pos + j), 16));

			    pos += j;
			}
		    }

		    // Thread exit status appears at the end of the line.
		    // It looks like this:
		    // 0xf7bfc448:   fib+0x000000d5, exit value = 0x00000000
		    // If we're not at the end of the line yet, we have
		    // more data.  It will begin with a comma.

		    if (pos < line.length() &&
				line.charAt(pos) == ',') {
			// The hex digits start 17 chars after the comma: 15 for ", exit value = " plus 2 for
			// "0x". For example, "0x00000000" gives exit value 0.
			if (line.substring(pos, pos + 15)
				.equals(", exit value = ")) {
			    thread.setExited(true);
			    thread.setExitValue(Integer.parseInt(
				    line.substring(pos + 17), 16));
			}
		    }
		} catch (Exception e) {
		    // catch-all
		    log.println("Warning! An error occurred parsing this line: " + line);
		    log.println(e);
		    // A line that fails to parse is logged and its frame is dropped. Parsing then
		    // continues with the next line.
		    frame = null;
		}
	    }

	    if (frame != null)
		thread.addStackFrame(frame);
	}

	if (thread != null)
		process.add(thread);

	if (nthreads == 0) {
	    int unused = 1;
	}

        if (!signalHandlerCalled) {
            Iterator pti = potentialCrashers.iterator();
            while (pti.hasNext()) {
                ((ServerThread)pti.next()).setCrashed();
            }
        }

	// Runs after all crash marking, so it can clear marks set by either the signal handler or
	// pflags.
	ihsCrashFilter(process);

	// Always true once reached. Line-level errors show only in the log.
	return true;
    }

    private void saveMemoryMap(String thing) {
        String command = "pmap " + thing;

        log.runCommand(command);
    }

    /**
     * Live process: the memory map is dumped first, then pstack runs. Output is parsed only on
     * exit code 0, and with no pflags data.
     */
    public boolean getBacktraces(ServerProcess process) {

	//Lets dump the memory map of this process here.
	saveMemoryMap(String.valueOf(process.getPid()));

       String command = "pstack " + process.getPid();
       BatchJob job = new BatchJob(command);

       boolean status = job.run();

       log.reportJobResults(job);

       if (status) {
           if (job.getExitCode() == 0)
               return (parseBacktraces(process, job, new HashMap()));
       } else
           return false;

       // no good
       return false;
    }

    /**
     * Reads pflags output. A line whose first non-blank char after index 0 is '/' opens an lwp
     * section, e.g. "  /3:" gives lwp 3. That lwp is recorded if the line has PR_PCINVAL, or if a
     * later line in its section shows a current signal or this lwppend value.
     */
    private HashMap findCrasher(BatchJob job) {
	String line;
	StringTokenizer tokenizer;
	ArrayList lines;
	int lwp;
	int j;
	int pos;
        int lwpval;
        HashMap result;

	lwpval = -1;

	lines = job.getStdout();

	j = 0;

        result = new HashMap();

	while (j < lines.size()) {
            line = (String) lines.get(j);
            j++;

            // Skip leading whitespace.
            pos = 1;
            while (pos < line.length() && line.charAt(pos) == ' ') {
                pos++;
            }

            if (pos < line.length() && line.charAt(pos) == '/') {
                tokenizer = new StringTokenizer(line.substring(pos + 1), ":");
                lwp = Integer.parseInt(tokenizer.nextToken());
                lwpval = lwp;

		if (line.indexOf("PR_PCINVAL") != -1) {
                    result.put(Integer.toString(lwp), "");
		}
            } else {
		if (lwpval != -1 && line.indexOf("cursig = SIG") != -1) {
                    result.put(Integer.toString(lwpval), "");
		} else if (lwpval != -1 && line.indexOf("lwppend = 0x00000400") != -1) {
                    result.put(Integer.toString(lwpval), "");
		}
            }
	}

	return (result);
    }

    /**
     * Core file: pstack, then pflags. If pflags fails or exits non-zero, crashInfo stays empty and
     * only signal-handler frames mark a crash.
     */
    public boolean getBacktraces(ServerProcess process, String coreID) {
	//Lets dump the memory map of this process here.
	saveMemoryMap(coreID);

        String command = "pstack " + coreID;
        BatchJob job = new BatchJob(command);

        job.run();

        log.reportJobResults(job);

        if (!job.ranOk())
            return false;

        if (job.getExitCode() == 0) {
            BatchJob job2 = new BatchJob("pflags " + coreID);
	
            job2.run();
    
            log.reportJobResults(job2);

            HashMap crashInfo = null;

            if (job2.ranOk()) {
		if (job2.getExitCode() == 0) {
		    crashInfo = findCrasher(job2);
		}
            }

	    if (crashInfo == null)
		crashInfo = new HashMap();

	    return parseBacktraces(process, job, crashInfo);
        }

        return false;
    }


    /**
     * keepFiles is ignored.
     */
    public boolean getBacktraces(ServerProcess process,
				    boolean keepFiles) {
        return getBacktraces(process);
    }


    public boolean getBacktraces(ServerProcess process, 
				    String coreID, boolean keepFiles) {
        return getBacktraces(process, coreID);
    }

    /**
     * Integer.decode accepts decimal, "0x" hex or leading-0 octal. Any other argument is treated
     * as a core file path.
     */
    public static void main(String[] args) {
	ServerDocLog log;
	ServerPstackBackTracer backTracer;
	int pid;
	boolean havePid;

	log = new ServerDocLog();
	backTracer = new ServerPstackBackTracer(log);

	if (!available()) {
	    System.err.println("The pstack-based backtracer is not implemented on this platform.");
	}

	if (args.length != 1) {
	    System.err.println("Argument: process id or path to core file");
	    System.exit(1);
	}

	try {
	    pid = Integer.decode(args[0]).intValue();
	    havePid = true;
	} catch (NumberFormatException nfe) {
	    havePid = false;
	    pid = -1;
	}

	if (havePid) {
	    ServerProcess process = new ServerProcess(pid);

	    if (!backTracer.getBacktraces(process))
		System.err.println("backtraces could not be retrieved");

	    System.out.println(process.summarize());
	} else {
	    ServerProcess process = new ServerProcess(args[0]);

	    if (!backTracer.getBacktraces(process, args[0]))
		System.err.println("backtraces could not be retrieved");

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
}
