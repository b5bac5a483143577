/*
 * Builds one market row in code and fills it from a VSItem on each bind. RecyclerView reuses the
 * same view for many items, so bind rewrites the icon, title, rating and info text every time. It
 * also stores the item so a later tap opens the detail page of the app last bound.
 */
package com.lanvafen.v8launcher.react_dagger2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvafen.v8launcher.react_dagger2.model.VSList;
import com.lanvafen.vsharelauncher.R;

/**
 * One app of the market list (css 2003): icon, title, rating, size and download count, and a
 * download mark. A tap opens the app's detail page.
 */
public class ListItemView extends LinearLayout implements ItemAdapter.ItemBinder, View.OnClickListener {
    private final ImageView icon;
    private final TextView title;
    private final VSRatingBar ratingBar;
    private final TextView info;
    /**
     * Stays null until the first bind, and onClick passes it on unchecked.
     */
    private VSList.VSItem item;

    public ListItemView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.WHITE);
        setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        int margin = getResources().getDimensionPixelSize(R.dimen.common_margin);
        int iconSize = getResources().getDimensionPixelSize(R.dimen.list_item_icon);
        setPadding(margin, margin, margin, margin);

        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(icon, new LayoutParams(iconSize, iconSize));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        // Width 0 with weight 1 lets the text column take whatever is left between the icon and
        // the download mark, so a long title is cut with an ellipsis instead of pushing the mark
        // off the row.
        LayoutParams textsParams = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        textsParams.leftMargin = margin;
        textsParams.rightMargin = margin;
        addView(texts, textsParams);

        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTextColor(Color.BLACK);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(title);
        ratingBar = new VSRatingBar(context);
        texts.addView(ratingBar, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        info = new TextView(context);
        info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        info.setTextColor(Color.GRAY);
        texts.addView(info);

        ImageView download = new ImageView(context);
        download.setImageResource(R.drawable.download_normal);
        int buttonSize = getResources().getDimensionPixelSize(R.dimen.circle_download_button);
        addView(download, new LayoutParams(buttonSize, buttonSize));

        // The download mark has no listener of its own, so a tap anywhere in the row, including on
        // the mark, opens the detail page.
        setOnClickListener(this);
    }

    @Override
    public void bind(VSList.VSItem item) {
        this.item = item;
        // The grey placeholder shows while the image loads, so a reused row does not briefly show
        // the previous app's icon.
        Glide.with(getContext()).load(item.icon).placeholder(new ColorDrawable(0xFFEAEAEA)).centerCrop().into(icon);
        title.setText(item.title);
        ratingBar.setRating(item.rating);
        // Missing parts are skipped: a size of "12 MB" and a count of "1000" give "12 MB  1000", a
        // count alone gives "1000", and neither gives "", which still clears the text a reused row
        // held.
        StringBuilder text = new StringBuilder();
        if (item.size != null) {
            text.append(item.size);
        }
        if (item.total_count != null) {
            text.append(text.length() > 0 ? "  " : "").append(item.total_count);
        }
        info.setText(text);
    }

    @Override
    public void onClick(View v) {
        HttpActivity.openDetail(v.getContext(), item);
    }
}
