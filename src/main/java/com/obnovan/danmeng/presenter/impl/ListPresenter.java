package com.obnovan.danmeng.presenter.impl;

import com.obnovan.danmeng.network.HomeModel;
import com.obnovan.danmeng.presenter.LiveHallPresenter;

/**
 * 直播间和公告列表的Presenter
 */
public class ListPresenter extends BasePresenterImpl implements LiveHallPresenter {
    @Override
    public void getLiveHallList(int page, int pageSize) {
        // Loads the live hall list. Page and size are passed through unchanged.
        HomeModel.getInstance().getLiveHallList(page, pageSize);
    }

    @Override
    public void getAnnouncements(int page, int pageSize) {
        // Loads announcements with the same pass-through arguments.
        HomeModel.getInstance().getAnnouncements(page, pageSize);
    }


}
