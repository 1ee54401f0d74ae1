// Stand-in for the host: a plain stand-in of a Slimefun Network Grid block (server side).
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;

/**
 * The network's stock shown over result pages in a 54-slot menu: sort at 26, filter at 35,
 * Previous Page at 44, Next Page at 53. A shift-click on a result takes a stack from the stock; a
 * shift-click in the player's slots puts that stack into the stock. A click on the filter closes
 * the menu and the next chat line becomes the search text (a right-click clears it).
 */
final class Grid implements MenuProvider {
    static final int SORT = 26;
    static final int FILTER = 35;
    static final int PREVIOUS = 44;
    static final int NEXT = 53;

    private final World world;
    private final String title;
    private final int resultSlots;
    final Map<String, Integer> stock = new LinkedHashMap<>();
    private String filter = "";
    private boolean sortByAmount;
    private int page;

    Grid(World world, String title, int resultSlots) {
        this.world = world;
        this.title = title;
        this.resultSlots = resultSlots;
    }

    @Override
    public Component getDisplayName() {
        return Component.literal(title);
    }

    /** The slots that show results, in order: every slot but the four controls. */
    private List<Integer> resultPositions() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < 54 && positions.size() < resultSlots; i++) {
            if (i != SORT && i != FILTER && i != PREVIOUS && i != NEXT) positions.add(i);
        }
        return positions;
    }

    private List<String> shownItems() {
        String query = filter.toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, Integer> e : stock.entrySet()) {
            if (e.getValue() > 0 && e.getKey().toLowerCase(Locale.ROOT).contains(query)) names.add(e.getKey());
        }
        names.sort(sortByAmount ? Comparator.comparing((String n) -> -stock.get(n)) : Comparator.naturalOrder());
        return names;
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        SimpleContainer view = new SimpleContainer(54);
        return new ServerMenu(containerId, inventory, view) {
            private final Map<Integer, String> shown = new LinkedHashMap<>();

            {
                refresh();
            }

            private void refresh() {
                for (int i = 0; i < 54; i++) view.setItem(i, ItemStack.EMPTY);
                shown.clear();
                List<String> names = shownItems();
                List<Integer> positions = resultPositions();
                int pages = Math.max(1, (names.size() + positions.size() - 1) / positions.size());
                page = Math.min(page, pages - 1);
                for (int i = 0; i < positions.size() && page * positions.size() + i < names.size(); i++) {
                    String name = names.get(page * positions.size() + i);
                    ItemStack stack = world.stack(name, 1);
                    stack.setCount(Math.min(stock.get(name), stack.getMaxStackSize()));
                    view.setItem(positions.get(i), stack);
                    shown.put(positions.get(i), name);
                }
                view.setItem(SORT, world.stack("Change Sorting", 1));
                view.setItem(FILTER, world.stack("Set Filter", 1));
                view.setItem(PREVIOUS, world.stack("Previous Page", 1));
                view.setItem(NEXT, world.stack("Next Page", 1));
            }

            @Override
            protected boolean isStorage(int slot) {
                return false;
            }

            @Override
            protected void press(int slot, int button, ContainerInput input, Player who) {
                if (slot == SORT) {
                    sortByAmount = !sortByAmount;
                } else if (slot == PREVIOUS) {
                    page = Math.max(0, page - 1);
                } else if (slot == NEXT) {
                    page++;
                } else if (slot == FILTER && button == 1) {
                    filter = "";
                } else if (slot == FILTER) {
                    who.closeContainer();
                    who.sendSystemMessage(Component.literal("§7Type the search term in chat."));
                    ((LocalPlayer) who).connection.awaitChatInput(text -> {
                        filter = text.trim();
                        page = 0;
                    });
                    return;
                } else if (input == ContainerInput.QUICK_MOVE && shown.containsKey(slot)) {
                    String name = shown.get(slot);
                    ItemStack taken = view.getItem(slot).copy();
                    int before = taken.getCount();
                    moveItemStackTo(taken, size, slots.size(), true);
                    stock.merge(name, taken.getCount() - before, Integer::sum);
                }
                refresh();
            }

            /** A stack shift-clicked from the player goes into the network. */
            @Override
            protected void moveFromPlayer(int slotId) {
                ItemStack stack = slots.get(slotId).getItem();
                stock.merge(stack.getHoverName().getString(), stack.getCount(), Integer::sum);
                slots.get(slotId).set(ItemStack.EMPTY);
                refresh();
            }
        };
    }
}
