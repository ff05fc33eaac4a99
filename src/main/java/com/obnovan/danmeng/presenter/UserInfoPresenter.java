/*
 * Six void operations: a typed page fetch, a start hook, an info update, counts, a head picture
 * upload by file path and a balance fetch.
 */
package com.obnovan.danmeng.presenter;

public interface UserInfoPresenter extends BasePresenter {

    void fetchListByType(int type, int page);

    void onStart();

    void updateUserInfo(String nickName, String noticeWord, String sex);

    void fetchMainPageNums();

    void uploadHeadPic(String path);

    void fetchBalance();
}
