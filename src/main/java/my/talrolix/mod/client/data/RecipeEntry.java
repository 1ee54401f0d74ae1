/*
 * Normalises a captured recipe into a fixed grid of at least nine slots, with two parallel lists:
 * trimmed ingredient names and per-slot counts. The names-only constructor derives 0/1 counts and
 * marks them inexact. The counts constructor marks them exact, and both chain into the full
 * constructor. Getters hand out copies. The dedup key lowercases output and machine but keeps
 * ingredient text as stored.
 */
package my.talrolix.mod.client.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Immutable record of a single crafting recipe captured in a machine
 * or crafting GUI.
 *
 * <p>Per-slot ingredient stack counts are kept alongside the ingredient names;
 * empty slots have a count of 0.
 */
public final class RecipeEntry {
    private final String       outputItem;
    private final String       machineName;
    private final List<String> ingredients;
    private final List<Integer> ingredientCounts;
    /**
     * False when counts were derived from names alone (each filled slot counted as 1), true when a
     * caller supplied counts.
     */
    private final boolean ingredientCountsExact;
    private final int          outputCount;
    private final String       capturedAt;

    public RecipeEntry(String outputItem, String machineName,
                       List<String> ingredients,
                       int outputCount, String capturedAt) {
        // Builds counts of 1 for filled slots and 0 for empty ones, and flags them inexact so
        // later readers know the quantities are guesses.
        this(outputItem, machineName, ingredients, legacyCountsFor(ingredients), outputCount, capturedAt, false);
    }

    public RecipeEntry(String outputItem, String machineName,
                       List<String> ingredients,
                       List<Integer> ingredientCounts,
                       int outputCount, String capturedAt) {
        this(outputItem, machineName, ingredients, ingredientCounts, outputCount, capturedAt, true);
    }

    public RecipeEntry(String outputItem, String machineName,
                       List<String> ingredients,
                       List<Integer> ingredientCounts,
                       int outputCount, String capturedAt,
                       boolean ingredientCountsExact) {
        this.outputItem          = outputItem != null ? outputItem : "Unknown";
        this.machineName         = machineName != null ? machineName : "Unknown";
        this.ingredients         = new ArrayList<>();
        this.ingredientCounts    = new ArrayList<>();
        // A zero or negative output count becomes 1.
        this.outputCount         = Math.max(1, outputCount);
        this.capturedAt          = capturedAt != null ? capturedAt : "";
        this.ingredientCountsExact = ingredientCountsExact;

        List<String> srcIngredients = ingredients != null ? ingredients : List.of();
        List<Integer> srcCounts = ingredientCounts != null ? ingredientCounts : List.of();
        // Pads to nine slots but never truncates: 4 names and 12 counts give 12 slots, with slots
        // 4 to 11 empty and counted 0.
        int slotCount = Math.max(9, Math.max(srcIngredients.size(), srcCounts.size()));

        for (int i = 0; i < slotCount; i++) {
            String ingredient = i < srcIngredients.size() && srcIngredients.get(i) != null
                    ? srcIngredients.get(i) : "";
            // Trimmed so a whitespace-only name is treated as an empty slot.
            ingredient = ingredient.trim();

            int count = 0;
            if (!ingredient.isBlank()) {
                // A filled slot with no count, or a null count, defaults to 1, and 0 or negative
                // is raised to 1: " stick " with count 0 becomes "stick" with 1.
                if (i < srcCounts.size() && srcCounts.get(i) != null) count = Math.max(1, srcCounts.get(i));
                else count = 1;
            }

            this.ingredients.add(ingredient);
            this.ingredientCounts.add(count);
        }
    }

    public String       getOutputItem()  { return outputItem; }
    public String       getMachineName() { return machineName; }
    /**
     * Copies, so callers cannot change the stored lists.
     */
    public List<String> getIngredients() { return new ArrayList<>(ingredients); }
    public List<Integer> getIngredientCounts() { return new ArrayList<>(ingredientCounts); }

    public int getOutputCount() { return outputCount; }
    public String getCapturedAt() { return capturedAt; }

    public boolean hasExactIngredientCounts() { return ingredientCountsExact; }

    /**
     * Per-cell ingredient count (at least 1 for a filled cell).
     * Empty grid cells return 0.
     */
    public int getIngredientCountAt(int index) {
        // Out-of-range indexes return 0 instead of throwing.
        if (index < 0 || index >= ingredientCounts.size()) return 0;
        String ingredient = index < ingredients.size() ? ingredients.get(index) : "";
        if (ingredient == null || ingredient.isBlank()) return 0;
        Integer count = ingredientCounts.get(index);
        return count != null && count > 0 ? count : 1;
    }

    /** Composite key used for deduplication. */
    public String deduplicationKey() {
        StringBuilder sb = new StringBuilder();
        // Locale.ROOT lowercasing makes output and machine case-insensitive in the key; ingredient
        // names keep their case.
        sb.append(outputItem.toLowerCase(Locale.ROOT))
          .append('|').append(machineName.toLowerCase(Locale.ROOT))
          .append('|').append(outputCount);
        for (int i = 0; i < ingredients.size(); i++) {
            String ingredient = ingredients.get(i) == null ? "" : ingredients.get(i);
            int count = getIngredientCountAt(i);
            // The length prefix keeps slots unambiguous even if a name contains a separator: slot
            // 0 "a|b" with count 2 appends "|0:3:a|b#2". The capture time and exact flag are not
            // part of the key.
            sb.append('|').append(i).append(':').append(ingredient.length()).append(':').append(ingredient)
              .append('#').append(count);
        }
        return sb.toString();
    }

    @Override public String toString() {
        return outputItem + " @ " + machineName + " (" + outputCount + "x)";
    }

    /**
     * Mirrors the constructor's padding and trimming, so the derived counts line up slot for slot
     * with the stored names.
     */
    private static List<Integer> legacyCountsFor(List<String> ingredients) {
        List<String> src = ingredients != null ? ingredients : List.of();
        int slotCount = Math.max(9, src.size());
        List<Integer> counts = new ArrayList<>(slotCount);
        for (int i = 0; i < slotCount; i++) {
            String ingredient = i < src.size() && src.get(i) != null ? src.get(i).trim() : "";
            counts.add(ingredient.isBlank() ? 0 : 1);
        }
        return counts;
    }
}
