/*
 * Runs a Discord bot that registers a /link slash command, redeems in-game codes from
 * PendingLinkService into LinkRepository, and answers role-based join checks for linked players.
 * start builds the JDA client, but configured only turns true in onReady, so checkLinkedAccess
 * returns UNAVAILABLE from start until the session is ready and again after shutdown. A join check
 * allows anyone when no roles are required. Otherwise it resolves the guild, fetches the member,
 * and compares the member's role ids with the allowed list, or with the special role while special
 * mode is on.
 */
package com.valdelin.velocityDiscord;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.session.ReadyEvent;
import net.dv8tion.jda.api.exceptions.ErrorResponseException;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

public final class DiscordBotService extends ListenerAdapter {
    private final Logger logger;
    private final PluginConfig config;
    private final PendingLinkService pendingLinkService;
    private final LinkRepository linkRepository;
    /**
     * Read on every join check, so turning special mode on or off applies to the next check
     * without a restart.
     */
    private final BooleanSupplier specialModeEnabled;
    /**
     * Volatile because start and shutdown write it while JDA event threads and join-check callers
     * read it.
     */
    private volatile JDA jda;
    /**
     * Set true only by onReady and reset by start, failure paths and shutdown; gates every join
     * check.
     */
    private volatile boolean configured;

    /**
     * MISSING_REQUIRED_ROLE also covers Discord error responses on the member lookup, while
     * UNAVAILABLE means the bot is not ready, the guild cannot be resolved, or an unexpected
     * failure occurred.
     */
    public static enum AccessCheckResult {
        ALLOWED,
        MISSING_REQUIRED_ROLE,
        UNAVAILABLE;
    }

    public DiscordBotService(Logger logger, PluginConfig config, PendingLinkService pendingLinkService, LinkRepository linkRepository, BooleanSupplier specialModeEnabled) {
        this.logger = logger;
        this.config = config;
        this.pendingLinkService = pendingLinkService;
        this.linkRepository = linkRepository;
        this.specialModeEnabled = specialModeEnabled;
    }

    public void start(String botToken) {
        if (botToken != null && !botToken.isBlank()) {
            try {
                // build() returns before login finishes, so configured stays false until this
                // session's ReadyEvent arrives.
                this.configured = false;
                this.jda = JDABuilder.createDefault(botToken).addEventListeners(this).build();
            } catch (Exception exception) {
                this.configured = false;
                this.logger.error("Failed to start the Discord bot. Link enforcement will stay disabled.", exception);
            }
        } else {
            this.configured = false;
            this.logger.warn("Discord bot token is empty. Link enforcement will stay disabled until the bot is configured.");
        }
    }

    public boolean isConfigured() {
        return this.configured;
    }

    private void debug(String message, Object... arguments) {
        if (this.config.debug()) {
            this.logger.info(message, arguments);
        }

    }

    /**
     * Member lookup blocks the calling thread until Discord answers. Example: required roles [A],
     * special role S, member roles [S] gives ALLOWED only while special mode is on, and
     * MISSING_REQUIRED_ROLE otherwise.
     */
    public AccessCheckResult checkLinkedAccess(String discordUserId) {
        if (this.configured && this.jda != null) {
            if (this.config.allowedDiscordRoleIds().isEmpty()) {
                this.debug("[VelocityDiscord] Join check for Discord user {}: no required roles configured, allowing.", discordUserId);
                return AccessCheckResult.ALLOWED;
            } else {
                Guild guild = this.resolveGuild();
                if (guild == null) {
                    this.debug("[VelocityDiscord] Join check for Discord user {} failed: could not resolve Discord guild. Check discord.guild.id in config.",
                            discordUserId);
                    return AccessCheckResult.UNAVAILABLE;
                } else {
                    try {
                        Member member = guild.retrieveMemberById(discordUserId).complete();
                        List<String> memberRoleIds = member.getRoles().stream()
                                .map(role -> role.getId())
                                .collect(Collectors.toList());
                        // One shared role id is enough; the member does not need every listed
                        // role.
                        boolean hasAllowedRole = memberRoleIds.stream().anyMatch(this.config.allowedDiscordRoleIds()::contains);
                        boolean allowedViaSpecial = false;
                        String specialRoleId = this.config.specialDiscordRoleId();
                        // The special role is checked only as a fallback, and only when the
                        // supplier is true and a non-blank id is configured.
                        if (!hasAllowedRole && this.specialModeEnabled.getAsBoolean() && !specialRoleId.isBlank()) {
                            allowedViaSpecial = memberRoleIds.contains(specialRoleId);
                        }
                        boolean allowed = hasAllowedRole || allowedViaSpecial;
                        this.debug("[VelocityDiscord] Join check for Discord user {}: member roles={}, required roles={}, special mode={}, allowed={}.",
                                discordUserId, memberRoleIds, this.config.allowedDiscordRoleIds(), this.specialModeEnabled.getAsBoolean(), allowed);
                        return allowed ? AccessCheckResult.ALLOWED : AccessCheckResult.MISSING_REQUIRED_ROLE;
                    } catch (ErrorResponseException exception) {
                        this.debug("[VelocityDiscord] Join check for Discord user {} failed: Discord returned error {} ({}). User may not be in the guild.",
                                discordUserId, exception.getErrorCode(), exception.getMeaning());
                        return AccessCheckResult.MISSING_REQUIRED_ROLE;
                    } catch (Exception exception) {
                        this.logger.warn("[VelocityDiscord] Join check for Discord user {} failed with unexpected error.", discordUserId, exception);
                        return AccessCheckResult.UNAVAILABLE;
                    }
                }
            }
        } else {
            this.debug("[VelocityDiscord] Join check for Discord user {} failed: bot is not configured/ready.", discordUserId);
            return AccessCheckResult.UNAVAILABLE;
        }
    }

    /**
     * Clears the field and the flag before shutting down the old client, so checks that start
     * meanwhile return UNAVAILABLE instead of using a closing client.
     */
    public void shutdown() {
        JDA current = this.jda;
        this.jda = null;
        this.configured = false;
        if (current != null) {
            current.shutdownNow();
        }

    }

    /**
     * updateCommands replaces the bot's global command set with just /link; registration runs
     * asynchronously and only logs its outcome.
     */
    @Override
    public void onReady(@NotNull ReadyEvent event) {
        this.configured = true;
        event.getJDA().updateCommands()
                .addCommands(Commands.slash("link", "Link your Minecraft account using the code shown in-game")
                        .addOption(OptionType.STRING, "code", "The code shown in the Minecraft disconnect message", true)
                )
                .queue((ignored) -> {
                    this.logger.info("Discord bot ready as {} and registered /link.", event.getJDA().getSelfUser().getAsTag());
                }, (failure) -> {
                    this.logger.error("Failed to register Discord slash commands.", failure);
                });
    }

    /**
     * Every reply is ephemeral. Checks run in order: DM or no member, wrong guild, missing or
     * blank code, unknown or expired code; only then is the link stored.
     */
    @Override
    public void onSlashCommandInteraction(@NotNull SlashCommandInteractionEvent event) {
        if (!"link".equals(event.getName())) {
            return;
        }

        if (event.getGuild() == null || event.getMember() == null) {
            event.reply(this.config.discordServerOnlyMessage()).setEphemeral(true).queue();
            return;
        }

        if (this.isWrongGuild(event.getGuild().getId())) {
            event.reply(this.config.wrongDiscordServerMessage()).setEphemeral(true).queue();
            return;
        }

        OptionMapping codeOption = event.getOption("code");
        if (codeOption == null || codeOption.getAsString().isBlank()) {
            event.reply(this.config.usageMessage()).setEphemeral(true).queue();
            return;
        }

        // consume removes the code, so each code can be redeemed once; unknown or expired codes
        // come back empty.
        PendingLinkService.PendingLinkCode linkCode = this.pendingLinkService.consume(codeOption.getAsString()).orElse(null);
        if (linkCode == null) {
            event.reply(this.config.invalidCodeMessage()).setEphemeral(true).queue();
        } else {
            // link replaces any earlier link held by either this player or this Discord user.
            this.linkRepository.link(linkCode.playerId(), linkCode.playerName(), event.getUser().getId(), this.discordTag(event.getUser().getName(), event.getUser().getDiscriminator()));
            event.reply(this.config.successMessage()).setEphemeral(true).queue();
        }
    }

    /**
     * A blank id or the literal PUT_YOUR_DISCORD_GUILD_ID_HERE accepts commands from any guild;
     * otherwise the ids must match exactly.
     */
    private boolean isWrongGuild(String guildId) {
        String configuredGuildId = this.config.discordGuildId();
        return !configuredGuildId.isBlank() && !"PUT_YOUR_DISCORD_GUILD_ID_HERE".equals(configuredGuildId) && !configuredGuildId.equals(guildId);
    }

    /**
     * With a configured id, getGuildById returns null when the bot is not in that guild; without
     * one, the first guild in the client's list is used.
     */
    private Guild resolveGuild() {
        // The field is read once: shutdown may clear it after the caller's check, and then there
        // is no guild.
        JDA current = this.jda;
        if (current == null) {
            return null;
        }
        String configuredGuildId = this.config.discordGuildId();
        if (!configuredGuildId.isBlank() && !"PUT_YOUR_DISCORD_GUILD_ID_HERE".equals(configuredGuildId)) {
            return current.getGuildById(configuredGuildId);
        } else {
            return current.getGuilds().isEmpty() ? null : current.getGuilds().get(0);
        }
    }

    /**
     * "0000" (what JDA gives a user without a discriminator), blank or null discriminators give the bare
     * name. ("name", "1234") gives "name#1234".
     */
    private String discordTag(String username, @Nullable String discriminator) {
        return discriminator != null && !discriminator.equals("0000") && !discriminator.isBlank() ? username + "#" + discriminator : username;
    }
}
