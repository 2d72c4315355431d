/*
 * Tests two mailbox helpers against the real process streams and the file system. The first swaps
 * System.in and System.out, restoring both in finally, runs LineCounter, and checks that the input
 * is echoed followed by the count. The second checks how DefaultMailbox.filename resolves names,
 * and that a MailFile lock opens a descriptor that unlock drops.
 */
package com.sun.mail.mbox;

import static org.junit.Assert.*;

import java.io.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class MboxTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void lineCounterCopiesInputThenPrintsLineCount() throws Exception {
    InputStream in = System.in;
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try {
      // The input mixes CRLF, LF and a final bare CR. The expected count of 3 means each of CR, LF
      // and CRLF ends exactly one line.
      System.setIn(new ByteArrayInputStream("a\r\nb\nc\r".getBytes("US-ASCII")));
      System.setOut(new PrintStream(buf, true));
      LineCounter.main(new String[0]);
    } finally {
      System.setIn(in);
      System.setOut(out);
    }
    assertEquals("a\r\nb\nc\r3" + System.lineSeparator(), buf.toString("US-ASCII"));
  }

  @Test public void defaultMailboxResolvesNamesAndLocksFiles() {
    String home = System.getProperty("user.home");
    DefaultMailbox box = new DefaultMailbox();
    assertEquals(home + "/Mail/box", box.filename(null, "~/Mail/box"));
    assertEquals(home + "/INBOX", box.filename(null, "inbox"));
    assertEquals("/tmp/x", box.filename(null, "/tmp/x"));
    assertEquals("", box.filename(null, ""));

    File f = new File(tmp.getRoot(), "box");
    MailFile mf = box.getMailFile(null, f.getPath());
    assertTrue(mf.lock("rw"));
    assertTrue(f.isFile());
    assertTrue(mf.getFD().valid());
    mf.unlock();
    assertNull(mf.getFD());
    // Locking a file that does not exist for reading returns false.
    assertFalse(box.getMailFile(null, new File(tmp.getRoot(), "missing").getPath()).lock("r"));
  }
}
