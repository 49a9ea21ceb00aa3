/*
 * Runs the plug-in in a fresh ConsoleProxy for each test, against one Discord server that the
 * whole class shares and starts once, and waits on each side's printed output. After each test the
 * proxy is ended and, if the bot had come up, the test waits for its gateway session to close, so
 * the bots of consecutive tests never overlap. Members added to the shared server stay there for
 * later tests.
 */
package com.valdelin.velocityDiscord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdelin.stubs.ConsoleProxy;
import com.valdelin.stubs.DiscordStandIn;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs that need the bot: the plug-in loaded by the console proxy, its JDA bot talking to the Discord
 * stand-in on loopback (see the surefire argLine in pom.xml). Guild 100 is the configured one, with role 200
 * allowed and role 201 special; guild 300 is another guild the bot is in.
 */
class DiscordLinkTest {
    /**
     * startWithBot appends its lines after these, so a repeated key comes later in the file. The
     * discord.guild.id=999 test expects that later value to take effect.
     */
    private static final List<String> BOT_SETTINGS = List.of("bot.token=test-token", "discord.guild.id=100", "allowed.discord.role.ids=[200]", "special.discord.role.id=201");
    /**
     * This is static, so its read cursor carries from test to test and each await sees only output
     * after the previous match.
     */
    private static final ConsoleOutput discordConsole = new ConsoleOutput();
    private static DiscordStandIn discord;

    @TempDir
    Path directory;
    private final ConsoleOutput console = new ConsoleOutput();
    private ConsoleProxy proxy;
    private boolean botConnected;

    @BeforeAll
    static void startDiscord() throws Exception {
        // Guild 100 holds roles 200 and 201, and guild 300 holds role 400. The token must match
        // bot.token in BOT_SETTINGS.
        discord = new DiscordStandIn("test-token", List.of("100:200,201", "300:400"), discordConsole.stream);
        discord.start();
    }

    @AfterAll
    static void stopDiscord() throws Exception {
        discord.close();
    }

    private void start(List<String> settings) throws Exception {
        // The proxy gives the plug-in plugins/<its id> as its data directory, so this path assumes
        // the id velocitydiscord. The file is written before loading so it is there when
        // ProxyInitializeEvent fires.
        Path data = Files.createDirectories(directory.resolve("plugins/velocitydiscord"));
        Files.write(data.resolve("config.properties"), settings);
        proxy = new ConsoleProxy(directory, console.stream);
        proxy.load(getClass().getClassLoader());
        proxy.fire(new ProxyInitializeEvent());
    }

    private void startWithBot(String... settings) throws Exception {
        List<String> all = new ArrayList<>(BOT_SETTINGS);
        all.addAll(List.of(settings));
        start(all);
        // Command registration is the sign that the bot logged in with the token.
        discordConsole.await("Bot registered commands: /link");
        botConnected = true;
    }

    @AfterEach
    void stopProxy() throws InterruptedException {
        if (proxy != null) {
            proxy.run("end");
            proxy = null;
        }
        if (botConnected) {
            // Keeps the next test from starting while this bot's session is still open.
            discordConsole.await("Bot disconnected from the gateway");
            botConnected = false;
        }
    }

    private String kickCode(String player) throws InterruptedException {
        proxy.run("join " + player);
        String line = console.await("/link code:");
        return line.substring(line.indexOf("code:") + 5).trim();
    }

    private void linkPlayer(String player, String discordUserId) throws InterruptedException {
        // The verified reply is matched by its start only.
        discord.run("link 100 " + discordUserId + " " + kickCode(player));
        discordConsole.await("Bot replies (ephemeral): Your Minecraft account has been verified.");
    }

    @Test
    void linkWithALiveCodeLinksThePlayerAndSavesIt() throws Exception {
        discord.run("member 100 555 alexd 200");
        startWithBot();
        String code = kickCode("Alex");
        // A second join while the code is unused gets the same code back.
        assertEquals(code, kickCode("Alex"));
        discord.run("link 100 555 " + code);
        discordConsole.await("Bot replies (ephemeral): Your Minecraft account has been verified. Rejoin the server to continue.");
        String links = Files.readString(directory.resolve("plugins/velocitydiscord/links.json"));
        assertTrue(links.contains("\"playerName\": \"Alex\"") && links.contains("\"discordUserId\": \"555\"") && links.contains("\"discordTag\": \"alexd\""), links);
        proxy.run("join Alex");
        console.await("Alex is on server lobby");
    }

    @Test
    void linkRefusesUnknownAndUsedCodesDirectMessagesOtherGuildsAndEmptyCodes() throws Exception {
        discord.run("member 100 555 alexd 200");
        discord.run("member 300 555 alexd 400");
        startWithBot();
        String code = kickCode("Alex");
        // The four attempts are an unknown code, a direct message, guild 300 and a missing code.
        // Each run waits for the bot's answer, so the replies are awaited in this same order.
        for (String attempt : List.of("100 555 ZZZZZZ", "dm 555 " + code, "300 555 " + code, "100 555")) {
            discord.run("link " + attempt);
        }
        discordConsole.await("Bot replies (ephemeral): That Minecraft link code is invalid or expired.");
        discordConsole.await("Bot replies (ephemeral): Run this command inside our Discord server, not in DMs.");
        discordConsole.await("Bot replies (ephemeral): Run this command in the configured Emberfall Realm Discord server.");
        discordConsole.await("Bot replies (ephemeral): Usage: /link code:<your minecraft code>");
        // None of the refused attempts used up the code, so it still links once and is refused the
        // second time.
        discord.run("link 100 555 " + code);
        discordConsole.await("Bot replies (ephemeral): Your Minecraft account has been verified.");
        discord.run("link 100 555 " + code);
        discordConsole.await("Bot replies (ephemeral): That Minecraft link code is invalid or expired.");
    }

    @Test
    void accessNeedsAnAllowedRoleOrTheSpecialRoleWhileSpecialModeIsOn() throws Exception {
        discord.run("member 100 777 bobd");
        startWithBot();
        linkPlayer("Bob", "777");
        proxy.run("join Bob");
        console.await("Bob was disconnected: You do not have any of the required Discord roles to verify on this server.");
        // This replaces the member with one holding only the special role 201, which is not enough
        // while special mode is off.
        discord.run("member 100 777 bobd 201");
        proxy.run("join Bob");
        console.await("Bob was disconnected: You do not have any of the required Discord roles");
        proxy.run("vdspecial on");
        proxy.run("join Bob");
        console.await("Bob is on server lobby");
        proxy.run("vdspecial off");
        // With special mode off, the switch checks roles anew, and the disconnect prints before
        // the denial.
        proxy.run("switch Bob lobby2");
        console.await("Bob was disconnected: You do not have any of the required Discord roles");
        console.await("Bob was denied a connection to lobby2");
    }

    @Test
    void aMemberWhoLeftTheGuildIsKickedOnTheNextSwitch() throws Exception {
        discord.run("member 100 888 carld 200");
        startWithBot();
        linkPlayer("Carl", "888");
        proxy.run("join Carl");
        console.await("Carl is on server lobby");
        discord.run("remove 100 888");
        proxy.run("switch Carl lobby2");
        console.await("Carl was disconnected: You do not have any of the required Discord roles");
        console.await("Carl was denied a connection to lobby2");
    }

    @Test
    void aGuildTheBotIsNotInGivesTheBotOfflineMessage() throws Exception {
        discord.run("member 100 555 alexd 200");
        startWithBot();
        linkPlayer("Dana", "555");
        // Stopped by hand so the temp directory, and with it links.json, carries over to the
        // second start.
        stopProxy();
        // The bot is in no guild 999, yet it still logs in and registers /link.
        startWithBot("discord.guild.id=999");
        proxy.run("join Dana");
        console.await("Dana was disconnected: Discord linking is not ready right now. Ask staff to check the bot configuration.");
    }

    @Test
    void playersGetThroughWhenLinkingIsOffOrTheTokenIsWrong() throws Exception {
        startWithBot("enforce.linking=false");
        proxy.run("join Erin");
        console.await("Erin is on server lobby");
        stopProxy();
        // This uses plain start, because a wrong token never reaches command registration and
        // leaves no disconnect to wait for.
        start(List.of("bot.token=wrong-token", "discord.guild.id=100", "allowed.discord.role.ids=[200]"));
        proxy.run("join Erin");
        console.await("Erin is on server lobby");
    }
}
