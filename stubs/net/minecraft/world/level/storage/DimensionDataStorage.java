// Stand-in for Minecraft's DimensionDataStorage: one level's SavedData by name, loaded from and saved to
// <folder>/<name>.dat as gzipped NBT ({data: ..., DataVersion: ...}, as the game writes them).
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private static final int DATA_VERSION = 3955; // Minecraft 1.21.1
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path folder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path folder) { this(folder, HolderLookup.Provider.EMPTY); }
    public DimensionDataStorage(Path folder, HolderLookup.Provider registries) { this.folder = folder; this.registries = registries; }

    private Path file(String name) { return folder.resolve(name + ".dat"); }

    /** The data by this name: cached, else read from its file, else made empty by the factory. */
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    @Nullable public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null && Files.exists(file(name))) {
            try {
                CompoundTag root = NbtIo.readCompressed(file(name), NbtAccounter.unlimitedHeap());
                data = factory.deserializer().apply(root.getCompound("data"), registries);
                cache.put(name, data);
            } catch (IOException e) {
                System.err.println("Could not load saved data " + file(name) + ": " + e); // as the game: start empty
            }
        }
        return (T) data;
    }

    public void set(String name, SavedData data) { cache.put(name, data); }

    /** Writes every dirty entry to its file and clears its dirty flag. */
    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            CompoundTag root = new CompoundTag();
            root.put("data", data.save(new CompoundTag(), registries));
            root.putInt("DataVersion", DATA_VERSION);
            try {
                NbtIo.writeCompressed(root, file(name));
                data.setDirty(false);
            } catch (IOException e) {
                System.err.println("Could not save data " + file(name) + ": " + e);
            }
        });
    }
}
