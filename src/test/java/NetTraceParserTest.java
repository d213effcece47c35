/*
 * Builds text hex dumps of HTTP exchanges, runs ParseTraceFile and ServerDoc's ParseNetTrace task
 * on them, and compares the request and response streams and the per-message files byte for byte.
 * Streams cut short must throw TruncatedBodyException or TruncatedHeaderException naming the
 * message where the stream ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;

import org.junit.Test;

/**
 * ParseTraceFile and the ParseNetTrace task on hex dumps made here, in the "Follow TCP Stream"
 * layout: request lines with the hex in columns 10-59, response lines (starting with a space)
 * with the hex in columns 88-137.
 */
public class NetTraceParserTest {
  private static final String REQ1 = "GET /a HTTP/1.1\r\nHost: x\r\n\r\n";
  private static final String RSP1 = "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello";
  private static final String REQ2 = "POST /b HTTP/1.1\r\nHost: x\r\nContent-Length: 3\r\n\r\nabc";
  /**
   * Chunks of 4 and 5 bytes, the second with an extension that readChunks drops at ';', then the
   * zero chunk and a one-line trailer ended by an empty line.
   */
  private static final String RSP2 = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
    + "4\r\nwiki\r\n5;x=y\r\npedia\r\n0\r\nTrailer: t\r\n\r\n";
  private static final String REQ3 = "GET /c HTTP/1.1\r\nHost: x\r\n\r\n";
  /**
   * A 304 has no body, so the message ends at the empty line.
   */
  private static final String RSP3 = "HTTP/1.1 304 Not Modified\r\n\r\n";
  /**
   * A 200 with neither length nor chunking runs to the end of the response stream, so it has to be
   * the last response.
   */
  private static final String RSP4 = "HTTP/1.0 200 OK\r\n\r\nup to the end";

  /**
   * One side of the stream as hex dump lines of at most 16 bytes.
   */
  private static void dump(StringBuffer out, String data, boolean response) {
    // The test strings are ASCII, so each character gives one byte.
    byte[] bytes = data.getBytes();
    for (int i = 0; i < bytes.length; i += 16) {
      StringBuffer line = new StringBuffer("");
      // 78 spaces plus the 8-digit offset and two spaces put the response hex at column 88;
      // request hex starts at column 10.
      if (response)
        line.append(String.format("%78s", ""));
      line.append(String.format("%08x  ", i));
      for (int j = 0; j < 16; j++) {
        // An extra space sits between the eighth and ninth byte of each line.
        if (j == 8)
          line.append(" ");
        // A short last line is padded with three spaces for each absent byte, keeping the hex
        // columns in place.
        if (i + j < bytes.length)
          line.append(String.format("%02x ", bytes[i + j]));
        else
          line.append("   ");
      }
      line.append(" ascii\n");
      out.append(line);
    }
  }

  private static File trace(String[] exchanges) throws Exception {
    StringBuffer text = new StringBuffer("");
    for (int i = 0; i < exchanges.length; i++)
      dump(text, exchanges[i], i % 2 == 1);
    File f = new File(Jobs.tempDir(), "trace");
    FileOutputStream out = new FileOutputStream(f);
    out.write(text.toString().getBytes());
    out.close();
    return f;
  }

  private static byte[] bytes(File f) throws Exception {
    // Decoding as ISO-8859-1 and encoding back gives the file's exact bytes.
    return Jobs.read(new FileInputStream(f)).getBytes("ISO-8859-1");
  }

  @Test
  public void parseTraceFileWritesTheRequestAndResponseStreams() throws Exception {
    File trace = trace(new String[] { REQ1, RSP1, REQ2, RSP2 });
    ParseTraceFile.main(new String[] { trace.getPath() });

    // Each stream is its side's messages run together, with nothing between them.
    assertArrayEquals((REQ1 + REQ2).getBytes(), bytes(new File(trace.getPath() + ".req")));
    assertArrayEquals((RSP1 + RSP2).getBytes(), bytes(new File(trace.getPath() + ".rsp")));
  }

  @Test
  public void parseNetTraceSplitsEachStreamIntoItsMessages() throws Exception {
    // The empty seventh entry adds nothing to the request side, so RSP4 follows RSP3 in the
    // response stream while there are only three requests.
    File trace = trace(new String[] { REQ1, RSP1, REQ2, RSP2, REQ3, RSP3, "", RSP4 });
    File out = new File(trace.getParentFile(), "out");
    ServerDoc.main(new String[] { "ParseNetTrace", trace.getPath(), out.getPath() });

    String[] requests = { REQ1, REQ2, REQ3 };
    String[] responses = { RSP1, RSP2, RSP3, RSP4 };
    for (int i = 0; i < requests.length; i++)
      assertArrayEquals(requests[i].getBytes(), bytes(new File(out, "request." + (i + 1))));
    for (int i = 0; i < responses.length; i++)
      assertArrayEquals(responses[i].getBytes(), bytes(new File(out, "response." + (i + 1))));
    // No files are written beyond the messages found.
    assertFalse(new File(out, "request.4").exists());
    assertFalse(new File(out, "response.5").exists());
  }

  @Test
  public void aStreamCutShortThrowsTheTruncatedException() throws Exception {
    // First, RSP2 stops two bytes into "wiki", so skipBody(4) finds only 2 bytes; second, "hello"
    // loses a byte against Content-Length 5; third, REQ2 stops at byte 20, inside the Host line,
    // so readLine returns null in the header.
    String[][] cut = {
      { REQ1, RSP2.substring(0, RSP2.indexOf("wiki") + 2) },
      { REQ1, RSP1.substring(0, RSP1.length() - 1) },
      { REQ2.substring(0, 20), RSP1 },
    };
    Class[] expected = { TruncatedBodyException.class, TruncatedBodyException.class,
                         TruncatedHeaderException.class };

    for (int i = 0; i < cut.length; i++) {
      File trace = trace(cut[i]);
      try {
        new NetTraceParser(trace.getPath(), trace.getParent() + "/out", true, true);
        fail("no exception for case " + i);
      } catch (RuntimeException e) {
        assertTrue(e.toString(), expected[i].isInstance(e));
        // where() gives e.g. "response 1 of the response stream"; the trailing space keeps
        // "response 10" from matching.
        assertTrue(e.getMessage(), e.getMessage().indexOf(i == 2 ? "request 1 " : "response 1 ") != -1);
      }
    }
  }
}
