/*
 * Holds one process-wide Integer-to-Boolean map; the getter returns the live, unsynchronized map
 * itself, not a copy.
 */
package com.adsmogo.adapters;

import java.util.Map;
import java.util.HashMap;

public class AdsMogoAdapterFactory {

	private static final Map<Integer, Boolean> loadedMap = new HashMap<Integer, Boolean>();

	public static Map<Integer, Boolean> getLoadedMap() {
		return loadedMap;
	}
}
