package com.hypixel.hytale.server.core.plugin;

/** Stand-in for what the game server hands a plug-in's constructor; the plug-in reads none of it. */
public class JavaPluginInit {
}
