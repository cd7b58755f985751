/*
 * Lists five input methods, each paired with a raw string value.
 */
package com.veldevan.shop.model

enum class EntryMethod(val rawValue: String) {
    Keyed("keyed"),
    Swiped("swiped"),
    Ocr("ocr"),
    QrCode("qrCode"),
    Barcode("barcode")
    ;

    companion object
}
