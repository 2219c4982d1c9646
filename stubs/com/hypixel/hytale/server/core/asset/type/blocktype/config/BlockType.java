package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game server's block type assets: only the map from names to block ids. The
 * server loads its assets; here tests and the example register the names they use.
 */
public final class BlockType {

    private static final AssetMap ASSET_MAP = new AssetMap();

    private BlockType() {
    }

    public static AssetMap getAssetMap() {
        return ASSET_MAP;
    }

    public static final class AssetMap {

        private final Map<String, Integer> indexes = new HashMap<>();

        /** Gives Integer.MIN_VALUE for a name that is not known. */
        public synchronized int getIndex(String name) {
            return indexes.getOrDefault(name, Integer.MIN_VALUE);
        }

        /** Id 0 is the empty block, so registered names count from 1. */
        public synchronized int register(String name) {
            return indexes.computeIfAbsent(name, key -> indexes.size() + 1);
        }
    }
}
