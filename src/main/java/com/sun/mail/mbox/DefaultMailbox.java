package com.sun.mail.mbox;

import java.io.File;

public
class DefaultMailbox extends Mailbox {
    private String home;

    /**
     * Get a DefaultMailbox.
     */
    public DefaultMailbox() {
	// Read once, so later changes to user.home don't affect this mailbox.
	home = System.getProperty("user.home");
    }

    /*
     * Get a MailFile with the specified name.
     * @param	type		the type of the API by which the MailFile will be called
     * @param	filename	the name of the file to get
     * @return			a MailFile
     */
    public MailFile getMailFile(String type, String filename) {
	return new DefaultMailFile(filename(type, filename));
    }

    /*
     * Get the pathname corresponding to the specified filename.
     * @param type	the type of the API whose folder will use this file
     * @param filename	the name of the file
     * @return		the pathname corresponding to the specified filename
     */
    public String filename(String type, String filename) {
	try {
	    // if file begins with "/" it is absolute
	    if (filename.charAt(0) == File.separatorChar) 
		return filename;
	    // if file begins with "~" derive path from "user.home"
	    if (filename.charAt(0) == '~') {
		// Only the part after the first separator is kept, and anything between "~" and it is
		// dropped. "~/Mail/box" gives home + "/Mail/box", and a bare "~" gives home.
		int start = filename.indexOf(File.separatorChar);
		String suffix = "";
		if (start > 0) {
		    suffix = filename.substring(start);
		    filename = filename.substring(0, start);
		}
		return home + suffix;
	    }

	    // normalize the case of the inbox name
	    if (filename.equalsIgnoreCase("INBOX"))
		filename = "INBOX";
	    return home + File.separator + filename;
	} catch (StringIndexOutOfBoundsException e) {	// file == ""
	    return filename;
	}
    }
}
