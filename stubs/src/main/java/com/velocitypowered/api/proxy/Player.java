// Stand-in for the Velocity proxy API (not served by any reachable registry): only the members this plug-in calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import java.util.UUID;
import net.kyori.adventure.text.Component;

public interface Player extends CommandSource {
    UUID getUniqueId();

    String getUsername();

    void disconnect(Component reason);
}
