package com.veldevan.shop.util;

import android.content.Context;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.veldevan.shop.Controller;
import com.veldevan.shop.R;

import java.util.Locale;

/**
 * Helps factor out common patterns around Android Views.
 */

public class ViewUtil {

    /**
     * Configured once when the class loads, so Controller must already supply resources by then.
     * The two-argument getColor needs API 23 or later.
     */
    private static final Paint highlightPaint = new Paint();

    static {
        highlightPaint.setAntiAlias(true);
        highlightPaint.setColor(
                Controller.getInstance().getResources().getColor(R.color.purple,
                        Controller.getInstance().getTheme()));
        highlightPaint.setStrokeWidth(
                Controller.getInstance()
                        .getResources()
                        .getDimensionPixelSize(R.dimen.textHighlightStrokeWidth));
    }

    /**
     * Hides the keyboard
     * @param view is the view associated with the keyboard.
     */
    public static void hideKeyboard(@Nullable View view) {
        // A null view is ignored.
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) Controller
            .getInstance()
            .getApplicationContext()
            .getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Sets price text
     * @param textView controller view for prices
     * @param string value for price
     * @param highlighted whether every known currency code is localized
     */
    public static void setPriceText(@Nullable TextView textView, @Nullable String string,
                                    boolean highlighted) {
        if (textView == null) {
            return;
        }
        // The text is set first and read back. A null string therefore shows as empty, and the
        // description is empty too.
        textView.setText(string);
        // highlighted is passed as allCurrencies, so every known code is localized instead of only
        // the region's code.
        String description = PriceFormatter
                .localizeCurrency(textView.getText().toString(), highlighted);
        textView.setContentDescription(description);
    }

    public static void setAccessibilityHeading(@Nullable View view) {
        if (view == null) {
            return;
        }
        // Replaces any accessibility delegate already on the view. The super call keeps the
        // default node info before the extra flag is set.
        ViewCompat.setAccessibilityDelegate(view, new AccessibilityDelegateCompat() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host,
                                                          AccessibilityNodeInfoCompat info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setHeading(true);
            }
        });
    }

    /**
     * Sets clickable areas inside text.
     * @param context context for clickable area.
     * @param textView controller view for clickable area.
     * @param aString string to appear in text view.
     * @param anArg string to create clickable internal areas.
     * @param textAppearanceId theme for text appearance.
     * @param clickableSpan defines properties of text clickable.
     */
    public static void setClickableText(@NonNull Context context,
                                        @NonNull TextView textView,
                                        @NonNull String aString,
                                        @NonNull String anArg,
                                        int textAppearanceId,
                                        @Nullable ClickableSpan clickableSpan) {
        // aString is a format string filled with anArg. The span runs from the first occurrence of
        // anArg to the end of the text: "Read our %s" with "terms" gives "Read our terms" and
        // covers 9 to 14.
        SpannableString spannableString = new SpannableString(String.format(Locale.getDefault(),
                aString, anArg));
        // If anArg does not appear in the formatted text, indexOf returns -1 and setSpan throws.
        spannableString.setSpan(clickableSpan, spannableString.toString().indexOf(anArg),
                spannableString.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new TextAppearanceSpan(context, textAppearanceId),
                spannableString.toString().indexOf(anArg), spannableString.toString().length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
        // ClickableSpan receives taps only with LinkMovementMethod set.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Shows the keyboard
     * @param view is the view associated with the keyboard.
     */
    public static void showKeyboard(@Nullable View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) Controller
            .getInstance()
            .getApplicationContext()
            .getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            imm.showSoftInput(view, 0);
        }
    }
}
