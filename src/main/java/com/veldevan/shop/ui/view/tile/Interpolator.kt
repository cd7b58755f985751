/*
 * Replaces identifiers found in text with values from an IdentifierResolver. The pattern comes
 * from Config and is compiled lazily once. An invalid pattern becomes null, and then no
 * identifiers are found. The resolver is held weakly, so once it is collected resolve returns
 * null.
 */
package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.model.Config
import com.veldevan.shop.model.IdentifierResolver
import java.lang.ref.WeakReference
import java.util.regex.PatternSyntaxException

class Interpolator(IdentifierResolver: IdentifierResolver?) {

    val resolver: IdentifierResolver? get() = resolverRef?.get()
    private val resolverRef: WeakReference<IdentifierResolver?>? = WeakReference(IdentifierResolver)
    private val regex by lazy {
        try {
            Config.instance.interpolationRegexPattern.toRegex()
        } catch (e: PatternSyntaxException) {
            null
        }
    }

    /**
     * Group 1 of each match is taken as the name, so the pattern must have at least one capture
     * group.
     */
    fun findIdentifiers(text: String?): List<Identifier> {
        val exp = regex
        return if (text == null || exp == null) {
            emptyList()
        } else {
            // last match first, so replacing keeps the ranges of earlier matches valid
            exp.findAll(text).mapTo(mutableListOf<Identifier>()) { match -> Identifier(match.groupValues[1], match.range) }.also(MutableList<Identifier>::reverse)
        }
    }

    fun resolve(text: String?): String? {
        val r = resolver
        // The result is null when the text is null or the resolver has been collected.
        return if (text == null || r == null) null else {
            val identifiers = findIdentifiers(text)
            replaceIdentifiers(text, identifiers, r::resolve)
        }
    }

    inline fun replaceIdentifiers(text: String?, identifiers: List<Identifier>, resolver: (String) -> String?): String? {
        if (text == null) return null
        // The extra 32 is only an initial capacity hint, and the builder grows as needed.
        return buildString(text.length + 32) {
            append(text)
            identifiers.forEach {
                // IntRange.last is inclusive and the end of replace is exclusive, so a match at
                // 3..7 becomes replace(3, 8, value). A name that does not resolve is replaced with
                // "".
                replace(it.range.first, it.range.last + 1, resolver(it.name) ?: "")
            }
        }
    }

    class Identifier(val name: String, val range: IntRange)

}
