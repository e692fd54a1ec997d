/*
 * Marker type for release-check results, which PostedTask kind 4 handles.
 */
package app.update;

public interface CheckOutcome {
}
