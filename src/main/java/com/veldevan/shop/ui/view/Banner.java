/*
 * Builds a coloured status banner with a title and an optional icon. Its look comes from a Style,
 * chosen either from XML attributes at construction or later through setStyle, and its text comes
 * from setText.
 */
package com.veldevan.shop.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.shop.Controller;
import com.veldevan.shop.R;

public class Banner extends RelativeLayout {
    private TextView titleText;
    private ImageView icon;

    // region CONSTRUCTORS
    public Banner(Context context) {
        super(context);
        initView(context, null);
    }

    public Banner(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public Banner(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Inflates the banner layout into this view, so the title and icon lookups below have to
        // come after it.
        inflate(context, 2131558448, this);

        titleText = findViewById(R.id.bannerText);
        icon      = findViewById(R.id.bannerIcon);

        if(attrs != null) {
            Style enumStyle = null;
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.attrsPair, 0, 0);
            try {
                // Index 0 of the styleable holds the style as an enum ordinal, and -1 comes back
                // when the attribute is absent.
                int style = a.getInt(0, -1);
                // Only ordinals 0 to 3 map to a Style; for example, 2 gives NEUTRAL. Any other
                // value leaves the inflated defaults untouched.
                if (style < Style.values().length && style >= 0) {
                    enumStyle = Style.values()[style];
                }
                if (enumStyle != null) {
                    setStyle(enumStyle);
                }
            } finally {
                // Recycling in finally releases the TypedArray even if setStyle throws.
                a.recycle();
            }
        }
    }
    // endregion

    // region ATTRIBUTES
    @NonNull
    public TextView getTitleText() { return titleText; }
    // endregion

    // region PUBLIC
    public void setStyle(Style style) {
        // A null style throws NullPointerException at the switch. SUCCESS and ERROR show an icon
        // while NEUTRAL and SMALLER hide it, and SMALLER differs from NEUTRAL only in using 14sp
        // text instead of 18sp.
        switch (style) {
            case NEUTRAL:
                setBackgroundColor(Controller.getInstance().getColor(2131099900));
                titleText.setTextColor(Controller.getInstance().getColor(2131099914));
                titleText.setTextSize(18);
                icon.setVisibility(GONE);
                break;
            case ERROR:
                setBackgroundColor(Controller.getInstance().getColor(2131099789));
                titleText.setTextColor(Controller.getInstance().getColor(2131099788));
                titleText.setTextSize(18);
                icon.setImageResource(2131231042);
                icon.setVisibility(VISIBLE);
                break;
            case SMALLER:
                setBackgroundColor(Controller.getInstance().getColor(2131099900));
                titleText.setTextColor(Controller.getInstance().getColor(2131099914));
                titleText.setTextSize(14);
                icon.setVisibility(GONE);
                break;
            // default sits just above SUCCESS and falls into it, so any unmatched value gets the
            // SUCCESS look.
            default:
            case SUCCESS:
                setBackgroundColor(Controller.getInstance().getColor(2131099939));
                titleText.setTextColor(Controller.getInstance().getColor(2131099938));
                titleText.setTextSize(18);
                icon.setImageResource(2131231102);
                icon.setVisibility(VISIBLE);
        }
    }

    public void setText(int textResource) {
        titleText.setText(textResource);
    }

    /**
     * A null string leaves the title empty.
     */
    public void setText(@Nullable String text) {
        titleText.setText(text);
    }
    // endregion

    public enum Style {
        SUCCESS, ERROR, NEUTRAL, SMALLER
    }
}
