// Stand-in for the Velocity proxy API (not served by any reachable registry): only the members this plug-in calls.
package com.velocitypowered.api.command;

import java.util.List;

public record CommandMeta(List<String> aliases) {
    public interface Builder {
        Builder aliases(String... aliases);

        Builder plugin(Object plugin);

        CommandMeta build();
    }
}
