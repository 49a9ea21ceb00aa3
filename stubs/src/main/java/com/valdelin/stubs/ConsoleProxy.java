// Stand-in for the Velocity proxy (a host program that can't be had here): a console program that loads the
// plug-ins in plugins/ the way Velocity does and plays players joining and switching servers from console lines.
package com.valdelin.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.player.PlayerChooseInitialServerEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConsoleProxy implements ProxyServer, CommandManager, ConsoleCommandSource {
    private static final Logger LOGGER = LoggerFactory.getLogger("proxy");
    private static final String FIRST_SERVER = "lobby";

    private final Path directory;
    private final PrintStream out;
    private final List<Object> plugins = new ArrayList<>();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final Map<String, ConnectedPlayer> players = new ConcurrentHashMap<>();

    public ConsoleProxy(Path directory, PrintStream out) {
        this.directory = directory;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        ConsoleProxy proxy = new ConsoleProxy(Path.of(""), System.out);
        Files.createDirectories(Path.of("plugins"));
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(Path.of("plugins"), "*.jar")) {
            for (Path jar : jars) {
                proxy.load(new URLClassLoader(new URL[] {jar.toUri().toURL()}, ConsoleProxy.class.getClassLoader()));
            }
        }
        proxy.fire(new ProxyInitializeEvent());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = console.readLine(); ; line = console.readLine()) {
            try {
                if (!proxy.run(line == null ? "end" : line)) {
                    break;
                }
            } catch (ArrayIndexOutOfBoundsException missingWord) {
                System.out.println("Usage: join <name> | switch <name> <server> | as <name> <command line> | <command line> | end");
            }
        }
        System.exit(0);
    }

    /** Creates the main class that the loader's velocity-plugin.json names, through Guice as Velocity does. */
    public void load(ClassLoader loader) throws Exception {
        JsonObject description;
        try (Reader reader = new InputStreamReader(loader.getResource("velocity-plugin.json").openStream(), StandardCharsets.UTF_8)) {
            description = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String id = description.get("id").getAsString();
        Class<?> mainClass = loader.loadClass(description.get("main").getAsString());
        plugins.add(Guice.createInjector(binder -> {
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(directory.resolve("plugins").resolve(id));
        }).getInstance(mainClass));
        LOGGER.info("Loaded plugin {} {}", id, description.get("version").getAsString());
    }

    /** Calls every loaded plug-in's @Subscribe methods that take this event. */
    public void fire(Object event) {
        for (Object plugin : plugins) {
            for (Method method : plugin.getClass().getMethods()) {
                // Handlers run in plug-in load order and then getMethods order. The order set in
                // @Subscribe is ignored here, while Velocity sorts handlers by it.
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(plugin, event);
                    } catch (ReflectiveOperationException exception) {
                        LOGGER.error("Couldn't pass {} to {}", event.getClass().getSimpleName(), plugin.getClass().getName(), exception.getCause());
                    }
                }
            }
        }
    }

    /** Runs one console line; returns false once "end" has shut the proxy down. */
    public boolean run(String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "" -> { }
            case "join" -> join(words[1]);
            case "switch" -> connect(player(words[1]), words[2]);
            case "as" -> {
                ConnectedPlayer player = player(words[1]);
                if (player != null) {
                    execute(player, Arrays.copyOfRange(words, 2, words.length));
                }
            }
            case "end" -> {
                fire(new ProxyShutdownEvent());
                return false;
            }
            default -> execute(this, words);
        }
        return true;
    }

    private void join(String name) {
        ConnectedPlayer player = new ConnectedPlayer(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        players.put(name, player);
        out.println(name + " connected to the proxy");
        fire(new PlayerChooseInitialServerEvent(player));
        if (players.get(name) == player) {
            connect(player, FIRST_SERVER);
        }
    }

    private void connect(ConnectedPlayer player, String server) {
        if (player == null) {
            return;
        }
        ServerPreConnectEvent event = new ServerPreConnectEvent(player);
        fire(event);
        if (!event.getResult().isAllowed()) {
            out.println(player.name + " was denied a connection to " + server);
        } else if (players.get(player.name) == player) {
            out.println(player.name + " is on server " + server);
        }
    }

    private ConnectedPlayer player(String name) {
        ConnectedPlayer player = players.get(name);
        if (player == null) {
            out.println(name + " is not connected");
        }
        return player;
    }

    private void execute(CommandSource source, String[] words) {
        Command command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            source.sendMessage(Component.text("Unknown command: " + words[0]));
            return;
        }
        // Every command is cast to SimpleCommand and run without asking hasPermission. Velocity
        // also accepts BrigadierCommand and RawCommand, and checks permission before running a
        // command.
        String[] arguments = Arrays.copyOfRange(words, 1, words.length);
        ((SimpleCommand) command).execute(new Invocation(source, arguments));
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        List<String> aliases = new ArrayList<>(List.of(alias));
        return new CommandMeta.Builder() {
            @Override
            public CommandMeta.Builder aliases(String... more) {
                aliases.addAll(List.of(more));
                return this;
            }

            @Override
            public CommandMeta.Builder plugin(Object owner) {
                // The owner is ignored here, whereas Velocity's builder keeps it in the built
                // CommandMeta.
                return this;
            }

            @Override
            public CommandMeta build() {
                return new CommandMeta(List.copyOf(aliases));
            }
        };
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        meta.aliases().forEach(alias -> commands.put(alias.toLowerCase(Locale.ROOT), command));
    }

    @Override
    public void sendMessage(Component message) {
        // The message is printed as plain text, so colours and styles are dropped, unlike on
        // Velocity's console.
        out.println(plain(message));
    }

    private static String plain(Component message) {
        return PlainTextComponentSerializer.plainText().serialize(message);
    }

    private record Invocation(CommandSource source, String[] arguments) implements SimpleCommand.Invocation {
    }

    private final class ConnectedPlayer implements Player {
        private final String name;
        private final UUID id;

        private ConnectedPlayer(String name, UUID id) {
            this.name = name;
            this.id = id;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public void disconnect(Component reason) {
            if (players.remove(name, this)) {
                out.println(name + " was disconnected: " + plain(reason));
            }
        }

        @Override
        public void sendMessage(Component message) {
            out.println("[to " + name + "] " + plain(message));
        }
    }
}
