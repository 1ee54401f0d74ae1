package my.talrolix.mod.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NameMatcherTest {

    @Test
    void cleanStripsFormattingControlsAndArrowsAndFoldsWidth() {
        assertEquals("Iron Ingot", NameMatcher.clean("§a§LIron\u00A0\u0007 Ingot "));
        assertEquals("Next Page", NameMatcher.clean("«\tNext\nPage ▶"));
        assertEquals("Iron 2", NameMatcher.clean("Ｉｒｏｎ ２"));
        // Only a listed code letter after § is formatting.
        assertEquals("§zIron", NameMatcher.clean("§zIron"));
        assertEquals("", NameMatcher.clean(null));
    }

    @Test
    void looseItemKeyDropsShortTrailingTagsOnly() {
        assertEquals("iron ingot", NameMatcher.looseItemKey("§fIron Ingot (x2) [Rare]"));
        assertEquals("[rare] iron ingot", NameMatcher.looseItemKey("[Rare] Iron Ingot"));
        assertEquals("gear (a note longer than twenty-four)", NameMatcher.looseItemKey("Gear (a note longer than twenty-four)"));
    }

    @Test
    void equalsItemComparesKeysButNeverMatchesBlankNames() {
        assertTrue(NameMatcher.equalsItem("§bCopper  Wire", "copper wire"));
        assertFalse(NameMatcher.equalsItem("Copper Wire", "Copper Wire II"));
        assertFalse(NameMatcher.equalsItem("§r", ""));
        assertTrue(NameMatcher.equalsDisplay("§r", ""));
    }

    @Test
    void isMetaNameFlagsGuideControlsButNotItems() {
        assertTrue(NameMatcher.isMetaName(" "));
        assertTrue(NameMatcher.isMetaName("§7← Back"));
        assertTrue(NameMatcher.isMetaName("Go back"));
        assertTrue(NameMatcher.isMetaName("Next Page ▶"));
        assertTrue(NameMatcher.isMetaName("Official Slimefun Wiki"));
        assertTrue(NameMatcher.isMetaName("Recipe Type: Enhanced Crafting Table"));
        assertTrue(NameMatcher.isMetaName("Kembali"));
        assertFalse(NameMatcher.isMetaName("Backpack"));
        assertFalse(NameMatcher.isMetaName("Next Generation Battery"));
    }
}
