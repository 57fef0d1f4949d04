/*
 * Holds the client's active weather warnings keyed by id and tells registered listeners about each
 * addition, change and removal. Network handlers feed it either a full snapshot through applySync
 * or single changes through applyAdd, applyUpdate and applyRemove. Readers query getAll or
 * getHighestPriority on the one shared instance.
 */
package com.norvirex.easaddon.weather;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Client-side registry of currently active weather warnings.
 */
@OnlyIn(Dist.CLIENT)
public final class ClientWarningRegistry {

    public static ClientWarningRegistry getInstance() { return INSTANCE; }

    private static final ClientWarningRegistry INSTANCE = new ClientWarningRegistry();

    /** Listener notified when a warning is added, updated, or removed on the client. */
    public interface Listener {
        default void onWarningAdded(WarningEntry entry) {}
        default void onWarningUpdated(WarningEntry oldEntry, WarningEntry newEntry) {}
        default void onWarningRemoved(WarningEntry entry) {}
    }

    private final Map<UUID, WarningEntry> entries = new ConcurrentHashMap<>();
    /**
     * Copy-on-write: the dispatch loops iterate a snapshot, so a listener may add or remove
     * listeners inside a callback without disturbing the loop.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private ClientWarningRegistry() {}

    public void addListener(Listener l) { listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    /** All warnings currently on the client, unordered. */
    public Collection<WarningEntry> getAll() {
        return Collections.unmodifiableCollection(entries.values());
    }

    /** Returns the single highest-priority warning, or null if none. */
    public WarningEntry getHighestPriority() {
        WarningEntry best = null;
        for (WarningEntry e : entries.values()) {
            // Only a level for which isHigherThan returns true replaces the current best. Among
            // equal levels the first one iterated wins, and map iteration order is unspecified.
            if (best == null || e.level().isHigherThan(best.level())) {
                best = e;
            }
        }
        return best;
    }

    // --- Updates from network handlers ---

    public void applySync(List<WarningEntry> snapshot) {
        // Build id set from snapshot for fast lookup
        Set<UUID> newIds = new HashSet<>();
        for (WarningEntry e : snapshot) newIds.add(e.id());
        // Remove any local entries not in the snapshot
        List<UUID> toRemove = new ArrayList<>();
        // Stale ids are collected first and removed before the upsert pass, so listeners hear
        // about removals before any new arrivals.
        for (Map.Entry<UUID, WarningEntry> me : entries.entrySet()) {
            if (!newIds.contains(me.getKey())) toRemove.add(me.getKey());
        }
        for (UUID id : toRemove) {
            WarningEntry removed = entries.remove(id);
            if (removed != null) fireRemoved(removed);
        }
        // Add / update
        for (WarningEntry e : snapshot) {
            // put returns the replaced entry. An update fires only if the level changed or X or Z
            // moved more than 0.01: posX going from 10.000 to 10.005 replaces the entry silently,
            // while 10.000 to 10.020 fires onWarningUpdated.
            WarningEntry existing = entries.put(e.id(), e);
            if (existing == null) fireAdded(e);
            else if (!existing.level().equals(e.level())
                  || Math.abs(existing.posX() - e.posX()) > 0.01
                  || Math.abs(existing.posZ() - e.posZ()) > 0.01) {
                fireUpdated(existing, e);
            }
        }
    }

    /**
     * Upsert: an id already present is reported as an update, never as a second add. applyUpdate
     * behaves the same, and neither compares fields the way applySync does.
     */
    public void applyAdd(WarningEntry e) {
        WarningEntry prev = entries.put(e.id(), e);
        if (prev == null) fireAdded(e); else fireUpdated(prev, e);
    }

    public void applyUpdate(WarningEntry e) {
        WarningEntry prev = entries.put(e.id(), e);
        if (prev == null) fireAdded(e); else fireUpdated(prev, e);
    }

    public void applyRemove(UUID id) {
        WarningEntry removed = entries.remove(id);
        if (removed != null) fireRemoved(removed);
    }

    public void clear() {
        // Values are copied before clearing, so removal events fire once the map is already empty.
        List<WarningEntry> all = new ArrayList<>(entries.values());
        entries.clear();
        for (WarningEntry e : all) fireRemoved(e);
    }

    // --- Listener dispatch ---

    private void fireAdded(WarningEntry e) {
        for (Listener l : listeners) {
            // Exceptions from a listener are swallowed, so one failing listener neither stops the
            // others nor aborts the registry change.
            try { l.onWarningAdded(e); } catch (Throwable ignored) {}
        }
    }
    private void fireUpdated(WarningEntry prev, WarningEntry cur) {
        for (Listener l : listeners) {
            try { l.onWarningUpdated(prev, cur); } catch (Throwable ignored) {}
        }
    }
    private void fireRemoved(WarningEntry e) {
        for (Listener l : listeners) {
            try { l.onWarningRemoved(e); } catch (Throwable ignored) {}
        }
    }
}
