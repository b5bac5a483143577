/*
 * Displays four formatted info lines for an app. bind fills them from VSItem fields that carry
 * other names here: version from total_count, update from icon, minimum SDK from size and
 * developer from title. Each value is substituted into a string resource.
 */
package com.lanvafen.v8launcher.react_dagger2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanvafen.v8launcher.react_dagger2.model.VSList;
import com.lanvafen.vsharelauncher.R;

public class DetailInfoView extends FrameLayout implements ItemAdapter.ItemBinder {

  TextView versionView;
  TextView updateView;
  TextView requiredView;
  TextView developerView;

  public DetailInfoView(Context context, AttributeSet attrs) {
    super(context, attrs);

    LayoutInflater.from(context).inflate(R.layout.appgame_detail_moreinfo, this);
    versionView = (TextView) findViewById(R.id.detail_version);
    updateView = (TextView) findViewById(R.id.detail_update);
    requiredView = (TextView) findViewById(R.id.detail_required);
    developerView = (TextView) findViewById(R.id.detail_developer);

    // Fills the parent and centers the view.
    setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

  }

  /**
   * Substitutes the value into the string resource's format argument. Both null and the literal
   * text "null" become an empty string, so "null" renders as a blank value rather than the word.
   */
  private void bindText(TextView textView, int res, String sub) {
    if (sub == null || sub.equals("null")) {
      sub = "";
    }
    CharSequence charSequence = getResources().getString(res, sub);
    textView.setText(charSequence);
  }

  @Override public void bind(VSList.VSItem item) {
    bindText(versionView, R.string.app_info_version, item.total_count);
    bindText(updateView, R.string.app_info_update, item.icon);
    bindText(requiredView, R.string.appgame_detail_minSDK, item.size);
    bindText(developerView, R.string.app_info_developer, item.title);
  }
}
