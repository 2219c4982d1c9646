/*
 * Drives the crop-spread plug-in end to end against an in-memory world. Each test deletes the
 * config file and puts a fresh "default" world in the universe, lays out soil and mature crops,
 * then writes a config and loads the plug-in through PluginLoader, which reads manifest.json. It
 * then sleeps past one timer pass and reads blocks back on the world's thread. All block ids come
 * from the shared asset map, filled once before any test. @AfterEach shuts the plug-in down so
 * that a later pass cannot write into the next test's world.
 */
package de.fenmenex.cropspread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginLoader;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the plug-in as the server does: through the loader and the real timer, whose shortest
 * interval is 5 seconds, so each test waits for one pass.
 */
class FenmenexCropSpreadTest {

    private static final String WHEAT = "Plant_Crop_Wheat_Block";
    private static final String CARROT = "Plant_Crop_Carrot_Block";
    private static final String CORN = "Plant_Crop_Corn_Block";
    private static final String TILLED = "Soil_Dirt_Tilled";
    private static final String WATERED = "*Soil_Dirt_Tilled_State_Definitions_Watered";
    private static final String DIRT = "Soil_Dirt";
    private static final String STONE = "Rock_Stone";

    /**
     * A relative path, so it resolves against the working directory; the first test expects the
     * plug-in to create the file here on load.
     */
    private final File configFile = new File("plugins/FenmenexCropSpread/config.json");
    private World world;
    private JavaPlugin plugin;

    @BeforeAll
    static void registerBlockTypes() {
        // The asset map is static and numbers names from 1 in registration order, so every name
        // here gets a distinct non-zero id, apart from the empty block 0.
        for (String name : new String[]{TILLED, WATERED, DIRT, STONE}) {
            BlockType.getAssetMap().register(name);
        }
        for (String crop : new String[]{WHEAT, CARROT, CORN}) {
            BlockType.getAssetMap().register(crop);
            BlockType.getAssetMap().register(mature(crop));
        }
    }

    @BeforeEach
    void newWorld() {
        // Without a file, load writes the defaults. A new World has no chunks loaded, so each test
        // loads the chunks it needs.
        configFile.delete();
        world = new World();
        // Clears the previous test's world so that only this one is found under "default".
        Universe.get().getWorlds().clear();
        Universe.get().getWorlds().put("default", world);
    }

    @AfterEach
    void shutDown() {
        // The clamping test shuts down itself and sets plugin to null, so it is not shut down
        // twice.
        if (plugin != null) PluginLoader.shutdown(plugin);
    }

    @Test
    void firstStartWritesTheDefaultsAndNeverRewritesAFile() throws Exception {
        plugin = PluginLoader.load();
        JsonObject written = JsonParser.parseString(Files.readString(configFile.toPath())).getAsJsonObject();
        assertEquals(60, written.get("spreadIntervalSeconds").getAsInt());
        assertEquals(25, written.get("spreadChancePercent").getAsInt());
        assertEquals(50, written.get("maxSpreadsPerCycle").getAsInt());
        JsonObject crops = written.getAsJsonObject("crops");
        assertEquals(16, crops.size());
        assertTrue(crops.entrySet().stream().allMatch(crop -> crop.getValue().getAsBoolean()));

        // The second file is malformed, which must neither stop the start nor get it rewritten.
        for (String edited : new String[]{"{\"spreadChancePercent\": 0}", "{\"spreadChancePercent\": 0 \"a\": 1}"}) {
            PluginLoader.shutdown(plugin);
            // The file is compared exactly after the restart, so any rewrite, even a change of
            // formatting, fails the test.
            Files.writeString(configFile.toPath(), edited);
            plugin = PluginLoader.load();
            assertEquals(edited, Files.readString(configFile.toPath()));
        }
    }

    @Test
    void aMatureCropSpreadsOntoOneEmptyTilledNeighbour() throws Exception {
        world.getChunkStore().loadChunk(ChunkUtil.indexChunk(0, 0));
        // A 3x3 patch of tilled soil centred under the crop, so all four neighbours qualify.
        for (int x = 4; x <= 6; x++) {
            for (int z = 4; z <= 6; z++) world.setBlock(x, 63, z, TILLED);
        }
        crop(5, 64, 5, TILLED, WHEAT);
        start("{\"spreadIntervalSeconds\": 5, \"spreadChancePercent\": 100}");

        // With a 5-second interval, 6.5 seconds covers one pass. At 100 percent chance, all four
        // sides qualify, yet exactly one turns to wheat.
        Thread.sleep(6500);
        int spread = 0;
        for (int[] side : new int[][]{{4, 5}, {6, 5}, {5, 4}, {5, 6}}) {
            if (block(side[0], 64, side[1]) == id(WHEAT)) spread++;
        }
        assertEquals(1, spread);
    }

    @Test
    void spreadingFollowsTheSoilHeightCropListAndChunkRules() throws Exception {
        // Chunks 0 to 20 along x are loaded, and chunk -1 is not.
        for (int chunkX = 0; chunkX <= 20; chunkX++) world.getChunkStore().loadChunk(ChunkUtil.indexChunk(chunkX, 0));
        // Each of these has a neighbour that would qualify but for the rule named.
        crop(2, 64, 2, DIRT, WHEAT);
        // The neighbour is tilled, but the crop itself stands on plain dirt.
        world.setBlock(3, 63, 2, TILLED);
        crop(2, 64, 6, TILLED, WHEAT);
        world.setBlock(3, 63, 6, TILLED);
        // Stone fills the east neighbour's crop space, and the west neighbour's soil is untilled.
        world.setBlock(3, 64, 6, STONE);
        world.setBlock(1, 63, 6, DIRT);
        // The test expects no spread at either height, in section 0 or in section 6.
        for (int y : new int[]{25, 210}) {
            crop(2, y, 10, TILLED, WHEAT);
            world.setBlock(3, y - 1, 10, TILLED);
        }
        crop(2, 64, 14, TILLED, CARROT);
        world.setBlock(3, 63, 14, TILLED);
        // Corn is left out of the crops map written below, and the test expects it not to spread.
        crop(2, 64, 18, TILLED, CORN);
        world.setBlock(3, 63, 18, TILLED);
        // Its only tilled ground would be at x -1, which floors to chunk -1.
        crop(0, 64, 22, TILLED, WHEAT);
        // These spread: across a chunk border, and from watered soil in enough chunks that the
        // pass needs more than one slice.
        crop(31, 64, 24, TILLED, WHEAT);
        // x 31 lies in chunk 0 and x 32 in chunk 1 (32 >> 5 = 1).
        world.setBlock(32, 63, 24, TILLED);
        for (int chunkX = 2; chunkX <= 20; chunkX++) {
            // For chunk 2 the crop is at x 69 and its target at x 70, both in chunk 2. That gives
            // 19 such crops.
            crop(chunkX * 32 + 5, 64, 5, WATERED, WHEAT);
            world.setBlock(chunkX * 32 + 6, 63, 5, TILLED);
        }
        start("{\"spreadIntervalSeconds\": 5, \"spreadChancePercent\": 100, \"crops\": {\""
                + WHEAT + "\": true, \"" + CARROT + "\": false}}");

        Thread.sleep(6500);
        assertEquals(0, block(3, 64, 2));
        assertEquals(id(STONE), block(3, 64, 6));
        assertEquals(0, block(1, 64, 6));
        assertEquals(0, block(3, 25, 10));
        assertEquals(0, block(3, 210, 10));
        assertEquals(0, block(3, 64, 14));
        assertEquals(0, block(3, 64, 18));
        assertNull(world.getChunkIfLoaded(ChunkUtil.indexChunk(-1, 0)));
        assertEquals(id(WHEAT), block(32, 64, 24));
        for (int chunkX = 2; chunkX <= 20; chunkX++) assertEquals(id(WHEAT), block(chunkX * 32 + 6, 64, 5));
    }

    @Test
    void clampsTheIntervalAndCapAndSpreadsNothingAfterShutdown() throws Exception {
        world.getChunkStore().loadChunk(ChunkUtil.indexChunk(0, 0));
        for (int z : new int[]{2, 6}) {
            crop(2, 64, z, TILLED, WHEAT);
            world.setBlock(3, 63, z, TILLED);
        }
        // The test expects an interval of 1 to act as 5 seconds and a cap of 0 to still allow one
        // spread.
        start("{\"spreadIntervalSeconds\": 1, \"spreadChancePercent\": 100, \"maxSpreadsPerCycle\": 0}");

        // Three seconds is before the 5-second minimum, so nothing has spread yet.
        Thread.sleep(3000);
        assertEquals(0, spreads());
        // At 6.5 seconds one pass has run, and only one of the two crops has spread.
        Thread.sleep(3500);
        assertEquals(1, spreads());
        PluginLoader.shutdown(plugin);
        plugin = null;
        // A full minimum interval passes with no new spread once the plug-in is shut down.
        Thread.sleep(5000);
        assertEquals(1, spreads());
    }

    private int spreads() throws Exception {
        return (block(3, 64, 2) == id(WHEAT) ? 1 : 0) + (block(3, 64, 6) == id(WHEAT) ? 1 : 0);
    }

    private void start(String config) throws Exception {
        // The folder may not exist, because setup only deletes the file.
        configFile.getParentFile().mkdirs();
        Files.writeString(configFile.toPath(), config);
        plugin = PluginLoader.load();
    }

    private void crop(int x, int y, int z, String soil, String crop) {
        world.setBlock(x, y - 1, z, soil);
        world.setBlock(x, y, z, mature(crop));
    }

    /** Reads on the world's own thread, which is the one that places blocks. */
    private int block(int x, int y, int z) throws Exception {
        // get blocks the test until the read task has run on the world's single thread.
        return CompletableFuture.supplyAsync(() -> world.getBlock(x, y, z), world::execute).get();
    }

    private static int id(String name) {
        // A name that is not registered gives Integer.MIN_VALUE.
        return BlockType.getAssetMap().getIndex(name);
    }

    private static String mature(String crop) {
        return "*" + crop + "_State_Definitions_StageFinal";
    }
}
