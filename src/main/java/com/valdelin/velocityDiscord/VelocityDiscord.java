/*
 * Velocity proxy plugin that lets a player onto a backend server only after their Minecraft
 * account is linked to a Discord user who passes the bot's access check. onProxyInitialization
 * builds the shared state in order: config, the link store from links.json, the pending-code
 * service, the special-mode flag, then the bot service. Both connection events run enforceGate,
 * which disconnects failing players with a configured message and gives unlinked players a new
 * link code. A console-only command flips the special-mode flag at runtime. Null checks on fields
 * that are set during initialisation mean events arriving before it enforce nothing.
 */
package com.valdelin.velocityDiscord;

import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.slf4j.Logger;

@Plugin(id = "velocitydiscord", name = "VelocityDiscord", version = BuildConstants.VERSION)
public class VelocityDiscord {
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private final Logger logger;
    private final Path dataDirectory;
    private final ProxyServer proxyServer;

    private PluginConfig config;
    private LinkRepository linkRepository;
    private PendingLinkService pendingLinkService;
    private DiscordBotService discordBotService;
    /**
     * Starts from special.enabled and is toggled by the console command; the bot service reads it
     * through isSpecialModeEnabled.
     */
    private AtomicBoolean specialModeEnabled;

    @Inject
    public VelocityDiscord(Logger logger, ProxyServer proxyServer, @DataDirectory Path dataDirectory) {
        this.logger = logger;
        this.proxyServer = proxyServer;
        this.dataDirectory = dataDirectory;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        this.config = PluginConfig.load(dataDirectory, logger);
        this.linkRepository = new LinkRepository(dataDirectory.resolve("links.json"), logger);
        this.linkRepository.load();
        // Uses the already clamped config values, which with the defaults means length 6 and a
        // 10-minute lifetime.
        this.pendingLinkService = new PendingLinkService(config.codeLength(), Duration.ofMinutes(config.codeExpiryMinutes()));
        this.specialModeEnabled = new AtomicBoolean(config.specialEnabled());
        // The bot service receives the flag as a method reference, so it sees later console
        // toggles rather than a copied value.
        this.discordBotService = new DiscordBotService(logger, config, pendingLinkService, linkRepository, this::isSpecialModeEnabled);

        // With a blank or placeholder token the bot is never started; whether linking is then
        // enforced depends on discordBotService.isConfigured.
        if (config.hasUsableBotToken()) {
            discordBotService.start(config.botToken());
        } else {
            logger.warn("Discord bot token is still using the default placeholder. Link enforcement will stay disabled until you set bot.token in the plugin config.");
        }

        proxyServer.getCommandManager().register(
            proxyServer.getCommandManager()
                .metaBuilder("vdspecial")
                .aliases("velocitydiscordspecial")
                .plugin(this)
                .build(),
                new SpecialToggleCommand()
        );

        logger.info("VelocityDiscord initialized. Required Discord roles configured: {}", config.allowedDiscordRoleIds().size());
        logger.info("VelocityDiscord special mode is currently {}.", isSpecialModeEnabled() ? "enabled" : "disabled");
    }

    @Subscribe
    public void onInitialServerSelect(PlayerChooseInitialServerEvent event) {
        // The return value is unused because a failing player has already been disconnected inside
        // enforceGate.
        enforceGate(event.getPlayer());
    }

    @Subscribe
    public void onServerPreConnect(ServerPreConnectEvent event) {
        if (enforceGate(event.getPlayer())) {
            return;
        }

        // Denying the connection as well keeps the player off the target server, even though
        // enforceGate has already disconnected them.
        event.setResult(ServerPreConnectEvent.ServerResult.denied());
    }

    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        if (discordBotService != null) {
            discordBotService.shutdown();
        }
    }

    /**
     * Every part must be present and enabled; if any is missing, enforceGate lets every player
     * through.
     */
    private boolean shouldEnforceLinking() {
        return config != null
                && config.enforceLinking()
                && discordBotService != null
                && discordBotService.isConfigured()
                && linkRepository != null;
    }

    private boolean isSpecialModeEnabled() {
        // False before initialisation, while the flag is still null.
        return specialModeEnabled != null && specialModeEnabled.get();
    }

    /**
     * Handles status, on and off (enable and disable are also accepted, in any case); no argument
     * means status. The flag lives only in memory, so a restart reverts to special.enabled from
     * the config.
     */
    private final class SpecialToggleCommand implements SimpleCommand {
        @Override
        public void execute(Invocation invocation) {
            CommandSource source = invocation.source();
            if (!(source instanceof ConsoleCommandSource)) {
                source.sendMessage(Component.text("This command can only be run from the server console."));
                return;
            }

            String[] arguments = invocation.arguments();
            if (arguments.length == 0 || "status".equalsIgnoreCase(arguments[0])) {
                source.sendMessage(Component.text("VelocityDiscord special mode is " + (isSpecialModeEnabled() ? "enabled" : "disabled") + "."));
                return;
            }

            if ("on".equalsIgnoreCase(arguments[0]) || "enable".equalsIgnoreCase(arguments[0])) {
                // compareAndSet both sets the flag and reports whether it changed, so a repeated
                // "on" answers "already enabled" and logs nothing.
                if (specialModeEnabled.compareAndSet(false, true)) {
                    source.sendMessage(Component.text("VelocityDiscord special mode enabled."));
                    logger.info("VelocityDiscord special mode enabled from console command.");
                } else {
                    source.sendMessage(Component.text("VelocityDiscord special mode is already enabled."));
                }
                return;
            }

            if ("off".equalsIgnoreCase(arguments[0]) || "disable".equalsIgnoreCase(arguments[0])) {
                if (specialModeEnabled.compareAndSet(true, false)) {
                    source.sendMessage(Component.text("VelocityDiscord special mode disabled."));
                    logger.info("VelocityDiscord special mode disabled from console command.");
                } else {
                    source.sendMessage(Component.text("VelocityDiscord special mode is already disabled."));
                }
                return;
            }

            source.sendMessage(Component.text("Usage: /vdspecial <status|on|off>"));
        }
    }

    /**
     * Returns true to allow the connection, and false after disconnecting the player. Checks run
     * in this order: not linked, then link record missing, then the bot's access result. ALLOWED
     * passes, MISSING_REQUIRED_ROLE gets the no-role message, and any other result gets the
     * bot-offline message.
     */
    private boolean enforceGate(Player player) {
        if (!shouldEnforceLinking()) {
            return true;
        }

        if (!linkRepository.isLinked(player.getUniqueId())) {
            debug("[VelocityDiscord] Player {} ({}) is not linked, kicking for verification.", player.getUsername(), player.getUniqueId());
            disconnectForVerification(player);
            return false;
        }

        // This is a separate lookup after isLinked; if it finds nothing, the player is treated as
        // unlinked and given a code.
        LinkRepository.LinkedAccount linkedAccount = linkRepository.findByPlayerId(player.getUniqueId()).orElse(null);
        if (linkedAccount == null) {
            debug("[VelocityDiscord] Player {} ({}) isLinked=true but no account found, kicking for verification.", player.getUsername(), player.getUniqueId());
            disconnectForVerification(player);
            return false;
        }

        debug("[VelocityDiscord] Player {} is linked to Discord user {}, checking access.", player.getUsername(), linkedAccount.discordUserId());
        DiscordBotService.AccessCheckResult accessCheck = discordBotService.checkLinkedAccess(linkedAccount.discordUserId());
        if (accessCheck == DiscordBotService.AccessCheckResult.ALLOWED) {
            debug("[VelocityDiscord] Player {} allowed to join.", player.getUsername());
            return true;
        }

        if (accessCheck == DiscordBotService.AccessCheckResult.MISSING_REQUIRED_ROLE) {
            debug("[VelocityDiscord] Player {} denied: missing required Discord role.", player.getUsername());
            player.disconnect(message(config.noRequiredRoleMessage()));
            return false;
        }

        debug("[VelocityDiscord] Player {} denied: Discord bot unavailable.", player.getUsername());
        player.disconnect(message(config.botOfflineMessage()));
        return false;
    }

    private void disconnectForVerification(Player player) {
        // issueCode is called on every verification kick, and its code fills the {code}
        // placeholder in the kick message.
        PendingLinkService.PendingLinkCode linkCode = pendingLinkService.issueCode(player.getUniqueId(), player.getUsername());
        player.disconnect(message(config.kickMessage(), linkCode.code()));
    }

    /**
     * Debug lines go to the info level, and only when a loaded config has debug set to true.
     */
    private void debug(String message, Object... arguments) {
        if (config != null && config.debug()) {
            logger.info(message, arguments);
        }
    }

    private Component message(String template) {
        // A null code blanks any {code} or {genCode} placeholder in the template.
        return message(template, null);
    }

    /**
     * Replaces each literal backslash-n with a line break, substitutes {genCode} and {code}, then
     * parses MiniMessage. For example, "<yellow>/link code:{code}</yellow>" with code 123456
     * becomes yellow text reading "/link code:123456".
     */
    private Component message(String template, String code) {
        String resolved = template
                .replace("\\n", "\n")
            .replace("{genCode}", code == null ? "" : code)
                .replace("{code}", code == null ? "" : code);

        try {
            return MINI_MESSAGE.deserialize(resolved);
        } catch (RuntimeException exception) {
            logger.warn("Invalid MiniMessage in config; falling back to plain text for: {}", resolved, exception);
            return Component.text(resolved);
        }
    }
}
