/*
 * Exercises the plug-in loaded into a ConsoleProxy with the default placeholder token, and tests
 * PendingLinkService and LinkRepository on their own.
 */
package com.valdelin.velocityDiscord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.valdelin.stubs.ConsoleProxy;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/** The jobs that run without Discord, with the plug-in loaded by the console proxy as Velocity would. */
class VelocityDiscordTest {
    @TempDir
    Path directory;
    private final ConsoleOutput console = new ConsoleOutput();

    /**
     * No config is written first, so a start in a fresh temp directory makes the plug-in create
     * its defaults.
     */
    private ConsoleProxy start() throws Exception {
        ConsoleProxy proxy = new ConsoleProxy(directory, console.stream);
        proxy.load(getClass().getClassLoader());
        proxy.fire(new ProxyInitializeEvent());
        return proxy;
    }

    private static Properties read(Path file) throws Exception {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        }
        return properties;
    }

    @Test
    void firstStartWritesDefaultsAndLaterStartsAddOnlyTheMissingKeys() throws Exception {
        Path config = directory.resolve("plugins/velocitydiscord/config.properties");
        start().run("end");
        Properties defaults = read(config);
        assertEquals("PUT_YOUR_DISCORD_BOT_TOKEN_HERE", defaults.getProperty("bot.token"));
        assertEquals("true", defaults.getProperty("enforce.linking"));
        // The default file holds 17 keys, so adding or removing a default changes this number.
        assertEquals(17, defaults.size());

        // The file now holds just two keys, each with a changed value. The next start must keep
        // both values and add the other 15 defaults.
        Files.writeString(config, "code.length=8\nmessages.usage=Use /link\n");
        start().run("end");
        Properties merged = read(config);
        assertEquals("8", merged.getProperty("code.length"));
        assertEquals("Use /link", merged.getProperty("messages.usage"));
        assertEquals(defaults.keySet(), merged.keySet());
    }

    @Test
    void consoleTogglesSpecialModeAndPlayersGetThroughWithThePlaceholderToken() throws Exception {
        ConsoleProxy proxy = start();
        // Bare vdspecial reports status, and a second "on" reports that the mode is already
        // enabled. The long alias with a bad argument gives usage, and a player's attempt is
        // refused, so the final status is still disabled.
        for (String line : List.of("vdspecial", "vdspecial on", "vdspecial on", "vdspecial off", "velocitydiscordspecial maybe", "join Steve", "as Steve vdspecial on", "vdspecial status")) {
            proxy.run(line);
        }
        console.await("VelocityDiscord special mode is disabled.");
        console.await("VelocityDiscord special mode enabled.");
        console.await("VelocityDiscord special mode is already enabled.");
        console.await("VelocityDiscord special mode disabled.");
        console.await("Usage: /vdspecial <status|on|off>");
        console.await("Steve is on server lobby");
        console.await("[to Steve] This command can only be run from the server console.");
        console.await("VelocityDiscord special mode is disabled.");
        proxy.run("end");
    }

    @Test
    void linkCodesStayPerPlayerUntilUsedOnceOrExpired() {
        PendingLinkService service = new PendingLinkService(6, Duration.ofMinutes(10));
        UUID player = UUID.randomUUID();
        PendingLinkService.PendingLinkCode code = service.issueCode(player, "Alex");
        assertEquals(code, service.issueCode(player, "Alex"));
        // For a code ABC123 the player types " abc 123 ". consume must still match it despite the
        // padding, the lower case and the inner space.
        String typed = " " + code.code().substring(0, 3).toLowerCase() + " " + code.code().substring(3) + " ";
        assertEquals(Optional.of(code), service.consume(typed));
        // A consumed code is gone, and the next issue for the same player gives a new one.
        assertEquals(Optional.empty(), service.consume(code.code()));
        assertNotEquals(code.code(), service.issueCode(player, "Alex").code());

        // A negative lifetime makes a code expired the moment it is issued.
        PendingLinkService expiring = new PendingLinkService(6, Duration.ofSeconds(-1));
        assertEquals(Optional.empty(), expiring.consume(expiring.issueCode(player, "Alex").code()));
    }

    @Test
    void linksFileKeepsOneLinkPerPlayerAndPerDiscordUser() throws Exception {
        UUID alex = UUID.randomUUID();
        UUID bob = UUID.randomUUID();
        Path file = directory.resolve("links.json");
        // The first entry has no valid UUID and the second has a blank Discord id, so load keeps
        // only Alex's link to user 2.
        Files.writeString(file, """
                {"links": [
                  {"playerUuid": "not-a-uuid", "discordUserId": "1"},
                  {"playerUuid": "%s", "discordUserId": " "},
                  {"playerUuid": "%s", "playerName": "Alex", "discordUserId": "2"}
                ]}""".formatted(bob, alex));
        LinkRepository links = new LinkRepository(file, LoggerFactory.getLogger("test"));
        links.load();
        assertFalse(links.isLinked(bob));
        assertEquals("2", links.findByPlayerId(alex).orElseThrow().discordUserId());

        // Bob takes Discord user 2, which drops Alex's link. Reading the file anew shows that the
        // change was saved.
        links.link(bob, "Bob", "2", "bob");
        LinkRepository reloaded = new LinkRepository(file, LoggerFactory.getLogger("test"));
        reloaded.load();
        assertFalse(reloaded.isLinked(alex));
        assertEquals("Bob", reloaded.findByPlayerId(bob).orElseThrow().playerName());

        Files.writeString(file, "{ broken");
        // A broken file leaves the repository empty, dropping the links it had loaded before.
        reloaded.load();
        assertFalse(reloaded.isLinked(bob));
    }
}
