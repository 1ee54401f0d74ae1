/*
 * Holds the mutable progress of pulling one item: the target quantities, the counts before and
 * after a click, and counters for waiting, retries, refreshes and page cycling. Other classes in
 * the package change the fields directly.
 */
package my.talrolix.mod.client.craft;

import java.util.HashSet;
import java.util.Set;

/**
 * State pengambilan satu item: jumlah minimum/diminta, hitungan awal dan terakhir,
 * slot yang diklik, serta counter tunggu, retry, refresh dan halaman.
 */
class ExtractState {
    String item;
    int minimumQty;
    int requestedQty;
    int startCount;
    int lastCount;
    int clickedSlot;
    int waitTicks;
    int retryCount;
    int refreshCount;
    int pageCycles;
    boolean waitingForDelta;
    boolean requiredRaw;
    /**
     * Page identifiers already seen for this item. It is final, so the set is cleared rather than
     * replaced.
     */
    final Set<String> visitedPages = new HashSet<>();

    ExtractState(String item, int minimumQty, int requestedQty, int startCount, int clickedSlot, boolean requiredRaw) {
        this.item = item;
        // The minimum is clamped to at least 1, and the requested quantity to at least that
        // minimum. For example, (0, 0) becomes 1 and 1, and (5, 3) becomes 5 and 5.
        this.minimumQty = Math.max(1, minimumQty);
        this.requestedQty = Math.max(this.minimumQty, requestedQty);
        this.startCount = startCount;
        // lastCount starts equal to startCount, so the first measured delta is taken from the
        // starting count.
        this.lastCount = startCount;
        this.clickedSlot = clickedSlot;
        this.requiredRaw = requiredRaw;
        this.waitTicks = 0;
        this.retryCount = 0;
        this.refreshCount = 0;
        this.pageCycles = 0;
        this.waitingForDelta = true;
    }
}
