// Stand-in for NeoForge's game event bus, a real bus from net.neoforged:bus. It is not final so
// that a test can start the game anew with an empty bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    public static IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
