/*
 * Splits a text hex dump of a two-way byte stream into two binary files, named after the input
 * with .req and .rsp appended. The constructor opens all three streams, and run reads each
 * nonblank line and takes a fixed column range from it, chosen by whether the line starts with a
 * space. It decodes that slice with parseHex into one shared buffer, writes the bytes to the
 * matching file, and closes every stream at end of input.
 */
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class ParseTraceFile {

    private BufferedReader in;
    private DataOutputStream req, rsp;
    /**
     * Start and exclusive end columns of the hex field on request lines; a request line shorter
     * than 59 characters makes substring throw.
     */
    int req_index[] = { 10, 59 };
    /**
     * Same columns for response lines, which must reach 137 characters.
     */
    int rsp_index[] = { 88, 137 };

    ParseTraceFile(String fileName) throws IOException {

	in = new BufferedReader(new FileReader(fileName));
	req = new DataOutputStream(new FileOutputStream(new StringBuffer().append(fileName).append(".req").toString()));
	rsp = new DataOutputStream(new FileOutputStream(new StringBuffer().append(fileName).append(".rsp").toString()));
    }


    /**
     * Turns each pair of hex digits into one byte, skipping spaces, and returns how many bytes
     * were stored; for "4a 0d" it stores 0x4a and 0x0d and returns 2, so data must hold one byte
     * per pair.
     */
    private int parseHex(String dataString, byte[] data) {

	int i = 0;
	int j = 0;

	char c;

	while (i < dataString.length()) {

	    c = dataString.charAt(i);
	    if (c == ' ')
		{ i++; continue; }
	    data[j]  = (byte) (Character.digit(c, 16) << 4);
	    data[j] |= Character.digit(dataString.charAt(i + 1), 16);
	    ++j;
	    i += 2;
	}

	return j;
    }


    void run() throws IOException {

	String line;
	String dataString = null;
	String timeString = null;
	// Reused for every line; only the first count bytes returned by parseHex are written each
	// time.
	byte[] data = new byte[16];

	while ((line = in.readLine()) != null) {

	    if (line.length() == 0)
		continue;

	    int count;
	    // Indented lines go to the response file, all others to the request file.
	    if (line.charAt(0) == ' ') {
		count = parseHex(line.substring(rsp_index[0], rsp_index[1]), data);
		rsp.write(data, 0, count);


	    }
	    else {
		count = parseHex(line.substring(req_index[0], req_index[1]), data);
		req.write(data, 0, count);
	    }
	}

	in.close();
	req.close();
	rsp.close();
    }

    public static void main(String[] args) {

	if (args.length != 1) {
	    System.err.println("Usage:  java ParseLog infilename");
	    System.err.println("\tWhere infile name is the name of the file to be parsed ");
	    System.err.println("\tCurrently supported: 'Ethereal: Follow TCP Stream'");
	    System.err.println("\tCopy Ethereal Hex Dump data to clipboard & save as infilename");
	    System.err.println("\tOutput is two files containing the request stream and response stream");
	    System.err.println("\tUse HTTPSplitter to verify integrity of request & response streams");
	    System.exit(1);
	}

	ParseTraceFile parser = null;
	try {
	    parser = new ParseTraceFile(args[0]);
	}
	catch (IOException e) {
	    System.err.println(new StringBuffer().append("failed to open input file ").append(args[0]).toString());
	    e.printStackTrace();
	    System.exit(1);
	}

	try {
	    parser.run();
	}
	catch (IOException e) {
	    System.err.println(new StringBuffer().append("failed to open input file ").append(args[0]).toString());
	    e.printStackTrace();
	    System.exit(1);
	}
    }
}
