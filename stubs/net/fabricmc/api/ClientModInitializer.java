// Stand-in for the host: a plain replacement of Fabric, written from the mod's call sites.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
