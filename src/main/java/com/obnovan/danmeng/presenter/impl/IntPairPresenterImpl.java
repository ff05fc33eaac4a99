package com.obnovan.danmeng.presenter.impl;

import com.obnovan.danmeng.network.HomeModel;
import com.obnovan.danmeng.presenter.IntPairPresenter;

/**
 * 只要两个int参数的Presenter
 */
public class IntPairPresenterImpl extends BasePresenterImpl implements IntPairPresenter {


    /**
     * Passes the two ints on to the attention-list request as uid and operate.
     */
    @Override
    public void onIntPair(int uid, int operate) {
        HomeModel.getInstance().getAttentionList(uid, operate);
    }

}
