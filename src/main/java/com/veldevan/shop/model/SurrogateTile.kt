/*
 * Stands in for a real ITile where one is needed but no content exists. Apart from a unique uid,
 * every member reports emptiness: empty lists, a zero size, null texts and links, and false for
 * matching and visibility. The class is open, so subclasses may override any of these defaults.
 */
package com.veldevan.shop.model

import android.util.Size
import java.util.UUID

open class SurrogateTile(purpose: String) : ITile {

    /**
     * The random UUID gives each instance a distinct uid, so two surrogates created for the same
     * purpose never share an identifier.
     */
    private val identifier = "SurrogateTile:${purpose}:${UUID.randomUUID()}"

    override val uid get(): String { return identifier }

    override val tags get(): List<String> { return emptyList() }

    override val children get(): List<ITile> { return emptyList() }

    override val size get(): Size { return Size(0, 0) }

    /**
     * Returning false means no tag evaluator chain ever selects this tile.
     */
    override fun matches(tagEvaluatorChain: TagEvaluatorChain?): Boolean { return false }
    override fun filterChildren(tagEvaluatorChain: TagEvaluatorChain): List<ITile> { return emptyList() }

    override val title get(): String? { return null }
    override val subtitle get(): String? { return null }
    override val product get(): Product? { return null }
    override val imageUrl get(): String? { return null }
    override val type2 get(): TileType? { return null }
    override fun getAttribute(key: String): String? { return null }
    override val footer get(): CharSequence? { return null }
    override val link get(): String? { return null }
    override val id get(): String? { return null }
    override fun body(): CharSequence? { return null }
    override val categoryId get(): String? { return null }
    override val category get(): ProductCategory? { return null }
    override val description get(): String? { return null }
    override val altText get(): String? { return null }
    override val isVisible: Boolean get() { return false }
    override val url get(): String? { return null }
    override fun route(): String? { return null }
    override val badge get(): String? { return null }
}
