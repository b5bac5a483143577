/*
 * Shows an introduction text that can expand and collapse. It starts collapsed at four lines with
 * an end ellipsis and a down arrow. Tapping the intro layout toggles between that state and an
 * expanded state of up to 100 lines with an up arrow. bind sets the text by parsing the item's
 * title as HTML.
 */
package com.lanvafen.v8launcher.react_dagger2;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvafen.v8launcher.react_dagger2.model.VSList;
import com.lanvafen.vsharelauncher.R;

public class DetailIntroMore extends FrameLayout implements ItemAdapter.ItemBinder {
  /**
   * Starts as true, but the constructor calls collapse, so every new view begins collapsed.
   */
  private boolean expanded = true;

  private TextView introText;
  private RelativeLayout introLayout;
  private ImageView moreIcon;

  public DetailIntroMore(Context context, AttributeSet attrs) {
    super(context, attrs);

    LayoutInflater.from(context).inflate(R.layout.appgame_detail_introduce, this);
    introText = (TextView) findViewById(R.id.appgame_introduce);
    introLayout = (RelativeLayout) findViewById(R.id.appgame_detail_introduce_layout);
    // Field initializers run before the constructor body whatever their textual order, so
    // toggleListener is already set here.
    introLayout.setOnClickListener(toggleListener);
    moreIcon = (ImageView) findViewById(R.id.more_item_id);

    FrameLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    lp.topMargin = getResources().getDimensionPixelSize(R.dimen.margin_1dp);
    setLayoutParams(lp);

    collapse();
  }

  private void collapse() {
    introText.setMaxLines(4);
    introText.setEllipsize(TextUtils.TruncateAt.END);
    moreIcon.setImageResource(R.drawable.ic_arrow_down);
    expanded = false;
  }

  private void expand() {
    // Ellipsize stays at END, so text longer than 100 lines is still cut with an ellipsis.
    introText.setMaxLines(100);
    moreIcon.setImageResource(R.drawable.ic_arrow_up);
    expanded = true;
  }

  private View.OnClickListener toggleListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      if (expanded) {
        collapse();
      } else {
        expand();
      }
    }
  };

  @Override public void bind(VSList.VSItem item) {
    // A null title leaves whatever text was shown before.
    if (item.title != null) {
      introText.setText(Html.fromHtml(item.title));
    }
  }
}
