/*
 * Backpack modes; AutoCraftSettingsModule cycles them in this declaration order.
 */
package my.talrolix.mod.client.craft;

enum BackpackMode { OFF, CACHE, RETRIEVE, DEPOSIT, FULL }
