package my.talrolix.mod.client.craft;

/**
 * Item yang perlu dicari di grid Backpack, beserta jumlah minimum dan jumlah yang diminta.
 */
final class GridSearchNeed {
    final String itemName;
    final String itemKey;
    final int minimumQty;
    final int requestedQty;
    final boolean requiredRaw;

    /**
     * Values are stored unchecked, unlike ExtractState, which clamps the minimum to 1 and
     * requested to at least the minimum.
     */
    GridSearchNeed(String itemName, String itemKey, int minimumQty, int requestedQty, boolean requiredRaw) {
        this.itemName = itemName;
        this.itemKey = itemKey;
        this.minimumQty = minimumQty;
        this.requestedQty = requestedQty;
        this.requiredRaw = requiredRaw;
    }
}
