/*
 * Runs ServerDoc's DescribeSingleProcess and GatherCrashDoc and the ServerZCEEBackTracer command
 * in child JVMs given another os.name, with stubs/bin first on PATH, against a child of the web
 * server under stubs/ihs or a core file. Each test looks for the platform tool's command line and
 * the process and thread summaries in the log or report. The server is started once for all tests,
 * and crash tests share the single core made by Jobs.core.
 */
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The AIX, Solaris, z/OS, Windows and HP-UX branches, each in a JVM started with that os.name and
 * stubs/bin first on PATH, on the stand-in web server.
 */
public class OtherPlatformsTest {

  /**
   * A fresh temporary directory per call means a log left by an earlier run can't match.
   */
  private static String describeSingleProcess(String osName, long pid) throws Exception {
    File dir = Jobs.tempDir();
    Jobs.serverDoc(dir, osName, "DescribeSingleProcess", "" + pid);
    return Jobs.read(new File(dir, "DescribeSingleProcess." + pid + ".log"));
  }

  /**
   * The report is read from the one directory named CrashDoc.* that the run creates.
   */
  private static String crashDocReport(String osName, File core) throws Exception {
    File dir = Jobs.tempDir();
    Jobs.serverDoc(dir, osName, "GatherCrashDoc", Jobs.INSTALL_ROOT.getPath(), core.getPath());
    return Jobs.read(new File(Jobs.docDir(dir, "CrashDoc"), "report"));
  }

  @Test
  public void aixDescribesAProcessThroughDbx() throws Exception {
    // The child pid is looked up in each test because Jobs.core kills a child, after which the
    // server starts another.
    long child = Jobs.childPid();
    String log = describeSingleProcess("AIX", child);
    Jobs.assertHas(log, "dbx -a " + child + " < ServerDoc.tmp");
    // "1 thread:" is followed by the frames joined by "<", so only the start of the stack is
    // checked.
    Jobs.assertHas(log, "Process " + child + "\n1 thread: accept4<apr_socket_accept<");
  }

  @Test
  public void aixCrashDocReadsTheCoreHeader() throws Exception {
    // A 1024-byte header without FULL_CORE: AIXCore records the full-core problem and still reads
    // pid 4321, so the report shows both.
    File core = AIXCoreTest.header(0x02 | 0x10, 1024);
    String report = crashDocReport("AIX", core);
    Jobs.assertHas(report, "Possible reason: Core dump is not a full core dump (check AIX \"full core\" settings)");
    // assertHas matches the text as given, so the banner's inner spacing has to be kept.
    Jobs.assertHas(report, "* The AIX \"full core\" option was not enabled at the     *");
    Jobs.assertHas(report, "Summary of the process which crashed:\nProcess 4321\n");
  }

  @Test
  public void solarisDescribesAProcessThroughPstack() throws Exception {
    long child = Jobs.childPid();
    String log = describeSingleProcess("SunOS", child);
    Jobs.assertHas(log, "start of output of pstack " + child);
    Jobs.assertHas(log, "Process " + child + "\n1 thread: accept4<apr_socket_accept<");
    Jobs.assertHas(log, "start of output of pfiles " + child);
  }

  @Test
  public void solarisCrashDocFindsTheCrashedLwp() throws Exception {
    // The core is made once, by SIGSEGV to a child, and reused by later calls.
    File core = Jobs.core();
    String report = crashDocReport("SunOS", core);
    Jobs.assertHas(report, "Summary of the process which crashed:\nProcess ");
    // Only the prefix is checked, since the lwp number depends on the run.
    Jobs.assertHas(report, "Information about the thread which crashed:\nThread 1 (lwp ");
  }

  @Test
  public void zosDescribesAProcessThroughDbx() throws Exception {
    long child = Jobs.childPid();
    String log = describeSingleProcess("z/OS", child);
    Jobs.assertHas(log, "dbx -F -a " + child + " < ServerDoc.tmp");
    Jobs.assertHas(log, "Process " + child + "\n1 thread: accept4<apr_socket_accept<");
  }

  /**
   * ServerZCEEBackTracer's output for a CEEDUMP of pid 4321 whose traceback holds these rows.
   */
  private static String zCeeBackTracer(String rows) throws Exception {
    File dir = Jobs.tempDir();
    // The dump's text holds no pid, so the expected "Process 4321" can only come from the last
    // part of the file name.
    File dump = new File(dir, "CEEDUMP.20261217.120000.4321");
    FileOutputStream out = new FileOutputStream(dump);
    // The rows sit between the Traceback column header and the blank line before the next section;
    // the expected stacks use each row's Entry name up to the '+'.
    out.write(("CEE3DMP V2 R4.0: Condition processing resulted in the unhandled condition.\n"
      + "\n"
      + "Information for thread 2A8B1C0000000000\n"
      + "\n"
      + "Traceback:\n"
      + "    DSA       Entry       E  Offset  Statement   Load Mod             Status\n"
      + rows
      + "\n"
      + "Parameters, Registers, and Variables for Active Routines:\n").getBytes());
    out.close();
    return Jobs.run(dir, "z/OS", "ServerZCEEBackTracer", dump.getPath());
  }

  @Test
  public void zosReadsACeedump() throws Exception {
    String text = zCeeBackTracer(
        "    00000001  sig_coredump+00000000000000A2            httpd            Exception\n"
      + "    00000002  ap_process_request+0000000000000044      httpd            Call\n"
      + "    00000003  child_main+00000000000003F0              httpd            Call\n");
    Jobs.assertHas(text, "Process 4321\n1 thread: sig_coredump<ap_process_request<child_main\n");
    Jobs.assertHas(text, "Information about the thread which crashed:\nThread 1 crashed\n");
  }

  @Test
  public void zosCeedumpSkipsAColumnHeaderRepeatedAmongTheFrames() throws Exception {
    String text = zCeeBackTracer(
        "    00000001  sig_coredump+00000000000000A2            httpd            Exception\n"
      + "    DSA       Entry       E  Offset  Statement   Load Mod             Status\n"
      + "    00000002  child_main+00000000000003F0              httpd            Call\n");
    Jobs.assertHas(text, "Process 4321\n1 thread: sig_coredump<child_main\n");
  }

  @Test
  public void aixCrashDocShowsTheCurrentThreadWhenNoFrameShowsTheCrash() throws Exception {
    File core = Jobs.core();
    String report = crashDocReport("AIX", core);
    // For the real core only the start of the thread's stack is checked, since the frames after
    // accept4 are not fixed.
    Jobs.assertHas(report, "Information about the thread which crashed:\nThread with unknown id\naccept4<");
  }

  @Test
  public void windowsDescribesAProcessThroughCdb() throws Exception {
    long child = Jobs.childPid();
    String log = describeSingleProcess("Windows XP", child);
    Jobs.assertHas(log, "start of output of cdb -c ~*kb;Q -p " + child);
    // For Windows only the cdb command and the Process line are checked, not a thread summary.
    Jobs.assertHas(log, "Process " + child + "\n");
  }

  @Test
  public void hpuxDescribesAProcessThroughGdb() throws Exception {
    long child = Jobs.childPid();
    String log = describeSingleProcess("HP-UX", child);
    // gdb takes its commands from ServerDoc.tmp through -x and runs in batch mode against the pid.
    Jobs.assertHas(log, "gdb -x ServerDoc.tmp -batch ignored_cmd_name " + child);
    Jobs.assertHas(log, "Process " + child + "\n1 thread: accept4<apr_socket_accept<");
  }
}
