import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes traceprocess.sh, the script GatherHighCpuDoc runs on each pass as
 * "traceprocess.sh pid seconds outputfile". It traces the system calls of every thread of the
 * process for that many seconds into the output file with the platform's own tracer, then stops
 * the tracer.
 */
public class CreateTraceprocess {

    /**
     * Returns false when the script can't be written.
     */
    static boolean output(String filename) {
        try {
            BufferedWriter traceout = new BufferedWriter(new FileWriter(filename));
            traceout.write("#!/bin/sh\n\n");

            traceout.write("if [ $# -ne 3 ]\n");
            traceout.write("then\n");
            traceout.write("echo \"usage: $0 pid seconds outputfile\"\n");
            traceout.write("exit 1\n");
            traceout.write("fi\n\n");

            traceout.write("pid=$1\n");
            traceout.write("seconds=$2\n");
            traceout.write("outfile=$3\n\n");

            // -f follows all threads (lwps) of the process.
            traceout.write("case `uname` in\n");
            traceout.write("Linux)\n");
            traceout.write("  strace -f -tt -p $pid -o $outfile &\n");
            traceout.write("  ;;\n");
            traceout.write("SunOS|AIX)\n");
            traceout.write("  truss -f -d -p $pid -o $outfile &\n");
            traceout.write("  ;;\n");
            traceout.write("HP-UX)\n");
            traceout.write("  tusc -f -l -o $outfile $pid &\n");
            traceout.write("  ;;\n");
            traceout.write("*)\n");
            traceout.write("  echo \"No system call tracer is known for `uname`.\"\n");
            traceout.write("  exit 1\n");
            traceout.write("  ;;\n");
            traceout.write("esac\n\n");

            traceout.write("tracer=$!\n");
            traceout.write("sleep $seconds\n");
            // The tracers detach from the process when interrupted.
            traceout.write("kill -INT $tracer\n");
            traceout.write("wait $tracer\n");
            traceout.write("exit 0\n");
            traceout.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }
}
