/*
 * Marker type for release-check results, which UpdateTask2 kind 4 handles.
 */
package app.update;

public interface UpdateState2 {
}
