package com.veldevan.shop.network

import java.nio.charset.StandardCharsets

/**
 * Parses JSON input into an object of a given class, using a Moshi instance
 * built with the given additional adapters.
 */
class CoercingJSONDecoder {

    /**
     * Decodes the UTF-8 JSON bytes into an object of the destination class.
     *
     * @param type : Destination object class. Ex: Product.class.
     * @param data  : Input JSON bytes, UTF-8 encoded.
     * @param coercers : Additional adapters to register with Moshi.
     * @return the parsed object of type type, or null.
     */
    fun <T : Any> decode(type: Class<T>, data: ByteArray, coercers: List<Any>?): T? {
        // A new Moshi instance is built on every call, so the coercers apply only to this decode.
        val moshi = buildMoshi(coercers)
        val adapter = moshi.adapter(type)
        // The bytes are always read as UTF-8. A JSON null literal yields null, and malformed input
        // throws from fromJson.
        return adapter.fromJson(String(data, StandardCharsets.UTF_8))
    }
}
