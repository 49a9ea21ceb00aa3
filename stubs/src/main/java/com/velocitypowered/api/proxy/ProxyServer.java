// Stand-in for the Velocity proxy API (not served by any reachable registry): only the members this plug-in calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;

public interface ProxyServer {
    CommandManager getCommandManager();
}
