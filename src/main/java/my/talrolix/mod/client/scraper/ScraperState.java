/*
 * Phases of the scraper: idle, waiting for a stable GUI, then scanning.
 */
package my.talrolix.mod.client.scraper;

public enum ScraperState {
    IDLE,
    WAIT_STABLE,
    SCAN
}
