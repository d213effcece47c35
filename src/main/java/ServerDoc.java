/*
 * Collects diagnostic material about a web server installation and its running or crashed
 * processes. It writes copied files into a new doc directory, along with a detailed log and a
 * shorter report. main reads a task keyword, checks the arguments, creates the directory, the log
 * and the report stream, sets installRoot and the server address fields, then calls one gather
 * method. Each gather method first runs saveStandardDoc, which fills isIHS2, serverVersion,
 * uname_a, path and java_home in the order later steps read them. It then gets backtraces through
 * ServerBackTracer and ServerProcess and ends with describeDocDir. Hang and high-CPU collection
 * repeat their snapshot up to three times, and fatal problems end the JVM through System.exit.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

public class ServerDoc {
	/**
	 * Printed near the top of each report by the three-argument constructor, so a report can be
	 * matched to the tool level that wrote it.
	 */
	public final String ihsdiagVersion = "1.4.12";
	
	/**
	 * Detailed output: command results, copied-file notices and section blocks; the gather tasks
	 * open it as the file named log inside the doc directory.
	 */
	private ServerDocLog log;
	/**
	 * Short summary for the user; for DescribeSingleProcess main points it at the same object as
	 * log, so both land in one file.
	 */
	private PrintStream report;
	
	// set only if we will ask the web server for status
	private String serverIp;
	/**
	 * Stays 0 when the address argument is "-"; seeIfServerResponds treats 0, or a null serverIp,
	 * as the signal to skip every network test.
	 */
	private int serverInsecurePort;
	
	/**
	 * Sent verbatim as the request target in serverStatus.
	 */
	private final String statusURI = "/server-status/?showmodule&showmodulestate";
	
	/**
	 * True only when main received a host:port argument; it gates serverStatus in the hang and
	 * high-CPU loops.
	 */
	private boolean saveServerStatus = false;
	/**
	 * Root of the server installation. main assigns it right after construction and nearly every
	 * collection method builds paths from it, so it must be set before any gather method runs.
	 */
	private String installRoot;
	
	/**
	 * Destination for copied files and generated helper scripts; the no-argument constructor uses
	 * ".".
	 */
	private String docDirName;
	/**
	 * Filled by findSelectedEnvvars from the environment listing and read by saveJavaInfo, so
	 * showEnvvars must run first; it stays null when PATH is absent.
	 */
	private String path;
	private String java_home;
	
	/**
	 * Set by findMajorVersion from marker files; reportServerVersion and the HP-UX check in
	 * saveOSInfo depend on it.
	 */
	private boolean isIHS2 = false;
	/**
	 * Version token from the server's -V output, empty until extractServerVersion finds one.
	 * saveOSInfo tests its prefix, so reportServerVersion must run earlier.
	 */
	private String serverVersion = "";
	/**
	 * First line of uname -a, captured in saveOSInfo and checked for a release string later in the
	 * same method.
	 */
	private String uname_a = "";
	
	/**
	 * Ends in CRLF so it can be concatenated straight into a raw request header block.
	 */
	private final String userAgent = "User-Agent: ServerDoc.jar\r\n";
	
	/**
	 * 31,457,280 bytes; copyCoreFile copies only cores strictly smaller than this.
	 */
	private final int MAX_CORE_SIZE = 30 * 1024 * 1024;  // 30M
	
	/**
	 * Used by the gather tasks; the two report lines written here time-stamp the start and record
	 * ihsdiagVersion.
	 */
	ServerDoc(String docDirName, ServerDocLog log,
					PrintStream report)
	{
		this.docDirName = docDirName;
		this.log = log;
		this.report = report;
		
		report.println(new Date() + " start of report");
		report.println("ihsdiag version: " + ihsdiagVersion);
	}
	/**
	 * Used by the single-command tasks. Output goes to the current directory and stdout, no header
	 * lines are written, and main replaces log right after construction.
	 */
	ServerDoc() {
		this.docDirName = ".";
		this.log = new ServerDocLog();
		this.report = System.out;
	}

	// print out the message to both the report 
	// and stderr.
	private void reportError(String message) {
		// Errors go to both streams, so the user sees them live while the report still records
		// them.
		report.println(message);
		System.err.println(message);
	}
	/**
	 * Blank-line variant used to frame blocks of error text.
	 */
	private void reportError() {
		reportError("");
	}
	
	/**
	 * True when the given path, relative to installRoot, exists; installRoot must already be set.
	 */
	private boolean exists_in_install(String suffix) {
		return new File(installRoot + File.separator + suffix).exists();
	}

	
	// file sep should be "/"
	private String toNativePath(String file) {
		// Rewrites each '/' as the platform separator, so "/jre/lib" becomes "\jre\lib" on
		// Windows; all other characters, including existing backslashes, pass through unchanged.
		StringBuffer path = new StringBuffer("");
		
		for (int i=0; i<file.length(); i++) {
			if (file.charAt(i) == '/') {
				path.append(File.separator);
			} else {
				path.append(file.charAt(i));
			}
		}
		return new String(path);
	}
	
	
	// this is a depth-first traversal
	private void visitNode(int curDepth, int maxDepth, ArrayList files, String name) {		
		// Depth counts from 1 at the root, and a directory is expanded only while curDepth <=
		// maxDepth. With maxDepth 5, files up to five directory levels below the root are
		// collected and deeper directories are ignored. Names that do not exist, or are neither
		// file nor directory, add nothing.
		File f = new File(name);
		if (f.exists()) {
			if (f.isFile()) {
				files.add(f);
			} else if (f.isDirectory()) {
				// Children are visited in whatever order list() returns; no sorting is applied.
				String listing[] = f.list();
				for (int i=0; i<listing.length; i++) {
					if (curDepth <= maxDepth) {
						visitNode(curDepth + 1, maxDepth, files,
								name + File.separator + listing[i]);
					}
				}
			}
		}
	}

	
	/**
	 * Copies every collected file under a directory into the doc directory under a flat name:
	 * under the root, conf/extra/ssl.conf becomes extra_ssl.conf. Any exception stops the rest of
	 * the copy and is only logged.
	 */
	private void saveTree(String name) {
		try {
			// Recursion limit; see visitNode for how the depth count applies.
			int maxDepth = 5;
			ArrayList files = new ArrayList();
			visitNode(1, maxDepth, files, name);
	
			// Absolute form of the root, stripped from each collected path; the +1 below also
			// drops the separator that follows it.
			String fixedPrefix = (new File(name)).getAbsolutePath();
			
			for (int i=0; i<files.size(); i++) {
				File f = (File) files.get(i);
				String path = f.getAbsolutePath();
				
				// Collected paths are built from name, so they normally start with this prefix;
				// any other path is only logged and not copied.
				if (path.indexOf(fixedPrefix) == 0) {
					// remove the top folder of the path
					path = path.substring(fixedPrefix.length()+1);
					
					// replace path separators
					StringBuffer newpath = new StringBuffer("");
					// Flattening separators to '_' puts every copy directly in the doc directory.
					for (int j=0; j<path.length(); j++) {
						if (path.charAt(j) == File.separatorChar) {
							newpath.append('_');
						} else {
							newpath.append(path.charAt(j));
						}
					}
					
					log.println("saving conf file " + path + " as " + newpath + "...");
					saveFile(f.getAbsolutePath(),
							new String(docDirName + File.separator + newpath));
				} else {
					log.println("unexpected path for " + f.getAbsolutePath());
				}
			}
		} catch (Exception e) {
			log.println("An error occurred saving directory tree under " + name);
			log.println(e);
		}
	}
	
	
	/**
	 * Copies into the doc directory under the source file's own base name.
	 */
	private boolean saveFile(String filename) {
		return saveFile(filename, null);
	}

	// kind of like copy, but use streams
	private boolean saveFile(String filename, String destname) {
		// Callers pass '/'-separated paths, and converting first lets one literal work on every
		// platform.
		filename = toNativePath(filename);
		
		File f = new File(filename);
		// A missing source returns false without logging, so optional files can be requested
		// unconditionally.
		if (!f.exists()) {
			return false;
		}
		
		try {
			InputStream in = new FileInputStream(filename);
			
			if (destname == null) {
				// A null destination means docDirName plus the source's base name.
				destname = docDirName + File.separator + f.getName();
			}
			OutputStream out = new FileOutputStream(destname);
			
			int bytesRead = 0;
			// Copies in 8 KB blocks; write uses the count actually read, so the last partial block
			// is written at its true length.
			final int BLOCKSIZE = 8192;
			byte buffer[] = new byte[BLOCKSIZE];
			while ( (bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
			}
			
			in.close();
			out.close();

			return true;
		} catch (IOException e) {
			log.println(e);
			return false;
		}
	}

	private void checkForBackTracer() {
		// Default check, with parameter 0.
		checkForBackTracer(0);
	}
	
	private void checkForBackTracer(int parameter) {
		// Exits the JVM with status 1 when the backtrace tools are missing, so callers never
		// continue without them.
		if (!ServerBackTracer.available(parameter)) {
			reportError("The tools for retrieving backtraces are not available.");
			reportError("Perhaps PATH needs to be adjusted?");
			reportError("Run \"java -jar ServerDoc.jar CheckPlatform\" to see what");
			reportError("can't be found.");
			System.exit(1);
		}
	}
	
	/**
	 * Returns whether backtraces were obtained. The summary is printed only on success, but open
	 * files are reported either way, and quick is passed straight to the tracer. May end the JVM
	 * through checkForBackTracer.
	 */
	public boolean describeSingleProcess(long pid, boolean quick) {
		checkForBackTracer();
		ServerBackTracer tracer;
		tracer = ServerBackTracer.create(log);
		
		ServerProcess p = new ServerProcess(pid);
		boolean ok = tracer.getBacktraces(p, quick);
		if (ok) {
			report.print(p.summarize());
		}
		p.reportOpenFiles(log, report);
		
		return ok;
	}
	
	/**
	 * Returns false only when the process list cannot be built or is empty; otherwise it returns
	 * true, even if every process failed. On stdout each pid is followed, when it is not described
	 * normally, by a marker: % skipped, + exited, ! no permission, ? other failure. A key for the
	 * markers that appeared follows.
	 */
	public boolean describeAllProcesses(long pid) {
		// Used as 0/1 flags recording which markers appeared, so the key lists only those.
		int printedNonExistErrorMsg, printedNoPermsErrorMsg, 
			printedSkipSiddMsg, printedFailMsg;
		printedNonExistErrorMsg = printedNoPermsErrorMsg = 
			printedSkipSiddMsg = printedFailMsg = 0;
		
		// pid is -1 when gatherHangDoc runs in auto mode.
		ServerProcessList procs = new ServerProcessList(log, report, pid, true);
		if (!procs.build()) {
			reportError("Fatal error: A list of processes could not be built.");
			return false;
		}
		
		if (procs.size() == 0) {
			reportError("No active web server processes were found.");
			return false;
		}
		
		System.out.println("Gathering doc on " + procs.size() + 
				" web server processes...");

		for (int i=0; i<procs.getProcesses().size(); i++) {
			ServerProcess p = (ServerProcess) procs.getProcesses().get(i);
			
			long procID = p.getPid();
			System.out.print(procID);

			String processName;
      // On AIX the command name is looked up first; a null name falls through to the normal
      // backtrace path.
      if (Platform.isAIX && 
					((processName = p.getCmdName(log)) != null) &&
					(processName.equals("sidd"))) {
				// sidd won't work with dbx
				System.out.print("%");
				
				report.println("Process "+procID);
				report.println("Skipping sidd.  Most versions of sidd will " +
						"exit when dbx attaches.");
				printedSkipSiddMsg = 1;
			} else {
				// On failure a fresh ServerProcess re-checks the pid to classify the reason: gone,
				// not accessible, or unknown.
				if (!describeSingleProcess(procID, false)) {
					
					report.println("Process "+procID);
					
					ServerProcess notdone = new ServerProcess(procID);
					
					if (!notdone.isAlive(log)) {
						System.out.print("+");
						report.println("Process "+procID+" is no longer active.");
						printedNonExistErrorMsg = 1;
					} else if (!notdone.isAccessible(log)) {
						System.out.print("!");
						report.println("We don't have permission to analyze "
								+ "process "+procID+".");
						printedNoPermsErrorMsg = 1;
					} else {
						System.out.print("?");
						report.println("An unknown error occurred analyzing "
								+ "process "+procID+".");
						printedFailMsg = 1;
					}
					
				} 
			}
			// A blank line separates processes in the report, and two spaces separate pids on
			// stdout.
			report.println();
			System.out.print("  ");
		}
		System.out.println();
		
		// Print out the error message which explains the error code
		if (printedNonExistErrorMsg != 0 || printedNoPermsErrorMsg != 0 
				|| printedSkipSiddMsg != 0 || printedFailMsg != 0) {
			System.out.println("Key to non-fatal errors:");
			
			if (printedNonExistErrorMsg != 0) {
				System.out.println("  + This process exited before data could " +
						"be collected.");
			}
			
			if (printedNoPermsErrorMsg != 0) {
				System.out.println("  ! This process couldn't be analyzed due " +
						"to permissions.");
			}
			
			if (printedSkipSiddMsg != 0) {
				System.out.println("  % This process was skipped " +
						"intentionally (e.g., sidd).");
			}
			
			if (printedFailMsg != 0) {
				System.out.println("  ? An unknown error occurred analyzing " +
						"this process.");
			}
		}
		return true;
	}
	
	/**
	 * Prints the process tree for pid to the report; exits with status 1 if the list cannot be
	 * built.
	 */
	public void listAllProcesses(long pid) {
		ServerProcessList procs = new ServerProcessList(log, report, pid, true);
		if (!procs.build()) {
			reportError("Fatal error: A list of processes could not be built.");
			System.exit(1);
		}
		report.println("Process " + pid + " and any children");
		report.println(procs.toString());
	}
	
	// This opens its own connection to do the server-status request.
	public void serverStatus() {
		String ipHeader = "Host: "+serverIp+":"+serverInsecurePort+"\r\n";
		
		Socket socket;
		try {
			socket = new Socket(serverIp, serverInsecurePort);
			// Reads wait at most 1500 ms, so a stalled server raises an IOException instead of
			// hanging the collection loop.
			socket.setSoTimeout(1500);
		} catch (IOException e) {
			report.println("an error occurred setting up a connection");
			report.println("to server "+serverIp+":"+serverInsecurePort);
			report.println(e);
			return;
		}
		
		try {
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket
					.getInputStream()));
	
			// Connection: close makes the server end the reply by closing the socket, so the read
			// loop below stops at end of stream.
			out.print("GET "+statusURI+" HTTP/1.0\r\n"+userAgent+ipHeader+
				"Connection: close\r\n\r\n");
			out.flush();
			// Half-closes the socket after the request: the server sees end of input while the
			// reply can still be read.
			socket.shutdownOutput();
			
			String response = in.readLine();
			// A connection closed before any status line is logged as a placeholder, so the prefix
			// test below still has a string to check.
			if (response == null) {
				response = "(no response received)";
			}
			log.println("HTTP response from server status request: "+response);
	
			// Only a status line starting with HTTP/1.1 200 counts as success; any other reply
			// logs just its first line.
			if (response.indexOf("HTTP/1.1 200") != 0) {
				log.println(statusURI+" could not be retrieved");
			} else {
				String line;
				// parseLog searches the log for "start of server status report" and "end of server
				// status report"; keep this section name in step with those strings.
				log.startSection("server status report");
				while ((line = in.readLine()) != null) {
					log.println(line);
				}
				log.stopSection();
			}
		} catch (IOException e) {
			report.println("couldn't read server response: " + e);
		}
	}
	
	// the request has no Host header, so a live server
	// answers it with a 400
	public boolean isServerResponding() {
		// Stays false on connect failure, read failure, or any status other than 400.
		boolean alive = false;

		log.println(new Date() + " Setting up connection to " + 
						serverInsecurePort + "...");
		Socket socket;
		try {
			socket = new Socket(serverIp, serverInsecurePort);
			socket.setSoTimeout(1500);
		} catch (IOException e) {
			log.println(new Date() + " The connection failed: " + e);
			report.println("an error occurred setting up a connection");
			report.println("to server "+serverIp+":"+serverInsecurePort);
			report.println(e);
			return alive;
		}
		
		try {
			// ISO-8859-1 on both sides keeps the request bytes and the status line independent of
			// the platform's default charset.
			Writer out = new OutputStreamWriter(socket.getOutputStream(), "ISO-8859-1");
			BufferedReader in = new BufferedReader(
									new InputStreamReader(
											socket.getInputStream(), "ISO-8859-1"));
	
			// The request must stay free of a Host header for the 400 test below to mean the
			// server processed it.
			out.write("GET / HTTP/1.1\r\n" +
					userAgent+"Connection: close\r\n\r\n");
			out.flush();
			socket.shutdownOutput();
			
			log.println(new Date() + " Waiting for a response...");
			String response = in.readLine();
			if (response == null) {
				response = "(no response received)";
			}
			log.println(new Date() + 
					" HTTP response from bad request: "+response);
	
			// Prefix match: "HTTP/1.1 400 Bad Request" passes, while "HTTP/1.0 400" or a 200 reply
			// does not.
			if (response.indexOf("HTTP/1.1 400") == 0) {
				alive = true;
			}
		} catch (IOException e) {
			log.println(new Date() + " No response was received.");
			report.println("couldn't read server response: " + e);		
		}
		return alive;
	}
	
	// check if the core file is readable
	private void checkFileReadable(String fname) {
			// Reads up to 8192 bytes to prove the file can be opened and read; a shorter file is
			// fine. Any IOException prints advice and exits with status 1 before collection
			// starts.
			try {
				FileInputStream in = new FileInputStream(fname);
				byte buffer[] = new byte[8192];
				in.read(buffer);
				in.close();
			} catch (IOException e) {
				reportError();
				reportError("An error occurred accessing file " + fname + ":");
				reportError(" " + e);
				reportError(
						"If there is a permissions problem, run this program " +
						"as root.");
				reportError();
				System.exit(1);
		}
	}
	
	/**
	 * Scans a finished job's stdout for the first line containing ProductVersion and prints the
	 * token after it to stdout, report and log; "ProductVersion 7.0" gives 7.0. Only that first
	 * line is used, and if it has no second token nothing is printed.
	 */
	private void reportGskitVersion(BatchJob job, String envType) {
		ArrayList returnStrings = job.getStdout();
		String gsk_bitness;

		// Bitness comes from the command name: a command containing _64, such as gsk7ver_64, is
		// labelled 64-bit, and every other command 32-bit.
		if (job.getCmdString().indexOf("_64") != -1){
			gsk_bitness = " (64-bit)";		
		} else {
			gsk_bitness = " (32-bit)";
		}
		
		for (int i=0; i<returnStrings.size(); i++) {
			String line = (String) returnStrings.get(i);
			
			int spot = line.indexOf("ProductVersion");
			if (spot != -1) {
				StringTokenizer tok = new StringTokenizer(line.substring(spot), 
				                                          " ");
				String gskVersion = null;

				// Skips the ProductVersion word itself, which is always the first token because
				// the substring starts there.
				tok.nextToken();

				if (tok.hasMoreTokens()) {
					gskVersion = tok.nextToken();
					System.out.println("Available " + envType + " GSKit " +
					                   "version: " + gskVersion + gsk_bitness);
					report.println("Available " + envType + " GSKit version: " + 
					               gskVersion + gsk_bitness);
					log.println("Available " + envType + " GSKit version: " + 
					               gskVersion + gsk_bitness);
				}
				
				break;
			}
		}
	}

	/**
	 * Runs <dir>\bin\<gskitDirName>ver.exe with a one-entry environment holding PATH=<dir>\lib.
	 * The backslashes are literal because this path is reached only on Windows.
	 */
	private void tryGskNVer(File installPathDir, String gskitDirName) {
		String gskverpathname = new String(installPathDir.getAbsolutePath() + 
		                                   "\\bin\\" + 
		                                   gskitDirName + "ver.exe");

		String[] jobEnv = new String[1];

		jobEnv[0] = new String("PATH=" + installPathDir.getAbsolutePath() + 
		                       "\\lib");
		
		BatchJob job = new BatchJob(gskverpathname);
		job.setEnvvars(jobEnv);
		
		if (job.run()) {
			log.reportJobResults(job);
			reportGskitVersion(job, "global");
		} else {
			log.println(gskverpathname + " could not be run");
		}
	}
	
	/**
	 * Queries the registry for the install path of types 5 and 7 and runs the matching version
	 * tool for each path found. Returns false as soon as a reg query cannot be run, which makes
	 * showGskitLevels fall back to guessing directories. When both queries run, it returns true
	 * whether or not a path was found.
	 */
	private boolean gskitLevelsViaRegistry() {
		String[] gskTypes = { "5", "7" };
		
		for (int i=0; i<gskTypes.length; i++) {
			
			BatchJob job = new BatchJob("reg query HKLM\\Software\\IBM\\GSK" + 
					gskTypes[i] + "\\CurrentVersion /v InstallPath");
			if (job.run()) {
				log.reportJobResults(job);
				
				ArrayList returnStrings = job.getStdout();
	
				String gskInstPathDir = null;
	
				for (int k=0; k<returnStrings.size(); k++) {
					String line = (String) returnStrings.get(k);
					
					// reg output is tab-separated as InstallPath, REG_SZ, then the directory; the
					// nested checks accept only that exact sequence and take the third field.
					int spot = line.indexOf("InstallPath");
					if (spot != -1) {
						StringTokenizer tok = 
							new StringTokenizer(
								line.substring(spot), "\t");
						if (tok.hasMoreTokens()) {
							String tokenStr = tok.nextToken();
							
							if (tokenStr.equals("InstallPath")) {
								if (tok.hasMoreTokens()) {
									tokenStr = tok.nextToken();
									if (tokenStr.equals("REG_SZ")) {
										if (tok.hasMoreTokens()) {
											gskInstPathDir = tok.nextToken();
											break;
										}
									}
								}
							}
						}
					}
				}		
				if (gskInstPathDir != null) {
					// Type "7" runs gsk7ver.exe under the found directory.
					tryGskNVer(new File(gskInstPathDir), "gsk"+gskTypes[i]);;
				}
			} else {
				log.println("The \"reg query\" command did not work.");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Writes cmdList one line each to path/scriptName, marks it 0755, runs it and returns the
	 * finished job; returns null if the file could not be written. Used where a command needs
	 * shell setup, such as sourcing a file or setting a variable for one command.
	 */
	private BatchJob createAndRunScript(String path, String scriptName, 
			String cmdList[]) 
	{
		PrintStream pw = null;
		
		File script = new File(path + '/' + scriptName);
		try {
			pw = new PrintStream(new BufferedOutputStream(
					new FileOutputStream(script)));

			for (int i=0; i<cmdList.length; i++) {
				pw.println(cmdList[i]);
			}
			// Closing before chmod and run makes sure the buffered lines are on disk when the
			// script executes.
			pw.close();
		} catch (Exception e) {
			log.println("Script " + scriptName + "could not be created: " + e);
			// null marks the write failure for the check below.
			pw = null;
		}
		if (pw != null) {	
			// make it executable
			log.runCommand("chmod 0755 " + script.getAbsolutePath());

			BatchJob job = new BatchJob(script.getAbsolutePath());
			job.run();
			log.reportJobResults(job);

			return job;
		}
		return null;
	}
	
	/**
	 * Runs the version tool in installRoot/bin, trying both the plain and .bat names; each one
	 * that exists is run, and each that ran is reported as the local version.
	 */
	private void showLocalGskit(String docDir) {
		String[] gsk7Names = { "gsk7ver", "gsk7ver.bat" };

		for (int i=0; i<gsk7Names.length; i++) {
			File gsk7 = new File(installRoot + File.separator + "bin" +
			                     File.separator + gsk7Names[i]);

			if (gsk7.exists()) {
				BatchJob job = new BatchJob(gsk7.getAbsolutePath());
				job.run();
				log.reportJobResults(job);

				if (job.ranOk()) {
					reportGskitVersion(job, "local");
				}
			}
		}
	}
	
	/**
	 * Reports the local toolkit first, then the global ones. On Windows it uses the registry,
	 * falling back to the gsk5 and gsk7 directories under Program Files on installRoot's drive.
	 * Elsewhere it runs each listed tool name that exists in /bin.
	 */
	private void showGskitLevels(String docDir) {
		// Check for local level of GSKit
		showLocalGskit(docDir);

		if (Platform.isWin32) {				
			if (!gskitLevelsViaRegistry()) {
				// Accepts roots such as C:\x, at least four characters long with a colon second,
				// so charAt(0) is the drive letter.
				if (installRoot != null && installRoot.length() >= 4 &&
						installRoot.charAt(1) == ':') {
					
					char driveLetter = installRoot.charAt(0);
					
					String[] gskDirNames = { "gsk5", "gsk7" };
					
					// assume the gskit is installed in that drive
					for (int i=0; i<gskDirNames.length; i++) {
						File gskInstDir = new File(driveLetter + 
														":\\Program Files\\IBM\\" + 
														gskDirNames[i]);
						
						if (gskInstDir.exists()) {
							tryGskNVer(gskInstDir, gskDirNames[i]);
						} else {
							log.println(gskDirNames[i] + 
								" wasn't found on drive " + driveLetter);
						}
					}
				} else {
					log.println("The IHS install root is unknown or " +
							"does not contain drive letter.");
				}
			}
		} else {			
			// Only /bin is searched; adding entries here extends the search to more directories.
			String[] pathDirs = { "/bin" };
			
			String[] gskverNames = { "gsk4ver", "gsk5ver", "gsk6ver",
			                         "gsk7ver", "gsk7ver_gcc295", 
			                         "gsk7ver_64" };

			for (int i=0; i<pathDirs.length; i++) {
				for (int j=0; j<gskverNames.length; j++) {
					File gskVersionExec = 
						new File(pathDirs[i] + File.separator + 
						         gskverNames[j]);

					if(gskVersionExec.exists()) {
						// On HP-UX these two tools run through gskitversion.sh in docDir, which
						// sets SHLIB_PATH=/usr/lib for that one command; a second match rewrites
						// the same script.
						if (Platform.isHPUX && 
								(gskverNames[j].equals("gsk5ver") ||
									gskverNames[j].equals("gsk7ver_64"))) {
							// hpux hack
							String[] cmdList = new String[2];
							cmdList[0] = "#!/bin/sh";
							cmdList[1] = "SHLIB_PATH=/usr/lib /bin/" 
								+ gskverNames[j];
							
							BatchJob job = createAndRunScript(
									docDir,
									"gskitversion.sh",
									cmdList);
							
							if (job != null && job.ranOk()) {
								reportGskitVersion(job, "global");
							}
						} else {
							BatchJob job = new BatchJob(
										gskVersionExec.getAbsolutePath());
							job.run();
							log.reportJobResults(job);
							if (job.ranOk()) {
								reportGskitVersion(job, "global");
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Runs platform-specific hardware and resource commands, each logged through runCommand. The
	 * platform blocks are independent if statements, and the last two apply to every platform
	 * except the ones they exclude.
	 */
	private void saveMachineInfo() {
		if (Platform.isSolaris) {
			log.runCommand("/usr/sbin/psrinfo -v");
			log.runCommand("/usr/sbin/prtconf");
			log.runCommand("/usr/sbin/swap -l");
			log.runCommand("/usr/sbin/swap -s");
		}
		if (Platform.isLinux) {
			log.runCommand("cat /proc/cpuinfo");
			log.runCommand("cat /proc/meminfo");
			log.runCommand("/sbin/sysctl -a");
			
			log.runCommand("cat /proc/sys/kernel/threads-max");
			log.runCommand("cat /proc/sys/fs/file-max");
			log.runCommand("cat /proc/sys/fs/file-nr");
			log.runCommand("cat /proc/sys/fs/inode-nr");
		}
		if (Platform.isAIX) {
			// dump only processors which are available
			
			BatchJob job = new BatchJob("/usr/sbin/lsdev -C -c processor -S Available");
			if (job.run()) {

				log.reportJobResults(job);
				ArrayList returnStrings = job.getStdout();
		
				// The first token of the first line is the processor device name: "proc0 Available
				// ..." gives proc0, which lsattr then describes.
				if (returnStrings.size() >= 1) {
					StringTokenizer tok = 
						new StringTokenizer((String) returnStrings.get(0), " ");
					if (tok.hasMoreTokens()) {
						String processorName = tok.nextToken();
						log.runCommand("/usr/sbin/lsattr -El "+processorName);
					}
				}
			}

			log.runCommand("lsdev -C");
		}
		if (Platform.isHPUX) {
			log.runCommand("/usr/sbin/ioscan -fnkC processor");
		}
		
		if (!Platform.isWin32) {
			log.runCommand("uptime");
		}
		
		// Skipped on Windows and z/OS.
		if (!(Platform.isWin32 || Platform.iszOS)) {
			log.runCommand("mount");
			log.runCommand("df -k");
		}
	}

	private void logActiveConnections() {	
		// z/OS uses onetstat; every other platform, Windows included, uses netstat -an.
		if (Platform.iszOS) {
			log.runCommand("/bin/onetstat -M LONG -a");		
		} else {
			log.runCommand("netstat -an");
		}
	}
	
	/**
	 * Only one platform branch of the chain runs. The resolver files are skipped on z/OS, while
	 * hosts and ipnodes are requested on every platform.
	 */
	private void saveNetworkInfo() {
		// gather some info about the use of network
		// resources, etc.
	
		logActiveConnections();

		log.runCommand("hostname");

		if (Platform.isWin32) {
			log.runCommand("netstat -ns");
			log.runCommand("ipconfig /all");
		} else if (Platform.isLinux) {
			log.runCommand("/sbin/ifconfig -a");
			log.runCommand("/bin/netstat -t -s");
		} else if (Platform.isHPUX) {
			log.runCommand("/usr/bin/netstat -s");
			log.runCommand("/usr/bin/netstat -in");
		} else if (Platform.isAIX) {
			log.runCommand("/usr/bin/netstat -p tcp");
			log.runCommand("/usr/bin/netstat -in");
		} else if (Platform.isSolaris) {
			log.runCommand("/usr/bin/netstat -s -P tcp");
			log.runCommand("/usr/bin/netstat -in");
		} else if (Platform.iszOS) {
			log.runCommand("/bin/onetstat -M LONG -h");			
		} else {
			log.runCommand("/usr/bin/netstat -in");
		}

		if (!Platform.iszOS) {
			log.showFileContents("/etc/resolv.conf");
			log.showFileContents("/etc/nsswitch.conf");
			log.showFileContents("/etc/netsvc.conf");
		}
		log.showFileContents("/etc/hosts");
		log.showFileContents("/etc/ipnodes");
	}
	
	/**
	 * Splits each environment line at '=': "PATH=/usr/bin:/bin" gives PATH and /usr/bin:/bin.
	 * Names match case-insensitively, so Windows' Path is found too. A line without a value leaves
	 * the fields unchanged, and a later duplicate overwrites an earlier one.
	 */
	private void findSelectedEnvvars(BatchJob job) {
		ArrayList returnStrings = job.getStdout();
		
		for (int i=0; i<returnStrings.size(); i++) {
			String line = (String) returnStrings.get(i);
			
			StringTokenizer tok = new StringTokenizer(line, "=");
			if (tok.hasMoreTokens()) {
				String varname = tok.nextToken();
				
				if (tok.hasMoreTokens()) {
					String value = tok.nextToken();
						
					if (varname.equalsIgnoreCase("PATH")) {
						this.path = value;
					} else if (varname.equalsIgnoreCase("JAVA_HOME")) {
						this.java_home = value;				
					}
				}
			}
		}
	}
	
	/**
	 * Windows lists variables with cmd.exe /c set and other platforms with env; values are parsed
	 * only when the job ran.
	 */
	private void showEnvvars() {
		BatchJob envvarsJob;
		
		if (Platform.isWin32) {
			envvarsJob = new BatchJob("cmd.exe /c set");		
		} else {
			envvarsJob = new BatchJob("env");
		}
		
		if (envvarsJob.run()) {
			log.reportJobResults(envvarsJob);
			findSelectedEnvvars(envvarsJob);
		}
	}
	
	/**
	 * Wraps a name containing a space in double quotes for cmd.exe, so C:\Program Files becomes
	 * "C:\Program Files"; names without spaces are returned as they are.
	 */
	private String spacify(String name) {
		if (name.indexOf(" ") != -1) {
			return new String("\"" + name + "\"");
		}
		return name;
	}
	
	/**
	 * On Unix the three listings show the directory entry itself, its contents, and its contents
	 * with symlinks followed; z/OS adds the E flag to the last one.
	 */
	private void showDirectory(String name) {
		name = toNativePath(name);
		
		if (Platform.isWin32) {
			log.runCommand("cmd.exe /c dir " + spacify(name));
		} else {
			log.runCommand("ls -ld "+name);
			log.runCommand("ls -la "+name);
			if (Platform.iszOS) {
				log.runCommand("ls -laLE "+name);
			} else {
				log.runCommand("ls -laL "+name);
			}
		}
	}
	
	private void showDirectoryIfExists(String name) {
		// Skips missing directories, so optional subdirectories produce no failed commands.
		if ((new File(name)).exists()) {
			showDirectory(name);
		}
	}
	
	/**
	 * Finds a Java location: the first java executable on PATH, overridden by installRoot/_jvm
	 * when that exists. From there it lists key directories, saves a few jar files, and asks the
	 * package manager on Linux or AIX which package owns bin/java. Depends on path and java_home
	 * set earlier by showEnvvars.
	 */
	private void saveJavaInfo() {
		String javaLocation = null;
		File firstInPath = null;
		
		// look for java in path
		
		log.println("Java information");
		
		log.print("First java in PATH: ");
		
		if (path != null) {
			try {
				String javabasename;
				if (Platform.isWin32) {
					javabasename = "java.exe";
				} else {
					javabasename = "java";
				}
	
				// throw stuff on the path until we find it
				StringTokenizer parse = 
						new StringTokenizer(path, File.pathSeparator);
				
				boolean javaFound = false;
				// Stops at the first PATH entry that holds the executable; later entries are not
				// checked.
				while (!javaFound && parse.hasMoreTokens()) {
					String dir = parse.nextToken();
					File javaFile = new File(dir + File.separator + javabasename);
					if (javaFile.exists()) {
						javaFound = true;
						firstInPath = javaFile;
					}
				}
				
				if (javaFound) {
					log.println(firstInPath.getAbsolutePath());
					// the java installation is the parent of the directory
					// holding the executable
					File javaParent = firstInPath.getParentFile();
					
					String javaHomeStr = javaParent.getParent();
					if (javaHomeStr == null) {
						log.println("A java executable was found in PATH but its parent dir");
						log.println("could not be retrieved.");
					} else {
						// If that parent contains jre, as /opt/java/jre does for
						// /opt/java/jre/bin/java, the level above it (/opt/java) is used when it
						// exists.
						if (javaHomeStr.indexOf("jre") != -1) {
							String jdkcheck = null;
							try {
								jdkcheck = 
									javaParent.getParentFile().getParent();
							} catch (Exception e) {
								log.println("unable to find java installation from "+firstInPath.getAbsolutePath());
							}
							if (jdkcheck != null) {
								javaHomeStr = jdkcheck;
							}
						}
						javaLocation = javaHomeStr;
					}
				} 
				
			} catch (Exception e) {
				log.println("An exception occurred examining java from PATH: ");
				log.println(e);
				e.printStackTrace(log);
				
				javaLocation = null;
			}
		}  else {
			log.println("(PATH not set)");
		}
		
		if (java_home != null) {
			log.println("JAVA_HOME: " + java_home);
		} else {
			log.println("JAVA_HOME: (JAVA_HOME not set)");
		}
		
		
		log.println("Version of java found in PATH:");
		// Runs whichever java the tool's own PATH resolves, which is not necessarily the one found
		// above.
		log.runCommand("java -version");
		
		// look for java in ihs dir
		
		File ihsJavaDir = new File(installRoot + File.separator + "_jvm");
		// A bundled _jvm takes precedence over PATH, so the later listings describe the bundled
		// one.
		if (ihsJavaDir.exists()) {
			log.println("Ignoring java from PATH...  " +
					"There is a jvm installed with IHS...");

			javaLocation = ihsJavaDir.getAbsolutePath();

			// examine it
			log.println("Version of java bundled with IHS:");
			log.runCommand(javaLocation + File.separator + "bin" + 
					File.separator + "java -version");
			
		} else {
			log.println("There is no java bundled with IHS.");
		}
		
		if (javaLocation != null) {
			if (!Platform.isWin32) {
				// Both bin/java and jre/bin/java are checked because the location may be either a
				// JDK root or a JRE root.
				log.runCommand("file " + javaLocation + "/bin/java");
				log.runCommand("file " + javaLocation + "/jre/bin/java");
			}
													 
			showDirectory(javaLocation);
			showDirectory(javaLocation + "/jre");
			showDirectory(javaLocation + "/jre/lib");
			showDirectory(javaLocation + "/jre/lib/ext");
			showDirectory(javaLocation + "/jre/lib/security");
			
			saveFile(javaLocation + "/jre/lib/security/local_policy.jar");
			saveFile(javaLocation + "/jre/lib/security/US_export_policy.jar");
			saveFile(javaLocation + "/jre/lib/ext/gskikm.jar");
		
			if (Platform.isLinux) {			
				BatchJob javaFileJob = 
					new BatchJob("rpm -qf "+javaLocation+"/bin/java");
				if (javaFileJob.run()) {
					log.reportJobResults(javaFileJob);
					if (javaFileJob.getExitCode() == 0) {
						ArrayList lines = javaFileJob.getStdout();
						// Only a single owning package is queried further; zero or several lines
						// skip the file listing.
						if (lines.size() == 1) {
							log.runCommand("rpm -ql "+((String) lines.get(0)));
						}
					}
				} else {
					log.println("rpm query of java executable file failed");
				}
			} else if (Platform.isAIX) {
				// lslpp -w <java>/bin/java
				// lslpp -f <fileset>
				
				BatchJob javaFileJob = 
					new BatchJob("lslpp -w "+javaLocation+"/bin/java");
				if (javaFileJob.run()) {
					log.reportJobResults(javaFileJob);
					if (javaFileJob.getExitCode() == 0) {
						ArrayList lines = javaFileJob.getStdout();
						// lslpp -w output is expected as three lines, with the fileset as the
						// second word of the third line; that fileset is then passed to lslpp -f.
						if (lines.size() == 3) {
							// 3rd line has fileset name we want
							StringTokenizer tok = new StringTokenizer(
									(String) lines.get(2), " ");
							if (tok.hasMoreTokens()) {
								tok.nextToken();
								if (tok.hasMoreTokens()) {
									String fileset = tok.nextToken();
									log.runCommand("lslpp -f "+fileset);
								}
							}
						}
					}
				} else {
					log.println("lslpp query of java executable file failed");
				}
			}
		}
	}
	
	/**
	 * Windows gets the OS version, a Program Files listing and network drives. Other platforms
	 * record uname -a into uname_a and run per-OS package and update queries. The Linux and HP-UX
	 * parts print unsupported-platform banners that read serverVersion and isIHS2, so
	 * reportServerVersion must run before this.
	 */
	private void saveOSInfo() {
		BatchJob uname_a_job = null;
		
		if (Platform.isWin32) {
			// always in path, i trust
			log.runCommand("cmd.exe /c ver");
			
			log.runCommand("cmd.exe /c dir \"C:\\Program Files\"");
			
			log.runCommand("cmd.exe /c net use");
		} else {

			uname_a_job = new BatchJob("uname -a");
			uname_a_job.run();
			log.reportJobResults(uname_a_job);
			if (uname_a_job.ranOk()) {
				ArrayList lines = uname_a_job.getStdout();
				if (lines.size() == 1) {
					uname_a = (String) lines.get(0);
				}
			}	
			
			// gdb might not come with the os, but if it is around, it
			// should be in the path
			if (!Platform.iszOS) {
				log.runCommand("gdb --version");
			}
						
			if (Platform.isAIX) {
				// list the installed filesets and check some of them
				
				log.runCommand("lslpp -L all");
				
				log.runCommand("oslevel -r");
				log.runCommand("oslevel -g");
				
				// pick a few popular filesets to look at
				String filesetsToCheck[] = {
						"bos.rte.bind_cmds",
						"bos.rte.libc",
						"bos.rte.streams",
						"bos.rte.libpthreads",
						"bos.net.tcp.client /usr/lib/libnsl.a",
						"bos.net.tcp.server /usr/lib/libfrca.a",
						"bos.rte.iconv",
						"bos.rte.security /usr/lib/libcrypt.a"
				};
				// Each entry is a fileset name, optionally followed by a file. lppchk -c runs
				// first and lppchk -l only if that exits 0; a failure of either prints a
				// possible-corruption line naming the failing command.
				for (int i=0; i<filesetsToCheck.length; i++) {
					String command = "lppchk -c " + filesetsToCheck[i];
					BatchJob job = new BatchJob(command);
					job.run();
					log.reportJobResults(job);
					if (job.ranOk() && job.getExitCode() == 0) {
						command = "lppchk -l " + filesetsToCheck[i];
						job = new BatchJob(command);
						job.run();
						log.reportJobResults(job);
						if (!job.ranOk() || job.getExitCode() != 0) {
							report.println("Possible system corruption.  " +
									"The following command reported an error: " +
									"\"" + command + "\"");
						}
					} else {
						report.println("Possible system corruption.  " +
								"The following command reported an error: " +
								"\"" + command + "\"");
						
					}
				}
				
				log.runCommand("/usr/sbin/no -o nbc_limit");		
				log.runCommand("netstat -c");
				log.runCommand("/usr/sbin/lsfs -q");
				log.runCommand("/usr/sbin/lsattr -El sys0 -a fullcore");
				
				log.println("Checking for specific AIX APARs which solve IHS problems...");
				
				// The uname -rv output is matched as an exact string such as "3 5", and each known
				// value selects its own instfix queries.
				BatchJob verJob = new BatchJob("uname -rv");
				if (verJob.run()) {
					log.reportJobResults(verJob);
					if (verJob.getExitCode() == 0) {
						ArrayList lines = verJob.getStdout();
						if (lines.size() == 1) {
							String verStr = (String) lines.get(0);
							if (verStr.equals("3 4")) {
								log.runCommand("/usr/sbin/instfix -vik " +
										"IY42085");
							} else if (verStr.equals("1 5")) {		
								log.runCommand("/usr/sbin/instfix -vik " +
										"IY46223");
								log.runCommand("/usr/sbin/instfix -vik " +
										"IY57365");
								log.runCommand("/usr/sbin/instfix -vik " +
										"IY59922");
							} else if (verStr.equals("2 5")) {
								log.runCommand("/usr/sbin/instfix -vik " +
										"IY47284");
								log.runCommand("/usr/sbin/instfix -vik " +
										"IY46214");
								log.runCommand("/usr/sbin/instfix -vik " +
										"IY57293");
								log.runCommand("/usr/sbin/instfix -vik " +
										"IY56520");
							} else if (verStr.equals("3 5")) {
								log.runCommand("/usr/sbin/instfix -vik " +
										"IY58143");
								log.runCommand("/usr/sbin/instfix -vik " +
										"IY78080");
								log.runCommand("/usr/sbin/instfix -vik " +
										"IY59458");
								log.runCommand("/usr/sbin/instfix -vik " +
										"IY87130");
								log.runCommand("/usr/sbin/instfix -vik " +
										"IZ10231");		
								log.runCommand("/usr/sbin/instfix -vik " +
										"IZ11810");		
								
							} else if (verStr.equals("1 6")) {
								log.runCommand("/usr/sbin/instfix -vik " +
										"IZ12394");		
							} else {
								log.println(
										"No fixes need to be checked for " +
										"this release of AIX.");
							}
						} else {
							log.println("The output of uname isn't " +
									"recognizeable.");
						}
					} else {
						log.println("uname returned an error");
					}
				} else {
					log.println("We failed to run uname.");
				}		
			}
			if (Platform.isLinux) {
				// what kind of linux are we running?
				
				File tmpf;
				
				tmpf = new File("/etc/redhat-release");
				if (tmpf.isFile()) {
					saveFile(tmpf.getAbsolutePath());
				}
				
				tmpf = new File("/etc/SuSE-release");
				if (tmpf.isFile()) {
					saveFile(tmpf.getAbsolutePath());
				}
				
				// The script unsets LD_ASSUME_KERNEL before rpm -qa, so a value inherited by this
				// process does not reach rpm.
				String[] cmdList = new String[3];
				cmdList[0] = "#!/bin/sh";
				cmdList[1] = "unset LD_ASSUME_KERNEL";
				cmdList[2] = "rpm -qa";
				
				BatchJob job = createAndRunScript(
						docDirName,
						"showrpms.sh",
						cmdList);
				
				if (job != null && job.ranOk()) {
					ArrayList rpmLines = job.getStdout();
					// Stops at the first line that triggers either banner, so at most one is
					// printed; the second check applies only when serverVersion starts with 7.
					for (int i=0; i<rpmLines.size(); i++) {
						String line = (String) rpmLines.get(i);
						
						if (line.indexOf("centos") != -1) {
							report.println();
							report.println("*************************************************************************");
							report.println("* CentOS is not a supported platform                                    *");
							report.println("*************************************************************************");
							report.println();
							break;
						}
						if (line.indexOf("redhat-release-3") != -1
							&& serverVersion.indexOf("7") == 0) {
							report.println();
							report.println("*************************************************************************");
							report.println("* RedHat 3 is not supported by this level of IBM HTTP Server.           *");
							report.println("*************************************************************************");
							report.println();
							break;
						}
					}
				}
				
				log.runCommand("ls -l /usr/lib");
				log.runCommand("ls -l /lib");
			}
			if (Platform.isSolaris) {
				saveFile("/etc/release");
				log.runCommand("pkginfo -l");
				log.runCommand("showrev -p");
				
				log.runCommand("coreadm");
				
				log.runCommand("pkginfo SUNWuiu8");
			}
			if (Platform.isHPUX) {
				// The banner needs both the 11.00 string in uname -a and either isIHS2 or a
				// version containing 1.3.2.
				if (uname_a.indexOf("11.00") != -1 &&
						(isIHS2 ||
								serverVersion.indexOf("1.3.2") != -1)) {
					report.println();
					report.println("*************************************************************************");
					report.println("* HP-UX 11.00 is not supported with this level of IBM HTTP Server.      *");
					report.println("*************************************************************************");
					report.println();
				}
				
				log.runCommand("tusc -V");
				
				log.runCommand("/usr/sbin/swlist");
				log.runCommand("/usr/sbin/swlist -l product");
			}
		}
	}

	private void saveMiscInfo() {
		// Unix only. ulimit is a shell builtin, so it runs through a generated script rather than
		// as a plain command.
		if (!Platform.isWin32) {
			log.runCommand("ipcs -a");
			log.runCommand("ps -ef");
			log.runCommand("id");
			
			String[] cmdList = new String[2];
			cmdList[0] = "#!/bin/sh";
			cmdList[1] = "ulimit -a";
			
			createAndRunScript(docDirName,
					"showulimit.sh",
					cmdList);
		}
	}
	
	/**
	 * Looks for a line containing "Server version:" and takes the first word after the line's
	 * first slash: "Server version: Name/2.2.8 (Unix)" gives 2.2.8. That value becomes
	 * serverVersion and is printed to stdout, report and log. If no line matches, a not-determined
	 * message goes to the report and stdout.
	 */
	private void extractServerVersion(BatchJob job) {
		boolean found = false;

		ArrayList returnStrings = job.getStdout();
			
		for (int i=0; i<returnStrings.size(); i++) {
			String line = (String) returnStrings.get(i);
			
			int spot = line.indexOf("Server version:");
			if (spot != -1) {
				int slashpos = line.indexOf("/");
				if (slashpos != -1) {
					StringTokenizer tok = (new StringTokenizer(
								line.substring(slashpos + 1), " "));
					if (tok.hasMoreTokens()) {
						String versionStr = tok.nextToken();
						
						System.out.println("Web server version: "+versionStr);
						report.println("Web server version: "+versionStr);
						log.println("Web server version: "+versionStr);
						
						found = true;
						serverVersion = versionStr;
						
						break;
					}
				}
			}
		}
		
		if (!found) {
			report.println("The web server version could not be determined.");
			System.out.println("The web server version could not be determined.");
		}
	}
	
	/**
	 * Runs a command and logs its results, returning the job even when it failed so callers can
	 * test ranOk.
	 */
	private BatchJob runJob(String cmdString) {
		BatchJob job = new BatchJob(cmdString);
		job.run();
		log.reportJobResults(job);
		return job;
	}
	
	/**
	 * The layout is chosen by a marker file: bin/Apache.exe on Windows, bin/envvars-std elsewhere.
	 */
	private void findMajorVersion(String docDir) {
		if (Platform.isWin32) {
			isIHS2 = ((new File(installRoot +
					File.separator + "bin" + File.separator + "Apache.exe")).exists());
		} else {
			isIHS2 = ((new File(installRoot +
					File.separator + "bin" + File.separator + "envvars-std")).exists());
		}
	}

	/**
	 * Runs the server with -V, choosing the binary by layout; on Unix with isIHS2 a script sources
	 * bin/envvars first, so httpd runs with the environment that file sets up. Afterwards, if
	 * version.signature is missing but the license text exists, the first license line is checked
	 * for the early-release wording.
	 */
	private void reportServerVersion(String docDir) {
		BatchJob job = null;
		if (Platform.isWin32) {
			if (isIHS2) {
				job = runJob(installRoot + File.separator + "bin" + File.separator + "Apache -V");
			} else {
		    	job = runJob(installRoot + File.separator + "Apache -V");
		    }
		} else {
			if (isIHS2) {
				String[] cmdList = new String[3];
				cmdList[0] = "#!/bin/sh";
				cmdList[1] = ". " + installRoot + File.separator + "bin"
											+ File.separator + "envvars";
				cmdList[2] = installRoot + File.separator + "bin"
											+ File.separator + "httpd -V";
	
				job = createAndRunScript(docDir,
						"getihsversion.sh",
						cmdList);
			} else {
				String command = installRoot +
				File.separator + "bin" + File.separator + "httpd -V";
				job = runJob(command);
			}
		}
		
		// A null job (script not written) or a failed run leaves serverVersion empty.
		if (job != null && job.ranOk()) {
			extractServerVersion(job);
		}

		// tell an early release build by its license text
		if (!exists_in_install("version.signature") &&
				exists_in_install("license" + File.separator + "English.txt")) {
			try {
				BufferedReader in = new BufferedReader(new FileReader(
						installRoot + File.separator + 
						"license" + File.separator +
						"English.txt"));
				
				String line = in.readLine();
				if (line.indexOf("International License Agreement for Early Release of " +
						"Programs") != -1) {
					System.out.println("  Early Availability for WebSphere CE 2.0");
					report.println("  Early Availability for WebSphere CE 2.0");
					log.println("  Early Availability for WebSphere CE 2.0");
				}
				in.close();
			} catch (Exception e) {
			}
		}
	}	
	
	/**
	 * Shared collection for every gather task. Order matters: findMajorVersion and
	 * reportServerVersion fill isIHS2 and serverVersion before saveOSInfo reads them, and
	 * showEnvvars fills path and java_home before saveJavaInfo. saveFile skips absent files
	 * without complaint, so optional files are requested unconditionally.
	 */
	private void saveStandardDoc(String docDir) {
		// save log and info from HTTP server
	
		log.showFileContents(installRoot + File.separator + "version.signature");
		// looking for things like file permissions, symlinks, file sizes, etc.
		
		showDirectory(installRoot);
		// Only subdirectories that exist are listed; installRoot itself is always listed.
		showDirectoryIfExists(installRoot + "/bin");		
		showDirectoryIfExists(installRoot + "/lib");
		showDirectoryIfExists(installRoot + "/modules");
		showDirectoryIfExists(installRoot + "/modules/debug");
		showDirectoryIfExists(installRoot + "/modules/WebSphereCE");
		showDirectoryIfExists(installRoot + "/libexec");
		
		findMajorVersion(docDir);
		reportServerVersion(docDir);

		// save the env file and apachectl files if they exist
		log.showFileContents(installRoot + File.separator + "bin" +
				File.separator + "envvars");
		
		saveFile(installRoot + File.separator + "bin" + File.separator +
				"apachectl");
		
		saveFile(installRoot + File.separator + "bin" + File.separator +
				"httpd");
		
		// see if any unexpected .so's are loaded
		if (Platform.isLinux || Platform.isSolaris) {			
			log.println("*************************************************************************");
			log.println("* Note: The output of ldd below is not necessarily the set of libraries *");
			log.println("* used by IBM HTTP Server, since a real startup is influenced by        *");
			log.println("* bin/envvars.                                                          *");
			log.println("*************************************************************************");
			// ldd runs only on Linux and Solaris; the banner above warns that its result does not
			// reflect bin/envvars.
			log.runCommand("ldd " + installRoot + File.separator + "bin" +
					File.separator + "httpd");
		}
		
		// save configuration folder, if in standard place
		saveTree(installRoot + File.separator + "conf");
		
		// save iKeyman if it exists
		if (Platform.isWin32) {
			saveFile(installRoot + File.separator + "bin" + File.separator +
					"ikeyman.bat");
		} else {
			saveFile(installRoot + File.separator + "bin" + File.separator +
					"ikeyman");			
		}
		
		// save the error and access logs
		if (Platform.isWin32) {
			// Log file names differ by platform: error.log and access.log on Windows, error_log
			// and access_log elsewhere.
			saveFile(installRoot + File.separator + "logs" + File.separator +
					"error.log");
			saveFile(installRoot + File.separator + "logs" + File.separator +
					"access.log");			
		} else {
			saveFile(installRoot + File.separator + "logs" + File.separator +
					"error_log");
			saveFile(installRoot + File.separator + "logs" + File.separator +
					"access_log");			
		}
	
		// get the pid file, if placed in a std location
		saveFile(installRoot + File.separator + "logs" + File.separator +
				"httpd.pid");
		
		// Must come before saveJavaInfo, which reads the path and java_home set here.
		showEnvvars();
		
		saveOSInfo();
		saveNetworkInfo();
		saveMachineInfo();
		
		// Java collection is skipped on z/OS.
		if (!Platform.iszOS) {
			saveJavaInfo();
		}
		
		showGskitLevels(docDir);
		
		saveMiscInfo();	
	}
	
	/**
	 * Prints packing instructions to stdout and writes the end-of-report line. The suggested
	 * archive command depends on the platform, and on z/OS pax converts the files to ISO8859-1.
	 */
	private void describeDocDir(String docDir) {
		// provide instructions to user for packaging up
		// and uploading data
	
		System.out.println("Reports, log files, and configuration files have been saved to directory");
		System.out.println("  " + docDir);
		System.out.println("If you have additional log files or configuration files, copy them there");
		System.out.println("before packing up the directory.");
		System.out.println("Web server log and conf files other than the default will have to be");
		System.out.println("copied manually.");
		System.out.println("WebSphere plug-in conf and log files will have to be copied manually.");
		System.out.println();
		System.out.println("Hint for packing up the directory:");
		if (Platform.isWin32) {
			System.out.println("  zip -r " + docDir + ".zip " + docDir);
			System.out.println("  (or use any other program to create a .zip)");
		} else if (Platform.iszOS) {
			System.out.println("  pax -wo to=ISO8859-1 -f " + docDir + ".tar " + docDir);
			System.out.println("  compress " + docDir + ".tar");
		} else {
		    System.out.println("  tar -cf " + docDir + ".tar " + docDir);
		    System.out.println("  gzip " + docDir + ".tar");
		}
		
		report.println(new Date() + " end of report");
	}

	/**
	 * Adds core-specific data: the strings output, a listing and a checksum, then a file-type
	 * check. If file does not report "core file" and the output matches neither accepted httpd
	 * form, a warning is printed and the tool waits 10 seconds so the user can interrupt. The core
	 * is copied last.
	 */
	private void saveCoredumpDoc(String docDir, String core) {
		// core-production specific
		//
		// gather the strings from the core file for info
		
		String[] command = new String[3];
		// The command goes through /bin/sh -c because redirecting into core_file_strings needs a
		// shell.
		command[0] = "/bin/sh";
		command[1] = "-c";
		command[2] = "strings " + core + " > " + docDir + File.separator + 
			"core_file_strings";
		
		BatchJob job = new BatchJob(command);
		job.run();
		log.reportJobResults(job);
		
		log.runCommand("ls -la " + core);
		log.runCommand("cksum " + core);
		
		job = new BatchJob("file " + core);
		job.run();
		log.reportJobResults(job);
		if (job.ranOk() && job.getExitCode() == 0) {
			boolean coredumpWarningNeeded = false;
			String fileOutput = null;
			
			ArrayList lines = job.getStdout();
			
			if (lines.size() >= 1) {
				fileOutput = (String) lines.get(0);
				
				if (fileOutput.indexOf("core file") == -1) {
					// Accepted without warning: output starting with ELF 32- that also contains
					// MSB and httpd, or output containing both "non r" and "32-bit, httpd".
					if (fileOutput.indexOf("ELF 32-") == 0 &&
					    fileOutput.indexOf("MSB") != -1 &&
					    fileOutput.indexOf("httpd") != -1) {
						// a 32-bit big-endian ELF dump of httpd
					} else if (fileOutput.indexOf("non r") != -1 && 
							fileOutput.indexOf("32-bit, httpd") !=-1){
						// a 32-bit mips dump of httpd
					} else {
						coredumpWarningNeeded = true;
					}
				}
			}
			
			if (coredumpWarningNeeded) {
				reportError("Warning!  The `file' command does not identify " +
						core + " as a");
				reportError("coredump.");
				reportError();
				reportError("Output from `file' command:");
				reportError("  " + fileOutput);
				reportError("The expected string \"core file\" does not appear.");
				reportError();
				reportError("If " + core + " is not the right coredump " + 
									"file, interrupt");
				reportError("this program and run it again with the correct path " +
									"to the coredump.");
				reportError("If " + core + " is the correct path, " + 
									"ignore this warning.");
				reportError();
				try {
					// The pause gives the user time to interrupt before the rest of the collection
					// runs.
					Thread.sleep(10000);
				} catch (InterruptedException e) {}
			}
		}
		
		// copy the core file into the doc directory
		
		copyCoreFile(core);
	}

	/**
	 * Copies the core into docDirName when its size is between 1 byte and MAX_CORE_SIZE - 1. An
	 * empty or missing file (length 0) is skipped silently, and a larger one only prints advice.
	 * The copy is named core, except that a z/OS CEEDUMP keeps the text after its last slash, so
	 * /tmp/CEEDUMP.x stays CEEDUMP.x.
	 */
	private void copyCoreFile(String core) {
		File coref = new File(core);
		
		long coreSize = coref.length();
		
		if (coreSize != 0) {
			if (coreSize < MAX_CORE_SIZE) {				
				File save = null;
				if (Platform.iszOS && core.indexOf("CEEDUMP") != -1) {
					String savefile = core.substring(core.lastIndexOf("/") + 1);
					save = new File(docDirName + File.separator + savefile);
				} else {
					save = new File(docDirName + File.separator + "core");
				}
				
				try {
					FileInputStream in = new FileInputStream(coref);
					FileOutputStream out = new FileOutputStream(save);
					
					int bytesRead = 0;
					final int BLOCKSIZE = 8192;
					byte buffer[] = new byte[BLOCKSIZE];
					while ((bytesRead = in.read(buffer)) != -1) {
						out.write(buffer, 0, bytesRead);
					}
					in.close();
					out.close();
					report.println("core file copied to " + 
							save.getAbsolutePath());					
				} catch (IOException e) {
					report.println("an error occurred copying the core file");
				}
			} else {
				report.println("not copying the core file due to size (" +
						coreSize + ")");
				System.out.println();
				System.out.println("******************************************************************************");
				System.out.println("* The core file is not being copied into the documentation directory         *");
				System.out.println("* automatically due to size.  If it is not too big to easily transfer, you   *");
				System.out.println("* can copy it manually into the documentation directory.  Otherwise, keep a  *");
				System.out.println("* copy of it in case IBM support needs it for problem diagnosis.             *");
				System.out.println("******************************************************************************");
				System.out.println();				
			}
		}
	}

	
	/**
	 * The plug-in banner needs the loaded-library list to be available and goes to p. The other
	 * two banners go through reportError, so they reach both the report and stderr.
	 */
	private void checkLibrariesForUnsupportedConfig(PrintStream p,
							ServerProcess process) {
		if (process.loadedlibrariesAvail()) {
			if (!process.hasWebSpherePlugin()) {
				p.println("***************************************");
				p.println("* The WebSphere plugin is not loaded. *");
				p.println("* Standalone support may be required. *");
				p.println("***************************************");
			}
		}
		if (process.hasWebLogic()) {
			reportError("*********************************************************");
			reportError("* Unsupported IBM HTTP Server configuration:            *");
			reportError("* The WebLogic plugin is loaded, but IBM HTTP Server is *");
			reportError("* not supported with any Java application servers other *");
			reportError("* than WebSphere.                                       *");
			reportError("*********************************************************");
		}
		if (process.hasModJK()) {	
			reportError("*********************************************************");
			reportError("* Unsupported IBM HTTP Server configuration:            *");
			reportError("* The mod_jk plugin is loaded, but IBM HTTP Server is   *");
			reportError("* not supported with any Java application servers other *");
			reportError("* than WebSphere.                                       *");
			reportError("*********************************************************");
		}
	}
	
	/**
	 * Crash flow: confirm the core is readable, run saveStandardDoc, and check the backtrace
	 * tools, using the CEEDUMP kind on z/OS. Then save or copy the core, get backtraces, and
	 * describe the crashing thread. checkFileReadable and checkForBackTracer may end the JVM.
	 */
	public void gatherCrashDoc(String docDir,
				   String corefile) 
	{
		// On z/OS the argument may not be a regular file, so the readability test is applied only
		// to regular files.
		if ((new File(corefile)).isFile()) {
			checkFileReadable(corefile);
		}
		
		saveStandardDoc(docDir);
		
		// A z/OS CEEDUMP uses the AnalyzeCEEDUMP tracer. Other z/OS inputs get neither
		// saveCoredumpDoc nor a copy.
		if (Platform.iszOS && corefile.indexOf("CEEDUMP") != -1) {
			checkForBackTracer(ServerBackTracer.AnalyzeCEEDUMP);
		} else {
			checkForBackTracer();
		}
		
		if (!Platform.iszOS) {
			saveCoredumpDoc(docDir, corefile);
		} else if (corefile.indexOf("CEEDUMP") != -1) {
			copyCoreFile(corefile);
		}
		
		// The process record is built from the core path and given installRoot/bin/httpd as its
		// command name.
		ServerProcess p = new ServerProcess(corefile);
		p.setCmdName(installRoot + File.separator + "bin" + 
					 File.separator + "httpd");
		
		ServerBackTracer tracer;
		if (Platform.iszOS && corefile.indexOf("CEEDUMP") != -1) {
			tracer = ServerBackTracer.create(log, ServerBackTracer.AnalyzeCEEDUMP);		
		} else {
			tracer = ServerBackTracer.create(log);
		}
				
		// Get backtraces
		
		boolean ok = tracer.getBacktraces(p, corefile);
		if (!ok) {
			String reason = tracer.getFailureReason();
			reportError();
			reportError("Backtraces for core file " + corefile + 
								" could not be retrieved.");
			reportError("Possible reason: " + reason);
			reportError();
			// This exact substring of the tracer's failure reason triggers the full-core advice;
			// keep it in step with the text ServerBackTracer produces.
			if (reason.indexOf("Core dump is not a full core dump (check " +
					"AIX \"full core\" settings)") != -1) {
				reportError("*********************************************************");
				reportError("* The AIX \"full core\" option was not enabled at the     *");
				reportError("* time of the crash.  The coredump may not contain      *");
				reportError("* information required to diagnose the problem.  Submit *");
				reportError("* the documentation for this crash to IBM support for   *");
				reportError("* analysis, but also review the information about the   *");
				reportError("* AIX \"full core\" option in the ihsdiag documentation   *");
				reportError("* so that more information is saved in the coredump if  *");
				reportError("* the crash occurs again.  The relevant section of the  *");
				reportError("* ihsdiag documentatation is titled \"configuring IHS    *");
				reportError("* and the OS to take core dumps.\"                       *");
				reportError("*********************************************************");
				reportError();
			}
		} else {
			report.println();
		}
		
		// Save specific information about the crash
		
		report.println("Summary of the process which crashed:");
		report.print(p.summarize());

		p.reportLoadedLibraries(log, report);		
		checkLibrariesForUnsupportedConfig(report, p);
		
		ServerThread crashingThread = p.getCrashingThread();
		
		// Add a message regarding the limitations of the CEEDUMP
		if (Platform.iszOS && corefile.indexOf("CEEDUMP") != -1) {
			report.println("Please note : There are other threads in the " +
							"process that aren't automatically detected by " +
							"the CEEDUMP\n");
		}
		
		// When no crashing thread is known, the fallback line appears only if backtraces
		// succeeded; after a failure the error block above has already been printed.
		if (crashingThread != null) {
			report.println();
			report.println("Information about the thread which crashed:");
			report.print(crashingThread);
			
			ServerBackTrace trace = crashingThread.getBackTrace();
			if (tracer != null) { 
							
				// The backtrace text is analyzed to add a one-line probable cause; a null
				// description prints nothing.
				BacktraceAnalyzer analyzer = 
					new BacktraceAnalyzer(trace.toString(true), true, p);
				String cause = analyzer.getDescription();
				if (cause != null) {
					report.println("    (" + cause + ")");
				}
			}
		} else if (ok) {
			report.println("The crashing thread could not be determined automatically.");
		}
		
		describeDocDir(docDir);
	}
	
	boolean seeIfServerResponds() {
		// Returns false without touching the network when no address was given; otherwise it sends
		// one request and writes the verdict to the report.
		if (serverIp == null || serverInsecurePort == 0) {
			report.println("Skipping web server test (no server IP or port specified)...");
			return false;
		}
		
		report.println("Checking ability to respond to a simple request:");
		boolean result = isServerResponding();
		if (result) {
			report.println("  The server responded as expected to a simple request ");
			report.println("  which bypassed all plug-in modules.");
		} else {
			report.println("  The server is not responding to the simplest requests in a reasonable ");
			report.println("  period of time.");
		}
		
		return result;
	}
	
	private boolean checkPidRunning(ServerProcess worker) {
		// Logs and prints an error and returns false when the pid is not alive; callers then exit.
		if (!worker.isAlive(log)) {
			long id = worker.getPid();
			log.println("The check for process "+id+" failed.");
			
			reportError("The specified process "+id+" is not active, or the ps");
			reportError("command could not display it.  Execution cannot continue.");
			return false;
		}
		return true;
	}
	
	private boolean checkPidAccessible(ServerProcess worker) {
		// Same pattern for permission: false means the tool cannot analyze the process.
		if (!worker.isAccessible(log)) {
			long id = worker.getPid();
			log.println("We don't have permissions to analyze pid "+id+".");

			reportError("We don't have permission to send signals to pid " + id +".");
			reportError("If that is the correct pid and you didn't run the tool as");
			reportError("root, you should re-run the tool as root.");
			return false;
		}
		return true;
	}
	
	/**
	 * Hang flow: saveStandardDoc, then the tool check. For an explicit pid it confirms the process
	 * is alive, accessible and readable, exiting otherwise, and reports its libraries. In auto
	 * mode pid is -1 and these checks are skipped. Up to three passes follow, each testing the
	 * server, fetching status, logging connections and describing every process.
	 */
	public void gatherHangDoc(String docDir, 
			long pid) 
	{
		int gatherPass = 0;
		ServerProcess parent = null;
		
		boolean keepGathering = true;
		
		saveStandardDoc(docDir);
		checkForBackTracer();
		
		if (pid == -1) {
			log.println("GatherHangDoc was invoked in \"auto\" mode.");
		} else {
			parent = new ServerProcess(pid);
			
			if (!checkPidRunning(parent)) {
				reportError();
				reportError(
					"If that is the correct process id from the web server pid file but");
				reportError(
					"the process is no longer active, you should re-run the tool in auto");
				reportError(
					"mode (use \"auto\" for the parent-pid parameter).");
				reportError();
				System.exit(1);
			}
			
			if (!checkPidAccessible(parent)) {
				System.exit(1);
			}
			
			if (!parent.loadBacktraces(log)) {
				log.println("The attempt to load backtraces for process " +
					parent.getPid() + " failed.");
				reportError();
				reportError("An unknown error occurred accessing process "+pid+".");
				reportError("Please send in the directory "+docDir+" for analysis.");
				System.exit(1);
			}
			parent.reportLoadedLibraries(log, report);			
			checkLibrariesForUnsupportedConfig(report, parent);
		}
		
		// Stops early when describeAllProcesses returns false, meaning no process list or an empty
		// one.
		while (keepGathering && gatherPass < 3) {
			
			if (seeIfServerResponds()) {
				if (saveServerStatus) {
					report.println("Saving the server status report to the log");
					serverStatus();
				}
			}
						
			logActiveConnections();
						
			report.println("");
			report.println("Checking the state of all web server processes:");
			
			keepGathering = describeAllProcesses(pid);
			
			// wait until it's time to gather the doc again
			
			report.flush();
			log.flush();
			if (keepGathering) {
				// The pause shrinks each pass: 60 s after pass 0, 30 s after pass 1, and 0 after
				// pass 2, which skips the sleep.
				int sleepTime = 60 - (30 * gatherPass);
				if (sleepTime > 0) {
					report.println(new Date() + " sleeping " + sleepTime + 
							" seconds before gathering doc again...");
					report.flush();
					
					System.out.println();
					System.out.println("Seconds remaining before gathering "
							+ "information again:");
					
					// The pause is slept in ten steps with a countdown: 60 s prints
					// 60...54...48... down to 6..., sleeping 6 s each. Integer division means the
					// steps add up to less than sleepTime when it is not a multiple of ten.
					final int increments = 10;
					for (int i=0; i<increments; i++) {
						int incTime = sleepTime / increments;
						System.out.print(sleepTime - incTime * i + "...");
						
						try {
							Thread.sleep(incTime * 1000);
						} catch (InterruptedException e) {}
					}
					System.out.println();
				}
			}
			
			++gatherPass;
			
			System.out.println();
		}
		
		describeDocDir(docDir);
	}
	
	/**
	 * Runs saveStandardDoc, then repeats the command set every overalltime seconds until
	 * totaltimes is reached. main passes 15 and 240, giving 16 rounds at i = 0, 15, ..., 225. On
	 * platforms other than AIX, Solaris and Linux it exits before collecting anything.
	 */
	public void monitorMemory(String docDir, int overalltime, int totaltimes) {
		// Room for ten commands, of which at most three are filled: vmstat, a platform ps, and du
		// -k /tmp on Solaris.
		String[] commands = new String[10];
		int commandCount = 0;
		
		commands[commandCount] = "vmstat";
		++commandCount;
		
		if (Platform.isAIX) {
			commands[commandCount] = "ps -A -o pid,ppid,vsz,pmem,pcpu,args";
		} else if (Platform.isSolaris) {
			commands[commandCount] = "ps -A -o pid,ppid,vsz,rss,pmem,comm";
		} else if (Platform.isLinux) {
			commands[commandCount] = "ps -eo pid,ppid,vsize,rss,resident,size,share,pcpu,cmd";
		} else {
			System.err.println("Unsupported platform!");
			System.exit(1);
		}
		++commandCount;
		
		if (Platform.isSolaris) {
			commands[commandCount] = "du -k /tmp";
			++commandCount;
		}
		
		saveStandardDoc(docDir);
		
		for (int i=0; i<totaltimes; i += overalltime) {
			for (int j=0; j<commandCount; j++) {
				log.runCommand(commands[j]);	
			}
			
			// The message is skipped on the last round, but the sleep below still runs after it.
			if (i + overalltime < totaltimes) {
				System.out.println("Sleeping " + overalltime + 
					" seconds before checking memory use again...");
			}
			
			try {
				Thread.sleep(overalltime * 1000);
			} catch (InterruptedException e) {}
		}
		
		describeDocDir(docDir);		
	}
	
	/**
	 * High-CPU flow for one pid. After saveStandardDoc and the tool check, a trace script is
	 * created except on Windows and z/OS. The pid is confirmed alive, accessible and readable
	 * (exiting otherwise), and cumulative CPU is sampled. Up to three passes then take backtraces,
	 * run prstat on Solaris and a 10-second trace, and report the CPU used since the start.
	 */
	public void gatherHighCpuDoc(String docDir, long pid) {
		ServerProcess parent = null;
		
		boolean keepGathering = true;
		
		String procScript = docDir + File.separator + "traceprocess.sh";
		
		saveStandardDoc(docDir);
		checkForBackTracer();

		// Prepare for tracing a process, if not Windows or zOS
		
		boolean crtTraceScriptOk = false;
		
		if (!Platform.isWin32 && !Platform.iszOS) {
			// A failed script creation only drops the trace step; the rest of the collection still
			// runs.
			crtTraceScriptOk = CreateTraceprocess.output(procScript);
			if (crtTraceScriptOk) {
				log.runCommand("chmod 0755 "+procScript);
			} else {
				report.println("Process trace script "+procScript+
					" could not be created.");
				report.println("Some information will be missing.");
				report.println();
			}
		}
	
		parent = new ServerProcess(pid);
		
		if (!checkPidRunning(parent)) {
			System.exit(1);
		}
		if (!checkPidAccessible(parent)) {
			System.exit(1);
		}	
		if (!parent.loadBacktraces(log)) {
			reportError();
			reportError("An unknown error occurred accessing process "+pid+".");
			reportError("Please send in the directory "+docDir+" for analysis.");
			reportError();
			if (Platform.isLinux) {
				reportError("If process "+pid+" is not a real process id but instead is");
				reportError("a thread process id, try specifying the real process id.");
			}
			System.exit(1);
		}
		
		parent.reportLoadedLibraries(log, report);
		
		// save the initial cumulative cpu usage, and we'll look at the
		// difference
		
		final long initialCumulativeCPU = parent.getCumulativeCPU(log);
		
		int gatherPass = 0;
		while (keepGathering && gatherPass < 3) {
			
			if (seeIfServerResponds()) {
				if (saveServerStatus) {
					report.println("Saving the server status report to the log");
					serverStatus();
				}
			}
						
			logActiveConnections();
			
			if (!Platform.isWin32) {
				log.runCommand("ps "+Platform.psPerfCmdOpts, 
								Platform.psEnvvars);
			}
						
			report.println("");
			report.println("Checking the state of the web server process:");
			
			System.out.println("Getting backtraces for process "+pid);
			// A false result ends the loop after the error branch below runs.
			keepGathering = describeSingleProcess(pid, false);
			
			// wait until it's time to gather the doc again
			
			report.flush();
			log.flush();
			if (keepGathering) {
				if (Platform.isSolaris) {
					report.println(new Date() + " Gathering prstat data for " +
							"process "+pid+" for 10 seconds...");
					System.out.println("Gathering prstat data for " +
							"process "+pid+" for 10 seconds...");
					log.runCommand("/usr/bin/prstat -L -p "+pid+" -v -c 1 10");
				}
				
				if (crtTraceScriptOk) {
					report.println(new Date() + " Tracing process "+pid+" for 10 seconds...");
					System.out.println("Tracing process "+pid+" for 10 seconds...");
					// Arguments are the pid, 10 seconds and the output prefix trace.<pass>, so
					// each pass writes its own trace output.
					log.runCommand(procScript + " " + pid + " 10 " +
								docDir + File.separator + "trace."+gatherPass);
				}
				
				// The difference is taken from the value sampled before the loop, so each pass
				// reports total CPU seconds since collection began, not CPU per pass.
				final long endCumulativeCPU = parent.getCumulativeCPU(log);
				report.println("CPU seconds used so far during collection: "+
							(endCumulativeCPU - initialCumulativeCPU));				
				
				int sleepTime = 60 - (30 * gatherPass);
				if (sleepTime > 0) {
					report.println(new Date() + " sleeping " + sleepTime + 
							" seconds before gathering doc again...");
					report.flush();
					
					System.out.println();
					System.out.println("Seconds remaining before gathering "
							+ "information again:");
					
					final int increments = 10;
					for (int i=0; i<increments; i++) {
						int incTime = sleepTime / increments;
						System.out.print(sleepTime - incTime * i + "...");
						
						try {
							Thread.sleep(incTime * 1000);
						} catch (InterruptedException e) {}
					}
					System.out.println();
				}
			} else {
				reportError("Backtraces for process "+pid+" could not be retrieved.");
				if (!parent.isAlive(log)) {
					reportError("Process "+pid+" is no longer active.");
				}
			}
			
			++gatherPass;
			
			System.out.println();
		}
		
		describeDocDir(docDir);		
	}	
	
	// creates a directory with a "unique" name
	static String newDocDir(String prefix) {
		// Minute resolution: the name is prefix.yyyyMMddHHmm, so a second run within the same
		// minute finds the directory already there and exits.
		final String datePattern = "yyyyMMddHHmm";
		SimpleDateFormat formatter = new SimpleDateFormat(datePattern);
		
		final String dirname = prefix + "." + formatter.format(new Date());
		
		File dirobj = new File(dirname);
		if (dirobj.exists()) {
			System.err.println("New doc directory "+dirname+" already exists.");
			System.err.println("Please remove or rename it before continuing.");
			System.exit(1);
		}
		
		// Any mkdir failure exits with status 1, so callers only ever receive the name of a
		// directory that was created.
		if (dirobj.mkdir()) {
			return dirname;
		} else {
			System.err.println("New doc directory "+dirname+" could not be created.");
			System.exit(1);
		}
		return null; // to make the compiler happy.
	}
	
	public static void gatherHangDocUsage(String prog) {
		// Prints usage and exits with status 1; main relies on it not returning.
		System.err.println("usage: "+prog+
			" GatherHangDoc {server-install-path} {parent-pid} {non-secure-address}");
		System.err.println();				
		System.err.println("example: "+prog+" GatherHangDoc /usr/IBMIHS 1398 127.0.0.1:80");
		System.err.println();
		System.err.println("If the parent process has exited, leaving stranded children, specify \"auto\"");
		System.err.println("for the parent-pid parameter.");
		System.err.println("If there is no non-SSL port, specify \"-\" for the non-secure-address parameter.");

		System.exit(1);
	}
	
	public static void gatherHighCpuDocUsage(String prog) {
		// Prints usage and exits with status 1, like the other usage methods.
		System.err.println("usage: "+prog+
			" GatherHighCpuDoc {server-install-path} {pid} {non-secure-address}");
		System.err.println();		
		System.err.println("The pid parameter is the process id of a high-cpu process.");
		System.err.println("example: "+prog+" GatherHighCpuDoc /usr/IBMIHS 1398 127.0.0.1:80");
		System.err.println();
		System.err.println("If there is no non-SSL port, specify \"-\" for the non-secure-address parameter.");
		System.exit(1);
	}	
	
	public static void gatherCrashDocUsage(String prog) {
		// Prints usage and exits with status 1.
		System.err.println("usage: "+prog+" GatherCrashDoc {ServerInstallPath} {corefile}");
		System.err.println();
		System.err.println("example: "+prog+" GatherCrashDoc /usr/IBMIHS /tmp/core");
		System.err.println();
		System.exit(1);		
	}
	
	// checks that the directory holds the web server executable
	public static boolean installRootOk(String directory) {
		File ihsexec;
		
		// Windows accepts Apache.exe either in the directory itself or in its bin; elsewhere only
		// bin/httpd counts.
		if (Platform.isWin32) {
			ihsexec = new File(directory + File.separator + "Apache.exe");
			if (!ihsexec.exists()) {
				ihsexec = new File(directory + File.separator + 
						"bin" + File.separator + "Apache.exe");
			}
		} else {
			ihsexec = 
				new File(directory + File.separator + "bin" + File.separator + "httpd");
		}
		
		if (!ihsexec.exists()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Accepts only a positive long: "1398" passes, while "0", "-5" and "abc" print an error and
	 * exit with status 1. The starting value of -1 is either replaced or rejected, never returned.
	 */
	static long parsePid(String s) {
		boolean invalid = false;
		
		long pid = -1;
		try {
			pid = Long.parseLong(s);
		} catch (NumberFormatException e) {
			invalid = true;
		}
		
		if (pid <= 0) {
			invalid = true;
		}
		
		if (invalid) {
			System.err.println("["+s+"] is not a valid process id number.");
			System.exit(1);
		}
		
		return pid;
	}
		
	private static void verifyInstallRoot(String installRoot) {
		// Checks only that the path exists, a weaker test than installRootOk; used by
		// MonitorMemory and DescribeConfig.
		if (!(new File(installRoot)).exists()) {
			System.err.println("Web server directory \"" + installRoot + 
					"\" does not exist.");
			System.exit(1);
		}
	}	
	
	/**
	 * Copies lines from in to filename until a line containing marker or end of input; the marker
	 * line is consumed and not written. With skipBlankLine, every line up to and including the
	 * first empty one is dropped, which removes a header block that ends in a blank separator.
	 */
	private static void copyUntilTag(BufferedReader in, String marker,
					String filename, boolean skipBlankLine)
	{
		PrintWriter out = null;
		try {
			out = new PrintWriter(new BufferedWriter(new FileWriter(filename)));
			String line;
			while ((line = in.readLine()) != null && 
					line.indexOf(marker) == -1) {
				if (skipBlankLine) {
					if (line.length() == 0) {
						skipBlankLine = false;
					}
				} else {
					out.println(line);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		out.close();
	}
	
	/**
	 * Creates packageDir/extracts and writes each server status section of packageDir/log to
	 * serverstatus1.html, serverstatus2.html and so on. Because copyUntilTag consumes the end
	 * marker, scanning resumes just after each section.
	 */
	private static void parseLog(String packageDir) {
		int serverStatusCount = 0;
		String line;
		
		File extractsDir = new File(packageDir + File.separator + "extracts");
		if (!extractsDir.exists()) {
			extractsDir.mkdir();
		}
		
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(packageDir + 
					File.separator + "log"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			System.exit(1);
		}
		
		try {
			while ( (line = in.readLine()) != null) {
				if (line.indexOf("start of server status report") != -1) {
					// copy server status to a file
					++serverStatusCount;
					copyUntilTag(in, "end of server status report",
						extractsDir.getCanonicalPath() + 
							File.separator + "serverstatus" + 
							serverStatusCount + ".html",
						true);
				}
			}
	
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	public static void main(String[] args) {
		// Shown in every usage message as the way to run the tool.
		String PROG = "java -jar ServerDoc.jar";
		StringBuffer commandline = new StringBuffer("");
		
		if (args.length < 1) {
			System.err.println("usage: "+PROG+" {task} {other-parameters}");
			System.err.println("tasks:");
			System.err.println("  DescribeSingleProcess");
			System.err.println("  DescribeAllProcesses");
			System.err.println("  ListAllProcesses");
			System.err.println("  GatherCrashDoc");
			System.err.println("  GatherHangDoc");
			System.err.println("  GatherHighCpuDoc");
			System.err.println("  CheckPlatform");
			System.err.println("  DescribeConfig");
			System.err.println("  ParseNetTrace");
			System.err.println("for help on a task, run \"" + PROG + " {task}\"");
			
			System.exit(1);
		}
		
		// The joined arguments are later written to each report as the command-line parameters.
		for (int i=0; i<args.length; i++) {
			commandline.append(args[i]);
			if (i+1 < args.length) {
				commandline.append(" ");
			}
		}
		
		String command = args[0];
		
		if (command.equalsIgnoreCase("DescribeSingleProcess")) {
			// Accepts exactly a pid, or a pid followed by the literal word quick.
			if ((args.length != 2 && args.length != 3) || 
					(args.length == 3 && !args[2].equals("quick"))) {
				System.err.println("usage: "+PROG+" DescribeSingleProcess serverpid [quick]");
				System.exit(1);
			}
			
			long serverPid = parsePid(args[1]);
			boolean quick = (args.length == 3);
			ServerDoc doc = new ServerDoc();
			String logPath = "DescribeSingleProcess."+serverPid+".log";
			doc.log = ServerDocLog.openLog(logPath);
			// Report and log share one file here, so the summary and the details are interleaved.
			doc.report = doc.log;
			// On failure a fresh ServerProcess tells the user whether the process is gone or
			// inaccessible.
			if (!doc.describeSingleProcess(serverPid, quick)) {
				doc.reportError("Backtraces for process " + serverPid + 
						" could not be retrieved.");
				ServerProcess proc = new ServerProcess(serverPid);
				
				if (!proc.isAlive(doc.log)) {
					doc.reportError("Process " + serverPid + " is no longer active.");
				} else if (!proc.isAccessible(doc.log)) {
					doc.reportError("We don't have permission to analyze this process.");
				}				
			}
			System.out.println("The report is in file "+logPath);
		} else if (command.equalsIgnoreCase("DescribeAllProcesses")) {
			if (args.length != 2) {
				System.err.println("usage: "+PROG+" DescribeAllProcesses serverparentpid");
				System.exit(1);
			}
			
			long serverPid = parsePid(args[1]);
			ServerDoc doc = new ServerDoc();
			// report stays System.out from the no-argument constructor; only the log goes to a
			// file.
			doc.log = ServerDocLog.openLog("DescribeAllProcesses.log");
			doc.describeAllProcesses(serverPid);
		} else if (command.equalsIgnoreCase("ListAllProcesses")) {
			if (args.length != 2) {
				System.err.println("usage: "+PROG+" ListAllProcesses serverpid");
				System.exit(1);
			}
			
			long serverPid = parsePid(args[1]);
			ServerDoc doc = new ServerDoc();
			doc.log = ServerDocLog.openLog("ListAllProcesses.log");
			doc.listAllProcesses(serverPid);			
		} else if (command.equalsIgnoreCase("GatherCrashDoc")) {
			if (args.length != 3) {
				gatherCrashDocUsage(PROG);
			}
			
			// check install root
			String installRoot = args[1];
			
			if (!installRootOk(installRoot)) {
				System.err.println();
				System.err.println(installRoot + " is not an IHS installation directory.");
				System.err.println();
				gatherCrashDocUsage(PROG);
			}
	
			// check core file
			File jstack = new File(args[2]);
			// On z/OS the argument need not be a regular file; on other platforms it must be one.
			if (!(jstack.isFile()) && !Platform.iszOS) {
				System.err.println();
				System.err.println(args[2] + " is not an existing normal file.");
				System.err.println();
				gatherCrashDocUsage(PROG);
			}
			
			// An existing but empty file is fatal, since there is nothing to analyze.
			if (jstack.isFile() && jstack.length() == 0) {
				System.err.println("Fatal error: The specified core file, " +
						args[2] + ", is empty.");
				System.err.println("This may be caused by a coredump ulimit of 0 for IHS.");
				System.err.println("Run \"ulimit -c unlimited\" prior to starting IHS.");
				System.exit(1);
			}
		
			// make directory
			String docDir = newDocDir("CrashDoc");
			
			// make log and set it up for echoing all commands
			// run
			
			PrintStream repStream = null;
			
			String logfile = docDir + File.separator + "log";
			String repfile = docDir + File.separator + "report";
			
			ServerDocLog log = null;		
			// The log is opened before the report, so a report open failure exits after the doc
			// directory and log already exist.
			log = ServerDocLog.openLog(logfile);
			
			try {
				// Autoflush is on, so each println reaches the report file even if the run ends
				// through System.exit.
				repStream = new PrintStream(new BufferedOutputStream(
											new FileOutputStream(repfile)), 
											true);
			} catch (FileNotFoundException e) {
				System.err.println(e);
				System.err.println("The report file could not be opened.");
				e.printStackTrace();
				System.exit(1);
			}

	
			ServerDoc doc = new ServerDoc(docDir, log, repStream);
			log.println("documentation directory: " + docDir);
			repStream.println("documentation directory: " + docDir);
			repStream.println("command-line parameters: " + commandline);
			
			// installRoot is set after the constructor, so no gather call may happen before this
			// line.
			doc.installRoot = installRoot;
			
			// ok, gather data...
			doc.gatherCrashDoc(docDir, args[2]);
			
			repStream.close();
			log.close();						
		} else if (command.equalsIgnoreCase("GatherHangDoc")) {
			if (args.length != 4) {
				gatherHangDocUsage(PROG);
			}
			
			// check install root
			String installRoot = args[1];
			
			if (!installRootOk(installRoot)) {
				System.err.println();
				System.err.println(installRoot + " is not an IHS installation directory.");
				System.err.println();
				gatherHangDocUsage(PROG);
			}
			
			
			long pid;
			// auto maps to pid -1, which gatherHangDoc treats as having no parent process to
			// check.
			if (args[2].equalsIgnoreCase("auto")) {
				pid = -1;
			} else {
				pid = parsePid(args[2]);
			}
			
			// note this could be specified as "-" if they don't want it
			String nonSecurePortArg = args[3];			

			String serverIp = null;
			int insecurePort = 0;
			boolean saveServerStatus = false;
			if (!nonSecurePortArg.equals("-")) {
				int colon = nonSecurePortArg.indexOf(':');
				if (colon != -1) {
					serverIp = nonSecurePortArg.substring(0, colon);
					try {
						insecurePort = Integer.parseInt(nonSecurePortArg.substring(colon+1));
					} catch (NumberFormatException e) {
						insecurePort = -1;
					}
				}
				if ((colon == -1) || (insecurePort < 1 || insecurePort > 65535)) {
					System.err.println("The non-secure-address parameter is invalid.");
					System.err.println();
					gatherHangDocUsage(PROG);
				}
				
				saveServerStatus = true;
			}
			
			// preconditions okay...

			// make directory
			String docDir = newDocDir("HangDoc");
			
			// make log and set it up for echoing all commands
			// run
			
			PrintStream repStream = null;			
			ServerDocLog log = null;
			
			String logfile = docDir + File.separator + "log";
			String repfile = docDir + File.separator + "report";
			
			log = ServerDocLog.openLog(logfile);
			
			try {
				repStream = new PrintStream(new BufferedOutputStream(
						new FileOutputStream(repfile)), true);
			} catch (FileNotFoundException e) {
				System.err.println(e);
				System.err.println("The report file could not be opened.");
				e.printStackTrace();
				System.exit(1);
			}
			
			ServerDoc doc = new ServerDoc(docDir, log, repStream);
			log.println("documentation directory: " + docDir);
			repStream.println("documentation directory: " + docDir);
			repStream.println("command-line parameters: " + commandline);
			
			doc.installRoot = installRoot;		
			doc.serverIp = serverIp;
			doc.saveServerStatus = saveServerStatus;
			doc.serverInsecurePort = insecurePort;

			// go after the data
			doc.gatherHangDoc(docDir, pid);
			repStream.close();
			log.close();						
		} else if (command.equalsIgnoreCase("GatherHighCpuDoc")) {
			if (args.length != 4) {
				gatherHighCpuDocUsage(PROG);
			}
			
			// check install root
			String installRoot = args[1];
			
			if (!installRootOk(installRoot)) {
				System.err.println();
				System.err.println(installRoot + " is not an IHS installation directory.");
				System.err.println();
				gatherHighCpuDocUsage(PROG);
			}
			
			
			long pid = parsePid(args[2]);
			String nonSecurePortArg = args[3];

			String serverIp = null;
			int insecurePort = 0;
			
			// note this could be specified as "-" if they don't want it
			boolean saveServerStatus = false;
			
			// Same address rules as in GatherHangDoc.
			if (!nonSecurePortArg.equals("-")) {
				int colon = nonSecurePortArg.indexOf(':');
				if (colon != -1) {
					serverIp = nonSecurePortArg.substring(0, colon);
					try {
						insecurePort = Integer.parseInt(nonSecurePortArg.substring(colon+1));
					} catch (NumberFormatException e) {
						insecurePort = -1;
					}
				}
				if ((colon == -1) || (insecurePort < 1 || insecurePort > 65535)) {
					System.err.println("The non-secure-address parameter is invalid.");
					System.err.println();
					gatherHighCpuDocUsage(PROG);
				}
				
				saveServerStatus = true;
			}
			
			// preconditions okay...

			// make directory
			String docDir = newDocDir("HighCpuDoc");
			
			// make log and set it up for echoing all commands
			// run
			
			PrintStream repStream = null;			
			ServerDocLog log = null;
			
			String logfile = docDir + File.separator + "log";
			String repfile = docDir + File.separator + "report";
			
			log = ServerDocLog.openLog(logfile);
			
			try {
				repStream = new PrintStream(new BufferedOutputStream(
						new FileOutputStream(repfile)), true);
			} catch (FileNotFoundException e) {
				System.err.println(e);
				System.err.println("The report file could not be opened.");
				e.printStackTrace();
				System.exit(1);
			}
			
			ServerDoc doc = new ServerDoc(docDir, log, repStream);
			log.println("documentation directory: " + docDir);
			repStream.println("documentation directory: " + docDir);
			repStream.println("command-line parameters: " + commandline);
			
			doc.installRoot = installRoot;
			doc.serverIp = serverIp;
			doc.saveServerStatus = saveServerStatus;
			doc.serverInsecurePort = insecurePort;
			
			// go after the data
			doc.gatherHighCpuDoc(docDir, pid);
			
			repStream.close();
			log.close();
		} else if (command.equalsIgnoreCase("MonitorMemory")) {
			if (args.length != 2) {
				System.err.println("usage: "+PROG+" MonitorMemory {ServerInstallPath}");
				System.exit(1);
			}
			
			String installRoot = args[1];
			verifyInstallRoot(installRoot);
			
			String docDir = newDocDir("MemoryUse");
			
			String logfile = docDir + File.separator + "log";
			String repfile = docDir + File.separator + "report";
			
			PrintStream repStream = null;
			ServerDocLog log = ServerDocLog.openLog(logfile);
			
			try {
				repStream = new PrintStream(new BufferedOutputStream(
						new FileOutputStream(repfile)), true);
			} catch (FileNotFoundException e) {
				System.err.println(e);
				System.err.println("The report file could not be opened.");
				e.printStackTrace();
				System.exit(1);
			}
			
			ServerDoc doc = new ServerDoc(docDir, log, repStream);
			log.println("documentation directory: " + docDir);
			repStream.println("documentation directory: " + docDir);
			repStream.println("command-line parameters: " + commandline);			
			
			doc.installRoot = installRoot;
			// A 15-second interval over 240 seconds; see monitorMemory for the round count.
			doc.monitorMemory(docDir, 15, 240);
			
			repStream.close();
			log.close();			
		} else if (command.equalsIgnoreCase("DescribeConfig")) {
			if (args.length != 2) {
				System.err.println("usage: "+PROG+" DescribeConfig {ServerInstallPath}");
				System.err.println();
				if (Platform.isWin32) {
					System.err.println("example: "+PROG+" DescribeConfig \"C:\\Program Files\\IBM HTTP Server 1.3.28.1\"");
				} else {
					System.err.println("example: "+PROG+" DescribeConfig /usr/IBMIHS");
				}
				System.err.println();
				System.exit(1);
			}
			
			String installRoot = args[1];
			verifyInstallRoot(installRoot);
			
			String docDir = newDocDir("ServerConfig");
			
			String logfile = docDir + File.separator + "log";
			String repfile = docDir + File.separator + "report";
			
			PrintStream repStream = null;
			ServerDocLog log = ServerDocLog.openLog(logfile);
			
			try {
				repStream = new PrintStream(new BufferedOutputStream(
						new FileOutputStream(repfile)), true);
			} catch (FileNotFoundException e) {
				System.err.println(e);
				System.err.println("The report file could not be opened.");
				e.printStackTrace();
				System.exit(1);
			}
			
			ServerDoc doc = new ServerDoc(docDir, log, repStream);
			log.println("documentation directory: " + docDir);
			repStream.println("documentation directory: " + docDir);
			repStream.println("command-line parameters: " + commandline);			
			
			doc.installRoot = installRoot;
			// Runs only saveStandardDoc, with no process or core analysis.
			doc.saveStandardDoc(docDir);
			
			repStream.println("Information about the installation has been saved.");
			
			repStream.close();
			log.close();
			
			// Packing hints come last, after both files are closed.
			doc.describeDocDir(docDir);
		} else if (command.equalsIgnoreCase("CheckPlatform")) {
			// Reports which platform tools can be found; checkForBackTracer refers users to this
			// task.
			Platform.check();
		} else if (command.equalsIgnoreCase("ParseNetTrace")) {
			if (args.length != 3) {
				System.err.println("usage: "+PROG+" ParseNetTrace tracefile outputdir");
				System.exit(1);
			}
			try {
				// Arguments are the trace file and the output directory; the object is not used
				// further here.
				NetTraceParser parser = new NetTraceParser(args[1], args[2], true, true);
			} catch (FileNotFoundException e) {
				System.err.println(e);
				System.exit(1);
			} catch (IOException e) {
				System.err.println(e);
				System.exit(1);
			}
		} else if (command.equalsIgnoreCase("ParseLog")) {
			// pulls the server status reports out of a log

			if (args.length != 2) {
				System.err.println("usage: " + PROG + " ParseLog packagedir");
				System.err.println("example: " + PROG + " ParseLog /tmp/HangDoc.200509071312");
				System.exit(1);
			}
			
			// packagedir is an earlier doc directory that holds the file named log.
			parseLog(args[1]);
		} else {
			// Unknown keywords, including misspellings, exit with status 1.
			System.err.println("Unexpected keyword: "+command);
			System.exit(1);
		}
	}
}
