/*
 * Records one tag's outcome within a named group, printed as group, tag and result.
 */
package com.veldevan.shop.model

class TagEvaluation(
    val tag: String,
    val groupName: String,
    val result: Boolean
) {
    override fun toString(): String {
        return "${groupName}: ${tag} -> $result"
    }
}
