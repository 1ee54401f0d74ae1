// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.phys.BlockHitResult;

/** Sends the player's clicks and uses; here the server side answers in the same process. */
public class MultiPlayerGameMode {
    /** A click on a container that is no longer the open one is dropped, as the server does. */
    public void handleContainerInput(int containerId, int slotId, int button, ContainerInput input, Player player) {
        if (player.containerMenu.containerId != containerId) return;
        player.containerMenu.clicked(slotId, button, input, player);
    }

    public InteractionResult useItem(Player player, InteractionHand hand) {
        return player.getItemInHand(hand).getItem() == null ? InteractionResult.PASS
                : player.getItemInHand(hand).getItem().use(player.level(), player, hand);
    }

    /** Fires UseBlockCallback; on PASS the block opens its menu, if it has one. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(player, player.level(), hand, hit);
        if (result != InteractionResult.PASS) return result;
        // After PASS only the block's menu is tried, whereas the game also lets the block and held
        // item react.
        MenuProvider menu = player.level().getBlockState(hit.getBlockPos()).getMenuProvider();
        if (menu == null) return InteractionResult.PASS;
        player.openMenu(menu);
        return InteractionResult.SUCCESS;
    }
}
