package com.torratec.powerfailuremonitorfree;

import com.torratec.powerfailuremonitorfree.libs.SQZInterfaceCommandReceiver;
import com.torratec.powerfailuremonitorfree.libs.SQZInterfaceIntentHandler;
import com.torratec.powerfailuremonitorfree.libs.SQZInterfaceMessageHandler;
import com.torratec.powerfailuremonitorfree.libs.SQZService;

import java.util.HashMap;

public class ServiceMain extends SQZService {
    @Override
    protected HashMap<Integer, SQZInterfaceMessageHandler> onGetMessageHandlers() {
        return null;
    }

    @Override
    protected HashMap<String, SQZInterfaceIntentHandler> onGetActionIntentHandlers() {
        return null;
    }

    @Override
    protected HashMap<String, SQZInterfaceCommandReceiver> onGetLocalBroadcastReceivers() {
        return null;
    }
}
