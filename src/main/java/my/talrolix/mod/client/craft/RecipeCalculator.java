package my.talrolix.mod.client.craft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import my.talrolix.mod.TalrolixAutoMod;
import my.talrolix.mod.client.data.RecipeEntry;
import my.talrolix.mod.client.data.RecipeRepository;
import my.talrolix.mod.client.scraper.RecipeParser;
import my.talrolix.mod.client.util.NameMatcher;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * RecipeCalculator
 * ----------------
 * Menghitung rantai crafting secara rekursif.
 *
 * - Mendukung recipe per mesin.
 * - Inventaris virtual mencakup inventaris pemain, backpack, dan buffer craft mesin yang sedang terbuka.
 */
public final class RecipeCalculator {

    /**
     * The root is depth 0. A node reached at depth 32 or deeper is not expanded and is returned as
     * a base material.
     */
    private static final int MAX_CHAIN_DEPTH = 32;

    /**
     * This is a static utility class, so instances are never created.
     */
    private RecipeCalculator() {
    }

    /**
     * Menyelesaikan kebutuhan material untuk mencapai target hingga akar (base materials).
     * Menggunakan snapshot inventaris sebagai inventaris virtual untuk konsumsi sementara.
     */
    public static CraftNode solve(String targetItem, int quantityNeeded) {
        int safeQty = Math.max(0, quantityNeeded);
        // A zero or negative quantity returns an empty, satisfied node without taking an inventory
        // snapshot.
        if (safeQty <= 0) return new CraftNode(cleanFormatting(targetItem), 0, true, null);

        // Inventaris pemain + backpack + buffer craft mesin yang sedang terbuka.
        Map<String, Integer> virtualInventory = getInventorySnapshot();
        // The root is solved with isRoot=true, so the target itself is never taken from the
        // snapshot. The full quantity is always planned even if some is already held.
        return solve(targetItem, safeQty, true, virtualInventory, new HashSet<>(), 0);
    }

    /**
     * virtualInventory is shared by the whole tree and is drained in place. An ingredient used by
     * an earlier branch is not available to a later one, so the order in which ingredients are
     * visited decides who gets shared stock. ancestorPath holds only the keys on the current
     * branch.
     */
    private static CraftNode solve(
            String targetItem,
            int quantityNeeded,
            boolean isRoot,
            Map<String, Integer> virtualInventory,
            Set<String> ancestorPath,
            int depth
    ) {
        // The cleaned name goes into nodes for display. The key is used for inventory lookups and
        // cycle detection.
        String cleanTarget = cleanFormatting(targetItem);
        String key = key(cleanTarget);
        int requested = Math.max(0, quantityNeeded);

        // A blank name or non-positive quantity yields a satisfied node with quantity 0.
        if (cleanTarget.isBlank() || requested <= 0) {
            return new CraftNode(cleanTarget, 0, true, null);
        }

        // 1. Cek inventaris virtual / buffer yang tersedia
        int invCount = isRoot ? 0 : virtualInventory.getOrDefault(key, 0);
        // Only the part that stock covers is consumed. For example, 10 needed with 4 held consumes
        // 4, leaves 0 in the map, and makes netNeeded 6.
        int consumed = Math.min(requested, invCount);

        if (consumed > 0) {
            // The reduced count is written back so later siblings and deeper nodes see only the
            // remainder.
            virtualInventory.put(key, invCount - consumed);
        }

        int netNeeded = Math.max(0, requested - consumed);
        // A fully covered item becomes a base node with quantity 0, which every gatherer skips.
        if (netNeeded == 0) {
            return new CraftNode(cleanTarget, 0, true, null);
        }

        // 2. Safety: circular recipe/depth guard.
        if (ancestorPath.contains(key)) {
            TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Resep sirkular terdeteksi untuk '{}' — diperlakukan sebagai bahan dasar.", cleanTarget);
            // Stock was already consumed above. Only the uncovered remainder is reported, as a
            // base material.
            return new CraftNode(cleanTarget, netNeeded, true, null);
        }
        if (depth >= MAX_CHAIN_DEPTH) {
            TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Kedalaman recipe chain melebihi batas ({}) untuk '{}' — diperlakukan sebagai bahan dasar.", MAX_CHAIN_DEPTH, cleanTarget);
            return new CraftNode(cleanTarget, netNeeded, true, null);
        }

        // 3. Cari resep untuk item ini.
        RecipeEntry recipe = findRecipeFor(cleanTarget, virtualInventory);

        // Item tidak bisa dibuat, anggap sebagai bahan dasar.
        if (recipe == null || recipe.getIngredients().stream().allMatch(s -> s == null || s.isBlank())) {
            // When there is no recipe, or every ingredient slot is null or blank, the item counts
            // as base material.
            return new CraftNode(cleanTarget, netNeeded, true, null);
        }

        // 4. Item bisa dibuat, hitung bahan-bahannya.
        CraftNode node = new CraftNode(cleanTarget, netNeeded, false, recipe.getMachineName());
        // An output count of zero or less is treated as 1 to avoid dividing by zero.
        int outputPerCraft = Math.max(1, recipe.getOutputCount());
        // This rounds up. For example, 10 needed at 4 per craft gives 3 crafts and 12 items. The
        // surplus of 2 is not added to virtualInventory.
        int craftTimes = (int) Math.ceil((double) netNeeded / outputPerCraft);

        // Insertion order follows the recipe's slot order. The same ingredient in several slots is
        // summed. For example, three slots of 1 each give 3 per craft.
        Map<String, Integer> ingredientCounts = new LinkedHashMap<>();
        List<String> ingredients = recipe.getIngredients();
        for (int i = 0; i < ingredients.size(); i++) {
            String ingredient = ingredients.get(i);
            String cleanIngredient = cleanFormatting(ingredient);
            if (!cleanIngredient.isBlank()) {
                // A count of zero or less is treated as 1 per slot.
                int perCraft = Math.max(1, recipe.getIngredientCountAt(i));
                ingredientCounts.merge(cleanIngredient, perCraft, Integer::sum);
            }
        }

        // If every ingredient cleans down to blank, there is nothing to recurse into, so the item
        // is a base material.
        if (ingredientCounts.isEmpty()) {
            return new CraftNode(cleanTarget, netNeeded, true, null);
        }

        // The key is added only for the duration of this node's children and removed afterwards.
        // This way two sibling branches that share an ingredient are not reported as circular.
        ancestorPath.add(key);
        for (Map.Entry<String, Integer> entry : ingredientCounts.entrySet()) {
            // For example, 3 per craft times 3 crafts means 9 must be requested from the child.
            // The product is clamped at Integer.MAX_VALUE.
            int totalNeeded = safeMultiply(entry.getValue(), craftTimes);
            CraftNode child = solve(entry.getKey(), totalNeeded, false, virtualInventory, ancestorPath, depth + 1);
            node.getChildren().add(child);
        }
        ancestorPath.remove(key);

        return node;
    }

    /**
     * Mengambil snapshot jumlah item dari setiap slot inventaris client yang sedang buka.
     * Menambahkan slot terpusat Active Machine Craft Buffer agar kombinasi resep rekursif dapat memakai stok aktif.
     */
    public static Map<String, Integer> getInventorySnapshot() {
        // Map keys are in key() form, and counts for the same key are summed across slots.
        Map<String, Integer> snapshot = new HashMap<>();
        Minecraft mc = Minecraft.getInstance();

        // Without a player, an empty map is returned and the backpack and machine buffer are not
        // read either.
        if (mc.player == null) return snapshot;

        Inventory inventory = mc.player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) {
                String name = cleanFormatting(stack.getHoverName().getString());
                if (!name.isBlank()) {
                    snapshot.merge(key(name), stack.getCount(), Integer::sum);
                }
            }
        }

        // Ambil juga jumlah item di Personal Backpack (Virtual Inventory)
        Map<String, Integer> backpackSnapshot = AutoCraftManager.INSTANCE.getBackpackVirtualInventorySnapshot();
        // Backpack keys are merged as they come, without key() normalisation. They combine with
        // player entries only when they are already in the same key form. Null, blank or
        // non-positive entries are dropped.
        for (Map.Entry<String, Integer> e : backpackSnapshot.entrySet()) {
            if (e.getKey() != null && !e.getKey().isBlank() && e.getValue() != null && e.getValue() > 0) {
                snapshot.merge(e.getKey(), e.getValue(), Integer::sum);
            }
        }

        // Active Machine Craft Buffer: supaya item hasil resep bisa berantai ke resep berikutnya,
        // atau bahan sebelumnya yang sudah dipindah ke buffer bisa dihitung sebelum klik Craft.
        // Untuk Enhanced Fast, menu layout adalah craft grid di slot 0-35, jadi semua slot grid dibaca.
        // Untuk Enhanced biasa, hanya 3x3 craft grid yang dibaca agar GUI Active Machine tidak terbaca sebagai bahan buffer.
        if (AutoCraftManager.INSTANCE.isCurrentlyOpenScreenMachine()
            && mc.screen instanceof AbstractContainerScreen<?> container) {
            AutoCraftManager.MachineExecutionMode mode =
                AutoCraftManager.INSTANCE.getCurrentOpenMachineMode();

            int totalSlots = container.getMenu().slots.size();
            // The last 36 menu slots are treated as the player inventory. With 54 slots reading
            // stops before slot 18. With fewer than 36 slots the start is 0 and nothing is read.
            int inventoryStartSlot = Math.max(0, totalSlots - 36);

            if (mode == AutoCraftManager.MachineExecutionMode.FAST_MACHINE_BATCH) {
                // Craft grid menempati slot 0..35. Jangan masukkan inventaris pemain Minecraft ke kalkulasi mesin.
                int end = Math.min(36, inventoryStartSlot);
                for (int i = 0; i < end; i++) {
                    Slot menuSlot = container.getMenu().slots.get(i);
                    ItemStack stack = menuSlot.getItem();
                    if (stack.isEmpty() || RecipeParser.isFillerItem(stack)) continue;
                    String name = cleanFormatting(stack.getHoverName().getString());
                    // This also skips blank names, because isMachineMetaName treats blank as meta.
                    if (isMachineMetaName(name)) continue;
                    snapshot.merge(key(name), stack.getCount(), Integer::sum);
                }
            } else {
                for (int index : SlimefunSlots.CRAFT_SLOTS) {
                    // Grid indices that fall into the player inventory or past the menu size are
                    // skipped.
                    if (index >= inventoryStartSlot || index >= totalSlots) continue;
                    Slot menuSlot = container.getMenu().slots.get(index);
                    ItemStack stack = menuSlot.getItem();
                    if (stack.isEmpty() || RecipeParser.isFillerItem(stack)) continue;
                    String name = cleanFormatting(stack.getHoverName().getString());
                    if (name.isBlank()) continue;
                    snapshot.merge(key(name), stack.getCount(), Integer::sum);
                }
            }
        }

        return snapshot;
    }

    /**
     * Mengumpulkan semua bahan dasar yang kurang ke leaf-node pohon akar.
     * Mengagregasikan bahan dasar yang sama ke map.
     */
    public static Map<String, Integer> getMissingRawMaterials(CraftNode node) {
        // Entries are keyed by cleaned name, not key(). Two names that differ but share a key stay
        // as separate entries.
        Map<String, Integer> missing = new LinkedHashMap<>();
        gatherRawMaterials(node, missing);
        return missing;
    }

    /**
     * Breakdown lengkap material yang kurang dalam urutan depth-first.
     * Berbeda dengan getMissingRawMaterials yang hanya mengumpulkan leaf/base material,
     * method ini juga menyimpan intermediate craftable item beserta mesinnya.
     */
    public static List<MaterialRequirement> getMissingMaterialBreakdown(CraftNode root) {
        List<MaterialRequirement> out = new ArrayList<>();
        // The root is skipped and its direct children are reported at depth 1. The same item can
        // appear several times, once per tree position.
        gatherMaterialRequirements(root, out, 0, true);
        return out;
    }

    private static void gatherMaterialRequirements(CraftNode node, List<MaterialRequirement> out, int depth, boolean root) {
        if (node == null) return;
        String item = cleanFormatting(node.getItemName());
        String machine = cleanFormatting(node.getMachineName());
        int qty = Math.max(0, node.getQuantityNeeded());

        // Root bukan kebutuhan material, karena ini item final yang ingin dicraft.
        if (!root && qty > 0 && !item.isBlank()) {
            out.add(new MaterialRequirement(item, qty, Math.max(0, depth), node.isBaseMaterial(), machine));
        }

        for (CraftNode child : node.getChildren()) {
            gatherMaterialRequirements(child, out, depth + 1, false);
        }
    }

    private static void gatherRawMaterials(CraftNode node, Map<String, Integer> missing) {
        if (node == null) return;

        // Base nodes with quantity 0, which were covered by stock, are not recorded. Non-base
        // nodes contribute only through their children.
        if (node.isBaseMaterial()) {
            // Hanya catat jika ada kebutuhan sisa
            if (node.getQuantityNeeded() > 0) {
                String name = cleanFormatting(node.getItemName());
                if (!name.isBlank()) {
                    missing.merge(name, node.getQuantityNeeded(), Integer::sum);
                }
            }
        } else {
            for (CraftNode child : node.getChildren()) {
                gatherRawMaterials(child, missing);
            }
        }
    }

    /**
     * Mengembalikan urutan langkah pengerjaan crafting (Bottom-Up / Topological Sort).
     */
    public static List<CraftStep> getCraftingSteps(CraftNode node) {
        // Children are inserted before their parent, so the insertion order is bottom-up. A
        // repeated item@machine keeps the position of its first occurrence.
        Map<String, CraftStep> steps = new LinkedHashMap<>();
        gatherSteps(node, steps);
        return new ArrayList<>(steps.values());
    }

    private static void gatherSteps(CraftNode node, Map<String, CraftStep> steps) {
        // Base nodes and nodes already covered by stock produce no step.
        if (node == null || node.isBaseMaterial() || node.getQuantityNeeded() <= 0) return;

        // Depth-first: children diproses sebelum parent.
        for (CraftNode child : node.getChildren()) {
            gatherSteps(child, steps);
        }

        String machine = cleanFormatting(node.getMachineName());
        String item = cleanFormatting(node.getItemName());
        // A node without a machine is left out, but the steps for its children were already added
        // above.
        if (item.isBlank() || machine.isBlank()) return;

        // The same item made on a different machine becomes a separate step.
        String stepKey = key(item) + "@" + key(machine);
        CraftStep existing = steps.get(stepKey);
        if (existing == null) {
            steps.put(stepKey, new CraftStep(item, node.getQuantityNeeded(), machine));
        } else {
            existing.setQuantity(existing.getQuantity() + node.getQuantityNeeded());
        }
    }

    /**
     * Kandidat item yang masih perlu diisi di craft grid.
     *
     * Tidak menghitung ulang tree, tetapi memakai CraftNode yang sudah disolve oleh RecipeCalculator.
     * - Item base material yang kurang masuk karena memang bahan mentah/leaf.
     * - Item intermediate yang kurang juga masuk.
     * - Item yang sudah cukup di inventory/backpack tidak masuk karena kebutuhannya 0.
     */
    public static final class GridPullCandidate {
        private final String itemName;
        private int quantity;
        private final int depth;
        private final boolean baseMaterial;

        public GridPullCandidate(String itemName, int quantity, int depth, boolean baseMaterial) {
            this.itemName = cleanFormatting(itemName);
            this.quantity = Math.max(0, quantity);
            this.depth = Math.max(0, depth);
            this.baseMaterial = baseMaterial;
        }

        public String getItemName() { return itemName; }
        public int getQuantity() { return quantity; }
        public int getDepth() { return depth; }
        public boolean isBaseMaterial() { return baseMaterial; }

        /**
         * This is reached only from the merge in getTopDownGridPullCandidates. Negative amounts
         * are ignored.
         */
        private void addQuantity(int extra) {
            this.quantity += Math.max(0, extra);
        }

        @Override
        public String toString() {
            return quantity + "x " + itemName + " @ depth " + depth + (baseMaterial ? " [raw]" : " [craftable]");
        }
    }

    /**
     * Targeted pull selalu dari atas ke bawah: root/top dulu, deepest/raw terakhir.
     * Method ini menyimpan semua node dengan quantityNeeded > 0 (root hanya jika includeRoot),
     * termasuk craftable intermediate dan leaf/base material.
     */
    public static List<GridPullCandidate> getTopDownGridPullCandidates(CraftNode root, boolean includeRoot) {
        LinkedHashMap<String, GridPullCandidate> merged = new LinkedHashMap<>();
        if (root == null) return new ArrayList<>();

        // Breadth-first order means the first time an item is seen is at its shallowest depth.
        ArrayDeque<NodeDepth> queue = new ArrayDeque<>();
        queue.add(new NodeDepth(root, 0));

        while (!queue.isEmpty()) {
            NodeDepth current = queue.removeFirst();
            CraftNode node = current.node();
            int depth = current.depth();
            if (node == null) continue;

            // Breadth-first top-down: item dari depth lebih dangkal lebih dulu.
            for (CraftNode child : node.getChildren()) {
                // Children are queued before the quantity and root checks. This way the root's
                // children are still visited when the root is excluded.
                queue.addLast(new NodeDepth(child, depth + 1));
            }

            if (node.getQuantityNeeded() <= 0) continue;
            if (!includeRoot && depth == 0) continue;

            String name = cleanFormatting(node.getItemName());
            if (name.isBlank()) continue;
            String k = key(name);
            GridPullCandidate existing = merged.get(k);
            if (existing == null) {
                // Later occurrences only add to the quantity. The depth and base flag of the
                // first, shallowest occurrence are kept.
                merged.put(k, new GridPullCandidate(name, node.getQuantityNeeded(), depth, node.isBaseMaterial()));
            } else {
                // Jika item sama tampil di beberapa posisi, jumlahkan dan pertahankan depth paling dangkal.
                existing.addQuantity(node.getQuantityNeeded());
            }
        }

        return new ArrayList<>(merged.values());
    }

    public static Map<String, Integer> getTopDownGridPullMap(CraftNode root, boolean includeRoot) {
        Map<String, Integer> result = new LinkedHashMap<>();
        for (GridPullCandidate candidate : getTopDownGridPullCandidates(root, includeRoot)) {
            if (candidate.getQuantity() > 0 && !candidate.getItemName().isBlank()) {
                result.merge(candidate.getItemName(), candidate.getQuantity(), Integer::sum);
            }
        }
        return result;
    }

    private record NodeDepth(CraftNode node, int depth) {
    }

    /**
     * Mencari resep khusus untuk target item pada mesin aktif, dengan fallback ke resep global.
     */
    public static RecipeEntry findRecipeFor(String targetItem, String machineName) {
        return findRecipeFor(targetItem, machineName, true);
    }

    /**
     * Variant eksplisit dengan kontrol fallback.
     *
     * Urutan lookup:
     * 1. Local repository exact machine.
     * 2. Vanilla static recipe khusus mesin yang dipilih.
     * 3. Jika allowFallback, resep global tanpa filter mesin; jika tidak, null.
     */
    public static RecipeEntry findRecipeFor(String targetItem, String machineName, boolean allowFallback) {
        String cleanTarget = cleanFormatting(targetItem);
        String cleanMachine = cleanFormatting(machineName);

        RecipeEntry best = findRepositoryRecipeFor(cleanTarget, cleanMachine);
        if (best != null) return best;

        // The vanilla lookup uses a fresh live snapshot, not a solver's virtual inventory.
        RecipeEntry vanilla = VanillaRecipeBook.findBestRecipeFor(cleanTarget, cleanMachine, getInventorySnapshot());
        if (vanilla != null) return vanilla;

        // The fallback takes another snapshot through the single-argument overload.
        return allowFallback ? findRecipeFor(targetItem) : null;
    }

    /**
     * Default recipe lookup untuk resep global/repository dan vanilla book.
     */
    public static RecipeEntry findRecipeFor(String targetItem) {
        // Every call reads the client inventory again.
        return findRecipeFor(targetItem, getInventorySnapshot());
    }

    /**
     * The repository is searched for any machine. The vanilla choice is made against the given,
     * possibly already drained, inventory.
     */
    private static RecipeEntry findRecipeFor(String targetItem, Map<String, Integer> virtualInventory) {
        String cleanTarget = cleanFormatting(targetItem);

        RecipeEntry best = findRepositoryRecipeFor(cleanTarget, null);
        if (best != null) return best;

        return VanillaRecipeBook.findBestRecipeFor(cleanTarget, virtualInventory);
    }

    /**
     * A null machine matches every machine. Otherwise the cleaned machine names must match,
     * ignoring case.
     */
    private static RecipeEntry findRepositoryRecipeFor(String targetItem, String machineNameOrNull) {
        String cleanTarget = cleanFormatting(targetItem);
        String cleanMachine = machineNameOrNull != null ? cleanFormatting(machineNameOrNull) : null;
        RecipeEntry best = null;
        // All matching entries are compared. On a full tie the earlier entry in repository order
        // is kept.
        for (RecipeEntry entry : RecipeRepository.INSTANCE.getRecipes()) {
            if (!cleanFormatting(entry.getOutputItem()).equalsIgnoreCase(cleanTarget)) continue;
            if (cleanMachine != null && !cleanFormatting(entry.getMachineName()).equalsIgnoreCase(cleanMachine)) continue;
            best = chooseBetterRecipe(best, entry);
        }
        return best;
    }

    /**
     * Memilih varian resep terbaik untuk ditampilkan di Planner/dipakai solver.
     *
     * Scoring: prefer exact counts, mesin yang dikenal, lebih banyak ingredient filled,
     * lalu output count lebih besar; seri diputus dengan nama mesin.
     */
    private static RecipeEntry chooseBetterRecipe(RecipeEntry current, RecipeEntry candidate) {
        if (candidate == null) return current;
        if (current == null) return candidate;

        int candidateScore = recipeQualityScore(candidate);
        int currentScore = recipeQualityScore(current);
        if (candidateScore != currentScore) return candidateScore > currentScore ? candidate : current;

        // This is reached only when scores tie. The score caps yield at 64, so larger yields can
        // still differ here.
        if (candidate.getOutputCount() != current.getOutputCount()) {
            return candidate.getOutputCount() > current.getOutputCount() ? candidate : current;
        }

        // The alphabetically smaller machine name wins. Equal names keep current.
        return cleanFormatting(candidate.getMachineName()).compareToIgnoreCase(cleanFormatting(current.getMachineName())) < 0
            ? candidate
            : current;
    }

    /**
     * Exact counts weigh most but do not always win. The other parts can reach 20+3+18+9+64 = 114.
     * For example, a known enhanced machine with exact counts, 4 filled slots, 2 distinct items
     * and yield 1 scores 20+3+100+8+2+1 = 134.
     */
    private static int recipeQualityScore(RecipeEntry entry) {
        int score = 0;
        String machine = key(entry.getMachineName());
        // The machine name is compared in key() form against "unknown".
        if (!machine.isBlank() && !machine.equals("unknown")) score += 20;
        if (machine.contains("enhanced") || machine.contains("fast")) score += 3;
        if (entry.hasExactIngredientCounts()) score += 100;

        int realIngredients = 0;
        Set<String> unique = new HashSet<>();
        for (String ingredient : entry.getIngredients()) {
            String clean = cleanFormatting(ingredient);
            if (!clean.isBlank()) {
                realIngredients++;
                unique.add(key(clean));
            }
        }
        // Filled slots count up to 9 (2 points each) and distinct ingredients up to 9 (1 point
        // each).
        score += Math.min(9, realIngredients) * 2;
        score += Math.min(9, unique.size());
        // Prefer bigger yield.
        score += Math.min(64, Math.max(1, entry.getOutputCount()));
        return score;
    }

    /**
     * Mencari jumlah item spesifik di inventaris pemain client.
     */
    public static int getInventoryCount(String targetItem) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return 0;

        int count = 0;
        // Only the player inventory is counted, not the backpack or machine buffer. Names are
        // compared in key() form.
        String targetKey = key(targetItem);
        Inventory inventory = mc.player.getInventory();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) {
                String name = key(stack.getHoverName().getString());
                if (name.equals(targetKey)) {
                    count += stack.getCount();
                }
            }
        }
        return count;
    }

    public static String cleanFormatting(String input) {
        return NameMatcher.clean(input);
    }

    /**
     * This is the form used for snapshot and virtual-inventory map keys and for ancestorPath.
     */
    private static String key(String input) {
        return NameMatcher.itemKey(input);
    }

    /**
     * These are names of machine GUI controls that must not count as stock in the fast-machine
     * grid. Blank names count as meta too.
     */
    private static boolean isMachineMetaName(String name) {
        String low = key(name);
        return low.isBlank()
            || low.contains("scroll")
            || low.contains("information")
            || low.equals("craft")
            || low.contains("no item selected")
            || low.contains("selected item")
            || low.contains("previous page")
            || low.contains("next page");
    }

    private static int safeMultiply(int a, int b) {
        // If either factor is zero or less the result is 0. For example, 100000 × 100000 = 10^10,
        // which is clamped to 2147483647.
        if (a <= 0 || b <= 0) return 0;
        long result = (long) a * (long) b;
        return result > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) result;
    }

    /**
     * Objek langkah pengerjaan crafting beserta jumlah dan mesinnya.
     */
    public static class CraftStep {
        private final String itemName;
        private int quantity;
        private final String machineName;

        public CraftStep(String itemName, int quantity, String machineName) {
            this.itemName = cleanFormatting(itemName);
            this.quantity = Math.max(0, quantity);
            this.machineName = cleanFormatting(machineName);
        }

        public String getItemName() { return itemName; }
        public int getQuantity() { return quantity; }
        /**
         * Negative quantities are stored as 0.
         */
        public void setQuantity(int quantity) { this.quantity = Math.max(0, quantity); }
        public String getMachineName() { return machineName; }

        @Override
        public String toString() {
            return quantity + "x " + itemName + " @ " + machineName;
        }
    }

    /**
     * Breakdown bahan yang kurang, lengkap dengan depth dan mesinnya.
     */
    public static final class MaterialRequirement {
        private final String itemName;
        private final int quantity;
        private final int depth;
        private final boolean baseMaterial;
        private final String machineName;

        public MaterialRequirement(String itemName, int quantity, int depth, boolean baseMaterial, String machineName) {
            this.itemName = cleanFormatting(itemName);
            this.quantity = Math.max(0, quantity);
            this.depth = Math.max(0, depth);
            this.baseMaterial = baseMaterial;
            this.machineName = cleanFormatting(machineName);
        }

        public String getItemName() { return itemName; }
        public int getQuantity() { return quantity; }
        public int getDepth() { return depth; }
        public boolean isBaseMaterial() { return baseMaterial; }
        public String getMachineName() { return machineName; }

        /**
         * A non-base requirement with a blank machine name is not counted as craftable.
         */
        public boolean isCraftable() {
            return !baseMaterial && !machineName.isBlank();
        }

        @Override
        public String toString() {
            return quantity + "x " + itemName + (baseMaterial ? " [raw]" : " @ " + machineName);
        }
    }
}
