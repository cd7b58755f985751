/*
 * Lists three kinds of bra size, each carrying its stored string value.
 */
package com.veldevan.shop.model

enum class BraSizeType(val value: String) {
    band("band_size"),
    numbered("numbered_size"),
    lettered("lettered_size");

    companion object
}
