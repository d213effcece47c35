/**
 * Detects the host operating system once, when the class is first used, and probes which external
 * diagnostic tools can run there, keeping the results in static flags that other classes read. The
 * static initializer matches the os.name property against fixed names, sets the platform flag and
 * the ps option strings, then runs a BatchJob for each tool that platform uses and stores the
 * result of its run. check then reads those flags and prints, on standard error, each tool that is
 * missing for the detected platform.
 */
public class Platform {
  /**
   * Stays null on the Windows platforms, because none of their branches assign it.
   */
  static String  psCmdOpts   = null;
  static String  psPerfCmdOpts   = null;
  /**
   * Environment entries set only on HP-UX; null on every other platform.
   */
  static String[] psEnvvars = null;
  static boolean hasLsof     = false;
  /**
   * True on every platform except the Windows ones and z/OS, including unrecognized ones, and it
   * gates the lsof probe.
   */
  static boolean hasLsofImplementation = false;
  static boolean hasPstack   = false;
  static boolean hasPldd     = false;
  static boolean hasPfiles   = false;
  static boolean hasKill     = false;
  static boolean hasGdb      = false;
  static boolean hasDbx      = false;
  static boolean haszDbx     = false;
  static boolean hasCdb      = false;
  static boolean isSolaris   = false;
  static boolean isLinux     = false;
  static boolean isAIX       = false;
  static boolean isHPUX      = false;
  static boolean isWin32     = false;
  static boolean isWin2k     = false;
  static boolean isWinXP     = false;
  static boolean isWin2k3     = false;
  static boolean iszOS     = false;

  static {
    // The name must match exactly, so a Windows name not listed here falls through to the
    // unknown-platform branch and sets no platform flag.
    String osString = System.getProperty("os.name");

    if (osString.equals("Linux")) {
      psCmdOpts = "-o cmd";
      psPerfCmdOpts = "-eo pid,ppid,pcpu,time,wchan,rss,vsz,fname,cmd";
      isLinux = true;
    } else if (osString.equals("SunOS")) {
      psCmdOpts = "-o comm";
      psPerfCmdOpts = "-A -o pid,ppid,pcpu,time,vsz,rss,osz,pmem,nlwp,comm";
      isSolaris = true;
    } else if (osString.equals("AIX")) {
      psCmdOpts = "-o comm";
      psPerfCmdOpts = "-A -o pid,ppid,pcpu,time,wchan,vsz,pmem,thcount,args";
      isAIX = true;
    } else if (osString.equals("HP-UX")) {
      psEnvvars = new String[2];
      psEnvvars[0] = new String("PATH=/usr/bin");
      psEnvvars[1] = new String("UNIX95=1");
      psCmdOpts = "-o comm"; 
      psPerfCmdOpts = "-A -o pid,ppid,pcpu,time,wchan,vsz,args";
      isHPUX = true;
    } else if (osString.equals("Windows 2000")) {
      isWin32 = true;
      isWin2k = true;
    } else if (osString.equals("Windows XP")) {
      isWin32 = true;
      isWinXP = true;
    } else if (osString.equals("Windows 2003")) {
      isWin32 = true;
      isWin2k3 = true;
    } else if (osString.equals("z/OS")) {
      psCmdOpts = "-o comm";
      psPerfCmdOpts = "-Am -o pid,ppid,time,vsz,vsz64,thdcnt,xasid,xtcbaddr,lsyscall,args";
      iszOS = true;
    } else {
      // unknown platform
      System.err.println(new StringBuffer().append("ServerProcess: Unrecognized platform ").append(osString).toString());
      // No platform flag is set here, so later only the lsof and kill probes run for this host.
      psCmdOpts = "-XXXX";
    }

    if (!isWin32 && ! iszOS)
      hasLsofImplementation = true;

    // hasLsof stays false wherever the probe is skipped; check never asks for it on those
    // platforms.
    if (hasLsofImplementation)
       hasLsof = (new BatchJob("lsof -v")).run();
    // Probed on every platform, but check only requires it when the host is not a Windows
    // platform.
    hasKill = (new BatchJob("kill")).run();

    if (isSolaris) {
       hasPstack = (new BatchJob("pstack")).run();
       hasPldd = (new BatchJob("pldd")).run();
       hasPfiles = (new BatchJob("pfiles")).run();
    }

    if (isLinux) {
       // Linux and HP-UX share this probe and the same hasGdb flag.
       hasGdb = (new BatchJob("gdb --version")).run();
    }

    if (isHPUX) {
       hasGdb = (new BatchJob("gdb --version")).run();
    }

    if (isAIX) {
       // Only whether the run succeeds is kept, not its output.
       hasDbx = (new BatchJob("dbx -ABCDEFGHIJKLMNOPQRSTUVWXYZ")).run();
    }

    if (isWin32) {
       hasCdb = (new BatchJob("cdb")).run();
    }

    if (iszOS) {
       haszDbx = (new BatchJob("dbx -h")).run();
    }
  }

  /**
   * Prints a message block for each missing tool that the detected platform needs and sets
   * problemsFound; a missing lsof also counts as a problem on AIX, Linux and HP-UX even though its
   * message calls it helpful. With nothing missing it prints one line to standard output instead.
   */
  public static void check() {
    boolean problemsFound = false;

    // The empty statement means the tool is present; only the else branch reports.
    if (isWin32 || hasKill) {
      ;
    } else {
      System.err.println("The kill program is required but missing.");
      System.err.println("kill is part of your base operating system.");
      System.err.println();
      problemsFound = true;
    }
  
    if (isSolaris) {
      if (hasPstack) {
        ;
      } else {
        System.err.println("The pstack program is required but missing.");
        System.err.println("pstack is part of Solaris.");
        System.err.println();
        problemsFound = true;
      }
      if (hasPldd) {
        ;
      } else {
        System.err.println("The pldd program is required but missing.");
        System.err.println("pldd is part of Solaris.");
        System.err.println();
        problemsFound = true;
      }
      if (hasPfiles) {
        ;
      } else {
        System.err.println("The pfiles program is required but missing.");
        System.err.println("pfiles is part of Solaris.");
        System.err.println();
        problemsFound = true;
      }
    }

    if (isAIX ) {
      if (hasDbx)
        ;
      else {
        System.err.println("The dbx program is required but missing.");
        System.err.println("dbx is part of the fileset bos.adt.debug.");
        System.err.println();
        problemsFound = true;
      }
      if (hasLsof)
        ;
      else {
        System.err.println("The lsof program is extremely helpful but missing.");
        System.err.println("lsof can be obtained at http://www-1.ibm.com/servers/aix/products/aixos/linux/download.html");
        System.err.println();
        problemsFound = true;
      }
    }

    if (isLinux) {
      if (hasGdb) {
        ;
      } else {
        System.err.println("The gdb program is required but missing.");
        System.err.println("gdb can be found on your Linux distribution media.");
        System.err.println();
        problemsFound = true;
      }
      if (hasLsof) {
        ;
      } else {
        System.err.println("The lsof program is extremely helpful but missing.");
        System.err.println("lsof can be found on your Linux distribution media.");
        System.err.println();
        problemsFound = true;
      }
    }

    if (isHPUX) {
      if (hasGdb) {
        ;
      } else {
        System.err.println("The gdb program is required but missing.");
        System.err.println("gdb can be obtained from the HP web site here:");
        System.err.println(" http://h21007.www2.hp.com/dspp/tech/tech_TechSoftwareDetailPage_IDX/1,1703,1662,00.html");
        System.err.println();
        problemsFound = true;
      }
      if (hasLsof) {
        ;
      } else {
        System.err.println("The lsof program is helpful but missing.");
        System.err.println();
        problemsFound = true;
      }
    }

    if (isWin32) {
      if (hasCdb) {
        ;
      } else {
        System.err.println("The cdb program is required but missing.");
        System.err.println("cdb is part of Debugging Tools for Windows.");
        System.err.println();
        problemsFound = true;
      }
    }

    if (iszOS) {
      if (haszDbx) {
        ;
      } else {
        System.err.println("The dbx program is required but missing.");
        System.err.println();
        problemsFound = true;
      }
    }

    // The PATH hint is printed once, after all missing tools have been listed.
    if (problemsFound) {
      System.err.println("If the program is already installed, adjust PATH");
      System.err.println("to include the directory where it resides.");
    } else {
      System.out.println("No system tools were missing.");
    }
  }

  public static void main(String[] args) {
    // report which required system tools are missing on this platform
    check();
  }
}
