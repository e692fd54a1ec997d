/*
 * Lists five triggers: USER, START, FOREGROUND, ON_SCREEN and PERIODIC.
 */
package app.update;

public enum UpdateTrigger {
    USER,
    START,
    FOREGROUND,
    ON_SCREEN,
    PERIODIC
}
