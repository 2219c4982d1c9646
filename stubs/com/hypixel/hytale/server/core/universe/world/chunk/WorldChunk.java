package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;

/** Stand-in for a game server chunk: ten sections of 32 blocks high, y 0 to 319. */
public class WorldChunk {

    private final BlockSection[] sections = new BlockSection[10];

    public WorldChunk() {
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new BlockSection();
        }
    }

    /** Gives null for an index outside the chunk's height. */
    public BlockSection getSection(int sectionIndex) {
        return sectionIndex >= 0 && sectionIndex < sections.length ? sections[sectionIndex] : null;
    }
}
