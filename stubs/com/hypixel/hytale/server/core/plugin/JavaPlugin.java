package com.hypixel.hytale.server.core.plugin;

/** Stand-in for the game server's plug-in base class: the loader calls these in turn. */
public abstract class JavaPlugin {

    protected JavaPlugin(JavaPluginInit init) {
    }

    protected void setup() {
    }

    protected void start() {
    }

    protected void shutdown() {
    }
}
