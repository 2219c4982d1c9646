package com.hypixel.hytale.math.util;

/**
 * Stand-in for the game server's ChunkUtil. Chunks are 32 blocks wide, and a section's local index
 * runs x first, then z, then y.
 */
public final class ChunkUtil {

    private ChunkUtil() {
    }

    public static long indexChunk(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    public static int xOfChunkIndex(long chunkIndex) {
        return (int) (chunkIndex >> 32);
    }

    public static int zOfChunkIndex(long chunkIndex) {
        return (int) chunkIndex;
    }

    /** An arithmetic shift floors, so block -1 lies in chunk -1. */
    public static int chunkCoordinate(int block) {
        return block >> 5;
    }

    public static int minBlock(int chunkCoordinate) {
        return chunkCoordinate << 5;
    }

    public static int indexBlock(int x, int y, int z) {
        return (x & 31) | (z & 31) << 5 | (y & 31) << 10;
    }

    public static int xFromIndex(int index) {
        return index & 31;
    }

    public static int zFromIndex(int index) {
        return (index >> 5) & 31;
    }

    public static int yFromIndex(int index) {
        return (index >> 10) & 31;
    }
}
