/*
 * Runs real shell commands through BatchJob to check the captured lines, the exit code, a command
 * that can't start, and the environment it is given.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BatchJobTest {

  @Test
  public void keepsStdoutStderrAndTheExitCode() {
    BatchJob job = new BatchJob(new String[] { "/bin/sh", "-c", "echo out; echo err >&2; exit 3" });

    // run is true despite exit 3, because it only says the command started and all output was
    // read.
    assertTrue(job.run());
    assertTrue(job.ranOk());
    assertEquals(3, job.getExitCode());
    assertEquals("out", job.getStdout().get(0));
    assertEquals("err", job.getStderr().get(0));
    // argv is joined with single spaces and no quoting.
    assertEquals("/bin/sh -c echo out; echo err >&2; exit 3", job.getCmdString());
  }

  @Test
  public void readsBothStreamsAtOnce() {
    // more than a pipe holds on each stream
    BatchJob job = new BatchJob(new String[] { "/bin/sh", "-c",
        "seq 100000 >&2; seq 100000" });

    // If stderr were not read by its own thread, the shell would block writing it while stdout was
    // being read, and run would not return.
    assertTrue(job.run());
    assertEquals(100000, job.getStdout().size());
    assertEquals(100000, job.getStderr().size());
  }

  @Test
  public void aCommandThatCannotStartIsReported() {
    BatchJob job = new BatchJob("no-such-command-here -v");

    // exec fails before any stream is opened, so only startException is set.
    assertFalse(job.run());
    assertFalse(job.ranOk());
    assertNotNull(job.getStartException());
    assertNull(job.getIoException());
  }

  @Test
  public void theEnvironmentIsTheOneGiven() {
    BatchJob job = new BatchJob("env");
    // The array replaces the whole environment, so env prints this one entry.
    job.setEnvvars(new String[] { "UNIX95=1" });

    assertTrue(job.run());
    assertEquals(1, job.getStdout().size());
    assertEquals("UNIX95=1", job.getStdout().get(0));
  }
}
