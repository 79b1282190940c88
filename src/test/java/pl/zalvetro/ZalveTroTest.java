/*
 * Checks which job requirements the mod adds to item tooltips. Each test writes restriction JSON
 * into the datapacks folder of a temporary world, as folder packs or a zip, then hovers items
 * through the example client. Each tooltip line comes back as its format set, a space and its
 * text. The player set up before each test has miner at 5 and a stone_mason job in the other
 * namespace at 20.
 */
package pl.zalvetro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.ExampleClient;
import jobsplus.JobsPlayer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;

// Each test starts the mod anew on a fresh game bus, as the example client does, so no test sees
// another test's mod instance or its cached packs.
final class ZalveTroTest {
    /**
     * This is the full tooltip for one met requirement of miner 5 on Craft: a blank first line,
     * the gold bold header, then the green line. Tests whose only requirement is that one share
     * it.
     */
    private static final List<String> MINER_CRAFT = List.of("[] ", "[GOLD, BOLD] Job requirements", "[GREEN] ✔ Craft: Miner 5 / 5");

    /**
     * JUnit gives each test a new empty folder, so no test sees the packs written by another.
     */
    @TempDir
    Path world;

    @BeforeEach
    void startOnWorld() throws IOException {
        // Starting the mod also reloads the English language file, which undoes the language set
        // in jobNameComesFromTheLanguageWhereItHasOne.
        ExampleClient.startMod();
        // Another namespace's stone_mason doesn't count for jobsplus:stone_mason.
        ExampleClient.openWorld(world, new JobsPlayer(List.of(
                new JobsPlayer.Job(ResourceLocation.tryParse("jobsplus:miner"), 5),
                new JobsPlayer.Job(ResourceLocation.tryParse("other:stone_mason"), 20))));
    }

    @Test
    void folderPackShowsMetRequirementsGreenAndUnmetRed() throws IOException {
        restriction("pack", "pickaxe", "{'icon': 'minecraft:diamond_pickaxe', 'types': ['craft'], 'conditions': ["
                + job("jobsplus:miner", 5) + ", " + job("jobsplus:stone_mason", 10) + "]}");

        // Miner is met at 5 / 5, so the line is green. The player's other:stone_mason counts as
        // level 0 for jobsplus:stone_mason, so that line is red at 0 / 10. The shown name Stone
        // mason is built from the path.
        assertEquals(List.of("[] ", "[GOLD, BOLD] Job requirements", "[GREEN] ✔ Craft: Miner 5 / 5", "[RED] ✘ Craft: Stone mason 0 / 10"),
                ExampleClient.hover("minecraft:diamond_pickaxe"));
        // An item with no restriction gets no lines at all, not even the header.
        assertEquals(List.of(), ExampleClient.hover("minecraft:stick"));
    }

    @Test
    void zipPackCountsOnlyRestrictionsUnderData() throws IOException {
        Files.createDirectories(world.resolve("datapacks"));
        // The upper-case .ZIP extension is still expected to be read as a pack.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(world.resolve("datapacks/Pack.ZIP")))) {
            zipEntry(zip, "data/test/itemrestrictions/restrictions/a.json", minerCraft("minecraft:stone"));
            // b.json sits outside data/, so dirt is expected to get nothing.
            zipEntry(zip, "extra/test/itemrestrictions/restrictions/b.json", minerCraft("minecraft:dirt"));
            // c.json is under data/ but not under itemrestrictions/restrictions, so sand gets
            // nothing.
            zipEntry(zip, "data/test/recipes/c.json", minerCraft("minecraft:sand"));
            // This broken entry is in the same zip as a.json, and stone is still expected to show
            // a.json's requirement.
            zipEntry(zip, "data/test/itemrestrictions/restrictions/broken.json", "{'items': [");
        }

        assertEquals(MINER_CRAFT, ExampleClient.hover("minecraft:stone"));
        assertEquals(List.of(), ExampleClient.hover("minecraft:dirt"));
        assertEquals(List.of(), ExampleClient.hover("minecraft:sand"));
    }

    @Test
    void itemsComeFromIconItemsAndArcItemConditions() throws IOException {
        // Four item sources are used: the icon given as an object, a bare 'bread' that gets the
        // minecraft namespace, an object with an id, and the item of an arc:item condition. Each
        // one is expected to carry the miner requirement.
        restriction("pack", "items", "{'icon': {'id': 'minecraft:apple'}, 'items': ['bread', {'id': 'minecraft:cake'}], 'types': ['craft'],"
                + " 'conditions': [{'type': 'arc:item', 'item': 'minecraft:egg'}, " + job("jobsplus:miner", 5) + "]}");

        for (String item : List.of("minecraft:apple", "minecraft:bread", "minecraft:cake", "minecraft:egg")) {
            // The item id is passed as the assertion message, so a failure names the item.
            assertEquals(MINER_CRAFT, ExampleClient.hover(item), item);
        }
    }

    @Test
    void typesMapToActionsAndUnknownOrMissingTypesMeanUse() throws IOException {
        restriction("pack", "all", "{'items': ['minecraft:bow'], 'types': ['use_item', 'armor', 'repair', 'enchant', 'craft', 'bogus'], 'conditions': ["
                + job("jobsplus:miner", 5) + "]}");
        restriction("pack", "unknown", "{'items': ['minecraft:shield'], 'types': ['bogus'], 'conditions': [" + job("jobsplus:miner", 5) + "]}");
        restriction("pack", "none", "{'items': ['minecraft:torch'], 'conditions': [" + job("jobsplus:miner", 5) + "]}");

        // The lines come out in action order Craft, Enchant, Equip, Repair, Use, not in the order
        // given under types. use_item shows as Use and armor shows as Equip.
        assertEquals(List.of("[] ", "[GOLD, BOLD] Job requirements", "[GREEN] ✔ Craft: Miner 5 / 5", "[GREEN] ✔ Enchant: Miner 5 / 5",
                "[GREEN] ✔ Equip: Miner 5 / 5", "[GREEN] ✔ Repair: Miner 5 / 5", "[GREEN] ✔ Use: Miner 5 / 5"), ExampleClient.hover("minecraft:bow"));
        List<String> use = List.of("[] ", "[GOLD, BOLD] Job requirements", "[GREEN] ✔ Use: Miner 5 / 5");
        assertEquals(use, ExampleClient.hover("minecraft:shield"));
        assertEquals(use, ExampleClient.hover("minecraft:torch"));
    }

    @Test
    void onlyPositiveJobLevelConditionsNotInvertedFalseCount() throws IOException {
        // A level of 0, a missing level, an id that fails to parse and a type other than
        // jobsplus:job_level each give no line here.
        restriction("pack", "conditions", "{'items': ['minecraft:anvil'], 'types': ['craft'], 'conditions': ["
                + "{'type': 'jobsplus:job_level', 'job': 'jobsplus:miner', 'level': 5, 'inverted': true}, "
                + "{'type': 'jobsplus:job_level', 'job': 'jobsplus:farmer', 'level': 2, 'inverted': false}, "
                + "{'type': 'jobsplus:job_level', 'job': 'jobsplus:hunter'}, " + job("jobsplus:builder", 0) + ", "
                + job("Not A Job!", 3) + ", {'type': 'other:level', 'job': 'jobsplus:digger', 'level': 4}]}");

        assertEquals(MINER_CRAFT, ExampleClient.hover("minecraft:anvil"));
    }

    @Test
    void sameRequirementFromTwoPacksShowsOnceSortedByActionJobAndLevel() throws IOException {
        restriction("b_pack", "one", "{'items': ['minecraft:hoe'], 'types': ['use', 'craft'], 'conditions': [" + job("jobsplus:miner", 5) + "]}");
        restriction("A_pack", "two", "{'items': ['minecraft:hoe'], 'types': ['craft'], 'conditions': [" + job("jobsplus:miner", 5) + ", "
                + job("jobsplus:miner", 3) + ", " + job("jobsplus:builder", 4) + "]}");

        // The order is by action, then job, then level. Builder comes before Miner, and Miner 5 /
        // 3 comes before 5 / 5. Miner 5 on Craft comes from both packs but is shown once.
        assertEquals(List.of("[] ", "[GOLD, BOLD] Job requirements", "[RED] ✘ Craft: Builder 0 / 4", "[GREEN] ✔ Craft: Miner 5 / 3",
                "[GREEN] ✔ Craft: Miner 5 / 5", "[GREEN] ✔ Use: Miner 5 / 5"), ExampleClient.hover("minecraft:hoe"));
    }

    @Test
    void malformedFileIsSkippedWhileTheRestOfItsPackCounts() throws IOException {
        restriction("pack", "a_broken", "{'items': [");
        // The quotes make the level a JSON string.
        restriction("pack", "b_level", "{'items': ['minecraft:axe'], 'conditions': [" + job("jobsplus:miner", "'high'") + "]}");
        restriction("pack", "c_good", minerCraft("minecraft:stone"));

        assertEquals(MINER_CRAFT, ExampleClient.hover("minecraft:stone"));
        // The file with a non-numeric level adds no restriction at all, not even a default Use
        // line for the axe.
        assertEquals(List.of(), ExampleClient.hover("minecraft:axe"));
    }

    @Test
    void jobNameComesFromTheLanguageWhereItHasOne() throws IOException {
        // setLanguage replaces the whole language, so only these three keys exist here.
        I18n.setLanguage(Map.of("tooltip.zalvetro.header", "Job requirements", "tooltip.zalvetro.action.craft", "Craft",
                "tooltip.zalvetro.job.miner", "Górnik"));
        restriction("pack", "stone", minerCraft("minecraft:stone"));

        assertEquals(List.of("[] ", "[GOLD, BOLD] Job requirements", "[GREEN] ✔ Craft: Górnik 5 / 5"), ExampleClient.hover("minecraft:stone"));
    }

    @Test
    void withoutJobsPlusTheLevelIsZero() throws IOException {
        // A plain LocalPlayer has no Jobs+ jobs, so every job level reads as 0.
        Minecraft.getInstance().player = new LocalPlayer();
        restriction("pack", "stone", minerCraft("minecraft:stone"));

        assertEquals(List.of("[] ", "[GOLD, BOLD] Job requirements", "[RED] ✘ Craft: Miner 0 / 5"), ExampleClient.hover("minecraft:stone"));
    }

    @Test
    void worldWithoutDatapacksFolderShowsNone() {
        assertEquals(List.of(), ExampleClient.hover("minecraft:stone"));
    }

    @Test
    void packsAreRescannedAfterTwoSecondsAndDroppedAfterLeavingTheWorld() throws IOException, InterruptedException {
        assertEquals(List.of(), ExampleClient.hover("minecraft:stone"));
        restriction("pack", "stone", minerCraft("minecraft:stone"));
        // A pack written after the world opened is not seen yet.
        assertEquals(List.of(), ExampleClient.hover("minecraft:stone"));

        // 2 100 ms is just past the two-second rescan interval.
        Thread.sleep(2_100);
        assertEquals(MINER_CRAFT, ExampleClient.hover("minecraft:stone"));

        // Closing the singleplayer world makes the next rescan drop the cached requirements.
        Minecraft.getInstance().setSingleplayerServer(null);
        Thread.sleep(2_100);
        assertEquals(List.of(), ExampleClient.hover("minecraft:stone"));
    }

    private void restriction(String pack, String name, String json) throws IOException {
        // The layout is datapacks/<pack>/data/test/itemrestrictions/restrictions/<name>.json, in
        // the namespace test.
        Path file = world.resolve("datapacks/" + pack + "/data/test/itemrestrictions/restrictions/" + name + ".json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    private static void zipEntry(ZipOutputStream zip, String name, String json) throws IOException {
        // putNextEntry closes the previous entry. The try block in the zip test then closes the
        // last entry and writes the zip's directory.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(json.getBytes(StandardCharsets.UTF_8));
    }

    private static String minerCraft(String item) {
        return "{'items': ['" + item + "'], 'types': ['craft'], 'conditions': [" + job("jobsplus:miner", 5) + "]}";
    }

    private static String job(String job, Object level) {
        // level is inserted unquoted, so a number gives a JSON number and a quoted text gives a
        // JSON string.
        return "{'type': 'jobsplus:job_level', 'job': '" + job + "', 'level': " + level + "}";
    }
}
