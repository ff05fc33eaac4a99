/*
 * One void call per page of the attention list, given a page number and page size.
 */
package com.obnovan.danmeng.presenter;

/**
 * Presenter driven by a single call that requests one page of the attention list.
 */
public interface AttentionListPresenter extends BasePresenter {

    void getAttentionList(int page, int pageSize);
}
