/*
 * Shows a paged list of best-select items that loads the next page when scrolling stops at the
 * end. loadPage requests a page, and currentRequest stays non-null while that request is in
 * flight, which keeps the scroll listener from starting another. A success on page 1 replaces the
 * data and reports the API time, while a later page appends. Either way the footer returns to
 * loading and the page counter advances. A failure on page 1 shows the full error view, and a
 * failure on a later page sets the footer to its error state. openDetail is the shared launcher
 * for AppDetailActivity, and DividerDecoration draws the gaps between rows.
 */
package com.lanvafen.v8launcher.react_dagger2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lanvafen.v8launcher.ApiRequest;
import com.lanvafen.v8launcher.BaseActivity;
import com.lanvafen.v8launcher.StatisticHelper;
import com.lanvafen.v8launcher.react_dagger2.model.VSList;
import com.lanvafen.vsharelauncher.R;

public class HttpActivity extends BaseActivity {

  private RecyclerView recyclerView;
  private ItemAdapter adapter;
  /**
   * The next page to request, counting from 1. It only grows after a successful load, so a failed
   * page is retried with the same number.
   */
  private int page = 1;
  private ApiRequest currentRequest;

  private void loadPage(int page) {
    // The progress bar is shown for every page, not just the first.
    findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    currentRequest = ApiService.getApi().getBestSelect(page);
    final long start = System.currentTimeMillis();
    currentRequest.bindTo(requestTag).subscribe(new ResponseCallback<VSList>() {
      @Override
      public void onSuccess(VSList vsList) {
        currentRequest = null;
        if (HttpActivity.this.page == 1) {
          // Elapsed time in whole seconds, for example 2,700 ms is reported as "2".
          long t = (System.currentTimeMillis() - start) / 1000;
          StatisticHelper.reportEventWithKey(StatisticHelper.EVENT_MARKET, "ApiTime", String.valueOf(t));
          adapter.setData(vsList);
          findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);
          findViewById(R.id.progressBar).setVisibility(View.GONE);
        } else {
          adapter.addData(vsList);
        }
        // Resets the footer after any success, clearing an error state left by an earlier failed
        // page.
        adapter.setFooterState(ItemAdapter.FOOTER_LOADING);
        HttpActivity.this.page += 1;
        adapter.notifyDataSetChanged();
      }

      @Override
      public void onError(Throwable throwable) {
        super.onError(throwable);
        currentRequest = null;
        // Page 1 is compared through the field. After a first-page failure it is still 1, so the
        // error view's retry reloads page 1.
        if (HttpActivity.this.page == 1) {
          findViewById(R.id.errorView).setVisibility(View.VISIBLE);
          findViewById(R.id.progressBar).setVisibility(View.GONE);
        } else {
          adapter.setFooterState(ItemAdapter.FOOTER_ERROR);
        }
      }
    });
  }

  /**
   * A null item is ignored. FLAG_ACTIVITY_NEW_TASK is set because ctx may be a non-Activity
   * context, such as a view's context. The extra keys are the ones AppDetailActivity reads.
   */
  public static void openDetail(Context ctx, VSList.VSItem item) {
    if (item != null) {
      Intent intent = new Intent(ctx, AppDetailActivity.class);
      Bundle bundle = new Bundle();
      bundle.putString("extra_icon", item.icon);
      bundle.putString("extra_title", item.title);
      bundle.putFloat("extra_rating", item.rating);
      bundle.putString("extra_count", item.total_count);
      bundle.putString("extra_size", item.size);
      bundle.putString("extra_appid", item.appid);
      intent.putExtras(bundle);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ctx.startActivity(intent);
    }
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_framelayout);

    recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    adapter = new ItemAdapter(this);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setAdapter(adapter);

    DividerDecoration decoration = new DividerDecoration(this);
    recyclerView.addItemDecoration(decoration);
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

      // Updated in onScrolled and stays 0 until the first scroll.
      private int lastVisibleItem;

      // loads the next page once scrolling stops at the end of the list, unless one is on its way
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        // For example, with 21 items, no request in flight and lastVisibleItem at 20, the idle
        // state triggers loadPage for the current page number.
        if (visibleItemCount > 0 && newState == RecyclerView.SCROLL_STATE_IDLE && currentRequest == null
            && lastVisibleItem >= totalItemCount - 1) {
          loadPage(page);
        }
      }

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        lastVisibleItem = layoutManager.findLastVisibleItemPosition();
      }
    });
    // The first page loads only after the adapter and scroll listener are in place.
    loadPage(page);
    findViewById(R.id.errorView).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Hides the error view, and loadPage shows the progress bar again.
        findViewById(R.id.errorView).setVisibility(View.GONE);
        loadPage(page);
      }
    });
  }

  /**
   * Reserves dividerHeight pixels below every item in getItemOffsets. onDraw then fills that gap
   * with an opaque light grey rectangle spanning the list's padded width.
   */
  private static class DividerDecoration extends RecyclerView.ItemDecoration {
    private int dividerHeight = 0;
    private Paint dividerPaint;

    public DividerDecoration(Context ctx) {
      dividerHeight = ctx.getResources().getDimensionPixelSize(R.dimen.item_divide);
      dividerPaint = new Paint();
      dividerPaint.setColor(0xfff5f5f5);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
      final int left = parent.getPaddingLeft();
      final int right = parent.getWidth() - parent.getPaddingRight();
      for (int i = 0; i < parent.getChildCount(); i++) {
        View child = parent.getChildAt(i);
        // Starts at the child's bottom edge, which is exactly where the reserved offset begins.
        c.drawRect(left, child.getBottom(), right, child.getBottom() + dividerHeight, dividerPaint);
      }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State recyclerState) {
      outRect.bottom = dividerHeight;
    }
  }

}
