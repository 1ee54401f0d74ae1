package my.talrolix.mod.client.craft;

/**
 * Satu item inventory yang dianggap bisa disetor ke Backpack.
 */
final class InventoryDepositCandidate {
    final String itemName;
    final String itemKey;
    final int count;
    final int inventoryIndex;

    /**
     * Fields are stored as given; count and index are not range-checked.
     */
    InventoryDepositCandidate(String itemName, String itemKey, int count, int inventoryIndex) {
        this.itemName = itemName;
        this.itemKey = itemKey;
        this.count = count;
        this.inventoryIndex = inventoryIndex;
    }
}
