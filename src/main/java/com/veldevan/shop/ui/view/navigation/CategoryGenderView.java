/*
 * Pull-to-refresh container whose RecyclerView, found after XML inflation, lists a category's
 * tiles through a TileAdapter in a vertical linear layout. A child-attach listener keeps tileViews
 * in step with the HomeCampaignTileView rows currently attached. Because of that, setTilesExpanded
 * only starts or stops video on tiles that are attached at that moment.
 */
package com.veldevan.shop.ui.view.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.veldevan.shop.R;
import com.veldevan.shop.model.ITile;
import com.veldevan.shop.ui.adapter.TileAdapter;
import com.veldevan.shop.ui.view.HomeCampaignTileView;

import java.util.ArrayList;
import java.util.List;

public class CategoryGenderView extends SwipeRefreshLayout {
    private List<HomeCampaignTileView> tileViews;
    private RecyclerView recyclerView;

    public CategoryGenderView(Context context) {
        super(context);
    }

    public CategoryGenderView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CategoryGenderView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

    /**
     * Builds a fresh adapter on every call, replacing the previous one; recyclerView is only
     * assigned in onFinishInflate, so this needs the view to have come from layout inflation.
     */
    public void setItems(@NonNull CategoryItem item, @NonNull ArrayList<ITile> homeTiles) {
        TileAdapter adapter = new TileAdapter(getContext(), item);
        recyclerView.setAdapter(adapter);
        adapter.setTiles(homeTiles);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        recyclerView = findViewById(R.id.category_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        tileViews = new ArrayList<>();
        // Tracks attachment rather than adapter positions, so the list holds only rows the
        // RecyclerView currently has on screen or in layout.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                if (view instanceof HomeCampaignTileView) {
                    tileViews.add((HomeCampaignTileView) view);
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
                // List.remove(Object) does nothing for views that were never added, so non-tile
                // children need no type check here.
                tileViews.remove(view);
            }
        });
    }

    /**
     * True starts and false stops video on each tracked tile; rows detached earlier are no longer
     * in the list and are left as they are.
     */
    public void setTilesExpanded(boolean expanded) {
        for (HomeCampaignTileView tileView : tileViews) {
            tileView.setVideoPlaying(expanded);
        }
    }

}
