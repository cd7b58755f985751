/*
 * Displays a style sample: three banners in the success and error styles, then one swatch for
 * every color resource in the app. Colors are found by reflecting over the generated R.color
 * class, so a newly added color resource appears without any change here. Each swatch fills its
 * image view with the resolved color and labels it with the field name.
 */
package com.veldevan.shop.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.Logger;
import com.veldevan.shop.R;
import com.veldevan.shop.ui.view.Banner;

import java.lang.reflect.Field;

public class DebugStyleGuideFragment extends BaseFragment
{
    private static final String TAG = DebugStyleGuideFragment.class.getSimpleName();
    private Banner firstBanner;
    private Banner secondBanner;
    private Banner thirdBanner;
    private LinearLayout colorContainer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_debug_style_guide, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        colorContainer = (LinearLayout)view.findViewById(R.id.color_container);
        firstBanner = (Banner)view.findViewById(R.id.first_banner);
        thirdBanner = (Banner)view.findViewById(R.id.third_banner);
        secondBanner = (Banner)view.findViewById(R.id.second_banner);

        // The first and third banners use the success style and the second uses the error style,
        // so both looks appear together.
        firstBanner.setText(getString(R.string.something_went_right));
        secondBanner.setText(getString(R.string.something_went_wrong));
        thirdBanner.setText(getString(R.string.see_anything_interesting));
        firstBanner.setStyle(Banner.Style.SUCCESS);
        thirdBanner.setStyle(Banner.Style.SUCCESS);
        secondBanner.setStyle(Banner.Style.ERROR);

        // R.color holds one static int field per color resource, each storing a resource id.
        // Because the fields are static, getInt is called with null.
        Field[] fields = R.color.class.getDeclaredFields();
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        for (Field field : fields)
        {
            String colorName = field.getName();

            try
            {
                int resourceId = field.getInt(null);
                int color = getResources().getColor(resourceId);
                // Inflated without attaching, so the swatch is filled and labelled before addView
                // places it in the container.
                View colorView = layoutInflater.inflate(R.layout.view_color, colorContainer, false);
                View swatchView = colorView.findViewById(R.id.image_view);

                swatchView.setBackgroundColor(color);

                TextView nameView = (TextView)colorView.findViewById(R.id.name_view);

                nameView.setText(colorName);
                colorContainer.addView(colorView);
            }
            catch (IllegalAccessException e)
            {
                // A field that cannot be read is logged and skipped. Only that swatch is lost, and
                // the loop goes on with the next field.
                Logger.e(this, Logger.currentMethodName(), e);
            }
        }
    }

    @NonNull
    @Override
    public String getPageName()
    {
        return TAG;
    }
}
