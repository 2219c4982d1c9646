package com.hypixel.hytale.server.core.universe.world.chunk.section;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

/**
 * Stand-in for a game server chunk section: 32x32x32 block ids in ChunkUtil's local order. It
 * counts the blocks of each id other than 0, so contains and isSolidAir need no scan.
 */
public class BlockSection {

    private final int[] blocks = new int[32 * 32 * 32];
    private final Int2IntOpenHashMap counts = new Int2IntOpenHashMap();

    public int get(int localIndex) {
        return blocks[localIndex];
    }

    public void set(int localIndex, int blockId) {
        int old = blocks[localIndex];
        if (old != 0 && counts.addTo(old, -1) == 1) counts.remove(old);
        if (blockId != 0) counts.addTo(blockId, 1);
        blocks[localIndex] = blockId;
    }

    public boolean contains(int blockId) {
        return counts.containsKey(blockId);
    }

    public boolean isSolidAir() {
        return counts.isEmpty();
    }
}
