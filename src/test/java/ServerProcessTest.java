import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * getCumulativeCPU reads the TIME column of ps: [[dd-]hh:]mm:ss. Here ps is a script made by the
 * test that prints the time it is given.
 */
public class ServerProcessTest {

  private static String cpuSeconds(String time) throws Exception {
    File dir = Jobs.tempDir();
    File ps = new File(dir, "ps");
    FileOutputStream out = new FileOutputStream(ps);
    out.write(("#!/bin/sh\necho '    TIME'\necho '" + time + "'\n").getBytes());
    out.close();
    ps.setExecutable(true);

    return Jobs.sh("PATH=" + dir + ":$PATH " + System.getProperty("java.home") + "/bin/java -cp target/classes ServerProcess 1");
  }

  @Test
  public void theTimeColumnIsWeightedFromTheSecondsUp() throws Exception {
    assertTrue(cpuSeconds("1-02:03:04").indexOf("Cumulative CPU: 93784 seconds") != -1);
    assertTrue(cpuSeconds("02:03:04").indexOf("Cumulative CPU: 7384 seconds") != -1);
    assertTrue(cpuSeconds("03:04").indexOf("Cumulative CPU: 184 seconds") != -1);
    assertTrue(cpuSeconds("04").indexOf("Cumulative CPU: 0 seconds") != -1);
    assertTrue(cpuSeconds("0x:04").indexOf("Cumulative CPU: 0 seconds") != -1);
  }
}
