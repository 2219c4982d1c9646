package com.hypixel.hytale.component;

/**
 * Stand-in for the game server's Ref, a handle to one entry of a store. Here it names a chunk by
 * its packed chunk index, and the chunk store resolves it.
 */
public final class Ref<ECS_TYPE> {

    private final long index;

    public Ref(long index) {
        this.index = index;
    }

    public long getIndex() {
        return index;
    }
}
