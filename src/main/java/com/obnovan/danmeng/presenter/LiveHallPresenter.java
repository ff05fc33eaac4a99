/*
 * Two void paged calls, one for the live hall list and one for announcements.
 */
package com.obnovan.danmeng.presenter;

/**
 * Two paged requests, each taking a page and a page size.
 */
public interface LiveHallPresenter extends BasePresenter {

    void getLiveHallList(int page, int pageSize);

    void getAnnouncements(int page, int pageSize);
}
