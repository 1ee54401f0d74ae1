package my.talrolix.mod.client.craft;

/**
 * Modes hold no size field; the stack amount appears only in the name.
 */
enum GridBatchMode {
    EXACT,   // ambil hanya yang dibutuhkan
    STACK_64 // ambil per stack 64
}
