package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for a game server world: its own single thread, its chunk store in memory, and block
 * reads and writes by world coordinates.
 */
public class World {

    private final ExecutorService thread = Executors.newSingleThreadExecutor(task -> {
        Thread worldThread = new Thread(task, "world");
        worldThread.setDaemon(true);
        return worldThread;
    });
    private final ChunkStore chunkStore = new ChunkStore(this);

    public void execute(Runnable task) {
        thread.execute(task);
    }

    public ChunkStore getChunkStore() {
        return chunkStore;
    }

    public WorldChunk getChunkIfLoaded(long chunkIndex) {
        // getChunk gives null for a chunk that is not loaded, so one map lookup answers both.
        return chunkStore.getChunk(new Ref<>(chunkIndex));
    }

    /** Gives 0, the empty block, outside the loaded chunks and the world's height. */
    public int getBlock(int x, int y, int z) {
        BlockSection section = sectionAt(x, y, z);
        return section == null ? 0 : section.get(ChunkUtil.indexBlock(x, y, z));
    }

    /** Gives false where the name is not a known block type or the chunk is not loaded. */
    public boolean setBlock(int x, int y, int z, String blockTypeName) {
        int id = BlockType.getAssetMap().getIndex(blockTypeName);
        BlockSection section = sectionAt(x, y, z);
        if (id == Integer.MIN_VALUE || section == null) return false;
        section.set(ChunkUtil.indexBlock(x, y, z), id);
        return true;
    }

    private BlockSection sectionAt(int x, int y, int z) {
        WorldChunk chunk = getChunkIfLoaded(
                ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(z)));
        return chunk == null ? null : chunk.getSection(y >> 5);
    }
}
