/*
 * Checks the BacktraceAnalyzer command's text for a known and an unknown stack, and how the
 * constructor's boolean changes the description.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BacktraceAnalyzerTest {

  @Test
  public void theCommandExplainsABacktrace() throws Exception {
    // Frames are joined by "<"; the command's output and error text come back together from a
    // child JVM with no os.name override.
    assertEquals("read<ap_mpm_pod_check<child_main\n"
                 + "    (IHS main thread waiting on shutdown signal from parent during steady state)\n",
                 Jobs.run(Jobs.tempDir(), null, "BacktraceAnalyzer", "read<ap_mpm_pod_check<child_main"));
    // With -q, an unknown stack gives a single "Not found:" line.
    assertEquals("Not found: no<such<stack\n",
                 Jobs.run(Jobs.tempDir(), null, "BacktraceAnalyzer", "-q", "no<such<stack"));
  }

  @Test
  public void someRulesHoldOnlyForTheCrashedThread() {
    String stack = "apr_unix_file_cleanup<piped_log_cleanup_for_exec<apr_proc_other_child_alert";
    // indexOf 0 only checks that the description starts with this sentence.
    assertEquals(0, new BacktraceAnalyzer(stack, true, null).getDescription()
                 .indexOf("IHS crash while restarting piped logger."));
    // The same stack with false gives null, and so does a null stack.
    assertNull(new BacktraceAnalyzer(stack, false, null).getDescription());
    assertNull(new BacktraceAnalyzer(null, true, null).getDescription());
  }
}
