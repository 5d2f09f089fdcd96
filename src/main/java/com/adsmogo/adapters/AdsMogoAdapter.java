/*
 * Base for ad-network adapters: each is built with its host layout and Ration, reports results
 * through the core listener, and exposes handle, click, finish and clearCache for the host to
 * call.
 */
package com.adsmogo.adapters;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.interfaces.AdsMogoCoreListener;
import com.adsmogo.model.obj.Ration;

import java.lang.ref.WeakReference;

public abstract class AdsMogoAdapter {

	/**
	 * Weak, so the adapter does not keep the layout and its activity alive; get() may return null
	 * once they are collected.
	 */
	protected final WeakReference<AdsMogoLayout> adMogoLayoutReference;

	protected AdsMogoCoreListener adsMogoCoreListener;

	private final Ration ration;

	public AdsMogoAdapter(AdsMogoLayout adMogoLayout, Ration ration) {
		this.adMogoLayoutReference = new WeakReference<AdsMogoLayout>(adMogoLayout);
		this.ration = ration;
	}

	public void setAdsMogoCoreListener(AdsMogoCoreListener adsMogoCoreListener) {
		this.adsMogoCoreListener = adsMogoCoreListener;
	}

	public Ration getRation() {
		return ration;
	}

	public abstract void handle();

	public abstract Ration click();

	public abstract void finish();

	public abstract void clearCache();
}
