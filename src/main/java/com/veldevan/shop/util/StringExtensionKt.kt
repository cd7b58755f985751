package com.veldevan.shop.util

/**
 * The separator is compiled as a regex, so characters like "." or "|" are not matched literally.
 */
fun String.splitBy(separator: String): Array<String> = this.split(separator.toRegex()).toTypedArray()

fun String.splitByRegex(separator: Regex): Array<String> = this.split(separator).toTypedArray()

inline fun List<String>.anyMatch(lambda: (String) -> Boolean) = any { lambda(it) }

/** True if given strings are equal, allowing null and empty strings to count as equal **/
fun String?.equalsIgnoreBlank(other: String?) = this.nullIfEmpty() == other.nullIfEmpty()

/** return the string only if it is non-empty.  Else null **/
fun String?.nullIfEmpty() = if (this.isNullOrEmpty()) null else this

@get:JvmName("lengthOf")
val String.length: Int
    get() = this.length

/** The string's length, as the model's query builders ask for it. */
fun String.getLength(): Int = length

fun List<String>.joinToString(separator: String): String {
    val stringBuilder = StringBuilder()
    for (s in this) {
        // A separator is added only once something has been written. ["", "a"] joins to "a", while
        // ["a", "", "b"] gives "a,,b".
        if (stringBuilder.length > 0) {
            stringBuilder.append(separator)
        }
        stringBuilder.append(s)
    }

    return stringBuilder.toString()
}

/** The strings joined with the separator, as joinToString does. */
fun List<String>.joinWithSeparator(separator: String): String = joinToString(separator)

fun Array<String>.joinToString(separator: String): String {
    val stringBuilder = StringBuilder()
    for (s in this) {
        if (stringBuilder.length > 0) {
            stringBuilder.append(separator)
        }
        stringBuilder.append(s)
    }

    return stringBuilder.toString()
}

private val COMBINING_DIACRITICAL_MARKS = Regex("\\p{InCombiningDiacriticalMarks}+")

/**
 * Only other is normalized. null vs "" is not different, but "" vs null is.
 */
fun String?.isDifferent(other: String?) = this != other.nullIfEmpty()
