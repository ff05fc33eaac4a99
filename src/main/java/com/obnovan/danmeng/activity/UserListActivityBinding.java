/*
 * Looks up the search field and cancel text of a UserListActivity and stores them on it; unbind
 * nulls both and throws if already called. No click listeners are attached here, so unbind has
 * nothing else to detach.
 */
package com.obnovan.danmeng.activity;

import android.widget.SearchView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.obnovan.danmeng.R;

public class UserListActivityBinding<T extends UserListActivity> implements Unbinder {
  protected T target;

  public UserListActivityBinding(T target, Finder finder, Object source) {
    this.target = target;

    target.search = finder.findRequiredViewAsType(source, R.id.et_search, "field 'search'", SearchView.class);
    target.cancel = finder.findRequiredViewAsType(source, R.id.tv_cancel, "field 'cancel'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target.search = null;
    target.cancel = null;

    this.target = null;
  }
}
