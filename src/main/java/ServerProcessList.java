/*
 * Lists the processes of interest by running "ps -ef" once in build and reading each output row as
 * user, pid and parent pid. Rows that are too short or have non-numeric ids are dropped. A pid of
 * -1 selects web server, log-rotation and sidd processes by text match. Any other pid selects that
 * process and, when includeChildren is set, its direct children. Callers must call build before
 * size, toString or getProcesses return anything.
 */
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class ServerProcessList {
    private ArrayList processes = new ArrayList();
    private ServerDocLog log;
    private PrintStream report;
    private long pid;
    private boolean includeChildren;

    int size() {
	return processes.size();
    }

    ServerProcessList(ServerDocLog log, PrintStream report, long pid,
		boolean includeChildren) {
	this.log = log;
	this.report = report;
	this.pid = pid;
	this.includeChildren = includeChildren;
    }

    /**
     * Returns false only when the ps job itself fails, and the job's output is logged either way.
     * With pid 1234 and includeChildren true, the row "root 5678 1234 0 ..." gives lpid 5678 and
     * ppid 1234, so 5678 is added.
     */
    boolean build() {

	log.println("Building process list (" + pid + "," + includeChildren + ")");

	BatchJob job = new BatchJob("ps -ef");
	boolean status = job.run();

	log.reportJobResults(job);

	if (!status)
	    return status;

	ArrayList lines = job.getStdout();
	StringTokenizer tokenizer;

	int i = 0;

	i++; // skip the field headers

	while (i < lines.size()) {
	    boolean badLine = false;
	    long lpid = -1;
	    long ppid = -1;

	    String line = (String) lines.get(i);
	    i++;

	    // StringTokenizer treats a run of spaces as one gap, so padded ps columns still split
	    // cleanly.
	    tokenizer = new StringTokenizer(line, " ");

	    if (tokenizer.hasMoreTokens()) { // UID
		tokenizer.nextToken();

		try {
		    if (tokenizer.hasMoreTokens()) {
			lpid = Long.parseLong(tokenizer.nextToken());

			if (tokenizer.hasMoreTokens()) {
			    ppid = Long.parseLong(tokenizer.nextToken());
			} else
			    badLine = true;
		    } else
			badLine = true;
		} catch (NumberFormatException nfe) {
		    badLine = true;
		}
	    } else
		badLine = true;

	    if (badLine)
		continue;

	    // Without a pid, every httpd (but not httpdlite), rotatelogs
	    // and sidd process is collected.

	    if (pid == -1 &&
		      ((line.indexOf("httpd") != -1 && 
		        line.indexOf("httpdlite") == -1) || 
		        line.indexOf("rotatelogs") != -1 ||
		        line.indexOf("sidd") != -1)) { 
		// pid of main Apache process or IHS rotation process
		processes.add(new ServerProcess(lpid));
	    }
	    if ((lpid == pid) ||
	             (includeChildren && (ppid == pid))) { // child process
		processes.add(new ServerProcess(lpid));
	    }
	}

	return (status);
    }


    public String toString() {
	StringBuffer result = new StringBuffer("");

	for (int i = 0; i < processes.size(); i++) {
	    result.append(processes.get(i));
	}

	return (new String(result));
    }


    /**
     * Returns the list itself, not a copy, so changes made through it alter this object's contents
     * and size().
     */
    public ArrayList getProcesses() {
	return (processes);
    }

}
