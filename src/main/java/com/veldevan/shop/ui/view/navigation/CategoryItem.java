/*
 * Plain node of the category tree: an id, slug, title and optional subtitle, plus a list of child
 * nodes that starts empty. getChildren hands out the live list, and setChildren stores the
 * caller's list by reference, so later edits to either list are seen by this item.
 */
package com.veldevan.shop.ui.view.navigation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class CategoryItem {

    private String id;
    private String slug;
    private String title;
    private String subtitle;
    private List<CategoryItem> children;

    public CategoryItem(@NonNull String id, @NonNull String slug, @NonNull String title) {
        this.id = id;
        this.slug = slug;
        this.title = title;
        // The three-argument form leaves subtitle null, which is why getSubtitle is Nullable.
        this.subtitle = null;
        this.children = new ArrayList<>();
    }

    public CategoryItem(@NonNull String id, @NonNull String slug, @NonNull String title, @Nullable String subtitle) {
        this.id = id;
        this.slug = slug;
        this.title = title;
        this.subtitle = subtitle;
        this.children = new ArrayList<>();
    }

    @NonNull
    public List<CategoryItem> getChildren() {
        return children;
    }

    public void setChildren(@NonNull List<CategoryItem> children) {
        this.children = children;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    @NonNull
    public String getSlug() {
        return slug;
    }

    @Nullable
    public String getSubtitle() {
        return subtitle;
    }

    @NonNull
    public String getId() {
        return id;
    }

}
