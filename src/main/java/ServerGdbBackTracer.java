/*
 * Collects per-thread stack traces of a live server process or a core file by driving gdb in batch
 * mode with a generated command file. getBacktraces first calls runInitialGdbCmd, whose output
 * holds shared library paths, the thread numbers from "info threads" and the current thread's
 * frames, separated by echoed marker lines. When more than one thread number is found, it writes a
 * second command file with a "thread N" and "where" pair per thread, runs gdb again and builds one
 * ServerThread per thread header; otherwise the single current backtrace is used. Each frame line
 * goes through parseGdbStackFrame and then checkStackFrame, which flags crashed threads. Live
 * processes are resumed after each gdb run, as the two static flags direct.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * Retrieve thread backtraces for a server, using <code>gdb</code>.
 */

public class ServerGdbBackTracer extends ServerBackTracer {

    // This class uses gdb to get backtraces

    static boolean available () {
        // The gdb backtracer can be used only where the platform probe reports gdb present; main
        // exits with an error otherwise.
        return Platform.hasGdb;
    }

    // On Linux the debugged process is sent a SIGCONT after gdb is done.
    // On Red Hat Linux 7.x and 8.x all stopped httpd processes are
    // woken up as well.

    static boolean normalSIGCONT      = false;
    /**
     * Both flags are fixed once by the static block below; after every gdb run on a live process,
     * the first makes the target get SIGCONT and the second makes wakeAll resume all stopped httpd
     * processes.
     */
    static boolean gratuitousSIGCONT  = false;

    static {
      // Only Linux sets either flag; on other platforms both stay false and no SIGCONT is sent
      // after gdb.
      if (Platform.isLinux) {
        normalSIGCONT = true;

        // The release file's first line decides the second flag; if the file is missing,
        // unreadable or empty, or any exception is thrown, that flag stays false.
        File whichLinux = new File("/etc/redhat-release");
        if (whichLinux.exists()) {
          try {
            BufferedReader r = new BufferedReader
                        (new InputStreamReader(new FileInputStream(whichLinux)));
            String text = r.readLine();
            if (text != null) {
              // indexOf is used, so either release prefix matches anywhere in the line.
              if (text.indexOf("Red Hat Linux release 7.") != -1 ||
                  text.indexOf("Red Hat Linux release 8.") != -1)
              gratuitousSIGCONT = true;
            }
            r.close();
          }
          catch (Exception e) {
          }
        }
      }
    }

    /**
     * Starts as "(unknown)" and is only replaced when the command name lookup fails in
     * getBacktraces; other failures leave it unchanged.
     */
    private String failureReason = "(unknown)";
    public String getFailureReason () {
        return failureReason;
    }

    // CONSTRUCTOR
    public ServerGdbBackTracer (ServerDocLog log) {
        this.log = log;
    }
    // ServerGdbBackTracer()

    // VARIABLES
    private ServerDocLog log;


    // METHODS

    // createCmdFile()
    //
    /**
     * Prepare a file with gdb batch commands, overwriting the file if it
     * already exists. Exits the program if the file can't be created.
     */

    private static PrintStream createCmdFile (String cmd_batch_file) {
        PrintStream cmd_batch_stream = null;
        try {
            cmd_batch_stream =
                new PrintStream (
                    new BufferedOutputStream (
                        new FileOutputStream (cmd_batch_file)));
        }
        catch (FileNotFoundException e) {
            // Failing to create the command file ends the whole JVM with status 1, so callers
            // never receive a null stream.
            System.err.println ("Fatal error: The gdb batch file could not be created.");
            System.err.println ("  " + e);
            System.exit (1);
        }

        return cmd_batch_stream;
    }
    // createCmdFile()

    // parseGdbStackFrame()
    /**
     * Extract the stack frame info from one line of gdb stack trace output.
     */

    ServerStackFrame parseGdbStackFrame (String inline) {

        // Skips the frame tag: scanning from index 2 passes any remaining digits of a tag like
        // "#12", then the run of spaces after it, leaving idx on the first character of the frame
        // body.
        int idx = 2;

        while (inline.charAt(idx) != ' ') {
            idx++;
        }

        while (inline.charAt(idx) == ' ') {
            idx++;
        }

        long instr   = 0;
        String func  = null;

        // Three frame shapes are recognised: a bracketed pseudo-frame, an address-prefixed frame
        // "0x... in func", and a bare function name; only the address form sets the instruction
        // pointer, the others leave it 0.
        if (inline.charAt(idx) == '<') {
            // '<signal handler called>'
            func = inline.substring(idx);
            if (func.equals ("<signal handler called>")) {
                func = "signal_handler_called";
            }
        }

        else if (inline.charAt(idx) == '0' &&
                 inline.charAt(idx+1) == 'x') {
            // Example: for "#3  0x1f in main () ", the hex digits "1f" give instr 31, idx then
            // skips " in " by four characters, and the next token up to a space gives func "main".
            // An unparseable address falls back to 0 instead of aborting the frame.
            idx += 2;
            int start = idx;
            while (inline.charAt(idx) != ' ') {
                idx++;
            }
            try {
                instr = Long.parseLong (inline.substring(start,idx),16);
            }
            catch (NumberFormatException e) {
                instr = 0;
            }

            // skip " in "
            idx += 4;

            start = idx;
            while (inline.charAt(idx) != ' ') {
                idx++;
            }

            func = inline.substring(start,idx);

            // Drops an offset suffix, so "foo+12" becomes "foo" and frames in the same function
            // compare equal.
            if (func.indexOf("+") != -1) {
                func = func.substring(0,func.indexOf("+"));
            }

            if (func.equals ("<unknown_procedure>")) {
                func = "unknown_procedure";
            }
        }

        else {
            // Takes the first whitespace-delimited token, e.g. "foo" from "foo (a=1) at x.c:10".
            func = new StringTokenizer (inline.substring(idx)).nextToken();
        }

        ServerStackFrame sf = new ServerStackFrame();
        sf.setInstructionPtr (instr);
        sf.setEntryPointName (func);

        return sf;
    }
    // parseGdbStackFrame()

    // wakeAll()
    //
    /**
      * Wake up all stopped httpd processes.
      */
    private void wakeAll() {
      // first check to see if there are any stopped
      // httpd processes. If not, we're done.

String cmd = "ps -A -o pid,state,comm";

      // Lists every process as pid, state and command name so that stopped ones can be picked out.
      BatchJob whichStopped = new BatchJob(cmd);
      boolean ok = whichStopped.run();
      log.reportJobResults(whichStopped);

      if (ok) {
        ArrayList lines = whichStopped.getStdout();
        int i = 0;
        StringBuffer wakeCmd = new StringBuffer("kill -CONT");
        boolean wakeNeeded = false;
        // A line qualifies when its second token is exactly "T" (stopped) and its third is exactly
        // "httpd"; its pid is appended, so a single kill resumes them all, e.g. "kill -CONT 101
        // 205". Lines with fewer tokens are skipped.
        while (i < lines.size()) {
          String line = (String) lines.get(i++);
          StringTokenizer st = new StringTokenizer (line, " ");
          if (st.hasMoreTokens()) {
            String xpid = st.nextToken();
            if (st.hasMoreTokens()) {
              String xstate = st.nextToken();
              if (xstate.equals("T")) {
                if (st.hasMoreTokens()) {
                  String xcomm = st.nextToken();
                  if (xcomm.equals("httpd")) {
                    wakeNeeded = true;
                    wakeCmd.append(" " + xpid);
                  }
                }
              }
            }
          }
        }

        // No kill is run when nothing qualified or when ps itself failed.
        if (wakeNeeded) {
          BatchJob sigcont =
                  new BatchJob((new String(wakeCmd)));
          sigcont.run();
          log.reportJobResults(sigcont);
        }
      }
    }

    // checkStackFrame()
    //
    /**
      * Check a stack frame for telltale entry point names.
      * A signal handler or sig_coredump frame marks the thread as crashed.
      */
    private void checkStackFrame(ServerThread t, ServerStackFrame sf) {
      String name = sf.getEntryPointName();
      // Matches the names parseGdbStackFrame produces: "<signal handler called>" is mapped to
      // signal_handler_called before it gets here.
      if (name.equals("signal_handler_called")) {
        t.setCrashed();
      }
      else if (name.equals("sig_coredump")) {
        t.setCrashed();
      }
    }

    // runInitialGdbCmd()
    //
    /**
     * Run gdb for the shared library list, the thread list and the current
     * backtrace. If gdb doesn't understand "info sharedlibrary", run it
     * again without that command.
     */

    private BatchJob runInitialGdbCmd (ServerDocLog log,
                                         ServerProcess process,
                                         String cmdFile,
                                         String cmd,
                                         boolean doSigcont) {
      // At most two passes run: the retry flag can only be set while checkForSharedlib is still
      // true, and setting it clears checkForSharedlib.
      boolean checkForSharedlib = true;
      boolean need_another_pass = false;
      BatchJob c;

      do {

        // Each pass rewrites the same command file from scratch.
        PrintStream cmdStream = createCmdFile(cmdFile);

        if (checkForSharedlib) {
          cmdStream.println ("info sharedlibrary");
        }

        // The echoed marker lines bracket the "info threads" output, so getBacktraces can tell
        // library lines, thread list and current backtrace apart by toggling on each marker.
        cmdStream.println ("echo XXXXXXXXXXXX\\n");
        cmdStream.println ("info threads");
        cmdStream.println ("echo XXXXXXXXXXXX\\n");
        cmdStream.println ("where");
        // Detaching releases the live process before gdb quits.
        cmdStream.println ("detach");
        cmdStream.println ("quit");
        cmdStream.close();

        log.showFileContents (cmdFile);
        c = new BatchJob (cmd);
        c.run();
        log.reportJobResults (c);

        // Set only for live processes, so core file runs send no signals; the resume happens after
        // every pass, including one that is then retried.
        if (doSigcont) {
            if (normalSIGCONT) {
                process.SIGCONT (log);
            }
            if (gratuitousSIGCONT) {
                wakeAll();
            }
        }

        need_another_pass = false;
        // A gdb that rejects "info sharedlibrary" is recognised by any of these phrases on stderr;
        // the stderr of a failed run is not inspected, so no retry follows it.
        if (c.ranOk() && checkForSharedlib) {
          ArrayList errlines = c.getStderr();
          for (int i = 0; i < errlines.size(); i++) {
            String line = (String) errlines.get(i);
            if (line.indexOf("sharedlibrary") != -1 ||
                line.indexOf("Undefined command") != -1 ||
                line.indexOf("Error in sourced command file") != -1) {
              // It's a version of gdb which can't
              // handle the 'info sharedlibrary' command.
              need_another_pass = true;
              checkForSharedlib = false;
            }
          }
        }
      }
      while (need_another_pass);

      // The job from the last pass is returned whether or not it ran ok; the caller checks ranOk.
      return c;
    }
    // runInitialGdbCmd()

    // getBacktraces()
    /**
     * Obtain the thread backtraces.
     */

    public boolean getBacktraces (ServerProcess process, String coreFile) {
      // A relative name, so the file is created in the working directory; the finally block
      // deletes it on every exit, including the early returns.
      String cmdFile = "ServerDoc.tmp";
      boolean all_gdb_bt = false;

      try {
        String cmd_part_1;
        String cmd_process_name;
        String cmd_pid_or_core;

        // HP-UX can't supply the name of a live process; gdb gets a placeholder.

        if (Platform.isHPUX && (coreFile==null)) {
          cmd_process_name = "ignored_cmd_name";
        }
        else {
          // A null name means ps could not report the process, which ends the method with false
          // and records the reason.
          cmd_process_name = process.getCmdName (log);
          if (cmd_process_name == null) {
            failureReason = "invalid process id";
            return all_gdb_bt;
          }
        }

        if (coreFile == null) {
          cmd_pid_or_core = "" + process.getPid();
        }
        else {
          cmd_pid_or_core = coreFile;
        }

        // Built as "gdb -x ServerDoc.tmp -batch <name> <pid or core path>"; the second pass reuses
        // this same command and only changes the file contents.
        cmd_part_1 = "gdb -x " + cmdFile + " -batch " + cmd_process_name + " ";

        String cmd = cmd_part_1 + cmd_pid_or_core;

        // The last argument asks for SIGCONT only when no core file is given.
        BatchJob c = runInitialGdbCmd (log, process, cmdFile, cmd, coreFile == null);

        if (c.ranOk()) {
            ArrayList lines = c.getStdout();
            int i = 0;
            String line = "";
            StringTokenizer st_line;

            // Thread numbers are kept as strings, in the order "info threads" listed them.
            LinkedList threadNumList = new LinkedList();
            // False before the first marker and after the second, true between them; t is replaced
            // at each marker, so it ends up holding only the frames of the current "where".
            boolean infothreads = false;
            ServerThread t = new ServerThread();

            while (i < lines.size()) {
                line = (String) lines.get (i++);

                // gdb's message for a vanished process returns false; the finally block still
                // removes the command file.
                if (line.equals ("The program no longer exists.")) {
                    return all_gdb_bt;
                }

                if (Platform.isHPUX) {
                    // let's collect info about currently loaded libraries.
                    // We are looking for lines which start with a slash.

                    if (!infothreads && line.indexOf("/") == 0) {
                        process.addLibrary (line);
                        continue;
                    }
                }
                else {
                    // let's collect info about currently loaded libraries.
                    // We choose a fairly restrictive criterion to help reduce
                    // the chances that we add an erroneous entry.

                    st_line = new StringTokenizer(line," ");

                    // Library rows need at least four tokens, two leading hex addresses and an
                    // absolute path as the fourth, e.g. "0x40001000 0x40020000 Yes /lib/libc.so.6"
                    // adds "/lib/libc.so.6". Matching lines skip the rest of the loop.
                    if (!infothreads && st_line.countTokens() >= 4) {
                        String s1 = st_line.nextToken();
                        String s2 = st_line.nextToken();
                        st_line.nextToken();
                        String s4 = st_line.nextToken();

                        if (s1.indexOf ("0x") == 0 &&
                            s2.indexOf ("0x") == 0 &&
                            s4.indexOf ("/") == 0) {
                          process.addLibrary(s4);
                          continue;
                        }
                    }
                }


                // beyond this point we know we are not getting
                // sharedlib information.

                if (line.equals ("XXXXXXXXXXXX")) {
                    infothreads = !infothreads;
                    t = new ServerThread();
                }

                else if (!infothreads) {
                    if (line.length() > 1) {
                        if (line.charAt(0) == '#') {
                            ServerStackFrame sf = parseGdbStackFrame(line);
                            if (sf != null) {
                                t.addStackFrame (sf);
                                checkStackFrame (t, sf);
                            }
                        }
                    }
                }

                else {
                    st_line = new StringTokenizer(line," ");
                    if (st_line.hasMoreTokens()) {
                        String tstNum = st_line.nextToken();
                        // A current-thread row starts with "*", so the number is the next token;
                        // e.g. "* 1 Thread 0x4001 (LWP 5) foo" yields "1". A row whose next token
                        // is not one of the three keywords, or whose number is not numeric, is
                        // ignored.
                        if (tstNum.equals("*") && st_line.hasMoreTokens()) {
                            tstNum = st_line.nextToken();
                        }
                        if (st_line.hasMoreTokens()) {
                            String tstThr = st_line.nextToken();
                            if (tstThr.equals("Thread") || tstThr.equals("system") || tstThr.equals("process")) {
                                // a thread number.
                                long threadNumber;
                                try {
                                    threadNumber = Long.parseLong(tstNum);
                                }
                                catch (NumberFormatException nfe) {
                                    continue;
                                }
                                threadNumList.add (Long.toString(threadNumber));
                            }
                        }
                    }
                }
            }
            // while

            if (threadNumList.size() > 1) {
              // Use the thread number list we got above.
              PrintStream cstream = createCmdFile (cmdFile);
              // Reached only with two or more thread numbers; the file asks gdb to switch to each
              // thread and print its backtrace, then detach.
              Iterator li = threadNumList.iterator ();
              while (li.hasNext()) {
                String num = (String) li.next();
                cstream.println ("thread " + num);
                cstream.println ("where");
              }
              cstream.println ("detach");
              cstream.println ("quit");
              cstream.close ();

              log.showFileContents (cmdFile);

              c = new BatchJob(cmd);
              c.run();
              log.reportJobResults(c);

              // Same resume rules as the first run: live processes only.
              if (coreFile == null) {
                if (normalSIGCONT) {
                  process.SIGCONT (log);
                }
                if (gratuitousSIGCONT) {
                  wakeAll();
                }
              }

              if (c.ranOk()) {
                  lines = c.getStdout();
                  i = 0;
                  ServerThread nt = null;
                  while (i < lines.size()) {
                      line = (String) lines.get (i++);

                      String operand = null;
                      // Thread headers open a new ServerThread; test A needs at least 22
                      // characters and test B at least 28, so shorter lines are only considered as
                      // frame lines.
                      if (line.length() < 22) {
                          // too short for either thread header
                      }
                      else if (line.substring(0,21).equals ("[Switching to thread ")) {
                          // test A
                          operand = line.substring(20);
                      }
                      else if (line.length() < 28) {
                      }
                      else if (line.substring(0,27).equals ("[Current thread is already ")) {
                          // test B
                          operand = line.substring(26);
                      }

                      // Example: "[Switching to thread 2 (Thread 0x4001 (LWP 123))]" leaves " 2
                      // (Thread 0x4001 (LWP 123))]"; split on spaces and parentheses this gives
                      // descriptor 2, ptid 0x4001 decoded as hex, and lwpid 123. For the "system
                      // thread N" or "process N" forms the number becomes the ptid and lwpid stays
                      // 0.
                      if (operand != null) {
                          st_line = new StringTokenizer(operand," ()");
                          int threadDescriptor = Integer.parseInt(st_line.nextToken(), 10);
                          int lwpid = 0;
                          long ptid = 0;

                          String tstring = st_line.nextToken();
                          if (tstring.equals("Thread")) {
                              ptid = Long.decode(st_line.nextToken()).longValue();
                              tstring = st_line.nextToken(); // LWP
                              tstring = st_line.nextToken(); // nnnnn
                              lwpid = Integer.parseInt(tstring,10);
                          }
                          else if (tstring.equals("system")) {
                              tstring = st_line.nextToken(); // thread
                              tstring = st_line.nextToken(); // nnnnn
                              ptid = Long.parseLong(tstring,10);
                          }
                          else if (tstring.equals("process")) {
                              tstring = st_line.nextToken(); // nnnnn
                              ptid = Long.parseLong(tstring,10);
                          }
                          // The previous thread is stored only when the next header arrives; the
                          // last one is stored after the loop.
                          if (nt != null) {
                              process.add(nt);
                          }
                          nt = new ServerThread (ptid, lwpid, threadDescriptor);
                      }
                      else if (line.length() > 1) {
                          if (line.charAt(0) == '#') {
                              // Frames seen before the first header have no thread to join and are
                              // dropped.
                              if (nt != null) {
                                ServerStackFrame sf = parseGdbStackFrame(line);
                                if (sf != null) {
                                  nt.addStackFrame (sf);
                                  checkStackFrame (nt, sf);
                                }
                              }
                          }
                      }
                  }
                  if (nt != null) {
                      process.add(nt);
                  }
                  // Set only after a successful second run; if that run fails the result stays
                  // false and no threads from the first run are kept.
                  all_gdb_bt = true;
              }
            }
            else {
                // Single-thread case: the current backtrace from the first run becomes the only
                // thread, and for a core file it is taken to be the crashing one.
                process.add (t);
                if (coreFile != null) {
                  t.setCrashed();
                }
                all_gdb_bt = true;
            }
        }
      }

      finally {
        (new File(cmdFile)).delete();
      }

      return all_gdb_bt;
    }
    // getBacktraces()

    public boolean getBacktraces (ServerProcess p) {
      // Live-process form: a null core file makes getBacktraces attach to the pid.
      return getBacktraces (p, null);
    }

    /**
     * The boolean is ignored.
     */
    public boolean getBacktraces (ServerProcess p, boolean obsolete) {
      return getBacktraces (p);
    }

    /**
     * The boolean is ignored and the string is passed on as the core file path.
     */
    public boolean getBacktraces (ServerProcess p, String unused, boolean alsoObsolete) {
      return getBacktraces (p, unused);
    }

    // main() -- self-test
    public static void main (String [] args) {

      ServerDocLog log = new ServerDocLog();
      ServerGdbBackTracer dt = new ServerGdbBackTracer(log);

      if (!available()) {
        System.err.println ("The gdb-based backtracer is not implemented on this platform.");
        System.exit (1);
      }

      boolean haveNumber = false;
      int id = -1;
      try {
        // args[0] is the command name and args[1] either a pid (decimal, or hex with 0x, as
        // Integer.decode accepts) or, when it does not parse as a number, a core file path.
        id = Integer.decode(args[1]).intValue();
        haveNumber = true;
      }
      catch (NumberFormatException numE) {
      }

      if (haveNumber) {
        ServerProcess p = new ServerProcess(id);
        p.setCmdName (args[0]);

        boolean ok = dt.getBacktraces (p);
        if (!ok) {
          System.err.println ("backtraces could not be retrieved");
        }
        System.out.println (p.summarize());
      }
      else {
        ServerProcess p = new ServerProcess (args[1]);
        p.setCmdName (args[0]);

        boolean ok = dt.getBacktraces (p, args[1]);
        if (!ok) {
          System.err.println ("backtraces could not be retrieved from the core");
        }
        System.out.print (p.summarize());
        ServerThread crashed = p.getCrashingThread();
        if (crashed != null) {
          System.out.println();
          System.out.println ("Information about the thread which crashed:");
          System.out.print (crashed);
        }
        else {
          System.out.println ("The crashing thread could not be determined automatically.");
        }
      }
    }
    // self-test
}
// class ServerGdbBackTracer
