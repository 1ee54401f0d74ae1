// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Blocks by position (air where nothing stands) and the game time. */
public class Level {
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    protected long gameTime;

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, BlockState.AIR);
    }

    public void setBlock(BlockPos pos, BlockState state) {
        if (state.isAir()) blocks.remove(pos); else blocks.put(pos, state);
    }

    public boolean isLoaded(BlockPos pos) {
        // Always true here; the game answers true only for loaded chunks.
        return true;
    }

    public long getGameTime() {
        return gameTime;
    }

    public boolean isClientSide() {
        return false;
    }
}
