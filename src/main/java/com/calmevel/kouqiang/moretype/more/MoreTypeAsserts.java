package com.calmevel.kouqiang.moretype.more;

import java.util.List;

/**
 * Checks that a MoreAdapter can show every item of a list.
 */
public class MoreTypeAsserts {

    /**
     * @throws IllegalStateException naming the first item class with no view type (own, poly-linked
     *                               or global)
     */
    public static void assertAllRegistered(MoreAdapter adapter, List<?> data) {
        for (Object item : data) {
            if (adapter.viewTypeOf(item) == null) {
                throw new IllegalStateException("No MoreViewType registered for "
                        + adapter.keyOf(item).getName() + " (item " + item.getClass().getName() + ")");
            }
        }
    }
}
