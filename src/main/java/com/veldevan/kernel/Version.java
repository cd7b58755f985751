/*
 * Parses dotted version strings into int parts and compares them part by part, treating a missing
 * part as zero, so "2" and "2.0" compare equal while toString still prints the parts as given.
 * parse returns null for empty input or for any piece that is not an int.
 */
package com.veldevan.kernel;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Parse versions like "2" "2.1" "2.10" "2.10.1" "2.1.10".
 * versions are delineated with periods.
 * parts are parsed into ints because "2.10" > "2.9"
 */
public class Version {
    private final int[] parts;
    public Version(@NonNull int[] parts) {
        this.parts = parts;
    }

    @Nullable
    public static Version parse(@Nullable String stringVersion) {
        if (TextUtils.isEmpty(stringVersion)) {
            return null;
        }
        int[] parts;
        // split drops trailing empty pieces, so "2." parses as 2, while an empty middle piece such
        // as the one in "2..1" fails parseInt and gives null.
        String[] split = stringVersion.split("\\.");
        parts = new int[split.length];
        for (int i=0; i<split.length; i++) {
            try {
                parts[i] = Integer.parseInt(split[i]);
            } catch (Exception ignored) {
                return null;
            }
        }
        return new Version(parts);
    }

    public int compareTo(@Nullable Version other)  {
        if (null == other) {
            // Any version ranks above null.
            return 1;
        } else {
            // Walks the longer length and pads the shorter version with zeros; for 2.1 against
            // 2.1.3, index 2 compares 0 with 3 and returns -1.
            int maxLengthMax = Math.max(parts.length, other.parts.length);
            for (int i = 0; i<maxLengthMax; i++) {
                int left =  getPart(i);
                int right = other.getPart(i);
                if (left < right) {
                    return -1;
                } else if (left > right) {
                    return 1;
                }
            }
        }
        return 0;
    }

    public int getPart(int i) {
        if (parts.length > i) {
            return parts[i];
        } else {
            return 0;
        }
    }

    public int getMajor() {
        return getPart(0);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i : parts) {
            if (0 < sb.length()) {
                sb.append(".");
            }
            sb.append(Integer.toString(i));
        }
        return sb.toString();
    }
}
