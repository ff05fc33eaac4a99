/*
 * Two void paged calls; the hot star video one also takes a type.
 */
package com.obnovan.danmeng.presenter;

/**
 * Paged requests; getRecommendHotStarVideos adds a type to the page and size pair.
 */
public interface RecommendPresenter extends BasePresenter {

    void getRecommendHotStarVideos(int page, int count, int type);

    void getRecommendNotices(int page, int limit);
}
