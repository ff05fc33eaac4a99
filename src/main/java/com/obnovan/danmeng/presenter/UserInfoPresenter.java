package com.obnovan.danmeng.presenter;

public interface UserInfoPresenter extends BasePresenter {

    void fetchListByType(int type, int page);

    void onStart();

    void updateUserInfo(String city, String intro, String name);

    void fetchMainPageNums();

    void uploadHeadPic(String msg);

    void fetchBalance();
}
