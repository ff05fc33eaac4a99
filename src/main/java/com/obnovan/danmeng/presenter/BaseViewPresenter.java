/*
 * Marker contract that adds nothing to the base presenter lifecycle.
 */
package com.obnovan.danmeng.presenter;

public interface BaseViewPresenter extends BasePresenter {

}
