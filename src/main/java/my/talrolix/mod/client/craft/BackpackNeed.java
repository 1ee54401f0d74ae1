/*
 * Immutable pair of an item name and a quantity, without validation.
 */
package my.talrolix.mod.client.craft;

final class BackpackNeed {
    final String itemName;
    final int qty;
    BackpackNeed(String itemName, int qty) { this.itemName = itemName; this.qty = qty; }
}
