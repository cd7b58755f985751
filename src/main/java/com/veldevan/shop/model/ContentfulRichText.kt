/*
 * Turns a JSON rich-text tree into either a plain String or a styled CharSequence for Android text
 * views. Gson maps the JSON onto nested ContentfulRichText nodes. parse then hands the root to a
 * depth-first walk that appends to one builder, passed down through every recursive call. On the
 * rich path, headings get text-appearance and optional typeface spans, hyperlinks get a click
 * callback, and text nodes get bold, italic or underline spans from their marks. Null input comes
 * back empty; any other input that is not a String starting with a brace or bracket, or that
 * throws while parsing or processing, comes back unchanged.
 */
package com.veldevan.shop.model

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.MetricAffectingSpan
import android.text.style.StyleSpan
import android.text.style.TextAppearanceSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan
import android.view.View

import androidx.annotation.StyleRes
import androidx.core.content.res.ResourcesCompat

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.veldevan.kernel.Logger
import com.veldevan.shop.R
import com.veldevan.shop.ui.view.tile.Interpolator

/**
 * Gson-mapped node. content holds child nodes, value holds literal text, data holds attributes
 * (hyperlinks read their target under DATA_URI), and marks lists inline styles for text nodes.
 */
data class ContentfulRichText(
    val content: List<ContentfulRichText>?,
    val value: String?,
    val data: Map<String, String>,
    @SerializedName("nodeType") private val _nodeType: String?,
    private val marks: List<Mark>,
) {

    /**
     * Mapped again on every read; a missing or unrecognised raw string yields NodeType.Unknown.
     */
    val nodeType: NodeType
        get() = NodeType.from(_nodeType)

    /**
     * Depth-first walk. It adds a newline if this node is a heading or paragraph and text already
     * exists, then this node's own value, then every child into the same builder. Example: a
     * document with paragraphs "A" and "B" gives "A\nB", because the first paragraph still sees an
     * empty builder.
     */
    private fun processAsPlainText(
        interpolator: Interpolator?,
        stringBuilder: StringBuilder = StringBuilder(),
    ): StringBuilder {
        if (shouldPrependNewLine(stringBuilder, nodeType)) {
            stringBuilder.append("\n")
        }

        // If there is any value, just append to the StringBuilder
        value?.let { stringBuilder.append(it.toInterpolatedString(interpolator)) }

        // Recursive invoke on the rich text content
        content?.forEach { it.processAsPlainText(interpolator, stringBuilder) }

        return stringBuilder
    }

    /**
     * Builds styled output by node type into the one shared builder. Types with no branch (lists,
     * list items, block quotes, embedded entries, Unknown) add nothing, and their children are not
     * visited.
     */
    private fun processAsRichText(
        tile: ITile,
        interpolator: Interpolator,
        context: Context,
        linkHandler: ((ITile, String) -> Unit)?,
        spannableStringBuilder: SpannableStringBuilder = SpannableStringBuilder(),
    ): SpannableStringBuilder {
        // Resolved on every recursive call; it is the pixel size of the spacer line between
        // blocks.
        val lineHeight = context.resources.getDimensionPixelSize(R.dimen.text_size_title_heading2)

        when (nodeType) {
            NodeType.Document,
            NodeType.Paragraph,
            -> {
                // For a paragraph after earlier text this adds the sized gap line; a Document node
                // never triggers it.
                if (shouldPrependNewLine(spannableStringBuilder, nodeType)) {
                    spannableStringBuilder.appendLinebreak(lineHeight)
                }
                content?.forEach { child ->
                    child.processAsRichText(
                        tile, interpolator, context, linkHandler, spannableStringBuilder
                    )
                }
            }

            NodeType.Heading1 -> spannableStringBuilder.setTextAppearanceSpan(
                context, lineHeight, this, tile, interpolator, linkHandler, R.style.TextAppearance_App_Title_Heading1
            )

            NodeType.Heading2 -> spannableStringBuilder.setTextAppearanceSpan(
                context, lineHeight, this, tile, interpolator, linkHandler, R.style.TextAppearance_App_Title_Heading2
            )

            NodeType.Heading3 -> spannableStringBuilder.setTextAppearanceSpan(
                context, lineHeight, this, tile, interpolator, linkHandler, R.style.TextAppearance_App_Title_Heading3
            )

            NodeType.Heading4 -> spannableStringBuilder.setTextAppearanceSpan(
                context, lineHeight, this, tile, interpolator, linkHandler, R.style.TextAppearance_App_Title_Heading4
            )

            NodeType.Heading5 -> spannableStringBuilder.setTextAppearanceSpan(
                context, lineHeight, this, tile, interpolator, linkHandler, R.style.TextAppearance_App_Label_Heading5
            )

            NodeType.Heading6 -> spannableStringBuilder.setTextAppearanceSpan(
                context, lineHeight, this, tile, interpolator, linkHandler, R.style.TextAppearance_App_Label_Heading6
            )

            NodeType.Hyperlink -> {
                // The span is created only when linkHandler is non-null and isLinkable passes on
                // uri; a click calls linkHandler with the tile and trimmed uri captured here.
                val uri = data[DATA_URI]?.trim()
                var clickableSpan: ClickableSpan? = null
                if (uri.isLinkable() && linkHandler != null) {
                    clickableSpan = object : ClickableSpan() {
                        override fun onClick(view: View) {
                            linkHandler.invoke(tile, uri)
                        }
                    }
                }
                spannableStringBuilder.spanContent(
                    this, tile, interpolator, context, linkHandler, clickableSpan
                )
            }

            // Text nodes are leaves: only value is resolved through the interpolator, and any
            // children are ignored.
            NodeType.Text -> {
                if (marks.isEmpty()) {
                    spannableStringBuilder.append(interpolator.resolve(value))
                } else {
                    val spannableString = SpannableString(interpolator.resolve(value))

                    // Bold and italic are OR'ed into one style, so a node with both marks gets
                    // Typeface.BOLD_ITALIC (1 or 2 = 3) as a single StyleSpan. Underline gets its
                    // own span, and unrecognised mark types are skipped.
                    var flags = 0
                    marks.forEach { mark ->
                        when (mark.type) {
                            Mark.BOLD -> flags = flags or Typeface.BOLD
                            Mark.ITALIC -> flags = flags or Typeface.ITALIC
                            Mark.UNDERLINE -> spannableString.setSpan(
                                UnderlineSpan(), 0, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                    }

                    // A StyleSpan is added only when at least one of bold or italic was present.
                    if (flags != 0) {
                        spannableString.setSpan(
                            StyleSpan(flags), 0, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }

                    spannableStringBuilder.append(spannableString)
                }
            }

            else -> Unit
        }

        return spannableStringBuilder
    }

    /**
     * The first newline ends the current line. The second forms an empty line whose height follows
     * AbsoluteSizeSpan in pixels, so the gap is lineHeight tall whatever the surrounding text size
     * is.
     */
    private fun SpannableStringBuilder.appendLinebreak(lineHeight: Int) {
        append("\n")
        append(SpannableString("\n").apply {
            setSpan(
                AbsoluteSizeSpan(lineHeight),
                0,
                length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        })
    }

    /**
     * Heading rendering: it starts a new block if anything precedes, reads the style's font
     * attribute, then spans the children with a TextAppearanceSpan and, when a font resolves, a
     * typeface span over the same range.
     */
    private fun SpannableStringBuilder.setTextAppearanceSpan(
        context: Context,
        lineHeight: Int,
        text: ContentfulRichText,
        tile: ITile,
        interpolator: Interpolator,
        linkHandler: ((ITile, String) -> Unit)?,
        @StyleRes textStyle: Int,
    ) {
        if (length > 0) {
            appendLinebreak(lineHeight)
        }
        val altStyle = context.obtainStyledAttributes(textStyle, R.styleable.TextAppearance)
        // Index 10 is the platform font family attribute, index 12 the font family attribute
        val customTypefaceSpan = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            altStyle.getFont(10)?.let { TypefaceSpan(it) }
        } else {
            getFont(context, altStyle.getString(12))
        }

        // The TypedArray must be recycled once, after its last read; it must not be touched
        // afterwards.
        altStyle.recycle()

        val textAppearanceSpan = TextAppearanceSpan(context, textStyle)
        if (customTypefaceSpan == null) {
            spanContent(text, tile, interpolator, context, linkHandler, textAppearanceSpan)
        } else {
            // Invoke span content
            spanContent(text, tile, interpolator, context, linkHandler, textAppearanceSpan, customTypefaceSpan)
        }
    }

    /**
     * Records start before appending the children, so every span covers exactly the text the
     * children added. Example: the builder holds "Hi" (start 2), the children add "Title", and the
     * spans cover 2 to 7. With exclusive-exclusive flags, text inserted later at either edge does
     * not extend a span.
     */
    private fun SpannableStringBuilder.spanContent(
        text: ContentfulRichText,
        tile: ITile,
        interpolator: Interpolator,
        context: Context,
        linkHandler: ((ITile, String) -> Unit)?,
        vararg spans: Any?,
    ) {
        val start = length

        text.content?.forEach { child ->
            child.processAsRichText(tile, interpolator, context, linkHandler, this)
        }

        spans.forEach { span ->
            setSpan(
                span, start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    /**
     * type is compared against the three constants only. The plain-text walk ignores marks
     * entirely.
     */
    class Mark(val type: String) {
        companion object {
            const val BOLD = "bold"
            const val ITALIC = "italic"
            const val UNDERLINE = "underline"
        }
    }

    /**
     * rawValue strings match the nodeType field of the JSON.
     */
    enum class NodeType(val rawValue: String) {
        BlockQuote("blockquote"),
        Document("document"),
        EmbeddedEntryBlock("embedded-entry-block"),
        Heading1("heading-1"),
        Heading2("heading-2"),
        Heading3("heading-3"),
        Heading4("heading-4"),
        Heading5("heading-5"),
        Heading6("heading-6"),
        Hyperlink("hyperlink"),
        ListItem("list-item"),
        OrderedList("ordered-list"),
        Paragraph("paragraph"),
        Text("text"),
        UnorderedList("unordered-list"),
        Unknown("unknown"),
        ;

        companion object {
            /**
             * Linear search over all constants. Null or unmatched input gives Unknown, as does the
             * literal "unknown".
             */
            fun from(rawValue: String?): NodeType {
                var nodeType: NodeType? = null
                values().find { it.rawValue == rawValue }?.let { nodeType = it }
                return nodeType ?: Unknown
            }
        }
    }

    companion object {
        const val DATA_URI = "uri"

        /**
         * toInterpolatedString runs on each node value during the walk and again on the joined
         * result. Non-JSON input passes through that final call as well.
         */
        fun parsePlainText(data: CharSequence?, interpolator: Interpolator? = null): String =
            parse(data) { richText ->
                richText.processAsPlainText(interpolator).toString()
            }.toInterpolatedString(interpolator)

        fun parseRichText(
            tile: ITile,
            data: CharSequence?,
            interpolator: Interpolator,
            context: Context,
            linkHandler: ((ITile, String) -> Unit)? = null,
        ): CharSequence = parse(data) { richText: ContentfulRichText ->
            richText.processAsRichText(tile, interpolator, context, linkHandler)
        }

        /**
         * Only a String whose first character is a brace or bracket is tried as JSON, so other
         * CharSequence types, such as an already styled Spanned, pass through untouched. Catching
         * Throwable covers both Gson errors and failures inside processRichText; either is logged,
         * and the original data is returned.
         */
        private fun parse(data: CharSequence?, processRichText: (ContentfulRichText) -> CharSequence): CharSequence {
            if (data == null) return ""
            try {
                if (data is String &&
                    (data.startsWith("{") || data.startsWith("["))
                ) {
                    val contentfulRichText = Gson().fromJson(data, ContentfulRichText::class.java)
                    return processRichText(contentfulRichText)
                }
            } catch (error: Throwable) {
                Logger.w(ContentfulRichText::class.simpleName ?: "", "Cannot parse tile body as Contentful rich text", error)
            }
            return data
        }

        private val TAG = ContentfulRichText::class.java.simpleName

        /**
         * Process-wide cache keyed by the full resource path and shared by all calls; every access
         * happens inside synchronized on the map itself.
         */
        private val fontCache = HashMap<String, Typeface>()

        /**
         * Example: "res/font/body.ttf" gives the name "body", which is looked up as a font
         * resource in the app's package. A path with no dot makes substring throw, which is caught
         * as id -1. getIdentifier returns 0 when nothing matches, so id > 0 rejects both cases.
         * Only fonts that load are cached, so failed lookups are retried on each call.
         */
        private fun getFont(context: Context, fontFamily: String?): CustomTypefaceSpan? {
            if (fontFamily.isNullOrEmpty()) return null

            // We only support resources
            if (fontFamily.startsWith("res/font/")) {
                synchronized(fontCache) {
                    fontCache[fontFamily]?.let {
                        // If we have the typeface in the hashmap cache just return it
                        return CustomTypefaceSpan(it)
                    }

                    // Otherwise retrieve a font from resources
                    val id = try {
                        val name = fontFamily
                            .substring("res/font/".length, fontFamily.indexOf("."))
                        context.resources.getIdentifier(name, "font", context.packageName)
                    } catch (exception: Throwable) {
                        Logger.w(TAG, "Exception while retrieving font: $fontFamily")
                        -1
                    }
                    if (id > 0) {
                        val typeface = ResourcesCompat.getFont(context, id)
                        if (typeface != null) {
                            // If we are able to retrieve it, cache in the hashmap
                            fontCache[fontFamily] = typeface

                            return CustomTypefaceSpan(typeface)
                        }
                    }
                }
            }
            return null
        }
    }

    /**
     * Swaps in the typeface for both measuring and drawing, so the widths used for layout match
     * the drawn glyphs.
     */
    private class CustomTypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {
        private fun apply(paint: Paint) {
            val oldStyle = paint.typeface?.style ?: 0
            // Style bits the paint asks for but the new typeface lacks are faked. Example: paint
            // bold-italic (3) with a bold typeface (1) gives 3 and not 1 = 2, so only the italic
            // skew is applied.
            val fakeStyle = oldStyle and typeface.style.inv()
            if (fakeStyle and Typeface.BOLD != 0) {
                paint.isFakeBoldText = true
            }
            if (fakeStyle and Typeface.ITALIC != 0) {
                paint.textSkewX = -0.25f
            }
            paint.typeface = typeface
        }

        override fun updateDrawState(drawState: TextPaint) {
            apply(drawState)
        }

        override fun updateMeasureState(paint: TextPaint) {
            apply(paint)
        }
    }

    /**
     * True only when earlier text exists and the node is a heading or paragraph; Document, Text
     * and Hyperlink nodes never get a leading break. The rich walk consults it only for
     * paragraphs, because headings check length in setTextAppearanceSpan.
     */
    private fun shouldPrependNewLine(cs: CharSequence, nodeType: NodeType): Boolean {
        if (cs.isNotEmpty() && when (nodeType) {
                NodeType.Heading1,
                NodeType.Heading2,
                NodeType.Heading3,
                NodeType.Heading4,
                NodeType.Heading5,
                NodeType.Heading6,
                NodeType.Paragraph,
                -> true

                else -> false
            }
        ) {
            return true
        }
        return false
    }
}
