/*
 * Normalizes item and menu names taken from game text so they can be compared. clean() strips
 * formatting and decorative arrows. key() adds lowercasing and underlies every comparison here.
 * looseItemKey() also drops trailing bracketed tags. isMetaName() flags names that look like
 * navigation or menu controls rather than items.
 */
package my.talrolix.mod.client.util;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

public final class NameMatcher {
    private static final Pattern COLOR_CODE = Pattern.compile("§[0-9a-fk-orA-FK-OR]");
    private static final Pattern CONTROL_CHARS = Pattern.compile("[\\p{Cntrl}&&[^\\r\\n\\t]]");
    private static final Pattern MULTI_SPACE = Pattern.compile("\\s+");
    /**
     * Matches one trailing "(...)" or "[...]" group holding 1–24 characters with no ']' or ')',
     * plus surrounding spaces. The bracket types may be mixed, as in "(x2]".
     */
    private static final Pattern BRACKET_SUFFIX = Pattern.compile("\\s*[\\[(][^\\])]{1,24}[\\])]\\s*$");

    private NameMatcher() {}

    public static String clean(String input) {
        if (input == null) return "";

        // Color codes go first, so "§6Gold" becomes "Gold". Control characters are dropped except
        // CR, LF and tab, which later collapse into single spaces. A non-breaking space becomes a
        // plain space.
        String value = COLOR_CODE.matcher(input).replaceAll("");
        value = CONTROL_CHARS.matcher(value).replaceAll("");
        value = value.replace('\u00A0', ' ');

        value = value
                .replace('⇦', ' ')
                .replace('⇨', ' ')
                .replace('⇐', ' ')
                .replace('⇒', ' ')
                .replace('⟵', ' ')
                .replace('⟶', ' ')
                .replace('◀', ' ')
                .replace('◁', ' ')
                .replace('←', ' ')
                .replace('→', ' ')
                .replace('►', ' ')
                .replace('▶', ' ')
                .replace('▼', ' ')
                .replace('▲', ' ')
                .replace('▷', ' ')
                .replace('‹', ' ')
                .replace('›', ' ')
                .replace('«', ' ')
                .replace('»', ' ')
                .replace('⬅', ' ')
                .replace('➡', ' ');

        // NFKC folds compatibility forms, such as full-width letters, into plain ones before the
        // whitespace is collapsed.
        value = Normalizer.normalize(value, Normalizer.Form.NFKC);
        return MULTI_SPACE.matcher(value).replaceAll(" ").trim();
    }

    public static String key(String input) {
        return clean(input).toLowerCase(Locale.ROOT).trim();
    }

    /**
     * Alias dari key() untuk mencocokkan nama item.
     */
    public static String itemKey(String input) {
        return key(input);
    }

    /**
     * Strips trailing bracket groups until nothing changes. "Iron Ingot (x2) [Rare]" becomes "iron
     * ingot (x2) [rare]", then "iron ingot (x2)", then "iron ingot".
     */
    public static String looseItemKey(String input) {
        String value = key(input);
        String previous;
        do {
            previous = value;
            value = BRACKET_SUFFIX.matcher(value).replaceAll("").trim();
        } while (!value.equals(previous));
        return value;
    }

    public static boolean equalsDisplay(String a, String b) {
        return key(a).equals(key(b));
    }

    public static boolean equalsItem(String a, String b) {
        String ak = itemKey(a);
        String bk = itemKey(b);
        // Blank keys never match, so two null or empty names are unequal here, while equalsDisplay
        // treats them as equal.
        return !ak.isBlank() && ak.equals(bk);
    }

    public static boolean isMetaName(String input) {
        String low = key(input);
        // Blank names count as meta. The contains checks match anywhere in the key, so any longer
        // name that holds one of these phrases is treated as meta too.
        return low.isBlank()
                || low.equals("back")
                || low.endsWith(" back")
                || low.equals("previous")
                || low.equals("previous page")
                || low.equals("next")
                || low.equals("next page")
                || low.contains("official slimefun wiki")
                || low.contains("slimefun wiki")
                || low.equals("wiki")
                || low.contains("resources you can obtain")
                || low.contains("change sorting")
                || low.contains("set filter")
                || low.contains("right-click to clear")
                || low.contains("recipe type")
                || low.contains("workstation")
                || low.contains("search")
                || low.contains("settings")
                || low.contains("guide mode")
                || low.contains("click to go back")
                || low.contains("kembali")
                || low.contains("selanjutnya")
                || low.contains("berikutnya");
    }
}
