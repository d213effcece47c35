/*
 * Checks that ServerDocLog.showFileContents copies a file's text into the log stream and then
 * leaves no descriptor open on that file, by reading every /proc/self/fd link afterwards.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

public class ServerDocLogTest {

  @Test
  public void showFileContentsClosesTheFile() throws Exception {
    File file = new File(Jobs.tempDir(), "httpd.conf");
    FileOutputStream out = new FileOutputStream(file);
    out.write("Listen 8090\n".getBytes());
    out.close();

    ByteArrayOutputStream text = new ByteArrayOutputStream();
    new ServerDocLog(text).showFileContents(file.getPath());
    Jobs.assertHas(text.toString(), "Listen 8090\n");

    // the descriptors this JVM holds open, as Linux lists them
    File[] fds = new File("/proc/self/fd").listFiles();
    int open = 0;
    for (int i = 0; i < fds.length; i++) {
      try {
        // A link that disappears while the list is walked throws and is skipped; a match needs the
        // exact path from getPath.
        if (Files.readSymbolicLink(fds[i].toPath()).toString().equals(file.getPath()))
          open++;
      } catch (Exception e) {
        // closed while listed
      }
    }
    assertEquals(0, open);
  }
}
