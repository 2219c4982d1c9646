package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongSet;

/**
 * Stand-in for a game server world's chunk store: the loaded chunks by packed chunk index. The
 * server loads chunks around its players; here tests and the example load them.
 */
public class ChunkStore {

    private final World world;
    private final Long2ObjectOpenHashMap<WorldChunk> chunks = new Long2ObjectOpenHashMap<>();

    public ChunkStore(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    public LongSet getChunkIndexes() {
        return chunks.keySet();
    }

    /** Gives null when the chunk is not loaded. */
    public Ref<ChunkStore> getChunkReference(long chunkIndex) {
        return chunks.containsKey(chunkIndex) ? new Ref<>(chunkIndex) : null;
    }

    public WorldChunk getChunk(Ref<ChunkStore> ref) {
        return chunks.get(ref.getIndex());
    }

    public void loadChunk(long chunkIndex) {
        chunks.computeIfAbsent(chunkIndex, index -> new WorldChunk());
    }
}
