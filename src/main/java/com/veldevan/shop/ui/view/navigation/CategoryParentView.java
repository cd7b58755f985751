/*
 * Expandable header row for the category navigation list: a header with a title and an arrow,
 * above a container that can be filled with CategoryChildView rows. The setCategoryItem overloads,
 * one for a CategoryItem and one for a HomeTile, choose one of three behaviours: a tap opens
 * visual navigation, toggles the inline children, or opens the entry's own destination. Only the
 * inline case keeps the default toggle listener. That listener flips expanded and calls the static
 * expand or collapse, which animate translationY and bottomMargin together over childHeight and
 * then update and announce the accessibility description. childHeight is measured once in a
 * pre-draw listener.
 */
package com.veldevan.shop.ui.view.navigation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.RouterService;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.HomeTile;
import com.veldevan.shop.model.ITile;
import com.veldevan.shop.model.ProductCategory;
import com.veldevan.shop.util.CallingContext;

import java.util.ArrayList;
import java.util.Objects;

public class CategoryParentView extends LinearLayout {
    /**
     * Read from the platform's medium animation time in initViews and shared by all four
     * animators.
     */
    private int animDuration;
    /**
     * Measured height of childContainer; it stays 0 until the pre-draw listener sees a positive
     * height, so an expand before that animates over no distance.
     */
    private int childHeight;
    private ImageView arrowView;
    private TextView titleView;
    /**
     * Holds the child rows; its translationY and bottom margin are what expand and collapse
     * animate.
     */
    LinearLayout childContainer;
    private ViewGroup headerView;

    /**
     * Flipped by the default click listener before expand or collapse runs; both read it for the
     * description, and collapse's end callback checks it.
     */
    private boolean expanded;
    /**
     * Default header listener attached in initViews; setOnClickListener replaces it, and
     * setCategoryItem calls that in every branch except the inline-children one.
     */
    private View.OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(@NonNull View v) {
            expanded = !expanded;
            if (expanded) {
                expand(CategoryParentView.this);
            } else {
                collapse(CategoryParentView.this);
            }
        }
    };

    public CategoryParentView(@NonNull Context context) {
        super(context);
        initViews(context);
    }

    public CategoryParentView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CategoryParentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * The translation and the margin both run from -childHeight to 0 with the same duration and
     * interpolator, so the container slides down while the space below it opens. With childHeight
     * 120, both start at -120: the container takes no net height and sits one full height up. Both
     * then reach 0 together. Visibility is set before start so the first frames are drawn.
     */
    static void expand(@NonNull final CategoryParentView categoryParentView) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(ObjectAnimator.ofFloat(categoryParentView.childContainer, "translationY", new float[]{(float) (-categoryParentView.childHeight), 0.0f}));
        categoryParentView.arrowView.setImageResource(R.drawable.ic_arrow_up);
        animatorSet.setDuration((long) categoryParentView.animDuration);
        DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
        animatorSet.setInterpolator(decelerateInterpolator);
        categoryParentView.childContainer.setVisibility(View.VISIBLE);
        animatorSet.start();
        ValueAnimator anim = ValueAnimator.ofInt(new int[]{-categoryParentView.childHeight, 0});
        anim.setDuration((long) categoryParentView.animDuration);
        anim.setInterpolator(decelerateInterpolator);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animator) {
                // Each frame rewrites bottomMargin and reapplies the params, since setLayoutParams
                // is what makes the parent lay out again with the new margin.
                int animValue = (int)animator.getAnimatedValue();
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) categoryParentView.childContainer.getLayoutParams();
                layoutParams.bottomMargin = animValue;
                categoryParentView.childContainer.setLayoutParams(layoutParams);
            }
        });
        anim.start();
        // expanded was already flipped by the caller, so the description set here reads as
        // expanded.
        categoryParentView.updateContentDescription();
        if (categoryParentView.titleView != null) {
            // announce the updated description once the current update has finished
            categoryParentView.post(() -> categoryParentView.announceContentDescription());
        }
    }

    /**
     * Reads titleView without a null check; expand and collapse post this only when titleView
     * exists.
     */
    public void announceContentDescription() {
        announceForAccessibility(titleView.getContentDescription());
    }

    /**
     * Mirror of expand: both animations run from 0 to -childHeight with an accelerating curve, and
     * the arrow switches back to the down icon at the start rather than at the end.
     */
    static void collapse(@NonNull final CategoryParentView categoryParentView) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(ObjectAnimator.ofFloat(categoryParentView.childContainer, "translationY", new float[]{0.0f, (float) (-categoryParentView.childHeight)}));
        categoryParentView.arrowView.setImageResource(R.drawable.ic_navigation_down_arrow);
        animatorSet.setDuration((long) categoryParentView.animDuration);
        AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
        animatorSet.setInterpolator(accelerateInterpolator);
        // Hidden on cancel, and on end unless the view was expanded again meanwhile, so an
        // interrupted collapse never leaves the container showing at a partial offset.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(@NonNull Animator animator) {
                if (!categoryParentView.expanded) {
                    categoryParentView.childContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(@NonNull Animator animator) {
                categoryParentView.childContainer.setVisibility(View.GONE);
            }
        });
        animatorSet.start();
        ValueAnimator anim = ValueAnimator.ofInt(new int[]{0, -categoryParentView.childHeight});
        anim.setDuration((long) categoryParentView.animDuration);
        anim.setInterpolator(accelerateInterpolator);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animator) {
                int intValue = (int) animator.getAnimatedValue();
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) categoryParentView.childContainer.getLayoutParams();
                layoutParams.bottomMargin = intValue;
                categoryParentView.childContainer.setLayoutParams(layoutParams);
            }
        });
        anim.start();
        categoryParentView.updateContentDescription();
        if (categoryParentView.titleView != null) {
            // announce the updated description once the current update has finished
            categoryParentView.post(() -> categoryParentView.announceContentDescription());
        }
    }

    /**
     * Inflates the header and container layout into this view and caches its parts; headerView has
     * to be set here before any setOnClickListener call, because the override forwards to it.
     */
    private void initViews(@NonNull Context context) {
        inflate(context, R.layout.category_list_item_parent, this);
        setOrientation(LinearLayout.VERTICAL);
        headerView = findViewById(R.id.category_header);
        headerView.setOnClickListener(clickListener);
        titleView = findViewById(R.id.category_label);
        arrowView = findViewById(R.id.category_arrow);
        childContainer = findViewById(R.id.child_container);
        animDuration = this.getResources().getInteger(android.R.integer.config_mediumAnimTime);
    }

    /**
     * Puts taps on the header instead of the whole view and keeps the listener in clickListener,
     * so once a navigation listener is set, the default expand toggle is gone.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
        headerView.setOnClickListener(listener);
    }

    /**
     * Formats the title into the expanded or collapsed string; it runs on every bind and after
     * each toggle so screen readers hear the current state.
     */
    private void updateContentDescription() {
        if (titleView == null) {
            return;
        }
        titleView.setContentDescription(getResources().getString(
                expanded ? R.string.content_description_accessible_button_expanded
                        : R.string.content_description_accessible_button_collapsed,
                titleView.getText().toString()));
    }


    public ImageView getArrowView() {
        return this.arrowView;
    }

    public TextView getTitleView() {
        return this.titleView;
    }

    /**
     * Returns the name of the first home top category whose gender uid equals slug, or null if
     * none does; Objects.equals lets a null slug match a category with a null gender uid.
     */
    static String lookupCategoryName(CategoryParentView parentView, String slug) {
        for (ProductCategory category : new ProductCategory(null).homeTopCategories()) {
            if (Objects.equals(category.getGenderUid(), slug)) {
                return category.getName();
            }
        }
        return null;
    }

    /**
     * Sets the title and its state description, then picks the tap behaviour from two things:
     * whether the item has children, and whether visual navigation is enabled in Config.
     */
    public void setCategoryItem(@NonNull CategoryItem categoryItem) {
        String name = categoryItem.getTitle();
        this.titleView.setText(name);
        updateContentDescription();

        if (!categoryItem.getChildren().isEmpty()) {
            // Category view
            if (Config.getInstance().getVisualNavigationEnabled()) {
                arrowView.setImageResource(R.drawable.ic_arrow_right);
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        Route route = new Route("/category_visual_navigation", new CallingContext(CategoryParentView.this));
                        route.enableModal();
                        // The screen title comes from the top category matched by slug, not from
                        // the item title, so it can be null.
                        route.setScreenTitle(lookupCategoryName(CategoryParentView.this, categoryItem.getSlug()));
                        route.setProductCategory(categoryItem.getId());
                        Controller.getInstance().handleRoute(route);
                    }
                });
            } else {
                Context context = getContext();
                LayoutParams childLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // Adds one child row per child item in list order; all rows share one MATCH_PARENT
                // by WRAP_CONTENT params object.
                int childrenCount = categoryItem.getChildren().size();

                for (int childIndex = 0; childIndex < childrenCount; childIndex++) {
                    CategoryItem childItem = categoryItem.getChildren().get(childIndex);
                    CategoryChildView childView = new CategoryChildView(context);
                    childView.bindItem(childItem);
                    childContainer.addView(childView, childLayoutParams);
                }
                // Waits for the first pre-draw at which the container has a real height. It then
                // records childHeight, removes itself, parks the container one full height up and
                // hides it, and returns false to cancel that frame, so the open list never
                // flashes. While the height is still 0 it returns true and keeps listening.
                childContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        childHeight = childContainer.getHeight();
                        if (childHeight > 0) {
                            childContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                            childContainer.setTranslationY((float) (-childHeight));
                            childContainer.setVisibility(View.GONE);
                            return false;
                        }
                        return true;
                    }
                });
            }
        } else {
            // Product list view
            arrowView.setImageResource(R.drawable.ic_arrow_right);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(@NonNull View view) {
                    // A leaf item opens the product list filtered to this category id.
                    Route route = new Route("/product_list", new CallingContext(CategoryParentView.this));
                    route.enableModal();
                    route.setScreenTitle(lookupCategoryName(CategoryParentView.this, categoryItem.getSlug()));
                    route.setProductCategory(categoryItem.getId());
                    Controller.getInstance().handleRoute(route);
                }
            });
        }
    }

    /**
     * Same three-way choice as the CategoryItem overload, driven by the tile's children; the
     * category id doubles as the title text.
     */
    public void setCategoryItem(@NonNull HomeTile homeTile) {
        String name = homeTile.getCategoryId();
        this.titleView.setText(name);
        updateContentDescription();
        ArrayList<ITile> tiles = homeTile.getChildren();

        if (!tiles.isEmpty()) {
            // Category view
            if (Config.getInstance().getVisualNavigationEnabled()) {
                arrowView.setImageResource(R.drawable.ic_arrow_right);
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        Route route = new Route("/category_visual_navigation", new CallingContext(CategoryParentView.this));
                        route.enableModal();
                        route.setScreenTitle(lookupCategoryName(CategoryParentView.this, homeTile.getGenderUid()));
                        // Visual navigation here is keyed by the tile uid instead of a product
                        // category id.
                        route.setTile(homeTile.getUid());
                        Controller.getInstance().handleRoute(route);
                    }
                });
            } else {
                Context context = getContext();

                LayoutParams childLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

                for (ITile tile : tiles) {
                    // Only HomeTile children get rows; other ITile kinds are skipped, although a
                    // non-empty list of them still selects this inline branch.
                    if (tile instanceof HomeTile) {
                        CategoryChildView childView = new CategoryChildView(context);
                        childView.bindTile((HomeTile)tile);
                        childContainer.addView(childView, childLayoutParams);
                    }
                }

                childContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        childHeight = childContainer.getHeight();
                        if (childHeight > 0) {
                            childContainer.getViewTreeObserver().removeOnPreDrawListener(this);
                            childContainer.setTranslationY((float) (-childHeight));
                            childContainer.setVisibility(View.GONE);
                            return false;
                        }
                        return true;
                    }
                });
            }
        } else {
            // Leaf tile: open the tile's own route
            arrowView.setImageResource(R.drawable.ic_arrow_right);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(@NonNull View view) {
                    // Parses the tile's own route and dispatches it through RouterService rather
                    // than Controller; when parse yields null the tap has no effect.
                    Route route = Route.parse(homeTile.route(), new CallingContext(view));
                    if (route != null) {
                        route.enableModal();
                        route.setScreenTitle(homeTile.getCategoryId());
                        RouterService.getInstance().dispatchRoute(route);
                    }
                }
            });
        }
    }

}
