/*
 * Nothing is drawn, because onDraw is not overridden; setRect also ignores lineLength.
 */
package com.getbouncer.cardscan.base;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the card scanning library's overlay view (the library is not served; its published
 * build names this class w): it holds the card cutout, a scratch rect for drawing and the mode
 * that clears the cutout.
 */
public class w extends View {

    protected RectF d;
    protected final RectF e = new RectF();
    protected final Xfermode g = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

    public w(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRect(RectF rect, int lineLength) {
        d = rect;
        postInvalidate();
    }
}
