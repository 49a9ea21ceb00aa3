/*
 * Loads plugin settings from config.properties in the plugin data directory into an immutable
 * value object. load creates the directory and a default file when they are absent, then layers
 * the file's entries over built-in defaults. It rewrites the file when any default key is missing,
 * so newly added keys appear for the admin. Raw strings are then normalised: integers are clamped
 * to ranges, role lists are split and de-duplicated, placeholder values starting with PUT_ become
 * empty, and message templates pass through unchanged for later formatting. Instances are built
 * only by load and expose their values through plain accessors.
 */
package com.valdelin.velocityDiscord;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public final class PluginConfig {
    /**
     * Placeholder written into a fresh file; hasUsableBotToken treats a token equal to it as
     * unset.
     */
    private static final String DEFAULT_TOKEN = "PUT_YOUR_DISCORD_BOT_TOKEN_HERE";

    private final String botToken;
    private final String discordGuildId;
    /**
     * Unmodifiable, in first-seen order, with blanks, duplicates and PUT_ placeholders removed;
     * empty when no roles are configured.
     */
    private final List<String> allowedDiscordRoleIds;
    /**
     * Empty string, not null, when unset or still a PUT_ placeholder.
     */
    private final String specialDiscordRoleId;
    private final boolean specialEnabled;
    private final boolean debug;
    private final boolean enforceLinking;
    /**
     * Clamped to 4..12 by parseInt.
     */
    private final int codeLength;
    /**
     * Clamped to 1..60 by parseInt.
     */
    private final int codeExpiryMinutes;
    /**
     * Message templates are kept raw, including MiniMessage tags, escaped line breaks and {code}
     * placeholders, and are resolved by the caller.
     */
    private final String kickMessage;
    private final String successMessage;
    private final String invalidCodeMessage;
    private final String noRequiredRoleMessage;
    private final String discordServerOnlyMessage;
    private final String wrongDiscordServerMessage;
    private final String botOfflineMessage;
    private final String usageMessage;

    /**
     * Private so that every instance comes from load, which has already trimmed, clamped and
     * parsed each value.
     */
    private PluginConfig(
            String botToken,
            String discordGuildId,
            List<String> allowedDiscordRoleIds,
            String specialDiscordRoleId,
            boolean specialEnabled,
            boolean debug,
            boolean enforceLinking,
            int codeLength,
            int codeExpiryMinutes,
            String kickMessage,
            String successMessage,
            String invalidCodeMessage,
            String noRequiredRoleMessage,
            String discordServerOnlyMessage,
            String wrongDiscordServerMessage,
            String botOfflineMessage,
            String usageMessage
    ) {
        this.botToken = botToken;
        this.discordGuildId = discordGuildId;
        this.allowedDiscordRoleIds = allowedDiscordRoleIds;
        this.specialDiscordRoleId = specialDiscordRoleId;
        this.specialEnabled = specialEnabled;
        this.debug = debug;
        this.enforceLinking = enforceLinking;
        this.codeLength = codeLength;
        this.codeExpiryMinutes = codeExpiryMinutes;
        this.kickMessage = kickMessage;
        this.successMessage = successMessage;
        this.invalidCodeMessage = invalidCodeMessage;
        this.noRequiredRoleMessage = noRequiredRoleMessage;
        this.discordServerOnlyMessage = discordServerOnlyMessage;
        this.wrongDiscordServerMessage = wrongDiscordServerMessage;
        this.botOfflineMessage = botOfflineMessage;
        this.usageMessage = usageMessage;
    }

    public static PluginConfig load(Path dataDirectory, Logger logger) {
        try {
            // Also creates missing parent folders and does nothing if the directory exists, so the
            // file write below has somewhere to go.
            Files.createDirectories(dataDirectory);
            Path configPath = dataDirectory.resolve("config.properties");
            Properties defaults = defaultProperties();
            // On first run this writes all defaults so the admin has a complete file to edit; the
            // read below then reads back this same file.
            if (Files.notExists(configPath)) {
                try (OutputStream outputStream = Files.newOutputStream(configPath)) {
                    defaults.store(outputStream, "VelocityDiscord configuration");
                }
                logger.info("Created default config at {}", configPath);
            }

            Properties properties = new Properties();
            // Defaults go in first and the file's entries overwrite them, so any key the file
            // lacks still has a value, and keys not among the defaults are kept.
            properties.putAll(defaults);

            boolean missingDefaultKeys = false;
            try (InputStream inputStream = Files.newInputStream(configPath)) {
                Properties loadedProperties = new Properties();
                loadedProperties.load(inputStream);
                properties.putAll(loadedProperties);
                // True if the file lacks at least one default key, for example a file written
                // before a setting existed.
                missingDefaultKeys = defaults.stringPropertyNames().stream().anyMatch(key -> !loadedProperties.containsKey(key));
            }

            if (missingDefaultKeys) {
                // Rewrites the merged set, which keeps every value the admin set and adds the
                // missing defaults; Properties.store does not keep the file's own comments or key
                // order.
                try (OutputStream outputStream = Files.newOutputStream(configPath)) {
                    properties.store(outputStream, "VelocityDiscord configuration");
                }
                logger.info("Updated config at {} with new default keys.", configPath);
            }

            return new PluginConfig(
                    properties.getProperty("bot.token", DEFAULT_TOKEN).trim(),
                    properties.getProperty("discord.guild.id", "").trim(),
                    parseList(properties.getProperty("allowed.discord.role.ids", "[]")),
                    parseRoleId(properties.getProperty("special.discord.role.id", "")),
                    Boolean.parseBoolean(properties.getProperty("special.enabled", "false")),
                    Boolean.parseBoolean(properties.getProperty("debug", "false")),
                    Boolean.parseBoolean(properties.getProperty("enforce.linking", "true")),
                    parseInt(properties, "code.length", 6, 4, 12),
                    parseInt(properties, "code.expiry.minutes", 10, 1, 60),
                    properties.getProperty("messages.kick", defaults.getProperty("messages.kick")),
                    properties.getProperty("messages.success", defaults.getProperty("messages.success")),
                    properties.getProperty("messages.invalid-code", defaults.getProperty("messages.invalid-code")),
                    properties.getProperty("messages.no-required-role", defaults.getProperty("messages.no-required-role")),
                    properties.getProperty("messages.discord-server-only", defaults.getProperty("messages.discord-server-only")),
                    properties.getProperty("messages.wrong-discord-server", defaults.getProperty("messages.wrong-discord-server")),
                    properties.getProperty("messages.bot-offline", defaults.getProperty("messages.bot-offline")),
                    properties.getProperty("messages.usage", defaults.getProperty("messages.usage"))
            );
        } catch (IOException exception) {
            // Any read or write failure is rethrown unchecked, so plugin startup fails instead of
            // running with partial settings.
            throw new IllegalStateException("Failed to load VelocityDiscord config", exception);
        }
    }

    /**
     * Returns the value clamped to min..max, or fallback when it is not a whole number. For
     * example, with code.length and the range 4..12, "20" gives 12, "2" gives 4, " 8 " gives 8
     * after trimming, and "six" gives 6. The fallback itself is not clamped, so callers pass one
     * that is already inside the range.
     */
    private static int parseInt(Properties properties, String key, int fallback, int min, int max) {
        String raw = properties.getProperty(key, String.valueOf(fallback)).trim();
        try {
            int parsed = Integer.parseInt(raw);
            return Math.max(min, Math.min(max, parsed));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Accepts a comma-separated list with or without surrounding brackets. For example, "[111,
     * 222,111, , PUT_ROLE_ID]" loses its brackets and splits into five parts. Dropping the blank
     * and the PUT_ placeholder and then de-duplicating leaves [111, 222]. "[]", "" and null all
     * give an empty list.
     */
    private static List<String> parseList(String raw) {
        String normalized = raw == null ? "" : raw.trim();
        // Only a matching pair is stripped; a string with a single bracket keeps it as part of its
        // first or last entry.
        if (normalized.startsWith("[") && normalized.endsWith("]")) {
            normalized = normalized.substring(1, normalized.length() - 1);
        }
        if (normalized.isBlank()) {
            return List.of();
        }

        return Arrays.stream(normalized.split(","))
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .filter(value -> !value.startsWith("PUT_"))
                .distinct()
                .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Trims the value and maps any PUT_ placeholder to an empty string, so an unedited default
     * counts as no role.
     */
    private static String parseRoleId(String raw) {
        String normalized = raw == null ? "" : raw.trim();
        if (normalized.startsWith("PUT_")) {
            return "";
        }

        return normalized;
    }

    private static Properties defaultProperties() {
        Properties properties = new Properties();
        properties.setProperty("bot.token", DEFAULT_TOKEN);
        properties.setProperty("discord.guild.id", "");
        properties.setProperty("allowed.discord.role.ids", "[]");
        properties.setProperty("special.discord.role.id", "");
        properties.setProperty("special.enabled", "false");
        properties.setProperty("debug", "false");
        properties.setProperty("enforce.linking", "true");
        properties.setProperty("code.length", "6");
        properties.setProperty("code.expiry.minutes", "10");
        // The Java escape yields a literal backslash followed by n, which the plugin turns into a
        // line break when it builds the kick message; {code} marks where the player's link code
        // goes.
        properties.setProperty("messages.kick",
                "<gold>Welcome to Emberfall Realm</gold>\\n\\n<gray>Verify your minecraft with discord. Go to our Discord #bot-cmds channel and run:</gray>\\n<yellow>/link code:{code}</yellow>\\n<click:open_url:'https://discord.gg/your-invite'><aqua><underlined>Click here to join Discord</underlined></aqua></click>");
        properties.setProperty("messages.success", "Your Minecraft account has been verified. Rejoin the server to continue.");
        properties.setProperty("messages.invalid-code", "That Minecraft link code is invalid or expired. Rejoin the server to get a fresh code.");
        properties.setProperty("messages.no-required-role", "You do not have any of the required Discord roles to verify on this server.");
        properties.setProperty("messages.discord-server-only", "Run this command inside our Discord server, not in DMs.");
        properties.setProperty("messages.wrong-discord-server", "Run this command in the configured Emberfall Realm Discord server.");
        properties.setProperty("messages.bot-offline", "Discord linking is not ready right now. Ask staff to check the bot configuration.");
        properties.setProperty("messages.usage", "Usage: /link code:<your minecraft code>");
        return properties;
    }

    public String botToken() {
        return botToken;
    }

    public String discordGuildId() {
        return discordGuildId;
    }

    public List<String> allowedDiscordRoleIds() {
        return allowedDiscordRoleIds;
    }

    public String specialDiscordRoleId() {
        return specialDiscordRoleId;
    }

    public boolean specialEnabled() {
        return specialEnabled;
    }

    public boolean debug() {
        return debug;
    }

    public boolean enforceLinking() {
        return enforceLinking;
    }

    public int codeLength() {
        return codeLength;
    }

    public int codeExpiryMinutes() {
        return codeExpiryMinutes;
    }

    public String kickMessage() {
        return kickMessage;
    }

    public String successMessage() {
        return successMessage;
    }

    public String invalidCodeMessage() {
        return invalidCodeMessage;
    }

    public String noRequiredRoleMessage() {
        return noRequiredRoleMessage;
    }

    public String discordServerOnlyMessage() {
        return discordServerOnlyMessage;
    }

    public String wrongDiscordServerMessage() {
        return wrongDiscordServerMessage;
    }

    public String botOfflineMessage() {
        return botOfflineMessage;
    }

    public String usageMessage() {
        return usageMessage;
    }

    /**
     * False when the token is blank or still the placeholder; the plugin starts the bot only when
     * this is true.
     */
    public boolean hasUsableBotToken() {
        return !botToken.isBlank() && !DEFAULT_TOKEN.equals(botToken);
    }
}
