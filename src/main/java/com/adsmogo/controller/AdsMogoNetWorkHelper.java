package com.adsmogo.controller;

import com.adsmogo.util.L;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdsMogoNetWorkHelper {

	/** GETs the url; returns the response's status code, or -1 when there is none. */
	public int getStatusCodeByGetType(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				return connection.getResponseCode();
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			L.e("AdsMOGO SDK", "GET " + url + " err:" + e);
			return -1;
		}
	}
}
