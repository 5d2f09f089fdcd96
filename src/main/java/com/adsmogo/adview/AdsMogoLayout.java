/*
 * A frame layout that owns one WeiQian adapter, becomes its listener and starts its request while
 * being constructed, then shows whichever ad view the adapter reports. On leaving the window it
 * calls the adapter's finish and clearCache and shuts down the scheduler.
 */
package com.adsmogo.adview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.adapters.api.WeiQianAPIAdapter;
import com.adsmogo.config.AdsMogoConfigCenter;
import com.adsmogo.interfaces.AdsMogoCoreListener;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.util.L;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class AdsMogoLayout extends FrameLayout implements AdsMogoCoreListener {

	public final WeakReference<Activity> activityReference;

	public final AdsMogoConfigCenter configCenter;

	/**
	 * One background thread; shutdownNow on detach interrupts a running task and drops queued
	 * ones.
	 */
	public final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	public final Handler handler = new Handler(Looper.getMainLooper());

	private final AdsMogoAdapter adsMogoAdapter;

	public AdsMogoLayout(Activity activity, Ration ration) {
		super(activity);
		activityReference = new WeakReference<Activity>(activity);
		configCenter = new AdsMogoConfigCenter(activity);
		adsMogoAdapter = new WeiQianAPIAdapter(this, ration);
		// Set before handle runs, so results from the request reach this layout.
		adsMogoAdapter.setAdsMogoCoreListener(this);
		adsMogoAdapter.handle();
	}

	@Override
	public void requestAdSuccess(ViewGroup adView, int adType, int width, int height) {
		// Clearing first keeps only the newest ad, and width and height are in pixels. This
		// touches views, so it must run on the main thread.
		removeAllViews();
		addView(adView, new LayoutParams(width, height));
	}

	@Override
	public void requestAdFail(ViewGroup adView) {
		L.e("AdsMOGO SDK", "request ad fail");
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		adsMogoAdapter.finish();
		adsMogoAdapter.clearCache();
		scheduler.shutdownNow();
	}
}
