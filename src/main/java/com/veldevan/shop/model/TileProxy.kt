/*
 * Wraps an ITile and presents a filtered view of its children and an interpolated view of some of
 * its text. Reading children runs the wrapped tile's children through the supplied filter. Each
 * child is wrapped in a new proxy with the same filter and resolver, and the list is cached. When
 * a resolver is present, categoryId, description, altText, url and route go through interpolate,
 * which swaps each regex match for the value resolved from its first capture group. All other
 * members hand straight through to the wrapped tile.
 */
package com.veldevan.shop.model

import android.util.Size

class TileProxy(
    internal val tile: ITile,
    private val filter: (List<ITile>) -> List<ITile>,
    private val identifierResolver: IdentifierResolver?,
) : ITile {
    /**
     * Holds the children list; it stays null until the children getter first runs and is then
     * returned unchanged, so later changes to the wrapped tile's children are not seen.
     */
    private var childTiles: List<TileProxy>? = null

    /**
     * Proxies for the filtered child tiles, built on first access and cached.
     */
    override val children: List<TileProxy>
        get() {
            if (childTiles != null) {
                return childTiles!!
            }

            // Tile instances supply their children from childrenIncludingHidden rather than children.
            val children = if (tile is Tile) tile.childrenIncludingHidden else tile.children
            return filter(children).map { child ->
                TileProxy(child, filter, identifierResolver)
            }.also { child ->
                childTiles = child
            }
        }

    override val categoryId: String?
        get() = identifierResolver?.let { interpolate(tile.categoryId, it) } ?: tile.categoryId

    override val description: String?
        get() = identifierResolver?.let { interpolate(tile.description, it) } ?: tile.description

    override val altText: String?
        get() = identifierResolver?.let { interpolate(tile.altText, it) } ?: tile.altText

    /**
     * Goes through route() so the url gets the same interpolation as the route.
     */
    override val url: String?
        get() = route()

    override val size: Size get() = tile.size
    override val id: String? get() = tile.id
    override val uid: String get() = tile.uid
    override val category: ProductCategory? get() = tile.category
    override val tags: List<String> get() = tile.tags
    override val isVisible: Boolean get() = tile.isVisible
    override val title: String? get() = tile.title
    override val subtitle: String? get() = tile.subtitle
    override val imageUrl: String? get() = tile.imageUrl
    override val footer: CharSequence? get() = tile.footer
    override val product: Product? get() = tile.product
    override val badge: String? get() = tile.badge
    override val link: String? get() = tile.link
    override val type2: TileType? get() = tile.type2

    override fun body(): CharSequence? = tile.body()

    override fun preload() = tile.preload()

    /**
     * The raw route is used when there is no resolver, or when interpolate gives null, which
     * happens only for a null route.
     */
    override fun route(): String? {
        return identifierResolver?.let { interpolate(tile.route(), it) } ?: tile.route()
    }

    override fun getAttribute(key: String): String? = tile.getAttribute(key)

    override fun filterChildren(tagEvaluatorChain: TagEvaluatorChain): List<ITile> {
        return tile.filterChildren(tagEvaluatorChain)
    }

    override fun matches(chain: TagEvaluatorChain?): Boolean {
        return tile.matches(chain)
    }

    /**
     * Suppose the pattern captures a name in group 1 and x resolves to y. Then "a {x} b" becomes
     * "a y b", while a name that resolves to null is removed, giving "a  b".
     */
    private fun interpolate(string: String?, resolver: IdentifierResolver): String? {
        if (string == null) return string

        // The pattern is read from Config only once and then shared by every proxy, so a later
        // change to the configured pattern has no effect.
        if (interpolationRegex == null) {
            interpolationRegex = Config.instance.interpolationRegexPattern.toRegex()
        }

        return interpolationRegex?.let { regex ->
            // Replace from the last match backwards so earlier match ranges stay valid
            regex.findAll(string).toList().reversed().fold(string) { result, matchResult ->
                val groups = matchResult.groupValues
                // If the pattern has no capture group, or group 1 is empty, the matched text is
                // left as it is.
                val identifier = if (groups.size > 1) groups[1] else null

                if (identifier?.isNotEmpty() == true) {
                    val value = resolver.resolve(identifier)
                    result.replaceRange(matchResult.range, value ?: "")
                } else {
                    result
                }
            }
        } ?: string
    }

    companion object {
        private var interpolationRegex: Regex? = null
    }
}
