package my.talrolix.mod.client.craft;

/**
 * Slot peta grid craft mesin.
 * <pre>
 *   3  4  5   = baris atas grid 3x3
 *  12 13 14   = baris tengah grid 3x3
 *  21 22 23   = baris bawah grid 3x3
 * </pre>
 */
public final class SlimefunSlots {

    /** Slot grid 3x3. */
    public static final int[] CRAFT_SLOTS = { 3, 4, 5, 12, 13, 14, 21, 22, 23 };

    /**
     * Holds constants only; the private constructor blocks instances.
     */
    private SlimefunSlots() {}
}
