/*
 * Describes one node of a crafting tree: an item, the quantity needed, whether it is a base
 * material, and the machine that makes it. The fields are fixed at construction. The child list is
 * mutable and is returned live, so the tree is built by adding nodes to getChildren().
 */
package my.talrolix.mod.client.craft;

import java.util.ArrayList;
import java.util.List;

/**
 * Satu node hasil perhitungan resep/manual.
 *
 * Contoh:
 * Fast Crafting Table 1x
 * -> Crafting Table 2x
 * -> Stick 4x
 * -> Mash (Vanilla) 2x
 */
public final class CraftNode {
    /**
     * Name of the item this node needs. It is stored exactly as passed in, so it may still contain
     * formatting codes.
     */
    private final String itemName;
    private final int quantityNeeded;
    private final boolean isBaseMaterial;
    private final String machineName;
    private final List<CraftNode> children = new ArrayList<>();

    public CraftNode(String itemName, int quantityNeeded, boolean isBaseMaterial, String machineName) {
        this.itemName = itemName;
        this.quantityNeeded = quantityNeeded;
        this.isBaseMaterial = isBaseMaterial;
        this.machineName = machineName;
    }

    public String getItemName() {
        return itemName;
    }

    public int getQuantityNeeded() {
        return quantityNeeded;
    }

    public boolean isBaseMaterial() {
        return isBaseMaterial;
    }

    public String getMachineName() {
        return machineName;
    }

    /**
     * Returns the internal list itself, not a copy, so anything added here becomes part of this
     * node's subtree.
     */
    public List<CraftNode> getChildren() {
        return children;
    }
}
