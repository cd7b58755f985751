package com.veldevan.shop.model

import android.util.Size
import java.util.UUID

/**
 * Placeholder tile with no content. It has no tags, children or attributes, has zero size, is
 * never visible and never matches a tag chain.
 */
open class SurrogateTile(purpose: String) : ITile {

    /**
     * The random UUID gives each instance its own uid, even when two surrogates share a purpose.
     */
    private val identifier = "SurrogateTile:${purpose}:${UUID.randomUUID()}"

    override fun getUid(): String { return identifier }

    override fun getTags(): List<String> { return emptyList() }

    override fun getChildren(): List<ITile> { return emptyList() }

    override fun getSize(): Size { return Size(0, 0) }

    override fun matches(tagEvaluatorChain: TagEvaluatorChain?): Boolean { return false }
    override fun filterChildren(tagEvaluatorChain: TagEvaluatorChain): List<ITile> { return emptyList() }

    override fun getTitle(): String? { return null }
    override fun getSubtitle(): String? { return null }
    override fun getProduct(): Product? { return null }
    override fun getImageUrl(): String? { return null }
    override fun getType2(): TileType? { return null }
    override fun getAttribute(key: String): String? { return null }
    override fun getFooter(): CharSequence? { return null }
    override fun getLink(): String? { return null }
    override fun getId(): String? { return null }
    override fun body(): CharSequence? { return null }
    override fun getCategoryId(): String? { return null }
    override fun getCategory(): ProductCategory? { return null }
    override fun getDescription(): String? { return null }
    override fun getAltText(): String? { return null }
    override fun isVisible(): Boolean { return false }
    override fun getUrl(): String? { return null }
    override fun route(): String? { return null }
    override fun getBadge(): String? { return null }
}
