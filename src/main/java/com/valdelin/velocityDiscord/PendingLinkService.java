/*
 * Issues short random one-time codes that tie a player to a pending Discord link, held only in
 * memory with an expiry time. One map goes from code to entry and the other from player to code,
 * so a player with a live code gets the same code again. consume removes a code on first use.
 * Expired entries are purged lazily at the start of each issue or consume, and both public methods
 * are synchronized, which keeps the two maps in step.
 */
package com.valdelin.velocityDiscord;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class PendingLinkService {
    /**
     * 32 symbols with no I, O, 0 or 1; a code length of 6 gives 32^6 = 1,073,741,824 possible
     * codes.
     */
    private static final String ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private final SecureRandom random = new SecureRandom();
    private final ConcurrentMap<String, PendingLinkCode> codesByValue = new ConcurrentHashMap<>();
    private final ConcurrentMap<UUID, String> codeByPlayerId = new ConcurrentHashMap<>();
    private final int codeLength;
    private final Duration expiry;

    public PendingLinkService(int codeLength, Duration expiry) {
        this.codeLength = codeLength;
        this.expiry = expiry;
    }

    /**
     * Generates again until putIfAbsent finds an unused code, so two live codes never collide.
     */
    public synchronized PendingLinkCode issueCode(UUID playerId, String playerName) {
        this.cleanupExpired();
        String existingCode = this.codeByPlayerId.get(playerId);
        if (existingCode != null) {
            PendingLinkCode existingEntry = this.codesByValue.get(existingCode);
            if (existingEntry != null && !existingEntry.isExpired()) {
                return existingEntry;
            }

            // A stale mapping, whose entry is gone or expired, is removed before a fresh code is
            // made.
            this.codeByPlayerId.remove(playerId, existingCode);
            this.codesByValue.remove(existingCode);
        }

        PendingLinkCode created;
        do {
            String code = this.generateCode();
            created = new PendingLinkCode(code, playerId, playerName, Instant.now().plus(this.expiry));
        } while (this.codesByValue.putIfAbsent(created.code(), created) != null);

        this.codeByPlayerId.put(playerId, created.code());
        return created;
    }

    /**
     * Input is normalized first, so " ab c1 " is looked up as "ABC1". The second expiry check
     * covers an entry that expired after cleanup ran.
     */
    public synchronized Optional<PendingLinkCode> consume(String suppliedCode) {
        this.cleanupExpired();
        String normalized = normalize(suppliedCode);
        PendingLinkCode entry = this.codesByValue.remove(normalized);
        if (entry == null) {
            return Optional.empty();
        } else {
            this.codeByPlayerId.remove(entry.playerId(), entry.code());
            if (entry.isExpired()) {
                return Optional.empty();
            } else {
                return Optional.of(entry);
            }
        }
    }

    /**
     * Drops every entry whose expiry is not after now, and drops the player mapping only if it
     * still names that same code.
     */
    private synchronized void cleanupExpired() {
        Instant now = Instant.now();
        this.codesByValue.values().removeIf((entry) -> {
            if (entry.expiresAt().isAfter(now)) {
                return false;
            }

            this.codeByPlayerId.remove(entry.playerId(), entry.code());
            return true;
        });
    }

    private String generateCode() {
        StringBuilder builder = new StringBuilder(this.codeLength);

        for(int index = 0; index < this.codeLength; ++index) {
            builder.append(ALPHABET.charAt(this.random.nextInt(ALPHABET.length())));
        }

        return builder.toString();
    }

    public static String normalize(String code) {
        return code.trim().replace(" ", "").toUpperCase(Locale.ROOT);
    }

    public static record PendingLinkCode(String code, UUID playerId, String playerName, Instant expiresAt) {
        public boolean isExpired() {
            return this.expiresAt.isBefore(Instant.now());
        }
    }
}
