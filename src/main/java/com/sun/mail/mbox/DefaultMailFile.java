package com.sun.mail.mbox;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Locking here only opens the file and takes no OS-level lock. The file is locked exactly while
 * the field is non-null.
 */
class DefaultMailFile extends File implements MailFile {

    /*
     * The open file while this mail file is locked, or null.
     */
    protected transient RandomAccessFile file;

    /*
     * Create a DefaultMailFile with the specified name.
     * @param name	the name of the file
     */
    DefaultMailFile(String name) {
	super(name);
    }

    /*
     * Lock the mail file by opening it with the given access mode.
     * @param m	the RandomAccessFile access mode
     * @return	true if the lock was successful
     */
    public boolean lock(String m) {
	try {
	    // In mode "rw" a missing file is created. In mode "r" a missing file makes lock return
	    // false.
	    file = new RandomAccessFile(this, m);
	    return true;
	} catch (FileNotFoundException e) {
	} catch (IOException e) {
	    file = null;
	}
	return false;
    }

    /*
     * Update the modification time of the lock file to make sure
     * it doesn't become stale. Does nothing in this implementation.
     */
    public void touchlock() {
    }

    /*
     * Unlock this mail file.
     */
    public void unlock() {
	if (file != null) {
	    try {
		file.close();
	    } catch (IOException e) {
		// ignore
	    }
	    // Cleared so that a second unlock does nothing and getFD() returns null.
	    file = null;
	}
    }
    
    /*
     * Get the FileDescriptor for this mail file.
     */
    public FileDescriptor getFD() {
	// Returns null when the file is not locked or the descriptor can't be obtained.
	if (file == null)
	    return null;
	try {
	    return file.getFD();
	} catch (IOException e) { }
	return null;
    }
}
