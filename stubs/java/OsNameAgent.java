/**
 * Stand-in help for running ServerDoc's AIX, Solaris, z/OS, Windows and HP-UX branches on Linux
 * with java -Dos.name=NAME. The JDK's process launcher reads os.name once, when it is first used,
 * and refuses any name but those of the systems it was built for. This agent runs before main: it
 * sets the launcher up under this machine's own name, Linux, then puts back the os.name that the
 * command line gave, which is the one ServerDoc's Platform reads.
 *   java -Dos.name=z/OS -javaagent:target/ServerDoc-osname-agent.jar -jar target/ServerDoc.jar ...
 */
public class OsNameAgent {
  public static void premain(String args) throws Exception {
    String osName = System.getProperty("os.name");

    System.setProperty("os.name", "Linux");
    Class.forName("java.lang.ProcessImpl");
    System.setProperty("os.name", osName);
  }
}
