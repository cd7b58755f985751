/*
 * Shows one product colour as a swatch image loaded by Glide and remembers the colour's uid, so
 * the matching ProductColor can be found again in a colour data set. Selection swaps the
 * background and the elevation.
 */
package com.veldevan.shop.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.model.DataObject;
import com.veldevan.shop.model.DataObjectKt;
import com.veldevan.shop.model.ProductColor;

public class ColorSwatchView extends FrameLayout {
    private String colorId;
    private ImageView swatchImage;

    public ColorSwatchView(Context context) {
        super(context);
    }

    public ColorSwatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorSwatchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Nullable
    public ProductColor matchColor(@Nullable DataObject colorsData) {
        // Wraps the data in a ProductColor and looks up the entry whose uid equals colorId.
        // colorId stays null until setColor runs.
        return DataObjectKt.findByUid(new ProductColor(colorsData), colorId);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The swatch image is looked up only once XML inflation finishes. setColor therefore
        // relies on this view having been inflated from a layout that contains swatchImage.
        swatchImage = findViewById(R.id.swatchImage);

        setClickable(true);
    }

    public void setColor(@NonNull ProductColor color) {
        colorId = color.getUid();

        // The image address is the catalog base path with the colour code appended.
        Glide.with(getContext())
                .load("https://images.shop.example/is/image/catalog/" + color.getColorCode())
                .into(swatchImage);

        setContentDescription(Controller.getInstance().getString(2131886591, color.getDisplayName()));
    }

    public void setAvailable(boolean available) {
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        setBackgroundResource(selected ? 2131230903 : 2131230902);
        // A selected swatch lies flat with elevation 0, while an unselected one is raised by a
        // dimension resource in pixels.
        setElevation(selected ? 0.0f : getResources().getDimensionPixelSize(2131165777));
    }
}
