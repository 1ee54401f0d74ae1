/*
 * Mutable state of one backpack transfer: its type and item, target quantities, observed player
 * counts, retry and wait counters, plus bookkeeping for opening a backpack through an inventory
 * swap and restoring it, switching to another backpack, and resuming a retrieve or grid step
 * afterwards. Slot and index fields start at -1 and counters at 0. hudText in
 * AutoCraftRuntimeModule shows type and itemName while a transfer is active.
 */
package my.talrolix.mod.client.craft;

import java.util.HashSet;
import java.util.Set;

final class BackpackTransferState {
    BackpackTransferType type;
    String itemName;
    int minQty;
    int desiredQty;
    int startPlayerCount;
    int lastObservedPlayerCount = -1;
    boolean mainInventoryOnlyDeposit = false;
    int moved;
    int waitTicks;
    int openRetries;
    int clickRetries;
    int freeSpaceRetries;
    boolean clicked;
    boolean finishJobAfter;
    String reason;
    BackpackCacheEntry preferred;
    int originalBackpackInventoryIndex = -1;
    int shuttleHotbarIndex = -1;
    int swapSourceSlot = -1;
    int swapDestSlot   = -1;
    int swapStage      = 0;
    boolean openingViaInventorySwap = false;
    boolean backpackMovedToHotbar = false;
    boolean restoreBackpackAfterTransfer = false;
    boolean tempHotbarWasEmpty = true;
    boolean restoringBackpack = false;
    boolean transferSucceededBeforeRestore = false;
    String transferFinishReasonBeforeRestore = "";
    int previousSelectedHotbar = -1;
    final Set<String> triedBackpackKeys = new HashSet<>();
    boolean resumeRetrieveAfterDeposit = false;
    String resumeRetrieveItemName = "";
    int resumeRetrieveQty = 0;
    String resumeRetrieveReason = "";
    boolean resumeRetrieveRequired = false;
    boolean resumeMachineAfterResumeRetrieve = false;
    boolean resumeGridAfterDeposit = false;
    boolean switchBackpackAfterRestore = false;
    BackpackCacheEntry nextBackpackAfterRestore = null;
    String nextBackpackSwitchReason = "";
    boolean waitingForOpen = false;
    int openWaitTicks = 0;
}
