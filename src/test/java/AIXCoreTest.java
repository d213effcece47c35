/*
 * Checks that AIXCore reads a big-endian core header written to a temporary file: the pid at byte
 * 224, the problems raised by the 0x01 and 0x80 flag bits, a file too short for the pid, and a
 * path that doesn't exist.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class AIXCoreTest {

  /**
   * A current-layout (c_entries 0) header: signal, flags, version, and the pid at byte 224.
   */
  static File header(int flag, int length) throws Exception {
    // The array starts all zero, so bytes 2-3 (c_entries) are 0 and AIXCore takes the current
    // layout, reading the pid at 224.
    byte[] h = new byte[length];
    h[0] = 11;
    h[1] = (byte) flag;
    h[4] = 0x0f; h[5] = (byte) 0xee; h[6] = (byte) 0xdd; h[7] = (byte) 0xb2;
    // 0x10e1 is 4096 + 225 = 4321.
    if (length >= 228) {
      h[224] = 0; h[225] = 0; h[226] = 0x10; h[227] = (byte) 0xe1;   // 4321
    }
    File f = new File(Jobs.tempDir(), "core");
    FileOutputStream out = new FileOutputStream(f);
    out.write(h);
    out.close();
    return f;
  }

  @Test
  public void theHeaderGivesThePidAndItsProblems() throws Exception {
    // 0x01 is FULL_CORE and 0x80 is clear, so no problem is recorded; AIXCore does not look at the
    // other bits.
    AIXCore full = new AIXCore(header(0x01 | 0x02 | 0x10, 1024).getPath());
    assertTrue(full.isGood());
    assertNull(full.describeProblems());
    assertEquals(4321, full.getPid());

    AIXCore notFull = new AIXCore(header(0x02 | 0x10, 1024).getPath());
    assertFalse(notFull.isGood());
    // With only this problem there is no "; " separator, so the whole text can be compared.
    assertEquals("Core dump is not a full core dump (check AIX \"full core\" settings)",
                 notFull.describeProblems());
    assertEquals(4321, notFull.getPid());

    AIXCore truncated = new AIXCore(header(0x01 | 0x80, 1024).getPath());
    assertFalse(truncated.isGood());
    assertTrue(truncated.describeProblems().indexOf("truncated") != -1);

    // 100 bytes passes the 8-byte check but is shorter than 228, so a problem is added and the pid
    // stays 0.
    AIXCore tooShort = new AIXCore(header(0x01, 100).getPath());
    assertFalse(tooShort.isGood());
    assertEquals(0, tooShort.getPid());

    AIXCore missing = new AIXCore("/no/such/core");
    assertFalse(missing.isGood());
    assertTrue(missing.describeProblems().indexOf("/no/such/core") != -1);
  }
}
