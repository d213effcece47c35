import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The header of an AIX core file (sys/core.h). Fields are big-endian. A file which can't be read,
 * or is too short for a header, is not good; the problem is described, nothing is thrown.
 */
public class AIXCore {
  // c_flag bits: the data sections are in the core, and the core was cut short
  static final int FULL_CORE = 0x01;
  static final int CORE_TRUNC = 0x80;

  // In the current layout (c_entries 0) the faulting thread's context starts at byte 216 with
  // the 8-byte thread id, then the 4-byte pid.
  private static final int PID_OFFSET = 224;
  private static final int HEADER_SIZE = PID_OFFSET + 4;

  private String coreFile;
  private int signo = 0;
  private int flag = 0;
  private int entries = 0;
  private long version = 0;
  private long pid = 0;
  private StringBuffer problems = new StringBuffer("");

  public AIXCore(String coreFile) {
    this.coreFile = coreFile;

    byte header[] = new byte[HEADER_SIZE];
    int length = 0;

    try {
      InputStream in = new FileInputStream(coreFile);
      int bytesRead;
      while (length < HEADER_SIZE &&
             (bytesRead = in.read(header, length, HEADER_SIZE - length)) != -1)
        length += bytesRead;
      in.close();
    } catch (IOException ex) {
      addProblem("Core file " + coreFile + " could not be read: " + ex);
      return;
    }

    if (length < 8) {
      addProblem("Core file " + coreFile + " is too short for a core header");
      return;
    }

    signo = header[0] & 0xff;
    flag = header[1] & 0xff;
    entries = getInt(header, 2, 2);
    version = getInt(header, 4, 4) & 0xffffffffL;

    if (entries == 0) {
      if (length < HEADER_SIZE)
        addProblem("Core file " + coreFile + " is too short for a core header");
      else
        pid = getInt(header, PID_OFFSET, 4);
    }

    if ((flag & FULL_CORE) == 0)
      addProblem("Core dump is not a full core dump (check AIX \"full core\" settings)");
    if ((flag & CORE_TRUNC) != 0)
      addProblem("Core dump is truncated (check the core file size ulimit)");
  }

  private static int getInt(byte bytes[], int offset, int length) {
    int value = 0;
    for (int i = 0; i < length; i++)
      value = (value << 8) | (bytes[offset + i] & 0xff);
    return value;
  }

  private void addProblem(String problem) {
    if (problems.length() != 0)
      problems.append("; ");
    problems.append(problem);
  }

  /**
   * The problems found, or null when there are none.
   */
  public String describeProblems() {
    return problems.length() != 0 ? new String(problems) : null;
  }

  /**
   * 0 when the header holds no pid.
   */
  public long getPid() {
    return pid;
  }

  public boolean isGood() {
    return problems.length() == 0;
  }

  public String toString() {
    StringBuffer buf = new StringBuffer("AIX core file " + coreFile + "\n");

    buf.append("  signal " + signo + ", flags 0x" + Integer.toHexString(flag) +
               ", entries " + entries + ", version " + version + "\n");
    buf.append("  pid " + pid + "\n");
    if (!isGood())
      buf.append("  problems: " + describeProblems() + "\n");
    return new String(buf);
  }
}
