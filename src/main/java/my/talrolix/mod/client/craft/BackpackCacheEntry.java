/*
 * Mutable record of one backpack as opened: title, carrier item and identity key, menu size and
 * slot ranges, storage use, hotbar or inventory position, scan times, and item counts keyed by
 * string in insertion order.
 */
package my.talrolix.mod.client.craft;

import java.util.LinkedHashMap;
import java.util.Map;

final class BackpackCacheEntry {
    String screenTitle;
    String titleBase;
    String carrierName = "";
    String carrierItemId = "";
    String identityKey = "";

    int size;
    int inventoryStart; // start slot player inventory saat terbuka.
    int storageStart;
    int storageEndInclusive;
    int usedStorageSlots = 0;
    int freeStorageSlots = -1;
    int containerHotbarIndex = -1;
    int playerInventoryIndex = -1;
    long lastScannedAt;
    long lastSeenAt;
    final Map<String, Integer> items = new LinkedHashMap<>();

    String debugName() { return titleBase + " [Size " + size + "]"; }
}
