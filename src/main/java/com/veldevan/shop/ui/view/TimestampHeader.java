/*
 * Shows how long ago a timestamp was, as days, hours or minutes, or a text for less than a minute.
 * The header hides itself when no timestamp has been set.
 */
package com.veldevan.shop.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.veldevan.shop.Controller;

public class TimestampHeader extends LinearLayout {
    private TextView timeText;

    public TimestampHeader(Context context) {
        super(context);
    }

    public TimestampHeader(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TimestampHeader(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        timeText = findViewById(2131363196);
    }

    public void updateTimestamp(long timestamp) {
        final long elapsed = System.currentTimeMillis() - timestamp;
        // Hidden when no timestamp has been set
        final boolean elapsedValid = !(elapsed >= 0 && timestamp <= 0);

        setVisibility(elapsedValid ? VISIBLE : GONE);

        if (elapsedValid) {
            final long second = 1000;
            final long minute = 60 * second;
            final long hour = 60 * minute;
            final long day = 24 * hour;
            // Only the largest whole unit is shown, and integer division truncates. For example,
            // 5,400,000 ms (90 minutes) takes the hour branch with value 1, and 45 seconds takes
            // the last branch, which has no number.
            if (elapsed >= day) {
                long value = elapsed / day;
                timeText.setText(String.format(Controller.getInstance().getString(2131887921), value));
            }
            else if (elapsed >= hour) {
                long value = elapsed / hour;
                timeText.setText(String.format(Controller.getInstance().getString(2131887922), value));
            }
            else if (elapsed >= minute) {
                long value = elapsed / minute;
                timeText.setText(String.format(Controller.getInstance().getString(2131887924), value));
            }
            else {
                timeText.setText(Controller.getInstance().getString(2131887923));
            }

            invalidate();
        }
    }
}
