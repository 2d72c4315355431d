/*
 * Callback receiving a command as an Intent together with its Context.
 */
package com.torratec.powerfailuremonitorfree.libs;

import android.content.Context;
import android.content.Intent;

public interface SQZInterfaceCommandReceiver
{
	void onCommandReceived(Context context, Intent intent);
}
