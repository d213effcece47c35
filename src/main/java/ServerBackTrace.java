/*
 * Holds the stack frames of one thread in the order they were added and renders them as a single
 * line, either as whole frames or as entry point names only.
 */
import java.util.ArrayList;
import java.util.Iterator;

public class ServerBackTrace {
  // This class is intended for the storage of a single thread's backtrace.

  private ArrayList frames = new ArrayList();

  public int size() {
    return frames.size();
  }

  /**
   * Frames are joined with "|", using each frame's own toString; an empty trace gives "".
   */
  public String toString() {
    StringBuffer buf = new StringBuffer("");
    Iterator iter = frames.iterator();

    while (iter.hasNext()) {
      buf.append((ServerStackFrame) iter.next());
      if (iter.hasNext())
        buf.append("|");
    }
    
    return new String(buf);
  }

  /**
   * The flag's value is never read; frames a, b, c become "a<b<c".
   */
  public String toString(boolean entryPointsFlag) {
    StringBuffer buf = new StringBuffer("");
    Iterator iter = frames.iterator();

    while (iter.hasNext()) {
      buf.append(((ServerStackFrame) iter.next()).getEntryPointName());
      if (iter.hasNext())
        buf.append("<");
    }

    return new String(buf);
  }

  /**
   * Returns the result of ArrayList.add, which is always true.
   */
  boolean add(ServerStackFrame frame) {
    return frames.add(frame);
  }
}
