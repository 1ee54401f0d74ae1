/*
 * Runs one crafting step per call as part of the auto-craft job. It picks the step to run,
 * possibly narrowing it for an unstackable intermediate. It then makes sure the matching machine
 * screen is open, or opens a cached one. Finally it either fills a positional 3x3 grid or loads a
 * FastMachine buffer and presses its Craft button. Each pass sends at most one small burst of
 * container clicks, sets tickCooldown and returns, so the next pass carries on from whatever the
 * screen now shows. craftOutputBeforeCount, lastCraftStep, lastCraftTriggeredContainerId and
 * outputWaitTicks link a trigger click to the later passes that collect its output or give up.
 * Missing inputs go to backpack retrieval, a prerequisite craft or a grid fetch, with flags set so
 * the job comes back to this machine.
 */
package my.talrolix.mod.client.craft;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import my.talrolix.mod.TalrolixAutoMod;
import my.talrolix.mod.client.data.RecipeEntry;
import my.talrolix.mod.client.scraper.RecipeParser;
import my.talrolix.mod.client.scraper.SlotDumpUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Every helper called here without a definition (clean, pause, sendContainerClick, itemKey,
 * blockCache and the rest) is inherited through AutoCraftBackpackModule.
 */
abstract class AutoCraftCraftingModule extends AutoCraftBackpackModule {
    /**
     * Ends a job after the backpack deposit. The phase is set to IDLE and runtime state is reset
     * before any open screen is closed, so the close happens while the job is already idle. It
     * then reports the finished target item and the deposit reason in chat and plays a completion
     * sound.
     */
    @Override
    protected void finishJobAfterDeposit(Minecraft mc, String reason) {
        phase = AutoCraftManager.Phase.IDLE; resetRuntimeState();
        if (mc.screen != null) closeScreenByMod(mc);
        chat("§a[TalrolixMod] 🏆 Selesai! §f" + clean(targetItem) + " §aberhasil dibuat! §7(Backpack: " + reason + ")"); playSound(mc, "ui.toast.challenge_complete");
    }

    /**
     * Returns the first planned step unless that step is an intermediate, not the root target,
     * whose known max stack size is at most 1. In that case it returns a copy of the first later
     * step whose recipe lists that item directly, cut down to one craft's output. Example: the
     * first step is 4x of an unstackable item, and a later step is 6x of an item whose recipe
     * yields 2 and uses it, so 2x of that later item at the same machine is returned. steps must
     * not be empty. If no direct consumer is found, the bulk first step stands.
     */
    @Override
    protected RecipeCalculator.CraftStep selectJitCraftStep(List<RecipeCalculator.CraftStep> steps) {
        RecipeCalculator.CraftStep first = steps.get(0);
        String firstKey = itemKey(first.getItemName());
        String rootKey = itemKey(targetItem);
        if (firstKey.isBlank() || firstKey.equals(rootKey) || getKnownItemMaxStackSize(first.getItemName()) > 1) return first;

        for (int i = 1; i < steps.size(); i++) {
            RecipeCalculator.CraftStep consumer = steps.get(i);
            // Null steps and steps with a quantity of zero or less cannot be narrowed, so they are
            // skipped.
            if (consumer == null || consumer.getQuantity() <= 0) continue;
            RecipeEntry recipe = RecipeCalculator.findRecipeFor(consumer.getItemName(), consumer.getMachineName(), false);
            if (recipe == null) continue;
            boolean directlyConsumes = false;
            for (String ingredient : recipe.getIngredients()) {
                if (itemKey(ingredient).equals(firstKey)) { directlyConsumes = true; break; }
            }
            if (!directlyConsumes) continue;
            // A recipe with an output count of 0 or less is treated as yielding 1 per craft.
            int oneCraftOutput = Math.max(1, recipe.getOutputCount());
            // Worked values: consumer quantity 6 with output 2 gives 2; quantity 1 with output 4
            // gives 1. The outer max keeps the result at least 1.
            int jitQuantity = Math.max(1, Math.min(consumer.getQuantity(), oneCraftOutput));
            RecipeCalculator.CraftStep jitConsumer = new RecipeCalculator.CraftStep(consumer.getItemName(), jitQuantity, consumer.getMachineName());
            TalrolixAutoMod.LOGGER.info("[TalrolixMod-JIT] Unstackable intermediate '{}' will be crafted only for one '{}' recipe; selecting {}x {} @ {} instead of bulk {}x {}.", first.getItemName(), consumer.getItemName(), jitQuantity, consumer.getItemName(), consumer.getMachineName(), first.getQuantity(), first.getItemName());
            return jitConsumer;
        }
        return first;
    }

    /**
     * Entry point for each crafting pass. The order is: choose the step, register it, then check
     * the open screen. A non-container screen, or a container for another machine, is closed with
     * a 2-tick cooldown. With no screen open, it tries to open the best cached machine. Only a
     * matching container that is already open reaches doCraftStep, so placing items always starts
     * at least one pass after the machine opens.
     */
    @Override
    protected void executeCrafting(Minecraft mc, List<RecipeCalculator.CraftStep> steps) {
        RecipeCalculator.CraftStep step = selectJitCraftStep(steps);
        String machineName = step.getMachineName();
        String machineKey = clean(machineName).toLowerCase(Locale.ROOT);

        // The step is registered before the screen checks, so passes that only close or open a
        // screen still record which step is active.
        beginActiveCraftStep(step);

        Screen screen = mc.screen;
        if (screen != null) {
            if (!(screen instanceof AbstractContainerScreen<?> container)) { closeScreenByMod(mc); tickCooldown = 2; return; }
            if (!isMachineMatch(container, machineKey)) {
                TalrolixAutoMod.LOGGER.info("[TalrolixMod] Menutup screen '{}' (bukan mesin '{}').", container.getTitle().getString(), machineName);
                closeScreenByMod(mc);
                tickCooldown = 2;
                return;
            }
        }

        if (screen == null) {
            // The machine key is split on whitespace into scoring keywords, for example "fast
            // furnace" becomes ["fast", "furnace"].
            String[] keywords = machineKey.split("\\s+");
            String bestMachineTitle = findBestCacheTitle(AutoCraftManager.CachedBlockRole.MACHINE, keywords);
            if (bestMachineTitle != null) {
                BlockPos pos = blockCache.get(bestMachineTitle).pos();
                openBlockWithVerification(mc, pos, bestMachineTitle, AutoCraftManager.CachedBlockRole.MACHINE);
            } else {
                // When no cached machine fits, the job pauses and asks the player to open the
                // machine once.
                pause("Mesin '" + machineName + "' tidak ditemukan! Silakan buka mesin tersebut sekali.");
            }
            return;
        }

        // Here screen is non-null and has already passed the instanceof check above, so this cast
        // always succeeds.
        AbstractContainerScreen<?> container = (AbstractContainerScreen<?>) screen;
        doCraftStep(mc, container, step);
    }

    /**
     * Dispatches on the machine's execution mode. Only FAST_MACHINE_BATCH uses the buffer flow;
     * every other mode uses the positional grid flow.
     */
    @Override
    protected void doCraftStep(Minecraft mc, AbstractContainerScreen<?> container, RecipeCalculator.CraftStep step) {
        String machineKey = clean(step.getMachineName()).toLowerCase(Locale.ROOT);
        AutoCraftManager.MachineExecutionMode mode = getOpenMachineMode(machineKey);
        if (mode == AutoCraftManager.MachineExecutionMode.FAST_MACHINE_BATCH) {
            doFastMachineBatchStep(mc, container, step);
        } else {
            doPositionalCraftStep(mc, container, step);
        }
    }

    /**
     * Resolves the mode in a fixed order. First comes the cached block at interactingBlockPos,
     * then the best-scoring cached machine for the key's words, and last a name rule. Example: an
     * uncached "fast compressor" gives FAST_MACHINE_BATCH, while an uncached "compressor" gives
     * POSITIONAL_3X3.
     */
    @Override
    protected AutoCraftManager.MachineExecutionMode getOpenMachineMode(String machineKey) {
        if (interactingBlockPos != null) {
            AutoCraftManager.CachedBlock cb = findBlockAt(interactingBlockPos);
            if (cb != null) return cb.mode();
        }
        String[] keywords = machineKey.split("\\s+");
        String bestMachineTitle = findBestCacheTitle(AutoCraftManager.CachedBlockRole.MACHINE, keywords);
        if (bestMachineTitle != null) {
            AutoCraftManager.CachedBlock cb = blockCache.get(bestMachineTitle);
            if (cb != null) return cb.mode();
        }
        if (machineKey.contains("fast")) return AutoCraftManager.MachineExecutionMode.FAST_MACHINE_BATCH;
        return AutoCraftManager.MachineExecutionMode.POSITIONAL_3X3;
    }

    /**
     * Each pass does exactly one of these, in order: return the cursor item, wait for or collect
     * output, clear one wrong grid slot, fill one grid slot, or click the trigger. The cursor must
     * be empty before any PICKUP sequence, and wrong stacks are cleared before filling so they
     * never sit under a needed ingredient.
     */
    @Override
    protected void doPositionalCraftStep(Minecraft mc, AbstractContainerScreen<?> container, RecipeCalculator.CraftStep step) {
        RecipeEntry recipe = RecipeCalculator.findRecipeFor(step.getItemName(), step.getMachineName(), false);
        if (recipe == null) { pause("Resep untuk '" + step.getItemName() + "' tidak terdaftar di database!"); return; }

        int containerId = container.getMenu().containerId;
        int totalSlots = container.getMenu().slots.size();
        // The player inventory is the last 36 slots of a container menu (27 main plus 9 hotbar).
        // For example, a 90-slot menu has machine slots 0..53 and player slots 54..89.
        int inventoryStartSlot = totalSlots - 36;
        List<String> ingredients = recipe.getIngredients();
        List<Integer> ingredientCounts = recipe.getIngredientCounts();

        // Recipes with more inputs than there are CRAFT_SLOTS entries are not auto-placed; the job
        // pauses instead.
        if (ingredients.size() > CRAFT_SLOTS.length) {
            pause("Resep '" + recipe.getOutputItem() + "' punya " + ingredients.size() + " slot input. Scraping/planner sudah mendukung addon besar, tetapi auto-place mesin positional >3x3 belum aman tanpa dump GUI mesin aslinya.");
            return;
        }

        // A carried stack would change what the later PICKUP clicks do. It is therefore dropped
        // into the first empty player slot with a left click and the pass ends. If there is no
        // empty slot, the job pauses.
        if (!container.getMenu().getCarried().isEmpty()) {
            TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Kursor tidak kosong! Mengembalikan item kursor ke inventory.");
            int freeSlot = -1;
            for (int i = inventoryStartSlot; i < totalSlots; i++) {
                if (container.getMenu().slots.get(i).getItem().isEmpty()) { freeSlot = i; break; }
            }
            if (freeSlot != -1) {
                sendContainerClick(mc, containerId, freeSlot, 0, ContainerInput.PICKUP);
                tickCooldown = 10;
            } else {
                pause("Inventory penuh dan kursor tidak kosong!");
            }
            return;
        }

        // After a trigger click, passes stay in this branch. Each pass takes one visible output
        // stack. Once the owned count exceeds the count recorded before the click, the attempt is
        // accepted. Otherwise the wait counter grows and the job pauses after
        // MAX_OUTPUT_WAIT_TICKS passes.
        if (isWaitingForCraftOutput(containerId, step)) {
            // If the machine screen was reopened, it has a new container id. That id is stored so
            // later checks refer to the current menu.
            if (lastCraftTriggeredContainerId != containerId) lastCraftTriggeredContainerId = containerId;

            String outTargetName = clean(step.getItemName());
            if (drainOneVisibleOutputStack(mc, container, outTargetName, inventoryStartSlot, false, "positional")) { return; }
            int currentInvCount = getTotalOwnedCount(outTargetName);
            if (currentInvCount > craftOutputBeforeCount) {
                TalrolixAutoMod.LOGGER.info("[TalrolixMod] Semua output crafting '{}' yang visible sudah diambil ({} -> {}).", outTargetName, craftOutputBeforeCount, currentInvCount);
                onCraftAttemptOutputAccepted(step);
                return;
            }

            outputWaitTicks++;
            if (outputWaitTicks > MAX_OUTPUT_WAIT_TICKS) {
                String errorMsg = "Output '" + outTargetName + "' tidak muncul setelah tombol Craft diklik. Kemungkinan layout bahan/trigger salah.";
                TalrolixAutoMod.LOGGER.warn("[TalrolixMod] " + errorMsg);
                pause(errorMsg); return;
            }
            TalrolixAutoMod.LOGGER.debug("[TalrolixMod] Menunggu output '{}' dari mesin (craft sudah diklik, ticks: {})...", outTargetName, outputWaitTicks);
            tickCooldown = 4; return;
        }
        // The wait counter is reset on every pass that is not waiting, so an old count never
        // shortens the next attempt's wait.
        outputWaitTicks = 0;

        // Clearing pass. It walks the nine grid positions and shift-clicks out the first stack
        // that names a different item, sits where the recipe has nothing, or holds more than
        // required. Only one slot is cleared per pass. Example: a slot needing 2 that holds 3 is
        // emptied completely and refilled later. The loop stops at a slot index beyond the menu
        // size.
        for (int i = 0; i < 9; i++) {
            int slotIndex = CRAFT_SLOTS[i];
            if (slotIndex >= totalSlots) break;
            Slot slot = container.getMenu().slots.get(slotIndex);
            ItemStack stack = slot.getItem();
            if (!stack.isEmpty()) {
                String nameInSlot = clean(stack.getHoverName().getString()).toLowerCase(Locale.ROOT);
                String recipeIng = ingredients.get(i);
                String recipeIngNorm = clean(recipeIng).toLowerCase(Locale.ROOT);
                // The per-slot count comes from ingredientCounts when that list covers position i,
                // otherwise from getIngredientCountAt. Negatives are clamped to 0, so any stack in
                // a position requiring 0 is cleared.
                int requiredCount = Math.max(0, i < ingredientCounts.size() ? ingredientCounts.get(i) : recipe.getIngredientCountAt(i));
                if (recipeIngNorm.isEmpty() || !recipeIngNorm.equals(nameInSlot) || stack.getCount() > requiredCount) {
                    TalrolixAutoMod.LOGGER.info("[TalrolixMod] Positional: Membersihkan slot {} karena salah/tidak dibutuhkan/berlebih (ada: '{}' {}x, resep: '{}' {}x)", slotIndex, nameInSlot, stack.getCount(), recipeIngNorm, requiredCount);
                    sendContainerClick(mc, containerId, slotIndex, 0, ContainerInput.QUICK_MOVE);
                    tickCooldown = 5; return;
                }
            }
        }

        // Filling pass. It finds the first recipe position with an ingredient whose slot holds
        // fewer than required, where the required count here is at least 1. The missing amount is
        // required minus current, and never below 1. Example: required 3 with 1 present gives a
        // missing amount of 2.
        int targetRecipeIndex = -1, targetSlotIndex = -1; String neededIngName = null; int neededIngMissingCount = 0;
        for (int i = 0; i < 9; i++) {
            String recipeIng = ingredients.get(i);
            if (!recipeIng.isEmpty()) {
                int requiredCount = Math.max(1, recipe.getIngredientCountAt(i));
                int slotIndex = CRAFT_SLOTS[i];
                ItemStack stack = container.getMenu().slots.get(slotIndex).getItem();
                int currentCount = stack.isEmpty() ? 0 : stack.getCount();
                if (stack.isEmpty() || currentCount < requiredCount) {
                    targetRecipeIndex = i; targetSlotIndex = slotIndex; neededIngName = clean(recipeIng).toLowerCase(Locale.ROOT); neededIngMissingCount = Math.max(1, requiredCount - currentCount); break;
                }
            }
        }

        if (targetSlotIndex != -1) {
            int srcSlot = -1;
            for (int i = inventoryStartSlot; i < totalSlots; i++) {
                Slot slot = container.getMenu().slots.get(i); ItemStack stack = slot.getItem();
                if (!stack.isEmpty()) {
                    String name = clean(stack.getHoverName().getString()).toLowerCase(Locale.ROOT);
                    if (name.equals(neededIngName)) { srcSlot = i; break; }
                }
            }

            // Transfer pattern: a left click on the source picks up the whole stack, each right
            // click on the target drops one item, and a final left click on the source puts the
            // rest back. At most min(missing, source count, 8) items are placed per pass. For
            // example, missing 20 from a stack of 64 places 8 now and leaves 12 for the next
            // passes.
            if (srcSlot != -1) {
                ItemStack srcStack = container.getMenu().slots.get(srcSlot).getItem();
                int placeNow = Math.min(neededIngMissingCount, srcStack.getCount());
                placeNow = Math.min(placeNow, 8);
                TalrolixAutoMod.LOGGER.info("[TalrolixMod] Positional: Menempatkan {}x '{}' dari player slot {} ke slot mesin {} (missing={})", placeNow, neededIngName, srcSlot, targetSlotIndex, neededIngMissingCount);
                sendContainerClick(mc, containerId, srcSlot, 0, ContainerInput.PICKUP);
                for (int n = 0; n < placeNow; n++) sendContainerClick(mc, containerId, targetSlotIndex, 1, ContainerInput.PICKUP);
                sendContainerClick(mc, containerId, srcSlot, 0, ContainerInput.PICKUP);
                tickCooldown = 8; return;
            } else {
                // When no player stack matches, the fallbacks are tried in order: backpack
                // retrieval, which sets both resume flags; then a craftable prerequisite; then a
                // grid fetch. For the grid fetch, activeMachineMissingRaw is cleared first so it
                // names only this single missing item.
                if (isBackpackRetrieveEnabled() && startBackpackRetrieve(mc, neededIngName, neededIngMissingCount, "Positional craft input missing", true)) {
                    resumeMachineAfterBackpackRetrieve = true;
                    returnToActiveMachineAfterGrid = true;
                    closeScreenByMod(mc);
                    tickCooldown = 8; return;
                }
                if (startCraftablePrerequisite(mc, neededIngName, neededIngMissingCount, "Positional craft input missing")) return;
                activeMachineMissingRaw.clear();
                activeMachineMissingRaw.put(neededIngName, neededIngMissingCount);
                returnToActiveMachineAfterGrid = true;
                TalrolixAutoMod.LOGGER.info("[TalrolixMod] Positional: Bahan '{}' belum siap. Ambil dari Grid/Backpack lalu kembali ke mesin.", neededIngName);
                closeScreenByMod(mc);
                tickCooldown = 4; return;
            }
        }

        // All positions are filled. The owned count and the step are recorded before the trigger
        // click so the waiting branch can tell new output from items already held.
        int triggerSlot = findCraftTriggerSlot(container, ingredients);
        if (triggerSlot != -1) {
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] Positional: Semua bahan siap. Mengklik tombol Craft di slot {} (containerId={})", triggerSlot, containerId);
            craftOutputBeforeCount = getTotalOwnedCount(step.getItemName());
            lastCraftStep = step;
            sendContainerClick(mc, containerId, triggerSlot, 0, ContainerInput.PICKUP);
            lastCraftTriggeredContainerId = containerId;
            outputWaitTicks = 0;
            tickCooldown = 5;
        } else {
            TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Trigger slot tidak ditemukan! Total slots: {}, inventoryStart: {}", totalSlots, inventoryStartSlot);
            pause("Tombol 'Craft' tidak ditemukan di mesin '" + step.getMachineName() + "'!");
        }
    }

    /**
     * Treats empty stacks, filler items, blank names and the machine's control labels (scroll,
     * information, back, craft) as not selectable. The literals are lowercase, so callers must
     * pass a lowercased name.
     */
    @Override
    protected boolean isSelectionBlacklist(ItemStack stack, String name) {
        if (stack.isEmpty() || RecipeParser.isFillerItem(stack)) return true;
        if (name.isBlank()) return true;

        // Tombol/label antarmuka mesin bukan opsi item
        return name.contains("scroll up") || name.contains("scroll down") || name.contains("information") || name.contains("no item selected") || name.equals("craft") || name.contains("kembali") || name.equals("back");
    }

    /**
     * Searches the selection grid at slots 36..44, bounded by where the player inventory starts,
     * for an exact name match first. Then, only for targets of at least 4 characters, it accepts
     * containment in either direction. Example: with 90 slots the inventory starts at 54, so
     * 36..44 is scanned. With 63 slots both bounds become 27 and nothing is scanned, so the result
     * is -1.
     */
    @Override
    protected int findFastMachineItemSelectionSlot(AbstractContainerScreen<?> screen, String targetItem) {
        int total = screen.getMenu().slots.size();
        int inventoryStart = Math.max(0, total - 36);
        String target = clean(targetItem).toLowerCase(Locale.ROOT).trim();

        // Grid pilihan item FastMachine ada di slot 36..44 (dibatasi sebelum inventory player).
        int start = Math.min(36, inventoryStart);
        int endExclusive = Math.min(45, inventoryStart);

        for (int i = start; i < endExclusive; i++) {
            ItemStack stack = screen.getMenu().slots.get(i).getItem();
            String name = clean(stack.getHoverName().getString()).toLowerCase(Locale.ROOT).trim();
            if (isSelectionBlacklist(stack, name)) continue;
            if (name.equals(target)) return i;
        }

        // Fallback kalau addon memakai label tambahan, tapi nama tetap harus memuat item target (atau sebaliknya).
        if (target.length() >= 4) {
            for (int i = start; i < endExclusive; i++) {
                ItemStack stack = screen.getMenu().slots.get(i).getItem();
                String name = clean(stack.getHoverName().getString()).toLowerCase(Locale.ROOT).trim();
                if (isSelectionBlacklist(stack, name)) continue;
                if (name.contains(target) || target.contains(name)) return i;
            }
        }
        return -1;
    }

    /**
     * Slot 52 holds the currently selected item, so the menu needs more than 52 slots. An empty
     * stack or a "no item selected" label means nothing is selected. A display name equal to or
     * containing the target counts as selected.
     */
    @Override
    protected boolean isFastMachineItemSelectionCorrect(AbstractContainerScreen<?> screen, String targetItem) {
        if (screen.getMenu().slots.size() <= 52) return false;
        ItemStack selected = screen.getMenu().slots.get(52).getItem();
        if (selected.isEmpty()) return false;
        String name = clean(selected.getHoverName().getString()).toLowerCase(Locale.ROOT);
        if (name.contains("no item selected")) return false;
        String target = clean(targetItem).toLowerCase(Locale.ROOT);
        return name.equals(target) || name.contains(target);
    }

    /**
     * Prefers slot 53 when it lies before the player inventory and is labelled "craft". Otherwise
     * it scans the nine slots just before the inventory, for example 45..53 when the inventory
     * starts at 54, skipping empty and filler stacks.
     */
    @Override
    protected int findFastMachineCraftSlot(AbstractContainerScreen<?> screen) {
        int totalSlots = screen.getMenu().slots.size();
        int inventoryStart = Math.max(0, totalSlots - 36);
        if (inventoryStart > 53) {
            ItemStack stack53 = screen.getMenu().slots.get(53).getItem();
            if (!stack53.isEmpty()) {
                String name = clean(stack53.getHoverName().getString()).toLowerCase(Locale.ROOT).trim();
                if (name.equals("craft")) return 53;
            }
        }
        for (int i = Math.max(0, inventoryStart - 9); i < inventoryStart; i++) {
            ItemStack stack = screen.getMenu().slots.get(i).getItem();
            if (stack.isEmpty() || RecipeParser.isFillerItem(stack)) continue;
            String name = clean(stack.getHoverName().getString()).toLowerCase(Locale.ROOT).trim();
            if (name.equals("craft")) return i;
        }
        return -1;
    }

    /**
     * Looks in the buffer, which is the first min(36, inventoryStartSlot) slots. It picks the
     * first non-full stack with the same name, or else the first empty slot, and returns -1 when
     * neither exists. itemName must already be cleaned and lowercased for the equals test to
     * match.
     */
    @Override
    protected int findFastMachineBufferDestinationSlot(AbstractContainerScreen<?> container, String itemName, int inventoryStartSlot) {
        int end = Math.min(36, inventoryStartSlot);
        for (int i = 0; i < end; i++) {
            ItemStack stack = container.getMenu().slots.get(i).getItem();
            if (stack.isEmpty() || RecipeParser.isFillerItem(stack)) continue;
            String name = clean(stack.getHoverName().getString()).toLowerCase(Locale.ROOT).trim();
            if (name.equals(itemName) && stack.getCount() < stack.getMaxStackSize()) return i;
        }
        for (int i = 0; i < end; i++) {
            if (container.getMenu().slots.get(i).getItem().isEmpty()) return i;
        }
        return -1;
    }

    /**
     * Each pass works in order: return the cursor item, handle the output wait, compute total
     * needs, top up at most one ingredient, select the target item, then click Craft. Selection
     * and crafting only happen once no ingredient in the buffer falls short.
     */
    @Override
    protected void doFastMachineBatchStep(Minecraft mc, AbstractContainerScreen<?> container, RecipeCalculator.CraftStep step) {
        RecipeEntry recipe = RecipeCalculator.findRecipeFor(step.getItemName(), step.getMachineName(), false);
        if (recipe == null) { pause("Resep untuk '" + step.getItemName() + "' tidak terdaftar!"); return; }

        int containerId = container.getMenu().containerId;
        int totalSlots = container.getMenu().slots.size();
        int inventoryStartSlot = totalSlots - 36;
        String outTargetName = clean(step.getItemName());

        if (!container.getMenu().getCarried().isEmpty()) {
            TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Kursor tidak kosong! Mengembalikan item kursor ke inventory.");
            int freeSlot = -1;
            for (int i = inventoryStartSlot; i < totalSlots; i++) {
                if (container.getMenu().slots.get(i).getItem().isEmpty()) { freeSlot = i; break; }
            }
            if (freeSlot != -1) { sendContainerClick(mc, containerId, freeSlot, 0, ContainerInput.PICKUP); tickCooldown = 10; }
            else pause("Inventory penuh dan kursor tidak kosong!");
            return;
        }

        if (isWaitingForCraftOutput(containerId, step)) {
            if (lastCraftTriggeredContainerId != containerId) lastCraftTriggeredContainerId = containerId;
            if (drainOneVisibleOutputStack(mc, container, outTargetName, inventoryStartSlot, true, "FastMachine")) { return; }
            int currentInvCount = getTotalOwnedCount(outTargetName);
            if (currentInvCount > craftOutputBeforeCount) {
                TalrolixAutoMod.LOGGER.info("[TalrolixMod] Semua output FastMachine '{}' yang visible sudah diambil ({} -> {}).", outTargetName, craftOutputBeforeCount, currentInvCount);
                onCraftAttemptOutputAccepted(step);
                return;
            }
            outputWaitTicks++;
            if (outputWaitTicks > MAX_OUTPUT_WAIT_TICKS) {
                String errorMsg = "Output '" + outTargetName + "' tidak muncul setelah tombol FastMachine diklik. Kemungkinan kurang daya atau bahan.";
                TalrolixAutoMod.LOGGER.warn("[TalrolixMod] " + errorMsg);
                pause(errorMsg); return;
            }
            TalrolixAutoMod.LOGGER.debug("[TalrolixMod] Menunggu output '{}' dari FastMachine (ticks: {})...", outTargetName, outputWaitTicks);
            tickCooldown = 4; return;
        }
        outputWaitTicks = 0;

        int outputCount = recipe.getOutputCount() > 0 ? recipe.getOutputCount() : 1;
        int batchOutputQty = getFastMachineOutputBatchQty(step);
        // A batch quantity of zero or less is treated as already satisfied, so the attempt is
        // accepted without any click.
        if (batchOutputQty <= 0) {
            onCraftAttemptOutputAccepted(step);
            return;
        }
        // Worked example: a batch of 10 with output 4 gives ceil(2.5) = 3 crafts, so an ingredient
        // needing 2 per craft totals 6. The same ingredient at several recipe positions is summed
        // under one normalized name.
        int craftsNeeded = (int) Math.ceil((double) batchOutputQty / outputCount);
        Map<String, Integer> ingredientsNeeded = new HashMap<>();
        List<String> recipeIngredients = recipe.getIngredients();
        for (int i = 0; i < recipeIngredients.size(); i++) {
            String ing = recipeIngredients.get(i);
            if (ing != null && !ing.isBlank()) {
                String norm = clean(ing).toLowerCase(Locale.ROOT);
                int perCraftCount = Math.max(1, recipe.getIngredientCountAt(i));
                ingredientsNeeded.put(norm, ingredientsNeeded.getOrDefault(norm, 0) + safeMultiply(perCraftCount, craftsNeeded));
            }
        }

        // Buffer stock is summed by name over the buffer slots, skipping filler and control
        // labels, so several partial stacks of one item add up.
        Map<String, Integer> ingredientsInBuffer = new HashMap<>();
        int fastBufferEnd = Math.min(36, inventoryStartSlot);
        for (int i = 0; i < fastBufferEnd; i++) {
            ItemStack stack = container.getMenu().slots.get(i).getItem();
            if (stack.isEmpty() || RecipeParser.isFillerItem(stack)) continue;
            String name = clean(stack.getHoverName().getString()).toLowerCase(Locale.ROOT);
            if (name.isBlank() || name.contains("scroll up") || name.contains("scroll down") || name.contains("information") || name.equals("craft") || name.contains("no item selected")) continue;
            ingredientsInBuffer.put(name, ingredientsInBuffer.getOrDefault(name, 0) + stack.getCount());
        }

        // The map is a HashMap, so which short ingredient is handled first has no fixed order.
        // Each pass returns after acting on one of them.
        for (Map.Entry<String, Integer> entry : ingredientsNeeded.entrySet()) {
            String normName = entry.getKey(); int neededTotal = entry.getValue(); int inBuffer = ingredientsInBuffer.getOrDefault(normName, 0); int missing = neededTotal - inBuffer;
            if (missing > 0) {
                int srcSlot = findItemInPlayerInventory(container, normName, inventoryStartSlot, totalSlots);
                if (srcSlot == -1) {
                    if (isBackpackRetrieveEnabled() && startBackpackRetrieve(mc, normName, missing, "FastMachine buffer missing", true)) {
                        resumeMachineAfterBackpackRetrieve = true;
                        returnToActiveMachineAfterGrid = true;
                        closeScreenByMod(mc);
                        tickCooldown = 8; return;
                    }
                    if (startCraftablePrerequisite(mc, normName, missing, "FastMachine buffer missing")) return;
                    activeMachineMissingRaw.clear();
                    activeMachineMissingRaw.put(normName, missing);
                    returnToActiveMachineAfterGrid = true;
                    TalrolixAutoMod.LOGGER.info("[TalrolixMod] FastMachine buffer masih kurang {}x '{}'. Ambil exact dari Grid lalu kembali ke mesin.", missing, normName);
                    closeScreenByMod(mc);
                    tickCooldown = 4; return;
                } else {
                    ItemStack srcStack = container.getMenu().slots.get(srcSlot).getItem();
                    int srcCount = srcStack.getCount();
                    // Exact placement is used only when the source stack holds more than is
                    // missing, and either the batch fits in one craft, the output is
                    // single-craft-only, or X1 mode is set. It right-clicks at most
                    // getFastPlacePacketLimit items. Otherwise the whole stack is quick-moved, for
                    // example missing 6 from a stack of 4 moves all 4 and leaves 2 for the next
                    // pass.
                    boolean exactInputMode = batchOutputQty <= outputCount || isSingleCraftOnlyOutput(step.getItemName());
                    if (srcCount > missing && (exactInputMode || fastMachineBatchMode == FastMachineBatchMode.X1)) {
                        int destSlot = findFastMachineBufferDestinationSlot(container, normName, inventoryStartSlot);
                        // With no matching or empty buffer slot left, exact placement cannot
                        // proceed, so the job pauses.
                        if (destSlot == -1) { pause("Tidak ada slot buffer FastMachine untuk '" + normName + "'."); return; }
                        int placeNow = Math.min(missing, getFastPlacePacketLimit());
                        TalrolixAutoMod.LOGGER.info("[TalrolixMod] FastMachine: exact-place {}x '{}' dari player slot {} ke buffer slot {}. Missing={}", placeNow, normName, srcSlot, destSlot, missing);
                        sendContainerClick(mc, containerId, srcSlot, 0, ContainerInput.PICKUP);
                        for (int c = 0; c < placeNow; c++) sendContainerClick(mc, containerId, destSlot, 1, ContainerInput.PICKUP);
                        sendContainerClick(mc, containerId, srcSlot, 0, ContainerInput.PICKUP);
                        tickCooldown = 2; return;
                    }

                    // A quick move carries the entire stack, so in batch modes the buffer can end
                    // up above the needed total. The missing check only reacts to shortfalls.
                    TalrolixAutoMod.LOGGER.info("[TalrolixMod] FastMachine: QUICK_MOVE stack '{}' {}x dari slot player {} (missing={}, batchMode={}, exactInputMode={}).", normName, srcCount, srcSlot, missing, getFastMachineBatchModeLabel(), exactInputMode);
                    sendContainerClick(mc, containerId, srcSlot, 0, ContainerInput.QUICK_MOVE);
                    tickCooldown = 2; return;
                }
            }
        }

        // If the option is not visible yet, the slots are dumped to a file and the pass waits 2
        // ticks, so a dump is written on every pass until the option appears. Any Throwable from
        // the dump is logged and ignored.
        if (!isFastMachineItemSelectionCorrect(container, step.getItemName())) {
            int selectSlot = findFastMachineItemSelectionSlot(container, step.getItemName());
            if (selectSlot == -1) {
                try { SlotDumpUtil.dumpToFile(container, "fastmachine-item-selection-not-found-" + step.getItemName()); } catch (Throwable t) { TalrolixAutoMod.LOGGER.warn("[TalrolixMod-SLOTDUMP] Failed to dump selection not found", t); }
                TalrolixAutoMod.LOGGER.info("[TalrolixMod] FastMachine: Menunggu opsi item '{}' muncul di grid selection...", step.getItemName());
                tickCooldown = 2; return;
            }
            TalrolixAutoMod.LOGGER.info("[TalrolixMod] FastMachine: Memilih item '{}' pada slot {}", step.getItemName(), selectSlot);
            sendContainerClick(mc, containerId, selectSlot, 0, ContainerInput.PICKUP);
            tickCooldown = 2; return;
        }

        int craftSlot = findFastMachineCraftSlot(container);
        if (craftSlot == -1) { pause("Slot tombol Craft FastMachine untuk '" + step.getItemName() + "' tidak ditemukan."); return; }
        // A batch click needs all four conditions: a non-X1 mode, a batch larger than one craft's
        // output, a stackable output, and an output not marked single-craft-only. Otherwise a
        // plain left click crafts once.
        boolean batchClick = fastMachineBatchMode != FastMachineBatchMode.X1
                && batchOutputQty > outputCount
                && getKnownItemMaxStackSize(step.getItemName()) > 1
                && !isSingleCraftOnlyOutput(step.getItemName());
        TalrolixAutoMod.LOGGER.info("[TalrolixMod] FastMachine: Mengklik tombol Craft di slot {} dengan mode {} click={} (batchClick={}, batchOutputQty={}, outputCount={}).", craftSlot, getFastMachineBatchModeLabel(), getGridClickModeLabel(), batchClick, batchOutputQty, outputCount);
        // The owned count is captured just before the click, which is the baseline the waiting
        // branch compares against.
        craftOutputBeforeCount = getTotalOwnedCount(step.getItemName());
        lastCraftStep = step;
        if (batchClick) {
            sendFastMachineBatchCraftClick(mc, containerId, craftSlot);
        } else {
            sendContainerClick(mc, containerId, craftSlot, 0, ContainerInput.PICKUP);
        }
        lastCraftTriggeredContainerId = containerId;
        outputWaitTicks = 0;
        tickCooldown = batchClick ? 2 : 4;
    }

    /**
     * Scores cache entries of the expected role. Grid titles must be usable, and machine titles
     * must be compatible with the joined keywords. A USER_CONFIRMED entry scores +100. An exact
     * "network grid" title scores +50 for grids. For machines, an exact title after dropping "fast
     * " scores +50 and containment scores +25. Each keyword found in the title adds +3. Example
     * for ["fast", "furnace"]: an unconfirmed "fast furnace" scores 56, while a confirmed
     * "furnace" scores 153 and wins.
     */
    @Override
    protected String findBestCacheTitle(AutoCraftManager.CachedBlockRole expectedRole, String... keywords) {
        String bestTitle = null;
        int bestScore = 0;
        String expectedMachine = String.join(" ", keywords).toLowerCase(Locale.ROOT).trim();

        for (Map.Entry<String, AutoCraftManager.CachedBlock> entry : blockCache.entrySet()) {
            AutoCraftManager.CachedBlock block = entry.getValue();
            if (block.role() != expectedRole) continue;
            if (expectedRole == AutoCraftManager.CachedBlockRole.NETWORK_GRID && !isUsableNetworkGridTitle(block.title())) continue;
            if (expectedRole == AutoCraftManager.CachedBlockRole.MACHINE && !expectedMachine.isBlank() && !isMachineTitleCompatible(block.title(), expectedMachine)) continue;

            int score = 0;
            if (block.confidence() == AutoCraftManager.CacheConfidence.USER_CONFIRMED) { score += 100; }

            if (expectedRole == AutoCraftManager.CachedBlockRole.NETWORK_GRID) {
                if (block.title().equals("network grid")) score += 50;
            } else {
                if (!expectedMachine.isBlank()) {
                    String titleNorm = block.title().replace("fast ", "").trim();
                    String expectedNorm = expectedMachine.replace("fast ", "").trim();
                    if (titleNorm.equals(expectedNorm)) score += 50;
                    else if (titleNorm.contains(expectedNorm) || expectedNorm.contains(titleNorm)) score += 25;
                }
            }

            for (String kw : keywords) {
                String kwLow = kw.toLowerCase(Locale.ROOT).trim();
                if (!kwLow.isBlank() && block.title().contains(kwLow)) score += 3;
            }

            // A tie is only reconsidered for a positive score. If the confidences differ,
            // USER_CONFIRMED wins. Otherwise grids prefer the shorter title and machines prefer
            // the longer one.
            boolean betterTie = false;
            if (score == bestScore && score > 0 && bestTitle != null) {
                AutoCraftManager.CachedBlock currentBest = blockCache.get(bestTitle);
                if (currentBest != null && block.confidence() != currentBest.confidence()) {
                    betterTie = block.confidence() == AutoCraftManager.CacheConfidence.USER_CONFIRMED;
                } else {
                    betterTie = (expectedRole == AutoCraftManager.CachedBlockRole.NETWORK_GRID) ? (block.title().length() < bestTitle.length()) : (block.title().length() > bestTitle.length());
                }
            }

            if (score > bestScore || betterTie) {
                bestScore = score; bestTitle = block.title();
            }
        }
        // A best score of 0 means no entry matched even one keyword, so no title is returned.
        if (bestScore == 0 || bestTitle == null) return null;
        BlockPos pos = blockCache.get(bestTitle).pos();
        Minecraft mc = Minecraft.getInstance();
        // Only a loaded chunk can show that the block is gone. An air block there removes the
        // entry and repeats the search, and each round removes one entry, so the recursion ends.
        // Entries in unloaded chunks are kept.
        if (mc.level != null && mc.level.isLoaded(pos)) {
            if (mc.level.getBlockState(pos).isAir()) {
                TalrolixAutoMod.LOGGER.info("[TalrolixMod] Cache '{}' kedaluwarsa (blok hilang di chunk loaded), menghapus dan mencari kandidat lain.", bestTitle);
                blockCache.remove(bestTitle);
                return findBestCacheTitle(expectedRole, keywords);
            }
        }
        return bestTitle;
    }

    /**
     * Vanilla screens are matched by class simple name first (crafting table, furnace family,
     * grindstone, anvil). A key naming an enhanced table never takes the CraftingScreen shortcut.
     * Everything else falls back to title compatibility.
     */
    @Override
    protected boolean isMachineMatch(AbstractContainerScreen<?> container, String expectedMachineKey) {
        String screenTitle = clean(container.getTitle().getString()).toLowerCase(Locale.ROOT).trim();
        String className = container.getClass().getSimpleName();
        if ((expectedMachineKey.contains("crafting table") || expectedMachineKey.contains("workbench")) && className.equals("CraftingScreen") && !expectedMachineKey.contains("enhanced")) return true;
        if (expectedMachineKey.contains("furnace") && (className.equals("FurnaceScreen") || className.equals("BlastFurnaceScreen") || className.equals("SmokerScreen"))) return true;
        if (expectedMachineKey.contains("grindstone") && className.equals("GrindstoneScreen")) return true;
        if (expectedMachineKey.contains("anvil") && className.equals("AnvilScreen")) return true;
        return isMachineTitleCompatible(screenTitle, expectedMachineKey);
    }

    @Override
    protected boolean isMachineTitleCompatible(String screenTitle, String expectedMachineKey) {
        String cleanTitle = clean(screenTitle).toLowerCase(Locale.ROOT).trim();
        String cleanExpected = clean(expectedMachineKey).toLowerCase(Locale.ROOT).trim();
        // replace removes every "fast " occurrence, so "fast furnace" and "furnace" compare as
        // equal.
        cleanTitle = cleanTitle.replace("fast ", "").trim(); cleanExpected = cleanExpected.replace("fast ", "").trim();
        if (cleanTitle.isBlank() || cleanExpected.isBlank()) return false;
        boolean expectedEnhanced = cleanExpected.contains("enhanced crafting table");
        boolean titleEnhanced = cleanTitle.contains("enhanced crafting table");
        // If either side mentions a crafting table, an enhanced crafting table never matches a
        // plain one, even when one title contains the other.
        if (expectedEnhanced != titleEnhanced && (cleanExpected.contains("crafting table") || cleanTitle.contains("crafting table"))) return false;
        if (cleanTitle.equals(cleanExpected) || cleanTitle.contains(cleanExpected) || cleanExpected.contains(cleanTitle)) return true;
        // Word rule: words longer than 2 characters, other than "machine" and "fast", are
        // important, and at least ceil(75%) of them must appear in the title. Example: "electric
        // ore grinder" has 3 important words and needs all 3, so "electric grinder" fails with 2.
        // If there are no important words, the result is false.
        String[] words = cleanExpected.split("\\s+");
        int important = 0; int matches = 0;
        for (String w : words) {
            if (w.length() > 2 && !w.equals("machine") && !w.equals("fast")) { important++; if (cleanTitle.contains(w)) matches++; }
        }
        if (important == 0) return false;
        return matches >= Math.max(1, (int) Math.ceil(important * 0.75));
    }
}
