/*
 * Binds a HotWillAdapter.ViewHolder's image, title, two text fields and button through the Finder
 * by id, typing each view as it is assigned. unbind nulls those five fields and then target, so
 * calling it a second time throws IllegalStateException.
 */
package com.obnovan.danmeng.adapter;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.obnovan.danmeng.R;

public class HotWillViewHolderBinding<T extends HotWillAdapter.ViewHolder> implements Unbinder {
  protected T target;

  public HotWillViewHolderBinding(T target, Finder finder, Object source) {
    this.target = target;

    target.imgView = finder.findRequiredViewAsType(source, R.id.item_hot_img, "field 'imgView'", ImageView.class);
    target.titleView = finder.findRequiredViewAsType(source, R.id.tvTitle, "field 'titleView'", TextView.class);
    target.tvDingyue = finder.findRequiredViewAsType(source, R.id.tvDingyue, "field 'tvDingyue'", TextView.class);
    target.tvStarttime = finder.findRequiredViewAsType(source, R.id.tv_start_time, "field 'tvStarttime'", TextView.class);
    target.btndingyue = finder.findRequiredViewAsType(source, R.id.btn_dingyue, "field 'btndingyue'", Button.class);
  }

  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.imgView = null;
    target.titleView = null;
    target.tvDingyue = null;
    target.tvStarttime = null;
    target.btndingyue = null;

    this.target = null;
  }
}
