/*
 * Callback for code that handles an android.os.Message.
 */
package com.torratec.powerfailuremonitorfree.libs;

import android.os.Message;

public interface SQZInterfaceMessageHandler
{
	void onMessage(Message msg);
}
