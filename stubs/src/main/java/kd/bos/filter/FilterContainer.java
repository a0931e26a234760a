/*
 * Stand-in for the platform's FilterContainer: the filter panel of a list page, holding the
 * filter values the user last applied (a host or test sets them).
 */
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {

    private final FilterContainerCachedValues cachedFilterValues = new FilterContainerCachedValues();

    public FilterContainerCachedValues getCachedFilterValues() {
        return cachedFilterValues;
    }
}
