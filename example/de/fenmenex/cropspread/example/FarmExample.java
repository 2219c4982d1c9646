package de.fenmenex.cropspread.example;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginLoader;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.concurrent.CompletableFuture;

/**
 * Example start, not part of the plug-in's jar. It does the game server's part with the server's
 * stand-in (stubs/): lays out a small farm in the world "default", loads the plug-in from its
 * manifest.json, and prints the farm before and after the number of seconds given as argument.
 */
public final class FarmExample {

    private static final String WHEAT = "Plant_Crop_Wheat_Block";
    private static final String CARROT = "Plant_Crop_Carrot_Block";
    private static final String[] NAMES = {
            "*" + WHEAT + "_State_Definitions_StageFinal", WHEAT,
            "*" + CARROT + "_State_Definitions_StageFinal", CARROT,
            "Soil_Dirt_Tilled", "Soil_Dirt"
    };
    /** One character a name above, in the same order. */
    private static final String SYMBOLS = "WwCc=.";

    public static void main(String[] args) throws Exception {
        int seconds = args.length > 0 ? Integer.parseInt(args[0]) : 65;
        for (String name : NAMES) BlockType.getAssetMap().register(name);
        World world = new World();
        Universe.get().getWorlds().put("default", world);
        world.getChunkStore().loadChunk(ChunkUtil.indexChunk(0, 0));
        world.getChunkStore().loadChunk(ChunkUtil.indexChunk(1, 0));

        // Soil lies at y 63 and crops stand on it at y 64.
        fill(world, 24, 39, 0, 8, NAMES[5]);
        fill(world, 25, 29, 1, 3, NAMES[4]);
        fill(world, 25, 29, 5, 7, NAMES[4]);
        // This wheat stands on plain ground, ringed by tilled soil that it must not spread onto.
        fill(world, 34, 36, 2, 2, NAMES[4]);
        fill(world, 35, 35, 1, 3, NAMES[4]);
        fill(world, 35, 35, 2, 2, NAMES[5]);
        // This carrot's only tilled neighbour lies across the chunk border, in chunk 1.
        fill(world, 31, 32, 6, 6, NAMES[4]);
        world.setBlock(27, 64, 2, NAMES[0]);
        world.setBlock(35, 64, 2, NAMES[0]);
        world.setBlock(27, 64, 6, NAMES[2]);
        world.setBlock(31, 64, 6, NAMES[2]);

        JavaPlugin plugin = PluginLoader.load();
        System.out.println("Farm at x 24 to 39 (| is the chunk border at x 32), z 0 to 8: W mature wheat,"
                + " w wheat, C mature carrot, c carrot, = tilled soil, . untilled ground");
        print(world, "Now:");
        Thread.sleep(seconds * 1000L);
        print(world, "After " + seconds + " seconds:");
        PluginLoader.shutdown(plugin);
    }

    private static void fill(World world, int fromX, int toX, int fromZ, int toZ, String soil) {
        for (int x = fromX; x <= toX; x++) {
            for (int z = fromZ; z <= toZ; z++) world.setBlock(x, 63, z, soil);
        }
    }

    /** Reads the farm on the world's own thread, where the plug-in places its blocks. */
    private static void print(World world, String title) throws Exception {
        String farm = CompletableFuture.supplyAsync(() -> {
            StringBuilder rows = new StringBuilder();
            for (int z = 0; z <= 8; z++) {
                for (int x = 24; x <= 39; x++) {
                    if (x == 32) rows.append('|');
                    int crop = world.getBlock(x, 64, z);
                    int block = crop != 0 ? crop : world.getBlock(x, 63, z);
                    for (int i = 0; i < NAMES.length; i++) {
                        if (BlockType.getAssetMap().getIndex(NAMES[i]) == block) rows.append(SYMBOLS.charAt(i));
                    }
                }
                rows.append('\n');
            }
            return rows.toString();
        }, world::execute).get();
        System.out.println(title + "\n" + farm);
    }
}
