/*
 * Callbacks by which an adapter reports a loaded ad view with its type and size, or a failure.
 */
package com.adsmogo.interfaces;

import android.view.ViewGroup;

public interface AdsMogoCoreListener {

	void requestAdSuccess(ViewGroup adView, int adType, int width, int height);

	void requestAdFail(ViewGroup adView);
}
