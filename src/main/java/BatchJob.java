import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Runs one external command and keeps the lines it printed. stdout and stderr are read at the same
 * time, so a command which fills one of them can't block on it while we wait on the other.
 */
public class BatchJob {
  private String cmdString;
  private String[] argv = null;
  private String[] envp = null;
  private ArrayList stdout = new ArrayList();
  private ArrayList stderr = new ArrayList();
  private int exitCode = -1;
  private boolean ranOk = false;
  private Exception startException = null;
  private IOException ioException = null;

  /**
   * The command line is split at white space, with no shell quoting.
   */
  public BatchJob(String cmdLine) {
    this.cmdString = cmdLine;
  }

  /**
   * The array is passed on as it is, e.g. /bin/sh -c "dbx -a 1234 < ServerDoc.tmp".
   */
  public BatchJob(String[] argv) {
    this.argv = argv;

    StringBuffer buf = new StringBuffer("");
    for (int i = 0; i < argv.length; i++) {
      buf.append(argv[i]);
      if (i + 1 < argv.length)
        buf.append(" ");
    }
    this.cmdString = new String(buf);
  }

  /**
   * Entries are "NAME=value". null, the default, keeps the environment of this program.
   */
  void setEnvvars(String[] envp) {
    this.envp = envp;
  }

  /**
   * True when the command started and all of its output was read. The exit code is not part of
   * the answer; see getExitCode.
   */
  boolean run() {
    Process proc;

    try {
      if (argv != null)
        proc = Runtime.getRuntime().exec(argv, envp);
      else
        proc = Runtime.getRuntime().exec(cmdString, envp);
    } catch (Exception ex) {
      // IOException when the program can't be found or run, IllegalArgumentException for an
      // empty command line
      startException = ex;
      return false;
    }

    try {
      proc.getOutputStream().close();

      // stderr is read by a second thread while this one reads stdout.
      LineReader errReader = new LineReader(proc.getErrorStream(), stderr);
      errReader.start();
      readLines(proc.getInputStream(), stdout);
      errReader.join();

      exitCode = proc.waitFor();

      if (errReader.failure != null)
        throw errReader.failure;
      ranOk = true;
    } catch (IOException ex) {
      ioException = ex;
    } catch (InterruptedException ex) {
      ioException = new IOException("interrupted while waiting for " + cmdString);
    }

    return ranOk;
  }

  private static void readLines(InputStream in, ArrayList lines) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
    String line;

    while ((line = reader.readLine()) != null)
      lines.add(line);
    reader.close();
  }

  private static class LineReader extends Thread {
    private InputStream in;
    private ArrayList lines;
    IOException failure = null;

    LineReader(InputStream in, ArrayList lines) {
      this.in = in;
      this.lines = lines;
    }

    public void run() {
      try {
        readLines(in, lines);
      } catch (IOException ex) {
        failure = ex;
      }
    }
  }

  boolean ranOk() {
    return ranOk;
  }

  int getExitCode() {
    return exitCode;
  }

  ArrayList getStdout() {
    return stdout;
  }

  ArrayList getStderr() {
    return stderr;
  }

  String getCmdString() {
    return cmdString;
  }

  Exception getStartException() {
    return startException;
  }

  IOException getIoException() {
    return ioException;
  }
}
