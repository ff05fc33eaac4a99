package com.obnovan.danmeng.presenter;

/**
 * Paged requests; onTriple adds a type to the page and size pair.
 */
public interface TripleValuePresenter extends BasePresenter {

    void onTriple(int type, int page, int page_size);

    void onPair(int page, int limit);
}
