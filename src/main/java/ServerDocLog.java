/*
 * Writes a timestamped log to stderr or a file, grouping related output between start and end
 * banner lines. openLog opens a file log, or exits the process if the file can't be created.
 * runCommand builds a BatchJob and runs it, then reportJobResults logs the job's command, any
 * failure cause and its stdout and stderr lines inside one section. showFileContents copies a text
 * file into a section the same way. The section title is state shared by startSection and
 * stopSection, so their calls must pair up.
 */
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * A log, written to stderr or to a file.
 * <P>
 * Output which belongs together is bracketed with calls to
 * startSection/stopSection.
 */  
public class ServerDocLog extends PrintStream {
  private String sectionTitle=null;
  private final String defaultLogfile="ServerDoc.log";

  public ServerDocLog(OutputStream outputStream) {
    // Autoflush is on, so each println also flushes through the BufferedOutputStream that openLog
    // wraps around the file.
    super(outputStream, true);
  }
  public ServerDocLog() {
    this(System.err);
  }

  /**
   * Exits if the log file can't be created.
   */
  public static ServerDocLog openLog(String filename) {
    ServerDocLog log = null;
    try {
      log = new ServerDocLog(
        new BufferedOutputStream(new FileOutputStream(filename)));
    } catch (FileNotFoundException ex){
      System.err.println("Fatal error: "+
        "Log file "+filename+" could not be created.");
      System.err.println("  "+ex);
      System.err.println("Make sure you have permissions to create files in the directory.");
      // Exiting here means openLog never returns null to its caller.
      System.exit(1);
    }
  
    return log;
  }
  void running(String comd){
    Date date=new Date();
    println(date+" about to run \""+comd+"\"");
    flush();
  }
  boolean reportJobResults(BatchJob job) {
    running(job.getCmdString());

    startSection("output of "+job.getCmdString());

    boolean ranOk=job.ranOk();
 
    if(!ranOk){
      // A start exception takes priority, and the I/O exception is printed only when there is no
      // start exception.
      if(job.getStartException()!=null)
        println("  startup problem: "+job.getStartException());
      else
        println("  I/O problem: "+job.getIoException());
    }
    
    ArrayList stdout;
    stdout=job.getStdout();
    for(int lineCount=0;lineCount<stdout.size();lineCount++){
      println(stdout.get(lineCount));
    }

    ArrayList stderr=job.getStderr();
    // Stderr lines get an err: prefix so they can be told apart from stdout lines in the same
    // section.
    for(int lineCount=0;lineCount<stderr.size();lineCount++)
      println("err:"+stderr.get(lineCount));

    stopSection();
    
    flush();
    return ranOk;
  }
  boolean runCommand(String cmdLine) {
    BatchJob job=new BatchJob(cmdLine);
    boolean run=job.run();
    reportJobResults(job);
    // Returns the result of job.run(), not the ranOk value from reportJobResults.
    return run;
  }
  boolean runCommand(String cmdLine, String[] envVars) {
    BatchJob job=new BatchJob(cmdLine);
    job.setEnvvars(envVars);
    boolean run=job.run();
    reportJobResults(job);
    return run;
  }
  /**
   * Logs the contents of a file.
   */
  boolean showFileContents(String filename) {
    String line;
    boolean ok=true;

    startSection("contents of "+filename);

    try(BufferedReader filereader = 
        new BufferedReader(new FileReader(filename))){
  
      while ((line = filereader.readLine()) != null) {
        println(line);
      }
    }catch(FileNotFoundException ex){
      println(ex);
      ok=false;
    }catch(IOException ex){
      println(ex);
      ok=false;
    }

    // This message is printed inside the section, so the end banner still follows it when reading
    // fails.
    if(!ok)
        println("The contents of "+filename+" could not be logged.");

    stopSection();

    return ok;
  }
  void startSection(String sectionTitle) {
    this.sectionTitle=new String(sectionTitle);

    Date date=new Date();
    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");

    println("********** start of "+this.sectionTitle+" at "+formatter.format(date)+" **********");
  }
  void stopSection() {
    String sectionTitle;
    
    // Only one title is kept, so a stop with no open section, such as a second stop after one
    // start, prints "unknown section".
    if (this.sectionTitle != null) {
      sectionTitle = this.sectionTitle;
      this.sectionTitle = null;
    } else {
      sectionTitle = "unknown section";
    }
    println("********** end of "+sectionTitle+" **********");
  }
}
