/*
 * Splits a search string into terms at every single whitespace character. Instances compare and
 * hash by that term list, so two searches are equal exactly when their lists match.
 */
package com.veldevan.shop.model

class SearchTerms(
    search: String,
) {
    /**
     * Each whitespace character splits on its own, so "red  shirt" yields ["red", "", "shirt"],
     * and a leading space gives an empty first term.
     */
    val terms: List<String> = whitespaceRegex.split(search)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SearchTerms) return false

        if (this.terms != other.terms) return false

        return true
    }

    override fun hashCode(): Int = this.terms.hashCode()

    override fun toString(): String = StringBuilder("SearchTerms(terms=").append(this.terms).append(')').toString()

    companion object {
        val whitespaceRegex = "[\\n\\s]".toRegex()
    }
}
