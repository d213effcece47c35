/*
 * Collects backtraces on Windows by running the cdb debugger against a process id through a
 * BatchJob. getBacktraces writes the batch file, logs it, runs cdb, logs the job results and then
 * echoes each line of cdb's standard output. Availability comes from the hasCdb flag set when
 * Platform probes for tools. The overloads that take an executable name always return false, and
 * the fast flag has no effect.
 */
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

public class ServerCdbBackTracer extends ServerBackTracer {

  ServerDocLog log;

  static boolean available() {
    return Platform.hasCdb;
  }

  public String getFailureReason() {
    return "(unknown)";
  }

  public ServerCdbBackTracer(ServerDocLog log) {
    this.log = log;
  }

  /**
   * Exits the whole program when the file cannot be created, so it never returns null.
   */
  private static PrintStream createCmdFile(String cmdFileName) {
    PrintStream createdFile = null;
    try {
      createdFile = new PrintStream(
                    new BufferedOutputStream(
                    new FileOutputStream(cmdFileName)));
    } catch (FileNotFoundException e) {
      System.err.println("Fatal error: The cdb batch file could not be created.");
      System.err.println(new StringBuffer().append("  ").append(e).toString());
      System.exit(1);
    }
    return createdFile;
  }

  /**
   * The entry point name is the text before the first '(', and the line must contain one or the
   * scan runs past its end. The instruction pointer is the hex text after ") at 0x", or -1 when
   * absent; "main(argc) at 0x401000" gives "main" and 4198400.
   */
  ServerStackFrame parseCdbStackFrame(String line) {
    int ix = 0;
    while (line.charAt(ix) != '(')
      ix++;
    String entryPointName = line.substring(0, ix);
    int addressIx = line.indexOf(") at 0x");
    long instructionPtr = -1;
    if (addressIx != -1)
      instructionPtr = Long.parseLong(line.substring(addressIx + 7), 16);
    ServerStackFrame stackFrame = new ServerStackFrame();
    stackFrame.setInstructionPtr(instructionPtr);
    stackFrame.setEntryPointName(entryPointName);
    return stackFrame;
  }

  public boolean getBacktraces(ServerProcess process) {
    String  batchFileName    = "ServerDoc.tmp";
    // The -c argument gives the commands that cdb runs after attaching to the process given by -p.
    String command   = new StringBuffer().append("cdb -c ~*kb;Q -p ").append(process.getPid()).toString();;

    // Create the batch file
    PrintStream batchFile = createCmdFile(batchFileName);
    // The file is closed right away with nothing written, so only an empty file is logged.
    batchFile.close();
    log.showFileContents(batchFileName);

    BatchJob job = new BatchJob(command);
    boolean success = job.run();

    log.reportJobResults(job);

    // The result depends only on whether the job ran; the output is not checked for frames.
    if (success) {
      // The "job" completed!
      // The cdb output is echoed to stdout; it is not parsed into stack frames.
      ArrayList stdoutLines = job.getStdout();

      int ix = 0;
      ServerThread cdbThread = new ServerThread();
      while (ix < stdoutLines.size()) {
        String line = (String) stdoutLines.get(ix);
        ix++;
        System.out.println(line);
      }
      return true;
    }
    return false;
  }

  /**
   * The fast flag is ignored and the full path is taken.
   */
  public boolean getBacktraces(ServerProcess process, boolean fast) {
    return getBacktraces(process);
  }

  /**
   * Targeting by executable name is not supported here, so this and the three-argument overload
   * always report failure.
   */
  public boolean getBacktraces(ServerProcess process, String exe) {
    return false;
  }

  public boolean getBacktraces(ServerProcess process,
                               String exe, boolean fast) {
    return getBacktraces(process, exe);
  }

}
