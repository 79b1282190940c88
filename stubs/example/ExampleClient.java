// Stand-in for the game client: does the host's part to start ZalveTro and hover items.
//
// Usage: ExampleClient <world folder> [namespace:job=level ...], then one item id a line on
// standard input; "leave" closes the world, as going back to the title screen does.
package example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jobsplus.JobsPlayer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import pl.zalvetro.ZalveTro;

public final class ExampleClient {
    private ExampleClient() {
    }

    public static void main(String[] args) throws IOException {
        startMod();
        List<JobsPlayer.Job> jobs = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            String[] jobAndLevel = args[i].split("=", 2);
            jobs.add(new JobsPlayer.Job(ResourceLocation.tryParse(jobAndLevel[0]), Integer.parseInt(jobAndLevel[1])));
        }
        // Without job arguments the player is plain, as when Jobs+ is not installed.
        openWorld(Path.of(args[0]), jobs.isEmpty() ? new LocalPlayer() : new JobsPlayer(jobs));

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String itemId = line.strip();
            if (itemId.equals("leave")) {
                Minecraft.getInstance().setSingleplayerServer(null);
                System.out.println("Left the world.");
                continue;
            }
            List<String> tooltip = hover(itemId);
            System.out.println(tooltip.isEmpty() ? itemId + ": the tooltip has no extra lines" : String.join("\n", tooltip));
        }
    }

    // Loads the mod as the game does: a new game bus, the mod's language, and the @Mod class
    // constructed with its own mod bus.
    public static ZalveTro startMod() throws IOException {
        NeoForge.EVENT_BUS = BusBuilder.builder().build();
        try (Reader reader = new InputStreamReader(ZalveTro.class.getResourceAsStream("/assets/zalvetro/lang/en_us.json"), StandardCharsets.UTF_8)) {
            Type entries = new TypeToken<Map<String, String>>() { }.getType();
            I18n.setLanguage(new Gson().fromJson(reader, entries));
        }
        return new ZalveTro(BusBuilder.builder().build());
    }

    public static void openWorld(Path worldFolder, LocalPlayer player) {
        Minecraft.getInstance().player = player;
        Minecraft.getInstance().setSingleplayerServer(new IntegratedServer(worldFolder));
    }

    // Posts the tooltip event for an item with an empty tooltip and returns each line added, as
    // its formats and shown text.
    public static List<String> hover(String itemId) {
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == null) {
            item = BuiltInRegistries.ITEM.register(id, new Item());
        }
        List<Component> tooltip = new ArrayList<>();
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(new ItemStack(item), tooltip));
        return tooltip.stream().map(line -> line.getFormats() + " " + line.getString()).toList();
    }
}
