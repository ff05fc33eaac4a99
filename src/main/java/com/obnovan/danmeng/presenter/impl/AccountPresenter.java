/*
 * Forwards account requests from the view to the shared UserManager instance, passing every
 * argument through unchanged; none of these methods return a result, and onStart does nothing.
 */
package com.obnovan.danmeng.presenter.impl;

import com.obnovan.danmeng.network.UserManager;
import com.obnovan.danmeng.activity.XApplication;
import com.obnovan.danmeng.presenter.UserInfoPresenter;

/**
 * 用户信息相关的Presenter
 */
public class AccountPresenter extends BasePresenterImpl implements UserInfoPresenter {

    @Override
    public void onStart() {

    }

    /**
     * Reads the id from XApplication.currentUser, so a signed-in user must be set before this is
     * called.
     */
    @Override
    public void fetchBalance() {
        //查询用户余额
        UserManager.getInstance().fetchBalanceById(XApplication.currentUser.getUserId());
    }

    @Override
    public void fetchMainPageNums() {
        UserManager.getInstance().fetchMainPageNums();
    }

    @Override
    public void uploadHeadPic(String path) {
        UserManager.getInstance().uploadHeadPic(path);
    }

    @Override
    public void updateUserInfo(String nickName, String noticeWord, String sex) {
        UserManager.getInstance().updateUserInfo(nickName, noticeWord, sex);
    }

    @Override
    public void fetchListByType(int type, int page) {
        UserManager.getInstance().fetchListByType(type, page);
    }
}
