package de.fenmenex.cropspread;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/**
 * Reads and writes blocks through the server's world and chunk store. It holds no block data of
 * its own, so every call sees the world as it is now.
 */
final class WorldBlocks {

    private WorldBlocks() {
    }

    static boolean chunkContains(World world, Ref<ChunkStore> chunkRef, int blockId) {
        // The chunk is looked up once, since this runs for every mature id in every loaded chunk.
        WorldChunk chunk = world.getChunkStore().getChunk(chunkRef);
        if (chunk == null) return false;
        // A chunk is ten sections high, and each section answers from its own id counts.
        for (int sectionIndex = 0; sectionIndex < 10; sectionIndex++) {
            BlockSection section = chunk.getSection(sectionIndex);
            if (section != null && section.contains(blockId)) return true;
        }
        return false;
    }

    static BlockSection sectionAtIndex(World world, Ref<ChunkStore> chunkRef, int sectionIndex) {
        WorldChunk chunk = world.getChunkStore().getChunk(chunkRef);
        return chunk == null ? null : chunk.getSection(sectionIndex);
    }

    static int getBlock(World world, int x, int y, int z) {
        return world.getBlock(x, y, z);
    }

    static WorldChunk getChunkIfLoaded(World world, long chunkIndex) {
        return world.getChunkIfLoaded(chunkIndex);
    }

    static boolean setBlock(World world, int x, int y, int z, String blockTypeName) {
        return world.setBlock(x, y, z, blockTypeName);
    }
}
