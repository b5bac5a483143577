/*
 * Builds a tabbed screen of theme lists, where each tab is a refreshable RecyclerFragment that
 * loads cached, multi-page lists of VSCommonItem. createFragment and createPresenter receive the
 * same page id, and the fragment carries that id as its presenter id, so each tab is tied to one
 * of three list endpoints. Page ids 0, 1 and 2 select the unfiltered list, the "rcmnd" filter and
 * the "hot" filter. The title bar's left image opens ThemeLocalDownloadActivity.
 */
package com.lanvafen.v8launcher.mvp.view.business.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanvafen.v8launcher.ListContract;
import com.lanvafen.v8launcher.ListPresenter;
import com.lanvafen.v8launcher.RecyclerFragment;
import com.lanvafen.v8launcher.TabPagerActivity;
import com.lanvafen.v8launcher.activity.ThemeLocalDownloadActivity;
import com.lanvafen.v8launcher.mvp.model.VSCommonItem;
import com.lanvafen.vsharelauncher.R;

public class ThemeListActivity extends TabPagerActivity {
    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);

        findViewById(R.id.title_bar_left_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is started from the application context rather than this Activity,
                // and Android requires FLAG_ACTIVITY_NEW_TASK when a non-Activity context starts
                // an activity.
                Intent intent = new Intent(getApplicationContext(), ThemeLocalDownloadActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
            }
        });
    }

    @Override
    protected void initPages() {
        setupPages(R.array.theme_tab_array, 1);
    }

    @Override
    protected Fragment createFragment(int pageId) {
        return new RecyclerFragment.Builder()
                .setRefreshEnabled(true)
                .setPresenterId(pageId)
                .build();
    }

    @Override
    protected ListContract.ListPresenter createPresenter(int pageId) {
        ListPresenter listPresenter = null;
        // Converts 8dp to whole pixels by truncation, for example density 2.75 gives 22 px and
        // density 2.0 gives 16 px.
        int m8 = (int) (8 * getResources().getDisplayMetrics().density);
        // With useBottom false, the spacing goes above each item instead of below it.
        SpacingDecoration itemDecoration = new SpacingDecoration(m8, false);
        // Any page id other than 0, 1 or 2 matches no case, so the method returns null.
        switch (pageId) {
            case 0:
                listPresenter = new ListPresenter.Builder()
                        .setNeedCache(true)
                        .setMoreThanOnePage(true)
                        .setUrl("http://api.themes.example/api/theme/list/")
                        .setItemClass(VSCommonItem.class)
                        .setItemDecoration(itemDecoration)
                        .build();
                break;
            case 1:
                listPresenter = new ListPresenter.Builder()
                        .setNeedCache(true)
                        .setMoreThanOnePage(true)
                        .setUrl("http://api.themes.example/api/theme/list/?filter=rcmnd")
                        .setItemClass(VSCommonItem.class)
                        .setItemDecoration(itemDecoration)
                        .build();
                break;
            case 2:
                listPresenter = new ListPresenter.Builder()
                        .setNeedCache(true)
                        .setMoreThanOnePage(true)
                        .setUrl("http://api.themes.example/api/theme/list/?filter=hot")
                        .setItemClass(VSCommonItem.class)
                        .setItemDecoration(itemDecoration)
                        .build();
                break;
        }
        return listPresenter;
    }

    /**
     * Insets every item by the same margin on the left and right. It then adds that margin either
     * on top or on the bottom, never both, depending on useBottom.
     */
    public static class SpacingDecoration extends RecyclerView.ItemDecoration {
        private int margin;
        private boolean useBottom;

        public SpacingDecoration(int margin, boolean useBottom) {
            this.margin = margin;
            this.useBottom = useBottom;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State recyclerState) {
            outRect.left = margin;
            outRect.right = margin;
            // Only one vertical side is set, so two adjacent items are separated by a single
            // margin rather than two.
            if (useBottom) {
                outRect.bottom = margin;
            } else {
                outRect.top = margin;
            }
        }
    }
}
