/*
 * Binds six child views of a UserListAdapter.ViewHolder by id through a ButterKnife Finder when
 * constructed, and sets them all back to null on unbind. Each lookup is a required lookup typed to
 * TextView or ImageView, and the quoted field name is the description the Finder reports when a
 * view is missing or has the wrong type.
 */
package com.obnovan.danmeng.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.obnovan.danmeng.R;

public class UserViewHolderBinding<T extends UserListAdapter.ViewHolder> implements Unbinder {
  protected T target;

  public UserViewHolderBinding(T target, Finder finder, Object source) {
    this.target = target;

    target.followView = finder.findRequiredViewAsType(source, R.id.item_hot_user_follow, "field 'followView'", TextView.class);
    target.titleView = finder.findRequiredViewAsType(source, R.id.item_user_title, "field 'titleView'", TextView.class);
    target.descView = finder.findRequiredViewAsType(source, R.id.item_user_desc, "field 'descView'", TextView.class);
    target.imgView = finder.findRequiredViewAsType(source, R.id.item_user_img, "field 'imgView'", ImageView.class);
    target.ivsex = finder.findRequiredViewAsType(source, R.id.iv_sex, "field 'ivsex'", ImageView.class);
    target.tvposition = finder.findRequiredViewAsType(source, R.id.item_user_position, "field 'tvposition'", TextView.class);
  }

  @Override public void unbind() {
    T target = this.target;
    // unbind works once: the first call nulls target below, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.followView = null;
    target.titleView = null;
    target.descView = null;
    target.imgView = null;
    target.ivsex = null;
    target.tvposition = null;

    // Dropping the holder reference lets it be collected and marks this binding as cleared.
    this.target = null;
  }
}
