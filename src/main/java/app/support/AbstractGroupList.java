/*
 * Declares an abstract subclass of UpdateHelper that adds no members of its own.
 */
package app.support;

import app.update2.UpdateHelper;

public abstract class AbstractGroupList extends UpdateHelper {
}
