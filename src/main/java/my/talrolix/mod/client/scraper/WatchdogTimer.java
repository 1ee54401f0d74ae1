package my.talrolix.mod.client.scraper;

import my.talrolix.mod.TalrolixAutoMod;

/**
 * Watchdog untuk scraper.
 *
 * Terpicu bila tidak ada progress selama TIMEOUT_TICKS; reset() dan markProgress()
 * mengosongkan counter sekaligus status fired.
 */
public final class WatchdogTimer {
    public static final int TIMEOUT_TICKS = 400; // ~20 detik

    private int counter = 0;
    private boolean fired = false;

    public void tick() {
        if (fired) return;
        counter++;
        // Fires once. Later ticks return early and the counter stays at 400 until markProgress()
        // or reset().
        if (counter >= TIMEOUT_TICKS) {
            fired = true;
            TalrolixAutoMod.LOGGER.warn("[TalrolixMod] Scraper watchdog triggered after {} ticks without verified progress.", TIMEOUT_TICKS);
        }
    }

    public void markProgress() { reset(); }

    public void reset() {
        counter = 0;
        fired = false;
    }

    public boolean isTriggered() { return fired; }
    public int getCount() { return counter; }
}
