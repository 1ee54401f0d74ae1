/*
 * Reads a container screen's left position, top position and image width through reflection. The
 * static block looks up each field once, first by its plain name and then by a second name. When a
 * field is unavailable or unreadable, the getters return a computed fallback instead of failing.
 */
package my.talrolix.mod.client.util;

import java.lang.reflect.Field;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public final class ReflectionUtil {
    private static Field leftPosField, topPosField, imageWidthField;

    static {
        try {
            leftPosField = AbstractContainerScreen.class.getDeclaredField("leftPos");
            leftPosField.setAccessible(true);
        } catch (Exception e) {
            try {
                leftPosField = AbstractContainerScreen.class.getDeclaredField("field_2776");
                leftPosField.setAccessible(true);
            } catch (Exception ignored) {}
        }
        try {
            topPosField = AbstractContainerScreen.class.getDeclaredField("topPos");
            topPosField.setAccessible(true);
        } catch (Exception e) {
            try {
                topPosField = AbstractContainerScreen.class.getDeclaredField("field_2780");
                topPosField.setAccessible(true);
            } catch (Exception ignored) {}
        }
        try {
            imageWidthField = AbstractContainerScreen.class.getDeclaredField("imageWidth");
            imageWidthField.setAccessible(true);
        } catch (Exception e) {
            try {
                imageWidthField = AbstractContainerScreen.class.getDeclaredField("field_2779");
                imageWidthField.setAccessible(true);
            } catch (Exception ignored) {}
        }
    }

    private ReflectionUtil() {}

    public static int getLeftPos(AbstractContainerScreen<?> screen) {
        try {
            if (leftPosField != null) return leftPosField.getInt(screen);
        } catch (Exception ignored) {}
        // Centers the image horizontally. A screen width of 427 and an image width of 176 give
        // (427 - 176) / 2 = 125.
        return (screen.width - getImageWidth(screen)) / 2;
    }

    public static int getTopPos(AbstractContainerScreen<?> screen) {
        try {
            if (topPosField != null) return topPosField.getInt(screen);
        } catch (Exception ignored) {}
        // No image height is read, so a fixed height of 166 is centered instead. A screen height
        // of 240 gives (240 - 166) / 2 = 37.
        return (screen.height - 166) / 2;
    }

    public static int getImageWidth(AbstractContainerScreen<?> screen) {
        try {
            if (imageWidthField != null) return imageWidthField.getInt(screen);
        } catch (Exception ignored) {}
        // Used when the field is missing, and also as the width inside getLeftPos's fallback.
        return 176;
    }
}
