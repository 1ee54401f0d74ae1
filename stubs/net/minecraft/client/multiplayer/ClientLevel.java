// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The client's view of the world; played sounds are recorded, not heard. */
public class ClientLevel extends Level {
    public final List<SoundEvent> playedSounds = new ArrayList<>();

    @Override
    public boolean isClientSide() {
        return true;
    }

    public void tick() {
        gameTime++;
    }

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Only records the sound; position, source, volume and pitch are ignored.
        playedSounds.add(sound);
    }
}
