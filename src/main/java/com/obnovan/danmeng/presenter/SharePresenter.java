/*
 * Presenter contract for starting a share from video titles and choosing the share target.
 */
package com.obnovan.danmeng.presenter;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface SharePresenter extends BasePresenter {

    void startShare(String newVideoTitle, String currentVideoTitle);

    void setShareMedia(SHARE_MEDIA media);
}
