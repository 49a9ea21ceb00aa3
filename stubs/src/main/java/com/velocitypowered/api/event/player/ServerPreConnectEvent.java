// Stand-in for the Velocity proxy API (not served by any reachable registry): only the members this plug-in calls.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

public final class ServerPreConnectEvent {
    private final Player player;
    private ServerResult result = new ServerResult(true);

    public ServerPreConnectEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public ServerResult getResult() {
        return result;
    }

    public void setResult(ServerResult result) {
        this.result = result;
    }

    public record ServerResult(boolean isAllowed) {
        public static ServerResult denied() {
            return new ServerResult(false);
        }
    }
}
