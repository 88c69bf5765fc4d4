/*
 * Treats a null collection the same as one with no elements.
 */
package com.pf.common.utility;

import java.util.Collection;

public abstract class CollectionUtils {
    public static boolean isEmpty(final Collection collection) {
        return collection == null || collection.isEmpty();
    }
}
