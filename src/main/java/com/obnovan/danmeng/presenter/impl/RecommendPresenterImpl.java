/*
 * Sends each request to a different singleton, notices to HomeModel and hot star videos to
 * HotUserManager, and holds no state itself. Neither call checks its arguments, so any limits on
 * page, size or type are left to those models.
 */
package com.obnovan.danmeng.presenter.impl;

import com.obnovan.danmeng.network.HomeModel;
import com.obnovan.danmeng.network.HotUserManager;
import com.obnovan.danmeng.presenter.RecommendPresenter;

/**
 * 推荐公告和热门视频的Presenter
 */
public class RecommendPresenterImpl extends BasePresenterImpl implements RecommendPresenter {
    @Override
    public void getRecommendNotices(int page, int pageSize) {
        // Loads recommended notices. Page and size are passed through unchanged.
        HomeModel.getInstance().getRecommendNotices(page, pageSize);
    }

    @Override
    public void getRecommendHotStarVideos(int page, int count, int type) {
        // type is forwarded as-is to the hot star video request.
        HotUserManager.getInstance().getRecommendHotStarVideos(page, count, type);
    }
}
