// Stand-in for the Velocity proxy API (not served by any reachable registry): only the members this plug-in calls.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

public final class PlayerChooseInitialServerEvent {
    private final Player player;

    public PlayerChooseInitialServerEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
