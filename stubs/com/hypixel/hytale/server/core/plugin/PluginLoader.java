package com.hypixel.hytale.server.core.plugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the game server's plug-in loader. Like the server, it finds the main class through
 * the manifest.json at the root of the classpath, then sets the plug-in up and starts it.
 */
public final class PluginLoader {

    private PluginLoader() {
    }

    public static JavaPlugin load() throws Exception {
        JsonObject manifest;
        try (Reader reader = new InputStreamReader(
                PluginLoader.class.getResourceAsStream("/manifest.json"), StandardCharsets.UTF_8)) {
            manifest = JsonParser.parseReader(reader).getAsJsonObject();
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(manifest.get("Main").getAsString())
                .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit());
        plugin.setup();
        plugin.start();
        return plugin;
    }

    public static void shutdown(JavaPlugin plugin) {
        plugin.shutdown();
    }
}
