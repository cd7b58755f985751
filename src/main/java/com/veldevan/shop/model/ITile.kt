/*
 * Describes a displayable tile: its content and attribute lookup, link and route targets, child
 * tiles, footer, badge, body and visibility. Tag matching decides which children filterChildren
 * keeps.
 */
package com.veldevan.shop.model

import android.util.Size

interface ITile {

    val uid: String
    val id: String?

    val size: Size
    val categoryId: String?
    val type2: TileType?
    val title: String?
    val subtitle: String?
    val category: ProductCategory?
    val description: String?
    val imageUrl: String?
    val altText: String?
    val tags: List<String>

    fun getAttribute(name: String): String?

    val url: String?
    val link: String?

    fun route(): String?

    val children: List<ITile>
    val product: Product?

    fun filterChildren(chain: TagEvaluatorChain): List<ITile> {
        // Keeps the children whose matches accepts the chain, in their original order.
        return children.filter { it.matches(chain) }
    }

    val footer: CharSequence?
    val badge: String?
    fun body(): CharSequence?

    fun matches(evaluatorChain: TagEvaluatorChain?): Boolean

    /**
     * Loads what the tile shows ahead of binding, so binding does not read the database. Does
     * nothing by default.
     */
    fun preload() {}

    companion object {
        /**
         * A shared chain that holds a single BaseTagEvaluator.
         */
        val defaultChain = TagEvaluatorChain(
            listOf(
                BaseTagEvaluator()
            )
        )
    }

    val isVisible: Boolean
}
