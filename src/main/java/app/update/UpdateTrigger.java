/*
 * Lists five triggers: START, FOREGROUND, ON_SCREEN, PERIODIC and USER.
 */
package app.update;

public enum UpdateTrigger {
    START,
    FOREGROUND,
    ON_SCREEN,
    PERIODIC,
    USER
}
