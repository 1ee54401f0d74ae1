/*
 * Lists the grid-search phases: idle plus three waiting states.
 */
package my.talrolix.mod.client.craft;

enum GridSearchPhase {
    IDLE,
    WAITING_FOR_SCREEN_CLOSE,
    WAITING_TO_REOPEN,
    WAITING_FOR_FILTERED_GRID
}
