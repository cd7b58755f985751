/*
 * Lists the input-field rules, each paired with the lowercase string used as its raw value.
 */
package com.veldevan.shop.model

enum class InputFieldRule(val value: String) {
    HIDDEN("hidden"),
    MANDATORY("mandatory"),
    MANDATORY_ENGLISH_ONLY("mandatory_english_only"),
    NUMBERS_AND_PUNCTUATION("numbers_and_punctuation"),
    NUMERIC("numeric"),
    PHONE_POD("phone_pad"),
    UPPERCASE("uppercase"),
    READ_ONLY("read_only"),
    ;

    companion object
}
