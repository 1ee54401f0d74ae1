/*
 * Immutable description of one player-inventory slot considered as a backpack: its index, display
 * name, name key, item id, three flags and a reason, all fixed by the constructor.
 */
package my.talrolix.mod.client.craft;

final class BackpackInventoryCandidate {
    final int inventoryIndex;
    final String displayName;
    final String nameKey;
    final String itemId;
    final boolean known;
    final boolean explicitName;
    final boolean numericHead;
    final String reason;

    BackpackInventoryCandidate(int inventoryIndex, String displayName, String nameKey, String itemId,
                                boolean known, boolean explicitName, boolean numericHead, String reason) {
        this.inventoryIndex = inventoryIndex; this.displayName = displayName; this.nameKey = nameKey; this.itemId = itemId;
        this.known = known; this.explicitName = explicitName; this.numericHead = numericHead; this.reason = reason;
    }
}
