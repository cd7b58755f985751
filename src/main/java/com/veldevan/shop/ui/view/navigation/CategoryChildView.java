/*
 * Renders one row under an expanded category header. It inflates a label layout into itself, takes
 * the theme's selectable background, and is then bound either to a HomeTile or to a CategoryItem.
 * Each bind method sets the label and its accessibility description and replaces the click
 * listener, so the most recent bind decides what a tap opens. A tap builds a modal Route with a
 * screen title and hands it to the Controller. The tile path parses the tile's own route string,
 * while the item path always targets the product list for the item's id.
 */
package com.veldevan.shop.ui.view.navigation;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.model.HomeTile;
import com.veldevan.shop.util.CallingContext;

public class CategoryChildView extends FrameLayout {
    private TextView label;

    private CategoryItem categoryItem;
    private HomeTile homeTile;

    public CategoryChildView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public CategoryChildView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CategoryChildView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Shared by all three constructors, so a view built in code or from XML gets the same child
     * layout, label reference and pressed-state background.
     */
    private void init(@NonNull Context context) {
        inflate(context, R.layout.category_list_item_child, this);

        label = findViewById(R.id.category_label);

        // make item container selectable
        setClickable(true);
        // Resolves selectableItemBackground from the current theme; the TypedArray has to be
        // recycled once the drawable is read, which is why recycle follows getDrawable.
        TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        setBackground(attributes.getDrawable(0));
        attributes.recycle();
    }

    void bindTile(@NonNull HomeTile homeTile) {
        this.homeTile = homeTile;
        // The tile's category id is shown as the label text, and the description wraps whatever
        // text the label ended up holding.
        label.setText(homeTile.getCategoryId());
        label.setContentDescription(getResources().getString(R.string.content_description_accessible_button,
                label.getText().toString()));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(@NonNull View view) {
                // Reads the homeTile field at click time rather than the bind argument, so a later
                // bindTile changes what this listener opens; when parse yields null the tap does
                // nothing.
                Route route = Route.parse(CategoryChildView.this.homeTile.route(), new CallingContext(view));
                if (route != null) {
                    route.enableModal();
                    route.setScreenTitle(CategoryChildView.this.homeTile.getCategoryId());
                    Controller.getInstance().handleRoute(route);
                }
            }
        });
    }

    void bindItem(@NonNull CategoryItem categoryItem) {
        this.categoryItem = categoryItem;

        label.setText(categoryItem.getTitle());
        label.setContentDescription(getResources().getString(R.string.content_description_accessible_button,
                label.getText().toString()));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(@NonNull View component) {
                // Unlike the tile path, the destination here is fixed: the item only supplies the
                // category id filter and the screen title.
                Route route = new Route("/product_list", new CallingContext(component));
                route.enableModal();
                route.setProductCategory(CategoryChildView.this.categoryItem.getId());
                route.setScreenTitle(CategoryChildView.this.categoryItem.getTitle());
                Controller.getInstance().handleRoute(route);
            }
        });
    }

}
