/*
 * Adds job-level requirement lines to item tooltips on the client, drawn from restriction JSON
 * files in the current singleplayer world's datapacks. Each tooltip event first triggers a
 * throttled rescan, which reads folder and zip packs into a fresh map of item id to requirements
 * and then swaps it into the shared map that tooltips read. Each requirement is drawn as one line
 * that compares the player's job level, read by reflection from the player object, with the
 * required level. When no singleplayer server is running, the map is emptied and no lines are
 * added.
 */
package pl.zalvetro;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(value = ZalveTro.MOD_ID, dist = Dist.CLIENT)
public final class ZalveTro {
    public static final String MOD_ID = "zalvetro";
    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * Tooltip events fire often, so scans happen at most once per two seconds.
     */
    private static final long RESCAN_INTERVAL_MS = 2_000L;
    /**
     * Static and set on the first reflection failure, so the warning is logged once per game run.
     */
    private static boolean jobsPlusAccessWarningLogged;

    /**
     * Rebuilt as a whole by each scan and read on every tooltip; each list is deduplicated and
     * sorted by mergeRequirements.
     */
    private final Map<ResourceLocation, List<Requirement>> requirements = new ConcurrentHashMap<>();
    /**
     * Starts at zero, so the first tooltip always triggers a scan.
     */
    private volatile long lastScanTime;
    /**
     * Used only to notice leaving a world, so the map is cleared once rather than on every
     * tooltip.
     */
    private volatile Path lastWorldRoot;

    /**
     * The tooltip handler goes on the NeoForge game bus; the mod bus parameter is not used for it.
     */
    public ZalveTro(IEventBus modBus) {
        NeoForge.EVENT_BUS.addListener(this::onItemTooltip);
    }

    private void onItemTooltip(ItemTooltipEvent event) {
        // Refreshing before the lookup lets a newly added pack show up within the rescan interval.
        refreshIfNeeded();
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem());
        List<Requirement> itemRequirements = requirements.get(itemId);
        if (itemRequirements == null || itemRequirements.isEmpty()) {
            return;
        }

        // A blank line separates the requirement block from the item's own tooltip lines.
        event.getToolTip().add(Component.empty());
        event.getToolTip().add(Component.translatable("tooltip." + MOD_ID + ".header").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        for (Requirement requirement : itemRequirements) {
            int currentLevel = getCurrentJobLevel(requirement.job());
            // For example, current level 3 against required 5 gives a red "✘ … 3 / 5" line; level
            // 5 or more gives a green tick.
            boolean satisfied = currentLevel >= requirement.requiredLevel();
            MutableComponent line = Component.literal(satisfied ? "✔ " : "✘ ")
                    .append(Component.translatable(requirement.actionKey()))
                    .append(Component.literal(": "))
                    .append(jobName(requirement.job()))
                    .append(Component.literal(" " + currentLevel + " / " + requirement.requiredLevel()))
                    .withStyle(satisfied ? ChatFormatting.GREEN : ChatFormatting.RED);
            event.getToolTip().add(line);
        }
    }

    private void refreshIfNeeded() {
        long now = System.currentTimeMillis();
        // Example: with a scan at 10000 ms, a tooltip at 11500 ms returns here and keeps the
        // current map.
        if (now - lastScanTime < RESCAN_INTERVAL_MS) {
            return;
        }
        // The time is stored before scanning, so a slow or failing scan is not repeated on every
        // tooltip within the interval.
        lastScanTime = now;

        IntegratedServer singleplayerServer = Minecraft.getInstance().getSingleplayerServer();
        if (singleplayerServer == null) {
            // Clearing only on the change from world to no world avoids touching the map on every
            // later tooltip.
            if (lastWorldRoot != null) {
                lastWorldRoot = null;
                requirements.clear();
            }
            return;
        }

        // Datapacks are read from the world folder, not the game folder.
        Path worldRoot = singleplayerServer.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        lastWorldRoot = worldRoot;
        scanDatapacks(worldRoot.resolve("datapacks"));
    }

    private void scanDatapacks(Path datapacksDirectory) {
        // Results gather in a local map, so the shared map is only replaced after every pack has
        // been read.
        Map<ResourceLocation, List<Requirement>> found = new LinkedHashMap<>();
        if (!Files.isDirectory(datapacksDirectory)) {
            // A world with no datapacks folder has no restrictions, so old entries are dropped.
            requirements.clear();
            return;
        }

        try (Stream<Path> entries = Files.list(datapacksDirectory)) {
            // Sorting by lower-cased name gives a fixed read order no matter how the file system
            // lists entries.
            entries.sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT))).forEach(path -> {
                try {
                    if (Files.isDirectory(path)) {
                        scanFolderPack(path, found);
                    } else if (path.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".zip")) {
                        scanZipPack(path, found);
                    }
                } catch (Exception exception) {
                    LOGGER.warn("Nie udało się odczytać datapacka {}", path, exception);
                }
            });
        } catch (IOException exception) {
            LOGGER.warn("Nie udało się przeskanować folderu datapacków {}", datapacksDirectory, exception);
        }

        found.replaceAll((id, list) -> mergeRequirements(list));
        requirements.clear();
        requirements.putAll(found);
    }

    private void scanFolderPack(Path packRoot, Map<ResourceLocation, List<Requirement>> target) throws IOException {
        Path data = packRoot.resolve("data");
        if (!Files.isDirectory(data)) {
            return;
        }

        Files.walkFileTree(data, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                // Backslashes are turned into slashes so the path test matches on Windows too.
                String normalized = file.toString().replace('\\', '/');
                // Matches restriction files under any namespace, including nested subfolders below
                // restrictions.
                if (normalized.contains("/itemrestrictions/restrictions/") && normalized.endsWith(".json")) {
                    try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                        parseRestriction(reader, target);
                    } catch (Exception exception) {
                        LOGGER.warn("Niepoprawna restrykcja {}", file, exception);
                    }
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private void scanZipPack(Path zipPath, Map<ResourceLocation, List<Requirement>> target) throws IOException {
        try (ZipFile zip = new ZipFile(zipPath.toFile())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Zip entry names always use forward slashes and must sit under the top-level data
                // folder.
                if (entry.isDirectory() || !name.startsWith("data/") || !name.contains("/itemrestrictions/restrictions/") || !name.endsWith(".json")) {
                    continue;
                }
                try (InputStream stream = zip.getInputStream(entry); Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                    parseRestriction(reader, target);
                } catch (Exception exception) {
                    LOGGER.warn("Niepoprawna restrykcja {} w {}", name, zipPath, exception);
                }
            }
        }
    }

    private void parseRestriction(Reader reader, Map<ResourceLocation, List<Requirement>> target) {
        JsonElement rootElement = JsonParser.parseReader(reader);
        if (!rootElement.isJsonObject()) {
            return;
        }
        JsonObject root = rootElement.getAsJsonObject();
        Set<ResourceLocation> itemIds = findItems(root);
        if (itemIds.isEmpty()) {
            return;
        }

        // A missing or non-array types entry becomes empty, which actionKeys turns into the
        // default "use" action.
        JsonArray types = root.has("types") && root.get("types").isJsonArray() ? root.getAsJsonArray("types") : new JsonArray();
        if (!root.has("conditions") || !root.get("conditions").isJsonArray()) {
            return;
        }
        for (JsonElement conditionElement : root.getAsJsonArray("conditions")) {
            if (!conditionElement.isJsonObject()) {
                continue;
            }
            JsonObject condition = conditionElement.getAsJsonObject();
            // Only job-level conditions become requirements; item conditions are read only by
            // findItems.
            if (!"jobsplus:job_level".equals(getString(condition, "type"))) {
                continue;
            }
            String job = getString(condition, "job");
            // A non-numeric level throws, and parseRestriction stops for the rest of the file.
            int level = condition.has("level") ? condition.get("level").getAsInt() : 0;
            // A missing inverted flag counts as true, and only inverted conditions are kept;
            // {"level":10,"inverted":false} is skipped.
            boolean inverted = !condition.has("inverted") || condition.get("inverted").getAsBoolean();
            if (job == null || level <= 0 || !inverted) {
                continue;
            }
            ResourceLocation jobId = ResourceLocation.tryParse(job);
            if (jobId == null) {
                continue;
            }
            // Every item id is paired with every action key, so two items and two actions give
            // four requirements for this condition.
            Set<String> actionKeys = actionKeys(types);
            for (ResourceLocation itemId : itemIds) {
                for (String actionKey : actionKeys) {
                    target.computeIfAbsent(itemId, ignored -> new ArrayList<>()).add(new Requirement(actionKey, jobId, level));
                }
            }
        }
    }

    /**
     * Item ids come from the icon, the items array and any arc:item conditions; the linked set
     * drops duplicates and keeps first-seen order.
     */
    private static Set<ResourceLocation> findItems(JsonObject root) {
        Set<ResourceLocation> ids = new LinkedHashSet<>();
        readItemObject(root.get("icon"), ids);
        if (root.has("items") && root.get("items").isJsonArray()) {
            for (JsonElement element : root.getAsJsonArray("items")) {
                if (element.isJsonPrimitive()) {
                    addId(element.getAsString(), ids);
                } else {
                    readItemObject(element, ids);
                }
            }
        }
        if (root.has("conditions") && root.get("conditions").isJsonArray()) {
            for (JsonElement conditionElement : root.getAsJsonArray("conditions")) {
                if (!conditionElement.isJsonObject()) {
                    continue;
                }
                JsonObject condition = conditionElement.getAsJsonObject();
                if ("arc:item".equals(getString(condition, "type"))) {
                    readItemObject(condition.get("item"), ids);
                }
            }
        }
        return ids;
    }

    /**
     * An item may be a plain id string or an object holding the id under "id".
     */
    private static void readItemObject(JsonElement element, Set<ResourceLocation> ids) {
        if (element == null) {
            return;
        }
        if (element.isJsonPrimitive()) {
            addId(element.getAsString(), ids);
        } else if (element.isJsonObject()) {
            addId(getString(element.getAsJsonObject(), "id"), ids);
        }
    }

    private static void addId(String text, Set<ResourceLocation> ids) {
        if (text == null) {
            return;
        }
        // Text that is not a valid resource location is dropped; an id without a namespace gets
        // the minecraft namespace.
        ResourceLocation id = ResourceLocation.tryParse(text);
        if (id != null) {
            ids.add(id);
        }
    }

    /**
     * Several restriction type names map to the same tooltip action, and unknown names are
     * ignored.
     */
    private static Set<String> actionKeys(JsonArray types) {
        Set<String> keys = new LinkedHashSet<>();
        for (JsonElement element : types) {
            if (!element.isJsonPrimitive()) {
                continue;
            }
            switch (element.getAsString()) {
                case "craft" -> keys.add("tooltip." + MOD_ID + ".action.craft");
                case "enchant" -> keys.add("tooltip." + MOD_ID + ".action.enchant");
                case "repair" -> keys.add("tooltip." + MOD_ID + ".action.repair");
                case "equip", "armor" -> keys.add("tooltip." + MOD_ID + ".action.equip");
                case "use", "use_item", "item_break_block", "hurt_entity" -> keys.add("tooltip." + MOD_ID + ".action.use");
                default -> {
                }
            }
        }
        // Example: types ["teleport"] matches nothing, so the requirement is shown as "use".
        if (keys.isEmpty()) {
            keys.add("tooltip." + MOD_ID + ".action.use");
        }
        return keys;
    }

    /**
     * Record equality covers all three fields, so only exact duplicates are removed; the same
     * item, action and job at levels 5 and 10 stays as two lines, sorted by action key, then job,
     * then level.
     */
    private static List<Requirement> mergeRequirements(List<Requirement> input) {
        return input.stream()
                .distinct()
                .sorted(Comparator.comparing(Requirement::actionKey)
                        .thenComparing(Requirement::job)
                        .thenComparingInt(Requirement::requiredLevel))
                .toList();
    }

    private static Component jobName(ResourceLocation jobId) {
        // Only the path of the job id is used, so jobs with the same path in different namespaces
        // share a name.
        String translationKey = "tooltip." + MOD_ID + ".job." + jobId.getPath();
        if (I18n.exists(translationKey)) {
            return Component.translatable(translationKey);
        }
        // Without a translation the path is prettified: "mining_expert" becomes "Mining expert".
        return Component.literal(capitalize(jobId.getPath().replace('_', ' ')));
    }

    // Reads the player's job level from Jobs+ through reflection.
    private static int getCurrentJobLevel(ResourceLocation requiredJob) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return 0;
        }

        try {
            // Methods are looked up by name on each call, and getMethod finds only public methods.
            Object jobsValue = player.getClass().getMethod("jobsplus$getJobs").invoke(player);
            // A result that is not iterable counts as no jobs.
            if (!(jobsValue instanceof Iterable<?> jobs)) {
                return 0;
            }
            for (Object job : jobs) {
                Object jobInstance = job.getClass().getMethod("getJobInstance").invoke(job);
                Object location = jobInstance.getClass().getMethod("getLocation").invoke(jobInstance);
                // A job matches only when its location equals the required id.
                if (requiredJob.equals(location)) {
                    Object level = job.getClass().getMethod("getLevel").invoke(job);
                    return level instanceof Number number ? number.intValue() : 0;
                }
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
            if (!jobsPlusAccessWarningLogged) {
                jobsPlusAccessWarningLogged = true;
                LOGGER.warn("Nie udało się odczytać poziomów profesji gracza z Jobs+", exception);
            }
        }
        // No player, no matching job or a caught failure all give zero, and since stored required
        // levels are above zero, such a line always shows as unmet.
        return 0;
    }

    private static String capitalize(String text) {
        // Returning blank text unchanged keeps charAt from failing on an empty string.
        if (text.isBlank()) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    private static String getString(JsonObject object, String key) {
        // Returns null for a missing key or a non-primitive value; numbers and booleans come back
        // as their text.
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : null;
    }

    private record Requirement(String actionKey, ResourceLocation job, int requiredLevel) {
    }
}
