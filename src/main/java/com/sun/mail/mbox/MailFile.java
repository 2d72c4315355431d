package com.sun.mail.mbox;

import java.io.FileDescriptor;

/**
 * A mailbox file that can be locked while it is read or written.
 */
public interface MailFile {
    /**
     * Lock the file.
     * @param mode	the RandomAccessFile access mode, "r" or "rw"
     * @return		true if the lock was taken
     */
    boolean lock(String mode);

    /**
     * Keep the lock from becoming stale.
     */
    void touchlock();

    void unlock();

    /**
     * The file's descriptor while it is locked, else null.
     */
    FileDescriptor getFD();
}
