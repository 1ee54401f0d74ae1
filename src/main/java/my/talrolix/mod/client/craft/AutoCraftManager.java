/*
 * Provides the shared AutoCraftManager instance and the enums and record that describe run phases
 * and block cache entries.
 */
package my.talrolix.mod.client.craft;

import net.minecraft.core.BlockPos;

public final class AutoCraftManager extends AutoCraftRuntimeModule {
    public static final AutoCraftManager INSTANCE = new AutoCraftManager();

    private AutoCraftManager() {}

    public enum Phase {
        IDLE,
        STARTING,
        RUNNING,
        DEPOSITING,
        PAUSED
    }

    public enum CachedBlockRole {
        NETWORK_GRID,
        MACHINE
    }

    public enum MachineExecutionMode {
        POSITIONAL_3X3,
        FAST_MACHINE_BATCH
    }

    public enum CacheConfidence {
        /**
         * updateCache refuses a PASSIVE update that would replace a USER_CONFIRMED entry.
         */
        USER_CONFIRMED,
        PASSIVE
    }

    public record CachedBlock(
            String title,
            BlockPos pos,
            CachedBlockRole role,
            MachineExecutionMode mode,
            CacheConfidence confidence
    ) {}
}
