package com.obnovan.danmeng.presenter;

public interface UserInfoPresenter extends BasePresenter {

    void fetchListByType(int type, int page);

    void onStart();

    void updateUserInfo(String a, String b, String c);

    void fetchMainPageNums();

    void uploadHeadPic(String msg);

    /**
     * Takes no activity, unlike the inherited onStop(T).
     */
    void fetchBalance();
}
