package com.obnovan.danmeng.presenter.impl;

import com.obnovan.danmeng.network.HomeModel;
import com.obnovan.danmeng.network.HotUserManager;
import com.obnovan.danmeng.presenter.TripleValuePresenter;

/**
 * 推荐公告和热门视频的Presenter
 */
public class DetailPresenter extends BasePresenterImpl implements TripleValuePresenter {
    @Override
    public void onPair(int currentState, int listState) {
        // Loads recommended notices. The states are passed through unchanged.
        HomeModel.getInstance().getRecommendNotices(currentState, listState);
    }

    @Override
    public void onTriple(int currentState, int listState, int count) {
        // count is forwarded as-is to the hot star video request.
        HotUserManager.getInstance().getRecommendHotStarVideos(currentState, listState, count);
    }
}
