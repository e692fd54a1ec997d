/*
 * Shows the groups of the Matcher in the owning KeyStoreManager's context as a list of strings, so
 * that owner must have been built with a Matcher. get reads one group per index and getSize gives the
 * size. The lookup methods turn away elements that are not Strings before they reach the base
 * list.
 */
package app.support;

import java.util.regex.Matcher;

import kotlin.collections.AbstractList;

public final class GroupList extends AbstractList {
    public final KeyStoreManager owner;

    public GroupList(KeyStoreManager keyStoreManager) {
        super();
        this.owner = keyStoreManager;
    }

    @Override
    public final boolean contains(Object element) {
        // An element that is not a String can never equal a group, so it returns false without a
        // search.
        if (!(element instanceof String)) {
            return false;
        }
        return super.contains((String) element);
    }

    @Override
    public final Object get(int index) {
        String group = ((Matcher) this.owner.context).group(index);
        // Matcher.group returns null for a group that did not take part in the match. Such a group
        // shows up as an empty string.
        return group == null ? "" : group;
    }

    @Override
    public final int indexOf(Object element) {
        if (!(element instanceof String)) {
            return -1;
        }
        return super.indexOf((String) element);
    }

    @Override
    public final int lastIndexOf(Object element) {
        if (!(element instanceof String)) {
            return -1;
        }
        return super.lastIndexOf((String) element);
    }

    // Group 0 is the whole match, so there is one more entry than groupCount().
    @Override
    public final int getSize() {
        return ((Matcher) this.owner.context).groupCount() + 1;
    }
}
