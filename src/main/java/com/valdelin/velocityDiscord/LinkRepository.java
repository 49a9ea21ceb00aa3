/*
 * Stores a one-to-one link between Minecraft player UUIDs and Discord user ids in two in-memory
 * maps, persisted as pretty-printed JSON through Gson. load rebuilds both maps from the file, and
 * link updates both maps and then rewrites the whole file. Every public method is synchronized on
 * the instance, so the forward map and the reverse index are never seen half-updated.
 */
package com.valdelin.velocityDiscord;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;

public final class LinkRepository {
    private final Path storagePath;
    private final Logger logger;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The forward map; save writes only its values, so it is what ends up on disk.
     */
    private final Map<UUID, LinkedAccount> byPlayerId = new HashMap<>();
    /**
     * Reverse index used by link to find and drop a Discord user's earlier player.
     */
    private final Map<String, UUID> playerIdByDiscordUserId = new HashMap<>();

    public LinkRepository(Path storagePath, Logger logger) {
        this.storagePath = storagePath;
        this.logger = logger;
    }

    /**
     * Maps are cleared first, so a missing, empty or unreadable file leaves the repository empty.
     * Entries whose UUID does not parse or whose Discord id is null or blank are skipped.
     */
    public synchronized void load() {
        this.byPlayerId.clear();
        this.playerIdByDiscordUserId.clear();
        if (Files.notExists(this.storagePath)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(this.storagePath)) {
            LinkStorage storage = this.gson.fromJson(reader, LinkStorage.class);
            if (storage == null || storage.links == null) {
                return;
            }

            for (LinkedAccount linkedAccount : storage.links) {
                UUID playerId = linkedAccount.playerUuid();
                if (playerId != null && linkedAccount.discordUserId != null && !linkedAccount.discordUserId.isBlank()) {
                    this.byPlayerId.put(playerId, linkedAccount);
                    this.playerIdByDiscordUserId.put(linkedAccount.discordUserId, playerId);
                }
            }
        } catch (IOException | JsonParseException exception) {
            this.logger.warn("Failed to read {}. Starting with an empty link database.", this.storagePath, exception);
        }

    }

    public synchronized boolean isLinked(UUID playerId) {
        return this.byPlayerId.containsKey(playerId);
    }

    public synchronized Optional<LinkedAccount> findByPlayerId(UUID playerId) {
        return Optional.ofNullable(this.byPlayerId.get(playerId));
    }

    /**
     * Example: player P linked to D1 and Discord user D linked to P2; link(P, D) drops P→D1 and
     * D→P2 and ends with only P↔D, with D1 and P2 unlinked. The maps are already changed when save
     * runs, so if save throws, the new link stays in memory without being on disk.
     */
    public synchronized LinkedAccount link(UUID playerId, String playerName, String discordUserId, String discordTag) {
        LinkedAccount previousForPlayer = this.byPlayerId.remove(playerId);
        if (previousForPlayer != null) {
            // The two-argument remove deletes the reverse entry only if it still points to this
            // player.
            this.playerIdByDiscordUserId.remove(previousForPlayer.discordUserId, playerId);
        }

        UUID previousPlayerId = this.playerIdByDiscordUserId.remove(discordUserId);
        if (previousPlayerId != null) {
            this.byPlayerId.remove(previousPlayerId);
        }

        LinkedAccount linkedAccount = new LinkedAccount(playerId.toString(), playerName, discordUserId, discordTag, Instant.now().toEpochMilli());
        this.byPlayerId.put(playerId, linkedAccount);
        this.playerIdByDiscordUserId.put(discordUserId, playerId);
        this.save();
        return linkedAccount;
    }

    /**
     * Rewrites the whole file from a snapshot of all links. I/O errors become
     * IllegalStateException, which reaches callers of link.
     */
    public synchronized void save() {
        try {
            Files.createDirectories(this.storagePath.getParent());
            LinkStorage storage = new LinkStorage();
            storage.links = new ArrayList<>(this.byPlayerId.values());

            try (Writer writer = Files.newBufferedWriter(this.storagePath)) {
                this.gson.toJson(storage, writer);
            }

        } catch (IOException exception) {
            throw new IllegalStateException("Failed to save Discord link data", exception);
        }
    }

    /**
     * Gives the JSON file its root shape, an object with a single links array.
     */
    private static final class LinkStorage {
        private List<LinkedAccount> links = new ArrayList<>();
    }

    /**
     * The no-argument constructor is what Gson uses to rebuild entries; the UUID is stored as text
     * and parsed on read.
     */
    public static final class LinkedAccount {
        private String playerUuid;
        private String playerName;
        private String discordUserId;
        private String discordTag;
        private long linkedAtEpochMilli;

        public LinkedAccount() {
        }

        public LinkedAccount(String playerUuid, String playerName, String discordUserId, String discordTag, long linkedAtEpochMilli) {
            this.playerUuid = playerUuid;
            this.playerName = playerName;
            this.discordUserId = discordUserId;
            this.discordTag = discordTag;
            this.linkedAtEpochMilli = linkedAtEpochMilli;
        }

        /**
         * Returns null for a missing or malformed UUID string, which is how load detects entries
         * to skip.
         */
        public UUID playerUuid() {
            try {
                return UUID.fromString(this.playerUuid);
            } catch (IllegalArgumentException | NullPointerException ignored) {
                return null;
            }
        }

        public String playerName() {
            return this.playerName;
        }

        public String discordUserId() {
            return this.discordUserId;
        }

        public String discordTag() {
            return this.discordTag;
        }

        public long linkedAtEpochMilli() {
            return this.linkedAtEpochMilli;
        }
    }
}
