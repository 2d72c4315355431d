package com.sun.mail.mbox;

/**
 * Maps mailbox names to files. A subclass decides where a name lives and how its file is
 * locked.
 */
public abstract class Mailbox {
    /**
     * Get a MailFile with the specified name.
     * @param	type		the type of the API by which the MailFile will be called
     * @param	filename	the name of the file to get
     * @return			a MailFile
     */
    public abstract MailFile getMailFile(String type, String filename);

    /**
     * Get the pathname corresponding to the specified filename.
     * @param type	the type of the API whose folder will use this file
     * @param filename	the name of the file
     * @return		the pathname corresponding to the specified filename
     */
    public abstract String filename(String type, String filename);
}
