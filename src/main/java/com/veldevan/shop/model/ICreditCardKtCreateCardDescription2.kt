package com.veldevan.shop.model

// Keeps only the characters that have a description character.
internal val isCardDescriptionCharacter: (Char?) -> Boolean = { it != null }
