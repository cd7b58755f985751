/*
 * Each view gets its id by looking the name up at run time, and getIdentifier gives 0 for a name
 * the app's resources lack. The flags w and D stay false, since nothing here asks for the camera
 * permission.
 */
package com.getbouncer.cardscan.base;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * Stand-in for the card scanning library's scan screen (the library is not served; a camera is a
 * device this host has not). It lays out the screen's views under the ids the SDK adjusts, and
 * keeps the permission flags; with no camera, no card is ever found, so w and p are never called
 * from here.
 */
public class ScanActivityImpl extends AppCompatActivity {

    /** Set when the camera permission was refused. */
    protected boolean w;
    /** Set when the camera permission was granted. */
    protected boolean D;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConstraintLayout root = new ConstraintLayout(this);
        root.addView(view(new FrameLayout(this), "surface_container"));
        root.addView(view(new ImageView(this), "layoutLogo"));
        root.addView(view(new w(this, null), "card_scan_view"));
        root.addView(view(new Button(this), "torch_button"));
        root.addView(view(new TextView(this), "manual_scan_button"));
        root.addView(view(new TextView(this), "debug_text"));
        setContentView(root);
    }

    private View view(View view, String idName) {
        view.setId(getResources().getIdentifier(idName, "id", getPackageName()));
        view.setLayoutParams(new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        return view;
    }

    /** A card entered the frame; topEdge is the time it was first seen. */
    protected void w(long topEdge) {
    }

    /** A card was read: number, expiry month and expiry year. */
    protected void p(String number, String expiryMonth, String expiryYear) {
    }
}
