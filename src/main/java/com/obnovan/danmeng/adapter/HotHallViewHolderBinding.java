/*
 * Binds a HotHallAdapter.ViewHolder to its layout. The constructor looks up each required child
 * view of source by id through the Finder and assigns it, typed, to the matching holder field. The
 * quoted field name is the label the Finder uses when a view cannot be found or cast. unbind
 * clears the same fields and can succeed only once per binding.
 */
package com.obnovan.danmeng.adapter;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.obnovan.danmeng.R;

public class HotHallViewHolderBinding<T extends HotHallAdapter.ViewHolder> implements Unbinder {
  protected T target;

  public HotHallViewHolderBinding(T target, Finder finder, Object source) {
    this.target = target;

    target.imgView = finder.findRequiredViewAsType(source, R.id.item_hot_img, "field 'imgView'", ImageView.class);
    target.imgHeaderView = finder.findRequiredViewAsType(source, R.id.item_hot_user_header, "field 'imgHeaderView'", ImageView.class);
    target.holl_sex = finder.findRequiredViewAsType(source, R.id.iv_holl_sex, "field 'holl_sex'", ImageView.class);
    target.holl_watch = finder.findRequiredViewAsType(source, R.id.tv_holl_watch, "field 'holl_watch'", TextView.class);
    target.nameView = finder.findRequiredViewAsType(source, R.id.item_hot_user_name, "field 'nameView'", TextView.class);
    target.holl_position = finder.findRequiredViewAsType(source, R.id.tv_holl_location, "field 'holl_position'", TextView.class);
    target.readyView = finder.findRequiredViewAsType(source, R.id.item_hot_start_ready, "field 'readyView'", ImageView.class);
    target.tv_hot_lookstate = finder.findRequiredViewAsType(source, R.id.hot_lookstate, "field 'tv_hot_lookstate'", TextView.class);
    target.mLytCover = finder.findRequiredViewAsType(source, R.id.lyt_hot_item, "field 'mLytCover'", RelativeLayout.class);
    target.mLyInformation = finder.findRequiredViewAsType(source, R.id.rl_information, "field 'mLyInformation'", RelativeLayout.class);
  }

  /**
   * Nulls every field assigned in the constructor, then drops target. A second call finds target
   * null and throws IllegalStateException.
   */
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.imgView = null;
    target.imgHeaderView = null;
    target.holl_sex = null;
    target.holl_watch = null;
    target.nameView = null;
    target.holl_position = null;
    target.readyView = null;
    target.tv_hot_lookstate = null;
    target.mLytCover = null;
    target.mLyInformation = null;

    this.target = null;
  }
}
