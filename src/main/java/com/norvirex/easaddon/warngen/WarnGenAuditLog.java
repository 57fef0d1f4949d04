package com.norvirex.easaddon.warngen;

import com.norvirex.easaddon.config.ServerConfig;
import com.norvirex.easaddon.util.LogHelper;
import com.norvirex.easaddon.weather.ServerWarningRegistry;
import com.norvirex.easaddon.weather.WarningEntry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Tracks who issued which warning recently for cooldown enforcing, and writes
 * every manual warning action to op chat and a server-side log file so it's
 * easy to see who did what.
 *
 * One global instance.
 */
public final class WarnGenAuditLog {

    private static final WarnGenAuditLog INSTANCE = new WarnGenAuditLog();

    public static WarnGenAuditLog getInstance() {
        return INSTANCE;
    }

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Last issuance tick per issuer UUID, concurrent so lookups and writes need no locking.
     * Entries are only removed by clearIssuer.
     */
    private final ConcurrentHashMap<UUID, Long> lastIssuedTick = new ConcurrentHashMap<>();

    private WarnGenAuditLog() {}

    // ─── Cooldown ──────────────────────────────────────────────────────────────

    /**
     * Returns an error message if the player is on cooldown or already at the
     * active-warning cap, or null if they're allowed to issue. Caller is
     * responsible for actually issuing and then calling recordIssuance.
     */
    public String checkRateLimit(UUID issuer, long currentTick, ServerWarningRegistry registry) {
        // A null issuer skips both the cooldown and the active-warning cap.
        if (issuer == null) return null;
        Long last = lastIssuedTick.get(issuer);
        // Config is in seconds and the server runs 20 ticks per second, so 30 s gives 600 ticks.
        long cdTicks = ServerConfig.warngenPerPlayerCooldownSec * 20L;
        if (last != null && (currentTick - last) < cdTicks) {
            // Whole seconds round down, so clamp to 1 to avoid "0s". With 600 ticks and 590
            // elapsed, 10/20 = 0 is shown as 1s.
            long remaining = (cdTicks - (currentTick - last)) / 20L;
            return "On cooldown - try again in " + Math.max(1, remaining) + "s.";
        }
        int active = registry.getActiveCountForIssuer(issuer);
        // The cap is inclusive: with a max of 3, the third active warning blocks a fourth.
        if (active >= ServerConfig.warngenMaxActivePerPlayer) {
            return "You already have " + active + " active warning(s). Cancel one first.";
        }
        return null;
    }

    public void recordIssuance(UUID issuer, long currentTick) {
        if (issuer != null) lastIssuedTick.put(issuer, currentTick);
    }

    /** Forgets the issuer's last issuance tick, lifting any cooldown. */
    public void clearIssuer(UUID issuer) {
        if (issuer != null) lastIssuedTick.remove(issuer);
    }

    // ─── Audit logging ─────────────────────────────────────────────────────────

    /** Logs a manual issuance - broadcasts to ops online + writes to log file. */
    public void logIssuance(ServerPlayer issuer, WarningEntry entry) {
        String line = String.format("[WARNGEN] %s issued %s near (%d, %d) - \"%s\"",
                issuer.getName().getString(), entry.level().getShortCode(),
                (int) entry.posX(), (int) entry.posZ(),
                entry.headline());
        broadcastToOps(issuer.getServer(), line);
        LogHelper.info(line);
        appendToFile(issuer.getServer(), line);
    }

    public void logCancellation(ServerPlayer requester, WarningEntry entry, String reason) {
        // The UUID string is always 36 characters, so the first 8 always exist.
        String line = String.format("[WARNGEN] %s cancelled %s by %s - %s",
                entry.level().getShortCode(),
                entry.id().toString().substring(0, 8),
                requester != null ? requester.getName().getString() : "system",
                (reason == null || reason.isEmpty()) ? "no reason given" : reason);
        // A null requester is logged as "system" and falls back to the current server. If that is
        // also null, the op broadcast and the file write are skipped and only LogHelper gets the
        // line.
        broadcastToOps(requester != null ? requester.getServer() : ServerLifecycleHooks.getCurrentServer(), line);
        LogHelper.info(line);
        appendToFile(requester != null ? requester.getServer() : ServerLifecycleHooks.getCurrentServer(), line);
    }

    /** Logs an automatic event - broadcasts to ops online + writes to log file. */
    public void logAuto(MinecraftServer server, String line) {
        broadcastToOps(server, line);
        LogHelper.info(line);
        appendToFile(server, line);
    }

    private static void broadcastToOps(MinecraftServer server, String line) {
        if (server == null) return;
        // Only the chat copy gets the formatting code; the log and the file get the raw line.
        Component msg = Component.literal("§8" + line);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Same op level as the /warngen command gate.
            if (p.hasPermissions(2)) p.sendSystemMessage(msg);
        }
    }

    private static void appendToFile(MinecraftServer server, String line) {
        if (server == null) return;
        if (!ServerConfig.warngenAuditFileEnabled) return;
        try {
            Path dir = server.getWorldPath(LevelResource.ROOT).resolve("easaddon");
            // Runs on every write and does nothing if the folder already exists.
            Files.createDirectories(dir);
            Path file = dir.resolve("warngen-audit.log");
            String stamped = "[" + LocalDateTime.now().format(STAMP) + "] " + line + System.lineSeparator();
            // The file is reopened for each line. IOExceptions are only debug-logged, so a failed
            // write never aborts the action being audited.
            Files.writeString(file, stamped, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            LogHelper.debug("WarnGen audit log write failed: {}", e.getMessage());
        }
    }
}
