/*
 * Passes every byte through to the wrapped stream while counting line ends, using the previous
 * byte so that a CRLF pair counts once; main copies standard input to standard output, then prints
 * the count.
 */
package com.sun.mail.mbox;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class LineCounter extends FilterOutputStream {
    protected int lineCount;
    /**
     * Starts at -1 so that an LF written as the first byte still counts.
     */
    private int lastb = -1;

    public LineCounter(OutputStream os) {
	super(os);
    }

    // counts CR, LF and CRLF each as a single line end
    public void write(int b) throws IOException {
	if (b == '\r' || (b == '\n' && lastb != '\r'))
	    lineCount++;
        out.write(b);
	lastb = b;
    }

    public void write(byte[] buf) throws IOException {
	write(buf, 0, buf.length);
    }

    public void write(byte[] buf, int off, int len) throws IOException {
	// Turns len into an exclusive end index, so off 2 and len 3 write indices 2 to 4.
	len += off;
	for (int i = off; i < len; ++i)
	    write(buf[i]);
    }

    public int getLineCount() {
	return lineCount;
    }

    public static void main(String[] argv) throws Exception {
	LineCounter lc = new LineCounter(System.out);
	int b;
	while ((b = System.in.read()) >= 0)
	    lc.write(b);
	lc.flush();
	System.out.println(lc.getLineCount());
    }
}
