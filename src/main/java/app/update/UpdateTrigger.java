/*
 * Lists four triggers: START, FOREGROUND, ON_SCREEN and PERIODIC.
 */
package app.update;

public enum UpdateTrigger {
    START,
    FOREGROUND,
    ON_SCREEN,
    PERIODIC
}
