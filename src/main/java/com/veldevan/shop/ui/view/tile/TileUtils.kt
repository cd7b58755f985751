package com.veldevan.shop.ui.view.tile

import android.text.method.LinkMovementMethod
import android.widget.TextView
import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.shop.model.ContentfulRichText
import com.veldevan.shop.model.ITile

/**
 * The view is private and never assigned here, so every link is handled with a null view.
 */
private class UnboundRichTextLinkHandler : (ITile, String) -> Unit{

    private var view: TextView?=null

        override fun invoke(tile: ITile, link: String) {
        AppHelpers.openRoute(link, view, null, 2)
    }
}

/**
 * Same link call as above, but passed the bound TextView.
 */
private class RichTextLinkHandler (val view: TextView): (ITile, String) -> Unit{

    override fun invoke(tile: ITile, link: String) {
        AppHelpers.openRoute(link, view, null, 2)
    }
}

private class RichTextBodyParser(val view: TextView, val interpolator: Interpolator, val linkHandler: (ITile, String)->Unit):
    (ITile) -> CharSequence {

    /**
     * Reads tile.body() on every call, so the text follows the tile's current body. Parsing uses
     * the view's context.
     */
    override fun invoke(tile: ITile): CharSequence {
        return ContentfulRichText.parseRichText(
            tile,
            tile.body(),
            interpolator,
            view.context,
            linkHandler
        )
    }

}

/**
 * Shows the model's body as rich text: identifiers are resolved by the model's interpolator and a
 * tapped link is handed to the link handler bound to this view.
 */
fun TextView.setRichTextBody(model: BodyModelHolder) {
    text = RichTextBodyParser(this, model.interpolator, RichTextLinkHandler(this)).invoke(model)
    movementMethod = LinkMovementMethod.getInstance()
}
