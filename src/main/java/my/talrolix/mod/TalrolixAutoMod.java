package my.talrolix.mod;

import net.fabricmc.api.ModInitializer;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common entry point. It does no setup of its own; all features start from the client entry point.
 */
public class TalrolixAutoMod implements ModInitializer {

    /**
     * The same string names the logger and is the namespace used by id(), so changing it changes
     * both.
     */
    public static final String MOD_ID = "bapelautomod";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        // Common init:
        // Currently all features are client-only (TalrolixAutoModClient handles everything)
        LOGGER.info("[TalrolixMod] Common init — TalrolixAutoMod {} loaded (client-only features).", MOD_ID);
    }

    /** Utility to create a mod-namespaced {@link Identifier}. */
    public static Identifier id(String path) {
        // For example, id("foo") gives bapelautomod:foo.
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
