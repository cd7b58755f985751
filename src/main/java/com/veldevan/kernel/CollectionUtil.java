/*
 * Provides null-tolerant helpers for lists, collections and arrays, where null is treated the same
 * as empty.
 */
package com.veldevan.kernel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.List;

public class CollectionUtil {

    @Nullable
    public static <T> T firstOrNull(@Nullable List<T> list) {
        // Delegates to first, so the result is identical.
        return first(list);
    }

    @Nullable
    public static <T> T first(@Nullable List<T> list) {
        // A null or empty list gives null. A list whose first element is null also gives null, and
        // callers cannot tell these cases apart.
        return isEmpty(list) ? null : list.get(0);
    }

    @NonNull
    public static String join(@Nullable Object[] objects, @NonNull String separator) {
        // A null array is treated as length zero, so the result is "[]". For example, {1, null}
        // with ", " gives "[1, null]".
        int _count = (objects == null) ? 0 : objects.length;
        StringBuilder _builder = new StringBuilder().append('[');
        for (int i = 0; i < _count; ++i) {
            if (i > 0) {
                _builder.append(separator);
            }
            _builder.append(String.valueOf(objects[i]));
        }
        return _builder.append(']').toString();
    }

    @Nullable
    public static <T> T last(@Nullable List<T> list) {
        // Returns the element at size minus one. For a list of three, that is index 2.
        return isEmpty(list) ? null : list.get(list.size() - 1);
    }

    public static <T> boolean isEmpty(@Nullable Collection<T> collection) {
        return collection == null || collection.isEmpty();
    }

    public static <T> boolean isNotEmpty(@Nullable Collection<T> collection) {
        return !isEmpty(collection);
    }
}
