// Stand-in for the Velocity proxy API (not served by any reachable registry): only the members this plug-in calls.
package com.velocitypowered.api.command;

public interface Command {
}
