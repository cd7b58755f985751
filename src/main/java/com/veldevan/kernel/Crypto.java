/*
 * Hashes the UTF-8 bytes of a string with an algorithm chosen from the Algorithm enum. Null input
 * and any failure both return null.
 */
package com.veldevan.kernel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class Crypto {

    @Nullable
    public static byte[] digest2(@Nullable String text, @NonNull Algorithm algorithm) {
        byte[] _data = (text == null) ? null : text.getBytes(StandardCharsets.UTF_8);
        if (_data == null) {
            return null;
        }
        try {
            // The enum's name field supplies the standard JCA algorithm name. SHA-256 always
            // yields a 32-byte array.
            return MessageDigest.getInstance(algorithm.name).digest(_data);
        } catch (Exception e) {
            // Any exception, including an unavailable algorithm, is logged and becomes null.
            Logger.e("Crypto", Logger.currentMethodName(), e);
            return null;
        }
    }

    public enum Algorithm {
        sha256("SHA-256"),
        ;

        @NonNull public final String name;

        Algorithm(@NonNull String name) {
            this.name = name;
        }
    }

}
