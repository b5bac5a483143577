/*
 * Shows one theme entry in a list cell: a cover image loaded with Glide, a hot tag, title,
 * approval and download counts, and a price badge. A tap opens the detail screen for the bound
 * entry. Child views are looked up in onFinishInflate, so bind works only on an inflated layout.
 * The adapter reuses cells by calling bind with new data.
 */
package com.lanvafen.v8launcher.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import com.lanvafen.v8launcher.DataListAdapter;
import com.lanvafen.v8launcher.activity.ThemeDetailActivity;
import com.lanvafen.v8launcher.mvp.model.VSCommonItem;
import com.lanvafen.vsharelauncher.R;

public class ThemeNormalItem extends FrameLayout implements View.OnClickListener, DataListAdapter.ItemBinder {
    private VSCommonItem item;
    private ImageView icon;
    private TextView hotTag;
    private TextView title;
    private TextView approvingCount;
    private TextView downloadCount;
    private AppCompatImageView priceBadge;
    private TextView priceText;

    public ThemeNormalItem(Context context) {
        this(context, null);
    }

    public ThemeNormalItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThemeNormalItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A null entry is ignored and leaves the previous contents on screen. Binding the same
     * instance again returns early, which skips a second image load.
     */
    @Override
    public void bind(Object data) {
        VSCommonItem mediaInfo = (VSCommonItem) data;
        if (mediaInfo != null) {
            if (item == mediaInfo) {
                return;
            }
            item = mediaInfo;
            // Empty fields show empty, and an empty picture the placeholder, so a recycled view
            // keeps nothing of an earlier item.
            Glide.with(getContext()).load(mediaInfo.bigPicture) //
                    .placeholder(R.drawable.glide_normal_bg).centerCrop().crossFade().into(icon);
            hotTag.setVisibility(mediaInfo.isHotTag ? View.VISIBLE : View.INVISIBLE);
            title.setText(mediaInfo.title);

            approvingCount.setText(mediaInfo.approvingCount);

            downloadCount.setText(mediaInfo.downloadCount);

            // Only the exact strings "0" and "0.0" count as free. For example, "0" gives the free
            // badge and black "free" text, and "1.99" gives the price badge and white "$1.99".
            boolean free = item.price.equals("0") || item.price.equals("0.0");
            priceBadge.setImageResource(free ? R.drawable.free : R.drawable.price);
            String price = free ? "free" : "$" + item.price;
            Resources resources = getResources();
            priceText.setText(price);
            priceText.setTextColor(resources.getColor(free ? R.color.black : R.color.white));
        }
    }

    @Override
    public void unbind() {

    }

    /**
     * Uses the entry stored by bind; a tap before any bind does nothing.
     */
    @Override
    public void onClick(View v) {
        if (item != null) {
            Intent i = ThemeDetailActivity.createIntent(v.getContext(), item);
            v.getContext().startActivity(i);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        icon = (ImageView) findViewById(R.id.theme_icon);
        hotTag = (TextView) findViewById(R.id.hot_tag);
        title = (TextView) findViewById(R.id.title);
        downloadCount = (TextView) findViewById(R.id.download_count);
        approvingCount = (TextView) findViewById(R.id.approving_count);
        priceBadge = (AppCompatImageView) findViewById(R.id.theme_free_bg);
        priceText = (TextView) findViewById(R.id.theme_free);
        // The whole cell is the click target, so taps on any child without its own listener open
        // the detail screen.
        setOnClickListener(this);
    }
}
