package com.veldevan.shop.model

/**
 * Converts a card number character for a card description: letters stay as they are,
 * digits map to uppercase A - J, anything else becomes null.
 *
 * 0 -> A
 * 1 -> B
 * ...
 * 9 -> J
 */
internal val cardDescriptionCharacter: (Char) -> Char? = { char ->
    val characters = arrayOf('A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J')
    if (char.isLetter()) {
        // Letters keep their case, so lowercase input stays lowercase.
        char
    } else if (char.isDigit()) {
        val digit = char.toString().toInt()
        // Example: '7' gives characters[7], which is 'H'.
        if (digit < 10) characters[digit] else null
    } else {
        null
    }
}
