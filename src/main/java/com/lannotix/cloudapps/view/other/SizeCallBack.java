/*
 * Callback contract for a finished global layout pass and for handing over a view's edge values.
 */
package com.lannotix.cloudapps.view.other;

public interface SizeCallBack {

	void onGlobalLayout();
	void getViewSize(int left, int top, int right, int[] bottom);
}
