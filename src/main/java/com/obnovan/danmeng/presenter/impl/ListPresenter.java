package com.obnovan.danmeng.presenter.impl;

import com.obnovan.danmeng.network.HomeModel;
import com.obnovan.danmeng.presenter.DualActionPresenter;

/**
 * 直播间和公告列表的Presenter
 */
public class ListPresenter extends BasePresenterImpl implements DualActionPresenter {
    @Override
    public void onFirstPair(int currentState, int listState) {
        // Loads the live hall list. Both states are passed through unchanged.
        HomeModel.getInstance().getLiveHallList(currentState, listState);
    }

    @Override
    public void onSecondPair(int currentState, int listState) {
        // Loads announcements with the same pass-through arguments.
        HomeModel.getInstance().getAnnouncements(currentState, listState);
    }


}
