/*
 * Connects AttentionListPresenter to the HomeModel singleton by passing its one call straight
 * through, and holds no state of its own.
 */
package com.obnovan.danmeng.presenter.impl;

import com.obnovan.danmeng.network.HomeModel;
import com.obnovan.danmeng.presenter.AttentionListPresenter;

/**
 * 只要两个int参数的Presenter
 */
public class AttentionListPresenterImpl extends BasePresenterImpl implements AttentionListPresenter {


    /**
     * Passes the page and page size on to the attention-list request.
     */
    @Override
    public void getAttentionList(int page, int pageSize) {
        HomeModel.getInstance().getAttentionList(page, pageSize);
    }

}
