/*
 * Fills a RecommendAppAdapter.ViewHolder's appIcon and appName from the source view by id when
 * constructed. unbind clears both fields and the target reference.
 */
package com.obnovan.danmeng.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.obnovan.danmeng.R;

/**
 * Butter Knife binding. Required views are looked up in the constructor, and a missing id throws.
 */
public class RecommendAppViewHolderBinding<T extends RecommendAppAdapter.ViewHolder> implements Unbinder {
  protected T target;

  /**
   * findRequiredViewAsType throws if the id is missing or the view has the wrong type, and the
   * quoted field name goes into that error.
   */
  public RecommendAppViewHolderBinding(T target, Finder finder, Object source) {
    this.target = target;

    target.appIcon = finder.findRequiredViewAsType(source, R.id.app_icon, "field 'appIcon'", ImageView.class);
    target.appName = finder.findRequiredViewAsType(source, R.id.app_name, "field 'appName'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // unbind is allowed only once. Clearing the fields drops the holder's references to the views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.appIcon = null;
    target.appName = null;

    this.target = null;
  }
}
