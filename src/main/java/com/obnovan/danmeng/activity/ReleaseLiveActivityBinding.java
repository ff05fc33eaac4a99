/*
 * Binds a ReleaseLiveActivity to its layout. The constructor finds the cover image, share radio
 * group, play button and title field through the Finder, stores them on the target, and sends
 * clicks on the cover and the play button to the target's onClick. unbind nulls those fields,
 * removes both click listeners and clears the target; a second call throws.
 */
package com.obnovan.danmeng.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.obnovan.danmeng.R;

public class ReleaseLiveActivityBinding<T extends ReleaseLiveActivity> implements Unbinder {
  protected T target;

  /**
   * Only the two clickable views are kept, since unbind must reach them to remove their listeners.
   */
  private View coverView;

  private View playView;

  public ReleaseLiveActivityBinding(final T target, Finder finder, Object source) {
    this.target = target;

    View view;
    view = finder.findRequiredView(source, R.id.img_cover, "field 'mImgCover' and method 'onClick'");
    target.mImgCover = finder.castView(view, R.id.img_cover, "field 'mImgCover'", ImageView.class);
    coverView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.mLytShare = finder.findRequiredViewAsType(source, R.id.lyt_share, "field 'mLytShare'", RadioGroup.class);
    view = finder.findRequiredView(source, R.id.btn_play, "field 'mBtnPlay' and method 'onClick'");
    target.mBtnPlay = finder.castView(view, R.id.btn_play, "field 'mBtnPlay'", Button.class);
    playView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.mEdtTitle = finder.findRequiredViewAsType(source, R.id.edt_title, "field 'mEdtTitle'", EditText.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // The target is nulled last, so this check turns a repeated unbind into an
    // IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target.mImgCover = null;
    target.mLytShare = null;
    target.mBtnPlay = null;
    target.mEdtTitle = null;

    coverView.setOnClickListener(null);
    coverView = null;
    playView.setOnClickListener(null);
    playView = null;

    this.target = null;
  }
}
