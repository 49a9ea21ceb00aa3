// Stand-in for Discord's servers (no network here): the REST API on discord.com and the gateway on
// gateway.discord.gg for one bot, its guilds, roles and members. It listens on port 443 of the loopback
// addresses that the hosts file (-Djdk.net.hosts.file=stubs/hosts) gives those names, with a certificate that
// it makes with keytool into the -Djavax.net.ssl.trustStore file, which the bot's JVM then trusts.
package com.valdelin.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DiscordStandIn extends WebSocketServer implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("discord");
    private static final String STORE_PASSWORD = "discord-standin";
    private static final long DISCORD_EPOCH = 1420070400000L;

    private final String token;
    private final PrintStream out;
    private final HttpsServer rest;
    private final CountDownLatch started = new CountDownLatch(1);
    /**
     * Ids count up by one from the snowflake of the start time, which is (now minus the Discord
     * epoch) shifted left by 22, since minus binds tighter than the shift. As a result every id's
     * timestamp reads as the start and only the low bits differ, unlike Discord ids, which carry
     * their own creation time.
     */
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() - DISCORD_EPOCH << 22);
    private final String botId = nextId();
    private final Map<String, Guild> guilds = new LinkedHashMap<>();
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    private final Map<String, String> commandIds = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<Void>> pendingReplies = new ConcurrentHashMap<>();
    private final Set<WebSocket> sessions = ConcurrentHashMap.newKeySet();

    private record Guild(String id, String channelId, List<String> roleIds, Map<String, JsonObject> members) {
    }

    /** Each guild is given as "guildId:roleId,roleId", the roles it holds beside @everyone. */
    public DiscordStandIn(String token, List<String> guildSpecs, PrintStream out) throws Exception {
        super(new InetSocketAddress(loopback("gateway.discord.gg"), 443));
        this.token = token;
        this.out = out;
        users.put(botId, user(botId, "LinkBot", true));
        for (String spec : guildSpecs) {
            String[] parts = spec.split(":", 2);
            List<String> roleIds = parts.length < 2 || parts[1].isBlank() ? List.of() : List.of(parts[1].split(","));
            Guild guild = new Guild(parts[0], nextId(), roleIds, new ConcurrentHashMap<>());
            guild.members.put(botId, member(botId, List.of()));
            guilds.put(guild.id, guild);
        }
        SSLContext ssl = sslContext();
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        setReuseAddr(true);
        rest = HttpsServer.create(new InetSocketAddress(loopback("discord.com"), 443), 0);
        rest.setHttpsConfigurator(new HttpsConfigurator(ssl));
        rest.createContext("/api/", this::handleRest);
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: DiscordStandIn <bot token> [<guild id>:<role id>,<role id>...]...");
            System.exit(2);
        }
        try (DiscordStandIn discord = new DiscordStandIn(args[0], List.of(args).subList(1, args.length), System.out)) {
            discord.start();
            BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = console.readLine(); line != null; line = console.readLine()) {
                discord.run(line);
            }
        }
        System.exit(0);
    }

    @Override
    public void start() {
        super.start();
        rest.start();
        try {
            if (!started.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("The gateway could not listen on gateway.discord.gg:443");
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
        out.println("Discord stand-in up: bot " + botId + " in guilds " + guilds.keySet());
    }

    @Override
    public void close() throws InterruptedException {
        rest.stop(0);
        stop();
    }

    /** Runs one console line. */
    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        Guild guild = words.length > 2 ? guilds.get(words[1]) : null;
        List<String> roleIds = Arrays.asList(words).subList(Math.min(4, words.length), words.length);
        if (words.length < (words[0].equals("member") ? 4 : 3) || !List.of("member", "remove", "link").contains(words[0])) {
            out.println("Commands: member <guild> <user> <name> [role...] | remove <guild> <user> | link <guild>|dm <user> [code]");
        } else if (guild == null && !(words[0].equals("link") && words[1].equals("dm"))) {
            out.println("The bot is in no guild " + words[1]);
        } else if (words[0].equals("member")) {
            users.put(words[2], user(words[2], words[3], false));
            guild.members.put(words[2], member(words[2], roleIds));
            out.println(words[3] + " (" + words[2] + ") is in guild " + guild.id + " with roles " + roleIds);
        } else if (words[0].equals("remove")) {
            out.println(words[2] + (guild.members.remove(words[2]) == null ? " was not in guild " : " left guild ") + guild.id);
        } else if (words[0].equals("link")) {
            link(guild, words[2], words.length > 3 ? words[3] : "");
        }
    }

    /** Has a user run /link in a guild's channel, or in a direct message when guild is null, and waits for the bot's reply. */
    private void link(Guild guild, String userId, String code) {
        JsonObject user = users.get(userId);
        JsonObject member = guild == null ? null : guild.members.get(userId);
        if (user == null || guild != null && member == null) {
            out.println(userId + " is not " + (guild == null ? "a known user" : "a member of guild " + guild.id));
            return;
        }
        String id = nextId();
        JsonObject interaction = new JsonObject();
        interaction.addProperty("id", id);
        interaction.addProperty("application_id", botId);
        interaction.addProperty("type", 2);
        interaction.addProperty("token", "interaction-" + id);
        interaction.addProperty("version", 1);
        interaction.addProperty("locale", "en-US");
        JsonObject channel;
        JsonObject owners = new JsonObject();
        if (guild != null) {
            interaction.addProperty("guild_id", guild.id);
            JsonObject partialGuild = new JsonObject();
            partialGuild.addProperty("id", guild.id);
            partialGuild.addProperty("locale", "en-US");
            partialGuild.add("features", new JsonArray());
            interaction.add("guild", partialGuild);
            interaction.add("member", member);
            interaction.addProperty("context", 0);
            channel = channel(guild);
            owners.addProperty("0", guild.id);
        } else {
            interaction.add("user", user);
            interaction.addProperty("context", 1);
            channel = new JsonObject();
            channel.addProperty("id", nextId());
            channel.addProperty("type", 1);
            JsonArray recipients = new JsonArray();
            recipients.add(user);
            channel.add("recipients", recipients);
            owners.addProperty("0", "0");
        }
        interaction.addProperty("channel_id", channel.get("id").getAsString());
        interaction.add("channel", channel);
        interaction.add("authorizing_integration_owners", owners);
        JsonObject data = new JsonObject();
        // Until the bot registers /link, the command id goes out as "0", which Discord would never
        // send.
        data.addProperty("id", commandIds.getOrDefault("link", "0"));
        data.addProperty("name", "link");
        data.addProperty("type", 1);
        JsonArray options = new JsonArray();
        if (!code.isEmpty()) {
            JsonObject option = new JsonObject();
            option.addProperty("name", "code");
            option.addProperty("type", 3);
            option.addProperty("value", code);
            options.add(option);
        }
        data.add("options", options);
        interaction.add("data", data);

        CompletableFuture<Void> reply = new CompletableFuture<>();
        pendingReplies.put(id, reply);
        out.println(user.get("username").getAsString() + " runs /link code:" + code + (guild == null ? " in a direct message" : " in guild " + guild.id));
        sessions.forEach(session -> dispatch(session, "INTERACTION_CREATE", interaction));
        try {
            // Waits up to 10 seconds for the bot's callback, and a later callback is still
            // printed. Discord instead drops an interaction that is not answered within 3 seconds.
            reply.get(10, TimeUnit.SECONDS);
        } catch (TimeoutException exception) {
            out.println("The bot did not answer /link");
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        } finally {
            pendingReplies.remove(id);
        }
    }

    private void handleRest(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().replaceFirst("^/api/v\\d+/", "").split("/");
        String method = exchange.getRequestMethod();
        JsonElement body;
        try (InputStream in = exchange.getRequestBody()) {
            byte[] bytes = in.readAllBytes();
            body = bytes.length == 0 ? null : JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
        }
        int status = 200;
        JsonElement response = null;
        // The callback is taken before the Authorization check, as on Discord. The interaction
        // token in the path is never compared, though, so a wrong one is accepted where Discord
        // refuses it.
        if (path.length == 4 && path[0].equals("interactions") && path[3].equals("callback")) {
            JsonObject reply = body.getAsJsonObject().getAsJsonObject("data");
            boolean ephemeral = reply.has("flags") && (reply.get("flags").getAsInt() & 64) != 0;
            // Only the content is printed, and any other reply fields are dropped.
            out.println("Bot replies" + (ephemeral ? " (ephemeral)" : "") + ": " + reply.get("content").getAsString());
            CompletableFuture<Void> pending = pendingReplies.get(path[1]);
            if (pending != null) {
                pending.complete(null);
            }
            status = 204;
        } else if (!("Bot " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            response = error(0, "401: Unauthorized");
        } else if (method.equals("GET") && path.length == 2 && path[0].equals("users") && path[1].equals("@me")) {
            response = users.get(botId);
        } else if (method.equals("PUT") && path.length == 3 && path[0].equals("applications") && path[2].equals("commands")) {
            response = registerCommands(body.getAsJsonArray());
        } else if (method.equals("GET") && path.length == 4 && path[0].equals("guilds") && path[2].equals("members")) {
            Guild guild = guilds.get(path[1]);
            response = guild == null ? null : guild.members.get(path[3]);
            if (response == null) {
                status = 404;
                response = guild == null ? error(10004, "Unknown Guild") : error(10007, "Unknown Member");
            }
        } else {
            // Any other route, such as creating a message, gets 404 here, though Discord serves
            // it.
            status = 404;
            response = error(0, "404: Not Found");
        }
        byte[] bytes = response == null ? new byte[0] : response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream responseBody = exchange.getResponseBody()) {
            responseBody.write(bytes);
        }
    }

    private JsonArray registerCommands(JsonArray commands) {
        commandIds.clear();
        for (JsonElement element : commands) {
            JsonObject command = element.getAsJsonObject();
            String id = nextId();
            commandIds.put(command.get("name").getAsString(), id);
            command.addProperty("id", id);
            command.addProperty("application_id", botId);
            command.addProperty("version", id);
        }
        out.println("Bot registered commands: /" + String.join(", /", commandIds.keySet()));
        return commands;
    }

    @Override
    public void onOpen(WebSocket session, ClientHandshake handshake) {
        session.setAttachment(new AtomicInteger());
        JsonObject hello = new JsonObject();
        hello.addProperty("heartbeat_interval", 41250);
        send(session, 10, null, hello);
    }

    @Override
    public void onMessage(WebSocket session, String message) {
        JsonObject payload = JsonParser.parseString(message).getAsJsonObject();
        switch (payload.get("op").getAsInt()) {
            case 1 -> send(session, 11, null, null);
            case 2 -> identify(session, payload.getAsJsonObject("d"));
            // A session is never kept for resuming: the client is told to identify again.
            case 6 -> send(session, 9, null, new JsonPrimitive(false));
            // Other opcodes are only logged, so a request for guild members, for one, gets none of
            // the member chunks Discord would send.
            default -> LOGGER.debug("Ignored gateway message {}", message);
        }
    }

    private void identify(WebSocket session, JsonObject identify) {
        // Only the token is checked, and the intents and other identify fields are ignored.
        // Discord instead closes the connection for invalid or unapproved privileged intents.
        if (!token.equals(identify.get("token").getAsString())) {
            session.close(4004, "Authentication failed.");
            return;
        }
        JsonObject ready = new JsonObject();
        ready.addProperty("v", 10);
        ready.add("user", users.get(botId));
        JsonArray unavailable = new JsonArray();
        for (String guildId : guilds.keySet()) {
            JsonObject guild = new JsonObject();
            guild.addProperty("id", guildId);
            guild.addProperty("unavailable", true);
            unavailable.add(guild);
        }
        ready.add("guilds", unavailable);
        ready.add("private_channels", new JsonArray());
        ready.addProperty("session_id", nextId());
        ready.addProperty("resume_gateway_url", "wss://gateway.discord.gg");
        JsonObject application = new JsonObject();
        application.addProperty("id", botId);
        application.addProperty("flags", 0);
        ready.add("application", application);
        dispatch(session, "READY", ready);
        guilds.values().forEach(guild -> dispatch(session, "GUILD_CREATE", guildCreate(guild)));
        sessions.add(session);
        out.println("Bot connected to the gateway");
    }

    private JsonObject guildCreate(Guild guild) {
        JsonObject json = new JsonObject();
        json.addProperty("id", guild.id);
        json.addProperty("name", "Guild " + guild.id);
        json.addProperty("owner_id", botId);
        json.addProperty("afk_timeout", 300);
        JsonArray roles = new JsonArray();
        roles.add(role(guild.id, "@everyone", 0));
        for (String roleId : guild.roleIds) {
            roles.add(role(roleId, "role " + roleId, roles.size()));
        }
        json.add("roles", roles);
        JsonArray channels = new JsonArray();
        channels.add(channel(guild));
        json.add("channels", channels);
        JsonArray members = new JsonArray();
        guild.members.values().forEach(members::add);
        json.add("members", members);
        json.addProperty("member_count", members.size());
        for (String empty : List.of("threads", "guild_scheduled_events", "emojis", "stickers", "voice_states", "presences", "features")) {
            json.add(empty, new JsonArray());
        }
        return json;
    }

    /** The guild's one text channel, where /link is run. */
    private static JsonObject channel(Guild guild) {
        JsonObject channel = new JsonObject();
        channel.addProperty("id", guild.channelId);
        channel.addProperty("type", 0);
        channel.addProperty("guild_id", guild.id);
        channel.addProperty("name", "general");
        channel.addProperty("position", 0);
        channel.add("permission_overwrites", new JsonArray());
        return channel;
    }

    private void dispatch(WebSocket session, String type, JsonObject data) {
        send(session, 0, type, data);
    }

    private void send(WebSocket session, int op, String type, JsonElement data) {
        JsonObject payload = new JsonObject();
        payload.addProperty("op", op);
        payload.add("d", data);
        if (type != null) {
            payload.addProperty("t", type);
            payload.addProperty("s", session.<AtomicInteger>getAttachment().incrementAndGet());
        }
        session.send(payload.toString());
    }

    @Override
    public void onClose(WebSocket session, int code, String reason, boolean remote) {
        if (sessions.remove(session)) {
            out.println("Bot disconnected from the gateway");
        }
    }

    @Override
    public void onError(WebSocket session, Exception exception) {
        LOGGER.error("Gateway error", exception);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    private String nextId() {
        return Long.toString(ids.incrementAndGet());
    }

    private static JsonObject user(String id, String name, boolean bot) {
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("username", name);
        user.addProperty("discriminator", "0");
        user.addProperty("bot", bot);
        return user;
    }

    private JsonObject member(String userId, List<String> roleIds) {
        JsonObject member = new JsonObject();
        member.add("user", users.get(userId));
        JsonArray roles = new JsonArray();
        roleIds.forEach(roles::add);
        member.add("roles", roles);
        member.addProperty("joined_at", OffsetDateTime.now().toString());
        return member;
    }

    private static JsonObject role(String id, String name, int position) {
        JsonObject role = new JsonObject();
        role.addProperty("id", id);
        role.addProperty("name", name);
        role.addProperty("position", position);
        role.addProperty("permissions", "0");
        role.addProperty("color", 0);
        return role;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        return error;
    }

    private static InetAddress loopback(String host) throws IOException {
        InetAddress address = InetAddress.getByName(host);
        if (!address.isLoopbackAddress()) {
            throw new IllegalStateException(host + " must resolve to a loopback address: start with -Djdk.net.hosts.file=stubs/hosts");
        }
        return address;
    }

    /** The certificate for discord.com and gateway.discord.gg, made with keytool into the trust store file when it is missing. */
    private static SSLContext sslContext() throws Exception {
        Path store = Path.of(System.getProperty("javax.net.ssl.trustStore", "discord-standin.jks"));
        if (Files.notExists(store)) {
            Path keytool = Path.of(System.getProperty("java.home"), "bin", "keytool");
            Process process = new ProcessBuilder(keytool.toString(), "-genkeypair", "-alias", "discord", "-keyalg", "RSA",
                    "-validity", "3650", "-dname", "CN=discord.com", "-ext", "SAN=dns:discord.com,dns:gateway.discord.gg",
                    "-storetype", "JKS", "-keystore", store.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (process.waitFor() != 0) {
                throw new IllegalStateException("keytool could not make " + store);
            }
        }
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        return ssl;
    }
}
