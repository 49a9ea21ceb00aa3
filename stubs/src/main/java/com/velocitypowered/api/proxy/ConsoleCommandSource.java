// Stand-in for the Velocity proxy API (not served by any reachable registry): only the members this plug-in calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

public interface ConsoleCommandSource extends CommandSource {
}
