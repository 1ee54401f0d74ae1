// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    /** Items are added as the world that uses them is loaded. */
    public static final Registry<Item> ITEM = new Registry<>();
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>();

    static {
        // Only these five sounds are registered here, so any other sound id finds nothing.
        for (String sound : new String[]{"block.note_block.chime", "entity.item.pickup", "ui.button.click",
                "ui.toast.challenge_complete", "block.anvil.land"}) {
            Identifier id = Identifier.parse(sound);
            SOUND_EVENT.register(id, new SoundEvent(id));
        }
    }

    private BuiltInRegistries() {}
}
