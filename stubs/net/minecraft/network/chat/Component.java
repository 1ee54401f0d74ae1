// Stand-in for the host: a plain replacement of Minecraft, written from the mod's call sites.
package net.minecraft.network.chat;

/** Plain text of a chat line, title or label (formatting codes stay in the text). */
public final class Component {
    private final String text;

    private Component(String text) {
        this.text = text == null ? "" : text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public String getString() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        // Equal by text alone, unlike the game, which also compares style and siblings.
        return o instanceof Component c && c.text.equals(text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
