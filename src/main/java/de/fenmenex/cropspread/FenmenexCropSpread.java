/*
 * Makes mature crops that stand on tilled soil periodically plant their block type into a
 * horizontally adjacent empty space that also sits on tilled soil. On start it loads a JSON
 * config, resolves asset names to numeric block ids, and schedules a repeating task that posts a
 * pass to each world's own executor. A pass snapshots the world's chunk indexes into a per-world
 * PassState and walks them in slices bounded by block and chunk budgets. Each slice reschedules
 * itself after a short delay until every chunk is visited, the per-cycle spread cap is reached or
 * an exception occurs. Shutdown sets a volatile flag that pending slices check, cancels the
 * repeating task and drops all pass state.
 */
package de.fenmenex.cropspread;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

public class FenmenexCropSpread extends JavaPlugin {

    private static final int SCAN_Y_MIN = 30;
    private static final int SCAN_Y_MAX = 200;
    /**
     * Integer division gives sections 0 to 6 (30 / 32 = 0, 200 / 32 = 6), covering y 0 to 223; the
     * per-block check in scanChunk then trims this to the exact 30 to 200 band.
     */
    private static final int SECTION_MIN = SCAN_Y_MIN / 32;
    private static final int SECTION_MAX = SCAN_Y_MAX / 32;

    public FenmenexCropSpread(@Nonnull JavaPluginInit init) {
        super(init);
    }

    /**
     * The four horizontal x,z offsets a crop may spread to; diagonal and vertical neighbours are
     * never considered.
     */
    private static final int[][] NEIGHBORS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    /**
     * Gson fills this through its no-arg constructor, so fields absent from the JSON keep these
     * defaults, while a "crops" object present in the file is used in place of the default map.
     */
    private static class CropSpreadConfig {
        int spreadIntervalSeconds = 60;
        int spreadChancePercent = 25;
        int maxSpreadsPerCycle = 50;
        Map<String, Boolean> crops = new LinkedHashMap<>();

        CropSpreadConfig() {
            for (String crop : new String[]{
                    "Plant_Crop_Wheat_Block",
                    "Plant_Crop_Corn_Block",
                    "Plant_Crop_Carrot_Block",
                    "Plant_Crop_Potato_Block",
                    "Plant_Crop_Tomato_Block",
                    "Plant_Crop_Onion_Block",
                    "Plant_Crop_Lettuce_Block",
                    "Plant_Crop_Cauliflower_Block",
                    "Plant_Crop_Aubergine_Block",
                    "Plant_Crop_Chilli_Block",
                    "Plant_Crop_Turnip_Block",
                    "Plant_Crop_Pumpkin_Block",
                    "Plant_Crop_Rice_Block",
                    "Plant_Crop_Cotton_Block",
                    "Plant_Crop_Berry_Block",
                    "Plant_Crop_Apple_Block"
            }) {
                // Every default crop starts enabled; the LinkedHashMap keeps this order when the
                // defaults are written out.
                crops.put(crop, true);
            }
        }
    }

    private CropSpreadConfig config = new CropSpreadConfig();

    /**
     * Maps a crop's final-stage block id back to the base block type name that placeBlock writes
     * at the target.
     */
    private final Int2ObjectOpenHashMap<String> cropNameByMatureId = new Int2ObjectOpenHashMap<>();
    private final IntOpenHashSet matureCropIds = new IntOpenHashSet();
    private final IntOpenHashSet farmlandIds = new IntOpenHashSet();
    private final IntOpenHashSet emptyBlockIds = new IntOpenHashSet();
    private final Random random = new Random();
    private ScheduledFuture<?> spreadTask;
    /**
     * Volatile because shutdown writes it on one thread while slices read it on world threads.
     */
    private volatile boolean shuttingDown = false;

    /**
     * 512 * 32 * 32 = 524288 blocks, the size of 16 full 32^3 sections; it is only checked between
     * chunks, so one chunk (up to seven sections) can push a slice past it.
     */
    private static final int SLICE_BLOCK_BUDGET = 512 * 32 * 32;
    private static final int SLICE_CHUNK_BUDGET = 2048;
    private static final long SLICE_DELAY_MS = 40;

    /**
     * Concurrent because world threads create entries while shutdown clears the map from another
     * thread.
     */
    private final ConcurrentHashMap<World, PassState> passes = new ConcurrentHashMap<>();

    /**
     * Progress of one world's pass: the chunk snapshot, the next index to visit, crops placed so
     * far, and whether slices are still pending.
     */
    private static final class PassState {
        long[] chunks;
        int cursor;
        int spreadCount;
        boolean running;
    }

    @Override
    protected void setup() {
    }

    @Override
    protected void start() {
        loadConfig();
        resolveBlockIds();

        // Never below 5 seconds; the first run comes one full interval after start.
        int intervalSeconds = Math.max(config.spreadIntervalSeconds, 5);
        spreadTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(
                () -> {
                    try {
                        // Each pass is posted to its world's executor so block reads and writes
                        // happen on that world's thread; exceptions are swallowed because a
                        // fixed-rate task that throws has its later runs suppressed.
                        Universe.get().getWorlds().forEach((key, world) -> world.execute(() -> {
                            try { startPass(world); } catch (Exception ignored) {}
                        }));
                    } catch (Exception ignored) {}
                },
                intervalSeconds, intervalSeconds, TimeUnit.SECONDS
        );
    }

    @Override
    protected void shutdown() {
        // Set before cancelling so slices already queued stop at their next check; cancel(false)
        // lets a tick in progress finish.
        shuttingDown = true;
        if (spreadTask != null) {
            spreadTask.cancel(false);
        }
        passes.clear();
    }

    private void resolveBlockIds() {
        resolveFarmlandIds();
        resolveEmptyBlockIds();

        for (var entry : config.crops.entrySet()) {
            // Disabled crops get no mature id, so they are never matched and never spread.
            if (!entry.getValue()) continue;
            resolveCropMatureId(entry.getKey());
        }
    }

    private void resolveFarmlandIds() {
        try {
            int id = BlockType.getAssetMap().getIndex("Soil_Dirt_Tilled");
            // getIndex yields Integer.MIN_VALUE for an unknown name, so missing assets are simply
            // left out.
            if (id != Integer.MIN_VALUE) farmlandIds.add(id);
        } catch (Exception ignored) {}

        // Each listed tilled-soil state that resolves also counts as farmland.
        for (String tilledState : new String[]{
                "*Soil_Dirt_Tilled_State_Definitions_Watered",
                "*Soil_Dirt_Tilled_State_Definitions_Fertilized",
                "*Soil_Dirt_Tilled_State_Definitions_Fertilized_Watered"
        }) {
            try {
                int id = BlockType.getAssetMap().getIndex(tilledState);
                if (id != Integer.MIN_VALUE) farmlandIds.add(id);
            } catch (Exception ignored) {}
        }
    }

    private void resolveEmptyBlockIds() {
        // id 0 counts as empty, alongside the named air assets
        emptyBlockIds.add(0);
        for (String name : new String[]{"Air", "Empty"}) {
            try {
                int id = BlockType.getAssetMap().getIndex(name);
                if (id != Integer.MIN_VALUE) emptyBlockIds.add(id);
            } catch (Exception ignored) {}
        }
    }

    private void resolveCropMatureId(String blockTypeName) {
        // For example "Plant_Crop_Wheat_Block" becomes
        // "*Plant_Crop_Wheat_Block_State_Definitions_StageFinal"; only that state's id counts as
        // mature.
        String matureName = "*" + blockTypeName + "_State_Definitions_StageFinal";
        try {
            int id = BlockType.getAssetMap().getIndex(matureName);
            if (id == Integer.MIN_VALUE) return;
            matureCropIds.add(id);
            cropNameByMatureId.put(id, blockTypeName);
        } catch (Exception ignored) {}
    }

    private void startPass(World world) {
        if (shuttingDown) return;
        // Without a mature crop id or a farmland id nothing could ever spread, so no pass starts.
        if (matureCropIds.isEmpty() || farmlandIds.isEmpty()) return;

        PassState state = passes.get(world);
        // A world whose previous pass still has slices pending skips this tick instead of starting
        // a second, overlapping pass.
        if (state != null && state.running) return;

        LongSet chunkIndexes = world.getChunkStore().getChunkIndexes();
        if (chunkIndexes.isEmpty()) return;

        if (state == null) {
            state = new PassState();
            passes.put(world, state);
        }
        // Snapshot of chunk indexes at pass start; chunks loaded later wait for the next pass, and
        // ones unloaded meanwhile yield a null reference in scanChunk.
        state.chunks = chunkIndexes.toLongArray();
        state.cursor = 0;
        state.spreadCount = 0;
        state.running = true;

        runSlice(world, state);
    }

    private void runSlice(World world, PassState state) {
        if (shuttingDown) {
            state.running = false;
            state.chunks = null;
            return;
        }
        try {
            ChunkStore chunkStore = world.getChunkStore();
            // Read on every slice, so the values in force when the slice runs apply.
            final int maxSpreads = config.maxSpreadsPerCycle;
            final int chancePercent = config.spreadChancePercent;

            int blocksScanned = 0;
            int chunksScanned = 0;

            while (state.cursor < state.chunks.length
                    && state.spreadCount < maxSpreads
                    && blocksScanned < SLICE_BLOCK_BUDGET
                    && chunksScanned < SLICE_CHUNK_BUDGET) {

                long chunkIndex = state.chunks[state.cursor++];
                chunksScanned++;
                blocksScanned += scanChunk(world, chunkStore, chunkIndex, state, maxSpreads, chancePercent);
            }

            // Clearing running lets the next tick start a fresh pass; nulling chunks releases the
            // snapshot array.
            if (state.cursor >= state.chunks.length || state.spreadCount >= maxSpreads) {
                state.running = false;
                state.chunks = null;
                return;
            }
        } catch (Exception e) {
            state.running = false;
            state.chunks = null;
            return;
        }

        try {
            // Waits 40 ms on the shared executor, then hops back onto the world thread; any
            // failure clears running so the world is not locked out of future passes.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(
                    () -> world.execute(() -> {
                        try { runSlice(world, state); } catch (Exception e) {
                            state.running = false;
                            state.chunks = null;
                        }
                    }),
                    SLICE_DELAY_MS, TimeUnit.MILLISECONDS
            );
        } catch (Exception e) {
            state.running = false;
            state.chunks = null;
        }
    }

    private int scanChunk(World world, ChunkStore chunkStore, long chunkIndex,
                          PassState state, int maxSpreads, int chancePercent) {
        Ref<ChunkStore> chunkRef = chunkStore.getChunkReference(chunkIndex);
        if (chunkRef == null) return 0;

        boolean hasCrop = false;
        // A chunk-level containment test skips chunks with no mature crop before any section is
        // read.
        for (int matureId : matureCropIds) {
            if (WorldBlocks.chunkContains(world, chunkRef, matureId)) { hasCrop = true; break; }
        }
        if (!hasCrop) return 0;

        int chunkX = ChunkUtil.xOfChunkIndex(chunkIndex);
        int chunkZ = ChunkUtil.zOfChunkIndex(chunkIndex);
        int baseX = ChunkUtil.minBlock(chunkX);
        int baseZ = ChunkUtil.minBlock(chunkZ);

        int blocksScanned = 0;

        for (int sectionIndex = SECTION_MIN;
             sectionIndex <= SECTION_MAX && sectionIndex < 10 && state.spreadCount < maxSpreads;
             sectionIndex++) {
            BlockSection section = WorldBlocks.sectionAtIndex(world, chunkRef, sectionIndex);
            if (section == null || section.isSolidAir()) continue;

            boolean hasMature = false;
            for (int matureId : matureCropIds) {
                if (section.contains(matureId)) { hasMature = true; break; }
            }
            if (!hasMature) continue;

            // Section 1, for example, spans world y 32 to 63.
            int baseY = sectionIndex * 32;
            for (int localIndex = 0; localIndex < 32 * 32 * 32 && state.spreadCount < maxSpreads; localIndex++) {
                blocksScanned++;
                int sectionBlock = section.get(localIndex);
                if (!matureCropIds.contains(sectionBlock)) continue;

                int localX = ChunkUtil.xFromIndex(localIndex);
                int localY = ChunkUtil.yFromIndex(localIndex);
                int localZ = ChunkUtil.zFromIndex(localIndex);

                int worldY = baseY + localY;
                // In section 0, spanning y 0 to 31, only y 30 and 31 pass this check.
                if (worldY < SCAN_Y_MIN || worldY > SCAN_Y_MAX) continue;

                int worldX = baseX + localX;
                int worldZ = baseZ + localZ;
                // The mature crop itself must sit on farmland before it may spread.
                if (!isFarmland(chunkStore, worldX, worldY - 1, worldZ)) continue;
                // nextInt(100) yields 0 to 99, so a chance of 25 passes for 0 to 24, a quarter of
                // rolls; 100 always passes.
                if (random.nextInt(100) >= chancePercent) continue;

                // A target must be empty at the crop's height and have farmland directly beneath
                // it.
                List<int[]> candidates = new ArrayList<>(4);
                for (int[] d : NEIGHBORS) {
                    int tx = worldX + d[0];
                    int tz = worldZ + d[1];
                    if (isEmpty(chunkStore, tx, worldY, tz)
                            && isFarmland(chunkStore, tx, worldY - 1, tz)) {
                        candidates.add(new int[]{tx, tz});
                    }
                }
                if (candidates.isEmpty()) continue;

                // Picked uniformly among the valid neighbours, so a crop with two free sides uses
                // each half the time.
                int[] target = candidates.get(random.nextInt(candidates.size()));
                String cropBlockName = cropNameByMatureId.get(sectionBlock);
                if (cropBlockName == null) continue;
                // Only a placement that succeeds counts toward the per-cycle cap.
                if (placeBlock(world, target[0], worldY, target[1], cropBlockName)) {
                    state.spreadCount++;
                }
            }
        }

        return blocksScanned;
    }

    /**
     * Returns false when the target's chunk has no reference or any lookup throws, so spreading
     * never reaches into such a chunk.
     */
    private boolean isFarmland(ChunkStore chunkStore, int x, int y, int z) {
        try {
            Ref<ChunkStore> ref = chunkStore.getChunkReference(
                    ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(z)));
            if (ref == null) return false;
            return farmlandIds.contains(WorldBlocks.getBlock(chunkStore.getWorld(), x, y, z));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same lookup as isFarmland, but tested against the empty ids: 0 plus the resolved Air and
     * Empty assets.
     */
    private boolean isEmpty(ChunkStore chunkStore, int x, int y, int z) {
        try {
            Ref<ChunkStore> ref = chunkStore.getChunkReference(
                    ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(z)));
            if (ref == null) return false;
            return emptyBlockIds.contains(WorldBlocks.getBlock(chunkStore.getWorld(), x, y, z));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks that the target chunk is loaded, then returns setBlock's own result; exceptions count
     * as a failed placement.
     */
    private boolean placeBlock(World world, int x, int y, int z, String blockTypeName) {
        try {
            long chunkIndex = ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(z));
            if (WorldBlocks.getChunkIfLoaded(world, chunkIndex) == null) return false;
            return WorldBlocks.setBlock(world, x, y, z, blockTypeName);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Pretty printing keeps the written default config readable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private void loadConfig() {
        // Resolved relative to the server's working directory.
        File configDir = new File("plugins/FenmenexCropSpread");
        configDir.mkdirs();
        File configFile = new File(configDir, "config.json");
        try {
            // An existing file is read; when the file is missing, the defaults are written out
            // instead and stay in force.
            if (configFile.exists()) {
                try (Reader reader = new FileReader(configFile)) {
                    CropSpreadConfig loaded = GSON.fromJson(reader, CropSpreadConfig.class);
                    // Gson returns null for an empty file, so the defaults are kept in that case.
                    if (loaded != null) {
                        config = loaded;
                    }
                }
            } else {
                try (Writer writer = new FileWriter(configFile)) {
                    GSON.toJson(config, writer);
                }
            }
        } catch (IOException | JsonParseException ignored) {
            // A file that cannot be read or parsed, such as one with a typo, leaves the defaults in
            // force, so the plug-in still starts.
        }
        // Clamping runs on both paths, so a file value of 0 percent becomes 1 and 150 becomes 100.
        if (config.spreadIntervalSeconds < 5) config.spreadIntervalSeconds = 5;
        if (config.spreadChancePercent < 1) config.spreadChancePercent = 1;
        if (config.spreadChancePercent > 100) config.spreadChancePercent = 100;
        if (config.maxSpreadsPerCycle < 1) config.maxSpreadsPerCycle = 1;
    }
}
