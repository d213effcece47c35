import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

/**
 * Test helper: runs the program's main classes in a child JVM, the way its users start them,
 * and runs the stand-in web server (stubs/ihs) for the tests that need one.
 */
public class Jobs {
  static final File REPO = new File(System.getProperty("user.dir")).getAbsoluteFile();
  static final File INSTALL_ROOT = new File(REPO, "stubs/ihs");
  static final String PORT = System.getenv("SERVERDOC_PORT") != null ?
    System.getenv("SERVERDOC_PORT") : "8090";

  private static long parentPid = 0;

  /**
   * java -cp target/classes MAIN ARGS in the directory dir. With an osName, that platform's
   * branch runs as the README says: -Dos.name, the agent from stubs/java, stubs/bin first on
   * PATH. Returns stdout and stderr together.
   */
  static String run(File dir, String osName, String main, String... args) throws Exception {
    ArrayList cmd = new ArrayList();
    cmd.add(System.getProperty("java.home") + "/bin/java");
    if (osName != null) {
      cmd.add("-Dos.name=" + osName);
      cmd.add("-javaagent:" + new File(REPO, "target/ServerDoc-osname-agent.jar"));
    }
    cmd.add("-cp");
    cmd.add(new File(REPO, "target/classes").getPath());
    cmd.add(main);
    for (int i = 0; i < args.length; i++)
      cmd.add(args[i]);

    ProcessBuilder pb = new ProcessBuilder(cmd);
    pb.directory(dir);
    if (osName != null) {
      Map env = pb.environment();
      env.put("PATH", new File(REPO, "stubs/bin") + ":" + System.getenv("PATH"));
    }
    return output(pb);
  }

  static String serverDoc(File dir, String osName, String... args) throws Exception {
    return run(dir, osName, "ServerDoc", args);
  }

  static String sh(String script) throws Exception {
    ProcessBuilder pb = new ProcessBuilder(new String[] { "/bin/sh", "-c", script });
    pb.directory(REPO);
    pb.environment().put("SERVERDOC_PORT", PORT);
    return output(pb);
  }

  private static String output(ProcessBuilder pb) throws Exception {
    pb.redirectErrorStream(true);
    Process p = pb.start();
    p.getOutputStream().close();
    String out = read(p.getInputStream());
    p.waitFor();
    return out;
  }

  static String read(InputStream in) throws IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] block = new byte[8192];
    int n;
    while ((n = in.read(block)) != -1)
      buf.write(block, 0, n);
    in.close();
    return buf.toString("ISO-8859-1");
  }

  static String read(File f) throws IOException {
    return read(new FileInputStream(f));
  }

  static void assertHas(String text, String expected) {
    if (text.indexOf(expected) == -1)
      throw new AssertionError("expected \"" + expected + "\" in:\n" + text);
  }

  static File tempDir() throws IOException {
    return Files.createTempDirectory("serverdoc").toFile();
  }

  /**
   * The one directory below dir whose name starts with prefix, e.g. HangDoc.
   */
  static File docDir(File dir, String prefix) {
    File[] files = dir.listFiles();
    for (int i = 0; i < files.length; i++)
      if (files[i].isDirectory() && files[i].getName().startsWith(prefix + "."))
        return files[i];
    throw new AssertionError("no " + prefix + " directory in " + dir);
  }

  /**
   * Starts the stand-in server once for all tests, with core dumps on; it stops when the tests'
   * JVM ends.
   */
  static synchronized long serverPid() throws Exception {
    if (parentPid != 0)
      return parentPid;

    File logs = new File(INSTALL_ROOT, "logs");
    new File(logs, "core").delete();
    new File(logs, "httpd.pid").delete();
    sh("chmod 777 stubs/ihs/logs; ulimit -c unlimited; "
       + "\"$PWD/stubs/ihs/bin/httpd\" -d \"$PWD/stubs/ihs\" -f conf/httpd.conf -k start");
    Runtime.getRuntime().addShutdownHook(new Thread() {
        public void run() {
          try {
            sh("stubs/ihs/bin/httpd -d \"$PWD/stubs/ihs\" -f conf/httpd.conf -k stop");
          } catch (Exception e) {
          }
        }
      });

    File pidFile = new File(logs, "httpd.pid");
    for (int i = 0; i < 100 && !pidFile.exists(); i++)
      Thread.sleep(100);
    parentPid = Long.parseLong(read(pidFile).trim());
    return parentPid;
  }

  /**
   * A child of the stand-in server; the server starts one again after a crash.
   */
  static long childPid() throws Exception {
    long parent = serverPid();
    for (int i = 0; i < 100; i++) {
      String children = sh("pgrep -P " + parent).trim();
      if (children.length() != 0)
        return Long.parseLong(new BufferedReader(new java.io.StringReader(children)).readLine());
      Thread.sleep(100);
    }
    throw new AssertionError("the stand-in server has no children");
  }

  /**
   * logs/core of a child of the stand-in server killed by SIGSEGV, made once.
   */
  static synchronized File core() throws Exception {
    File core = new File(INSTALL_ROOT, "logs/core");
    if (!core.exists()) {
      File errorLog = new File(INSTALL_ROOT, "logs/error_log");
      long child = childPid();
      sh("kill -SEGV " + child);
      // the parent logs the child's death once the core is written
      for (int i = 0; i < 100 && read(errorLog).indexOf("child pid " + child + " exit signal") == -1; i++)
        Thread.sleep(100);
    }
    return core;
  }
}
