// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.network.chat.Component;

/** An item, a count, an optional custom name and optional data the server keeps with the stack. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private int count;
    private Component customName;
    private Object customData;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || count <= 0;
    }

    public Item getItem() {
        return item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        setCount(count - amount);
    }

    public int getMaxStackSize() {
        return item == null ? 64 : item.getDefaultMaxStackSize();
    }

    public Component getHoverName() {
        if (customName != null) return customName;
        return Component.literal(item == null ? "Air" : item.getName());
    }

    public ItemStack setCustomName(Component name) {
        this.customName = name;
        return this;
    }

    public Object getCustomData() {
        return customData;
    }

    public ItemStack setCustomData(Object data) {
        this.customData = data;
        return this;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, newCount);
        // Copies share one data object; the game's custom data is immutable, so there copies never
        // change together.
        copy.customName = customName;
        copy.customData = customData;
        return copy;
    }

    /** Takes up to amount off this stack into a new one. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    /** Stacks merge only when item, name and data all match. */
    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        // Data compares by its own equals; in the game custom data compares by tag contents.
        return a.item == b.item && Objects.equals(a.customName, b.customName) && Objects.equals(a.customData, b.customData);
    }

    @Override
    public String toString() {
        return isEmpty() ? "0 air" : count + " " + getHoverName().getString();
    }
}
