package com.adsmogo.model.obj;

public class Ration {

	/** The ad network's ids, as JSON. */
	public final String key;

	public Ration(String key) {
		this.key = key;
	}
}
