import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;

/**
 * Splits a captured TCP stream into its HTTP messages. ParseTraceFile turns the trace into the
 * request stream traceFile.req and the response stream traceFile.rsp, which stay beside the
 * trace. Each message of a stream is then written byte for byte into outputDir as request.1,
 * request.2, ... and response.1, response.2, ..., in stream order.
 */
public class NetTraceParser {

    private byte[] stream;
    /**
     * Where the next unread byte of the stream is.
     */
    private int pos;
    private String kind;
    private int messageNumber;

    NetTraceParser(String traceFile, String outputDir, boolean splitRequests,
		    boolean splitResponses) throws IOException {

	ParseTraceFile parser = new ParseTraceFile(traceFile);
	parser.run();

	File dir = new File(outputDir);
	if (!dir.isDirectory() && !dir.mkdirs())
	    throw new IOException(new StringBuffer().append("Output directory ").append(outputDir).append(" could not be created").toString());

	if (splitRequests)
	    split(new StringBuffer().append(traceFile).append(".req").toString(), "request", dir);
	if (splitResponses)
	    split(new StringBuffer().append(traceFile).append(".rsp").toString(), "response", dir);
    }


    private void split(String streamFile, String kind, File dir) throws IOException {

	this.stream = readFile(streamFile);
	this.kind = kind;
	pos = 0;
	messageNumber = 0;

	while (pos < stream.length) {
	    int start = pos;
	    ++messageNumber;

	    readBody(readHeader());

	    FileOutputStream out = new FileOutputStream(new File(dir, new StringBuffer().append(kind).append(".").append(messageNumber).toString()));
	    out.write(stream, start, pos - start);
	    out.close();
	}
    }


    private static byte[] readFile(String fileName) throws IOException {

	File f = new File(fileName);
	byte[] data = new byte[(int) f.length()];
	InputStream in = new FileInputStream(f);
	int count = 0;
	int bytesRead;

	while (count < data.length &&
		(bytesRead = in.read(data, count, data.length - count)) != -1)
	    count += bytesRead;
	in.close();

	return data;
    }


    /**
     * Returns the next line without its LF or CRLF, or null when the stream ends before a LF.
     */
    private String readLine() throws IOException {

	int end = pos;

	while (end < stream.length && stream[end] != '\n')
	    end++;
	if (end == stream.length)
	    return null;

	int start = pos;
	pos = end + 1;
	if (end > start && stream[end - 1] == '\r')
	    end--;

	return new String(stream, start, end - start, "ISO-8859-1");
    }


    private String where() {
	return new StringBuffer().append(kind).append(" ").append(messageNumber).append(" of the ").append(kind).append(" stream").toString();
    }


    /**
     * Reads the header up to and including the empty line, and returns its lines.
     */
    private String[] readHeader() throws IOException {

	StringBuffer header = new StringBuffer("");
	String line;

	do {
	    line = readLine();
	    if (line == null)
		throw new TruncatedHeaderException(new StringBuffer().append("Premature EOF found in the header of ").append(where()).toString());
	    header.append(line).append("\n");
	} while (line.length() != 0);

	return header.toString().split("\n");
    }


    private void readBody(String[] header) throws IOException {

	long contentLength = -1;
	boolean chunked = false;

	for (int i = 1; i < header.length; i++) {
	    int colon = header[i].indexOf(':');
	    if (colon == -1)
		continue;
	    String name = header[i].substring(0, colon).trim();
	    String value = header[i].substring(colon + 1).trim();

	    if (name.equalsIgnoreCase("Content-Length"))
		contentLength = Long.parseLong(value);
	    else if (name.equalsIgnoreCase("Transfer-Encoding") &&
		    value.toLowerCase().indexOf("chunked") != -1)
		chunked = true;
	}

	if (chunked) {
	    readChunks();
	} else if (contentLength != -1) {
	    skipBody(contentLength);
	} else if (kind.equals("request") || !responseHasBody(header[0])) {
	    // no body
	} else {
	    // the body runs to the end of the stream
	    pos = stream.length;
	}
    }


    /**
     * 1xx, 204 and 304 responses have no body. The status is the second token of the status line.
     */
    private static boolean responseHasBody(String statusLine) {

	StringTokenizer tokenizer = new StringTokenizer(statusLine, " ");
	if (tokenizer.countTokens() < 2)
	    return true;
	tokenizer.nextToken();
	String status = tokenizer.nextToken();

	return !(status.charAt(0) == '1' || status.equals("204") || status.equals("304"));
    }


    private void skipBody(long length) {

	if (length > stream.length - pos)
	    throw new TruncatedBodyException(new StringBuffer().append("Premature EOF found in the body of ").append(where()).toString());
	pos += (int) length;
    }


    /**
     * The chunked transfer coding, up to and including the last chunk and the trailer.
     */
    private void readChunks() throws IOException {

	String line;

	while (true) {
	    line = readChunkLine();
	    StringTokenizer tokenizer = new StringTokenizer(line, "; \t");
	    long size;
	    try {
		size = Long.parseLong(tokenizer.nextToken(), 16);
	    } catch (RuntimeException e) {
		throw new IOException(new StringBuffer().append("Bad chunk size \"").append(line).append("\" in ").append(where()).toString());
	    }
	    if (size == 0)
		break;
	    skipBody(size);
	    // the CRLF after the chunk data
	    readChunkLine();
	}

	// the trailer ends with an empty line
	do {
	    line = readChunkLine();
	} while (line.length() != 0);
    }


    private String readChunkLine() throws IOException {

	String line = readLine();
	if (line == null)
	    throw new TruncatedBodyException(new StringBuffer().append("Premature EOF found in the body of ").append(where()).toString());
	return line;
    }
}
