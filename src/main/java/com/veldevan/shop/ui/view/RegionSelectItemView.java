/*
 * Shows one row of the region picker: a radio button, flag and name for a Region.RegionInfo, with
 * the name in blue when checked and grey otherwise. Child views are bound in onFinishInflate, so
 * setRegion and setSelectedRegion need an inflated row.
 */
package com.veldevan.shop.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.model.Region;
import com.veldevan.shop.util.PriceFormatter;

public class RegionSelectItemView extends LinearLayout {

    /**
     * Both colours are read from the Controller singleton when this class is first loaded, so the
     * singleton must exist by then.
     */
    private static final int selectedColor = Controller.getInstance().getColor(R.color.font_color_blue);
    private static final int unselectedColor = Controller.getInstance().getColor(R.color.font_color_gray_600);

    private Region.RegionInfo regionInfo;
    private RadioButton radioButton;
    private ImageView flagIcon;
    private TextView nameText;

    public RegionSelectItemView(Context context) {
        super(context);
    }

    public RegionSelectItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RegionSelectItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @NonNull public Region.RegionInfo getRegion() {
        return regionInfo;
    }

    public boolean isRegionChecked() {
        return radioButton.isChecked();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        radioButton = findViewById(R.id.button);
        flagIcon = findViewById(R.id.flag);
        nameText = findViewById(R.id.name);
    }

    public void setRegion(@NonNull Region.RegionInfo regionInfo) {
        this.regionInfo = regionInfo;
        // The row starts checked only when its region is the current one.
        setSelectedRegion(this.regionInfo.isCurrent());
        flagIcon.setImageResource(this.regionInfo.getFlagResource());
        nameText.setText(this.regionInfo.getDisplayName());
        // The spoken label is the displayed name passed through PriceFormatter.localizeCurrency,
        // not the raw text.
        nameText.setContentDescription(PriceFormatter.localizeCurrency(nameText.getText().toString(), true));
    }

    /**
     * Keeps the radio state and the name colour in step. Callers that need a single choice must
     * uncheck the other rows themselves.
     */
    public void setSelectedRegion(boolean selected ) {
        radioButton.setChecked(selected);
        nameText.setTextColor(selected ? selectedColor : unselectedColor);
    }
}
