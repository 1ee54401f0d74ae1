package my.talrolix.mod.client.craft;

/**
 * Tipe proses transfer Backpack yang sedang berjalan.
 */
enum BackpackTransferType {
    /**
     * Plain markers with no fields; ordinal order follows declaration order.
     */
    SCAN,
    RETRIEVE,
    DEPOSIT
}
