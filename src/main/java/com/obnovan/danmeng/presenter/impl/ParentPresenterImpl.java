/*
 * Base presenter implementation for the parent contract; it adds no behaviour.
 */
package com.obnovan.danmeng.presenter.impl;

import com.obnovan.danmeng.presenter.ParentPresenter;

public class ParentPresenterImpl extends BasePresenterImpl implements ParentPresenter {
}
