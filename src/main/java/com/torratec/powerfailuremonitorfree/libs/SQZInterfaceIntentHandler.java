/*
 * Callback for code that handles a delivered Intent.
 */
package com.torratec.powerfailuremonitorfree.libs;

import android.content.Intent;

public interface SQZInterfaceIntentHandler
{
	void onIntent(Intent intent);
}
