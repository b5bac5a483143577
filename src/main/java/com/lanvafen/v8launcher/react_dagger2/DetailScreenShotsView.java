/*
 * A horizontal strip of screenshots. bind rebuilds the container from scratch with one
 * Glide-loaded ImageView per sub item, each followed by a spacer view. It skips the rebuild when
 * the item is null, has no subs, or is the same object as the last one bound. Tapping any image
 * opens the detail screen through HttpActivity.openDetail.
 */
package com.lanvafen.v8launcher.react_dagger2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.lanvafen.v8launcher.react_dagger2.model.VSList;
import com.lanvafen.vsharelauncher.R;

public class DetailScreenShotsView extends HorizontalScrollView implements ItemAdapter.ItemBinder {
  HorizontalScrollView scrollView;
  LinearLayout picsContainer;

  public DetailScreenShotsView(Context context) {
    super(context);
    init(context);
  }

  public DetailScreenShotsView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  private void init(Context ctx) {
    LayoutInflater.from(ctx).inflate(R.layout.appgame_detail_screenshot, this);
    scrollView = (HorizontalScrollView) findViewById(R.id.detail_screenshot_scrollview);
    picsContainer = (LinearLayout) findViewById(R.id.screenshot_pics);
  }

  private VSList.VSItem currentItem;

  @Override public void bind(VSList.VSItem info) {
    if (info == null || info.subs == null) {
      return;
    }
    // This is an identity check. Binding the same object again does nothing, while a different
    // object with equal content still rebuilds the strip.
    if (currentItem == info) {
      return;
    }
    currentItem = info;

    picsContainer.removeAllViews();
    // getDimension returns a float, which is truncated to whole pixels for the spacer width.
    int vmargin = (int) getResources().getDimension(R.dimen.common_margin);
    int itemHeight = getResources().getDimensionPixelSize(R.dimen.screenshot_height);

    for (int i = 0; i < info.subs.length; i++) {
      VSList.VSItem sub = info.subs[i];
      ImageView image = new ImageView(getContext());
      Context ctx = getContext();
      picsContainer.addView(image, LayoutParams.WRAP_CONTENT, itemHeight);

      Glide.with(ctx)
          .load(sub.picture)
          .into(image);
      // Each image's id is its index among the subs, starting at 0.
      image.setId(i);
      // The tag is the parent item, not the sub, so a tap on any screenshot opens the detail page
      // for the whole item.
      image.setTag(R.id.tag_info,info);
      image.setOnClickListener(new OnClickListener() {
        @Override public void onClick(View v) {
          HttpActivity.openDetail(v.getContext(), (VSList.VSItem) v.getTag(R.id.tag_info));
        }
      });
      // spacer between screenshots
      View placeholder = new View(getContext());
      // A spacer follows every image, including the last one, so n screenshots produce 2n
      // children.
      picsContainer.addView(placeholder, vmargin, itemHeight);
    }
  }
}
