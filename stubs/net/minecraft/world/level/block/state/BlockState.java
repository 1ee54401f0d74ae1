// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.world.level.block.state;

import net.minecraft.world.MenuProvider;

/** A block by id; a block with a menu opens it when right-clicked. */
public class BlockState {
    public static final BlockState AIR = new BlockState("minecraft:air", null);

    private final String blockId;
    private final MenuProvider menu;

    public BlockState(String blockId, MenuProvider menu) {
        this.blockId = blockId;
        this.menu = menu;
    }

    public boolean isAir() {
        // Cave and void air don't count here, unlike the game.
        return blockId.endsWith(":air");
    }

    public MenuProvider getMenuProvider() {
        return menu;
    }
}
