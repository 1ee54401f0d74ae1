/*
 * Decides when a container screen has stopped changing. It counts tick() calls and, on every third
 * one, records the page fingerprint, keeping only the latest three. The screen is stable when
 * those three are equal. A null screen or menu, or a different container id, clears all state, so
 * stability takes three fresh matching samples, at least nine calls, on the same container.
 */
package my.talrolix.mod.client.scraper;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

/**
 * Guard stabilitas untuk fase discovery.
 *
 * Fingerprint halaman di-sample tiap 3 tick; GUI dianggap stabil bila 3 fingerprint
 * terakhir sama. Pergantian container me-reset riwayat.
 */
public final class GuiStabilizer {
    public static final int CHECK_INTERVAL = 3;
    public static final int REQUIRED_STABLE_CHECKS = 3;

    private int tickCounter = 0;
    private boolean stable = false;
    private int containerId = Integer.MIN_VALUE;
    private final Deque<String> history = new ArrayDeque<>(4);

    public void tick(AbstractContainerScreen<?> screen) {
        if (screen == null || screen.getMenu() == null) {
            reset();
            return;
        }

        int currentContainerId = screen.getMenu().containerId;
        if (currentContainerId != containerId) {
            reset();
            containerId = currentContainerId;
        }

        tickCounter++;
        if (tickCounter < CHECK_INTERVAL) return;
        tickCounter = 0;

        String fingerprint = RecipeParser.pageFingerprint(screen);
        history.addLast(fingerprint);
        while (history.size() > REQUIRED_STABLE_CHECKS) history.pollFirst();

        // Until three samples exist, the flag keeps its value, which is false after any reset.
        // After that it is recomputed on every sample.
        if (history.size() == REQUIRED_STABLE_CHECKS) {
            String first = history.peekFirst();
            stable = first != null && history.stream().allMatch(first::equals);
        }
    }

    public boolean isStable() { return stable; }

    public int historySize() { return history.size(); }

    public void reset() {
        tickCounter = 0;
        stable = false;
        history.clear();
        containerId = Integer.MIN_VALUE;
    }
}
