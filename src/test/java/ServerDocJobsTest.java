/*
 * Runs each Linux ServerDoc job against a running web server and checks what the job prints or
 * writes under a fresh temporary directory. Each test passes the job its arguments as text: the
 * server's parent or child process id, the install root, a core file, or a host and port. It then
 * looks for fixed phrases in the output, report or log. One test builds a ServerDoc itself,
 * setting its private installRoot by reflection, so that monitorMemory can be called directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The Linux jobs, each started as its users start it, on the stand-in web server.
 */
public class ServerDocJobsTest {

  @Test
  public void checkPlatformFindsTheLinuxTools() throws Exception {
    // The result is read from the job's printed output, not from a file.
    Jobs.assertHas(Jobs.serverDoc(Jobs.tempDir(), null, "CheckPlatform"), "No system tools were missing.");
  }

  @Test
  public void describeSingleProcessSummarizesThreadsAndOpenFiles() throws Exception {
    File dir = Jobs.tempDir();
    long child = Jobs.childPid();
    // The pid goes in as text, and the job names its log after it, so the file read below is built
    // from the same number.
    Jobs.serverDoc(dir, null, "DescribeSingleProcess", "" + child);

    String log = Jobs.read(new File(dir, "DescribeSingleProcess." + child + ".log"));
    // The child is expected to show one thread whose top frame is accept4, the call that waits for
    // a new connection.
    Jobs.assertHas(log, "Process " + child + "\n1 thread: accept4<");
    Jobs.assertHas(log, "start of output of lsof -n -P -p " + child);
  }

  @Test
  public void describeAllProcessesCoversParentAndChildren() throws Exception {
    long parent = Jobs.serverPid();
    long child = Jobs.childPid();
    // Only the parent pid is given, so the job has to find the child itself; both summaries must
    // appear in the one output.
    String out = Jobs.serverDoc(Jobs.tempDir(), null, "DescribeAllProcesses", "" + parent);

    Jobs.assertHas(out, "web server processes...");
    Jobs.assertHas(out, "Process " + parent + "\n1 thread: ");
    Jobs.assertHas(out, "Process " + child + "\n1 thread: ");
  }

  @Test
  public void listAllProcessesListsTheDirectChildren() throws Exception {
    long parent = Jobs.serverPid();
    long child = Jobs.childPid();
    String out = Jobs.serverDoc(Jobs.tempDir(), null, "ListAllProcesses", "" + parent);

    // The heading must be followed directly by the parent's own entry, before any child.
    Jobs.assertHas(out, "Process " + parent + " and any children\nProcess " + parent + "\n");
    Jobs.assertHas(out, "Process " + child + "\n");
  }

  @Test
  public void gatherCrashDocDescribesTheCrashedChild() throws Exception {
    File dir = Jobs.tempDir();
    String core = Jobs.core().getPath();
    Jobs.serverDoc(dir, null, "GatherCrashDoc", Jobs.INSTALL_ROOT.getPath(), core);

    File doc = Jobs.docDir(dir, "CrashDoc");
    String report = Jobs.read(new File(doc, "report"));
    // A summary read from a core carries no pid or thread id, so the report calls both unknown.
    Jobs.assertHas(report, "Summary of the process which crashed:\nProcess with unknown id\n1 thread: accept4<");
    Jobs.assertHas(report, "Information about the thread which crashed:\nThread with unknown id crashed\naccept4<");
    Jobs.assertHas(Jobs.read(new File(doc, "core_file_strings")), "httpd");
    assertTrue(new File(doc, "httpd.conf").isFile());
    assertTrue(new File(doc, "error_log").isFile());
    assertTrue(new File(doc, "core").isFile());
    Jobs.assertHas(Jobs.read(new File(doc, "log")), "Web server version: 2.4");
  }

  @Test
  public void gatherHangDocSavesThreePassesAndParseLogExtractsTheStatus() throws Exception {
    File dir = Jobs.tempDir();
    long parent = Jobs.serverPid();
    // The address lets the job send the server a request, which the report's first check confirms.
    Jobs.serverDoc(dir, null, "GatherHangDoc", Jobs.INSTALL_ROOT.getPath(), "" + parent,
                   "127.0.0.1:" + Jobs.PORT);

    File doc = Jobs.docDir(dir, "HangDoc");
    String report = Jobs.read(new File(doc, "report"));
    Jobs.assertHas(report, "The server responded as expected to a simple request");
    // Splitting on the heading gives one more piece than there are matches, so three passes give
    // four pieces, and four minus one is three.
    assertEquals(3, report.split("Checking the state of all web server processes:").length - 1);
    Jobs.assertHas(report, "Process " + parent + "\n1 thread: ");
    Jobs.assertHas(Jobs.read(new File(doc, "log")), "start of server status report");

    // ParseLog reads the HangDoc directory just written, so it must run after GatherHangDoc; it
    // writes one status extract per pass, numbered from 1.
    Jobs.serverDoc(dir, null, "ParseLog", doc.getPath());
    for (int i = 1; i <= 3; i++)
      Jobs.assertHas(Jobs.read(new File(doc, "extracts/serverstatus" + i + ".html")),
                "<h1>Apache Server Status for ");
  }

  @Test
  public void gatherHighCpuDocTracesTheProcessOnEachPass() throws Exception {
    File dir = Jobs.tempDir();
    long child = Jobs.childPid();
    Jobs.serverDoc(dir, null, "GatherHighCpuDoc", Jobs.INSTALL_ROOT.getPath(), "" + child,
                   "127.0.0.1:" + Jobs.PORT);

    File doc = Jobs.docDir(dir, "HighCpuDoc");
    assertTrue(new File(doc, "traceprocess.sh").canExecute());
    // The trace files are numbered from 0, unlike the status extracts, and each must contain the
    // child pid followed by a space.
    for (int i = 0; i < 3; i++)
      Jobs.assertHas(Jobs.read(new File(doc, "trace." + i)), child + " ");
    String report = Jobs.read(new File(doc, "report"));
    Jobs.assertHas(report, "Checking the state of the web server process:\nProcess " + child);
    Jobs.assertHas(report, "CPU seconds used so far during collection: ");
  }

  @Test
  public void describeConfigSavesTheStandardDoc() throws Exception {
    File dir = Jobs.tempDir();
    Jobs.serverDoc(dir, null, "DescribeConfig", Jobs.INSTALL_ROOT.getPath());

    File doc = Jobs.docDir(dir, "ServerConfig");
    Jobs.assertHas(Jobs.read(new File(doc, "report")), "Information about the installation has been saved.");
    Jobs.assertHas(Jobs.read(new File(doc, "httpd.conf")), "server-status");
    Jobs.assertHas(Jobs.read(new File(doc, "log")), "start of output of uname -a");
  }

  @Test
  public void monitorMemorySamplesOnEachRound() throws Exception {
    File dir = Jobs.tempDir();
    ServerDocLog log = ServerDocLog.openLog(new File(dir, "log").getPath());
    PrintStream report = new PrintStream(new FileOutputStream(new File(dir, "report")), true);
    ServerDoc doc = new ServerDoc(dir.getPath(), log, report);
    // installRoot is private, so it is set by reflection before monitorMemory runs.
    Field installRoot = ServerDoc.class.getDeclaredField("installRoot");
    installRoot.setAccessible(true);
    installRoot.set(doc, Jobs.INSTALL_ROOT.getPath());

    // With these arguments the assertions below expect two rounds, each logging one vmstat output
    // and one ps output.
    doc.monitorMemory(dir.getPath(), 1, 2);
    // The log is closed before its file is read back.
    log.close();

    String text = Jobs.read(new File(dir, "log"));
    assertEquals(2, text.split("start of output of vmstat ").length - 1);
    assertEquals(2, text.split("start of output of ps -eo pid,ppid,vsize").length - 1);
  }

  @Test
  public void serverBackTracerSummarizesALiveProcess() throws Exception {
    long child = Jobs.childPid();
    Jobs.assertHas(Jobs.run(Jobs.tempDir(), null, "ServerBackTracer", "" + child),
              "Process " + child + "\n1 thread: accept4<");
  }

  @Test
  public void serverGdbBackTracerReadsAProcessAndACore() throws Exception {
    long child = Jobs.childPid();
    // The gdb tracer takes the program name, then either a live pid or a core path.
    Jobs.assertHas(Jobs.run(Jobs.tempDir(), null, "ServerGdbBackTracer", "httpd", "" + child),
              "Process " + child + "\n1 thread: accept4<");
    Jobs.assertHas(Jobs.run(Jobs.tempDir(), null, "ServerGdbBackTracer", "httpd", Jobs.core().getPath()),
              "Information about the thread which crashed:\nThread with unknown id crashed\n");
  }

  @Test
  public void serverProcessPrintsTheCpuSeconds() throws Exception {
    String out = Jobs.run(Jobs.tempDir(), null, "ServerProcess", "" + Jobs.childPid());
    // (?s) lets .* span lines, so the CPU line must be the last one and end with a newline.
    assertTrue(out, out.matches("(?s).*Cumulative CPU: [0-9]+ seconds\n"));
  }
}
