/*
 * Batch sizes for fast machines. MAX uses Integer.MAX_VALUE as its size.
 */
package my.talrolix.mod.client.craft;

enum FastMachineBatchMode {
    X1(1),
    X16(16),
    X32(32),
    X64(64),
    MAX(Integer.MAX_VALUE);

    final int size;

    FastMachineBatchMode(int size) {
        this.size = size;
    }
}
