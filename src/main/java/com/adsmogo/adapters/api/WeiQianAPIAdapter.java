/*
 * Fetches one banner ad over HTTP, renders it in a WebView and reports the outcome to the layout's
 * core listener. handle reads screen metrics and the user agent, then schedules
 * RequestWeiQianRunnable on the layout's scheduler. That runnable builds the query URL from device
 * data, sends the GET and parses the reply into the weiqian field. On success it schedules
 * FetchWeiQianAPIAdapterRunnable, which posts DisplayWeiQianRunnable to the layout's handler so
 * displayWeiQianAD builds the banner there. View and click beacons run on their own threads, and
 * every failure path ends in sendResult(false, null).
 */
package com.adsmogo.adapters.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adsmogo.adapters.AdsMogoAdapter;
import com.adsmogo.adapters.AdsMogoAdapterFactory;
import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.adview.AdsMogoWebView;
import com.adsmogo.controller.AdsMogoNetWorkHelper;
import com.adsmogo.encryption.SHA1;
import com.adsmogo.model.obj.Extra;
import com.adsmogo.model.obj.Ration;
import com.adsmogo.model.obj.WeiQian;
import com.adsmogo.util.AdsMogoScreenCalc;
import com.adsmogo.util.GetUserInfo;
import com.adsmogo.util.L;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter registered for network key 10056; all work is tied to the layout and activity through
 * weak references and stops quietly once either is gone.
 */
public class WeiQianAPIAdapter extends AdsMogoAdapter {

	/**
	 * Set in handle; px320 and px48 are the 320x48 banner size scaled by this density and reported
	 * to the listener on success.
	 */
	private double density;
	private int px48;
	private int px320;

	/**
	 * Used for both the connect timeout and the socket read timeout, so each phase of the ad
	 * request can wait up to 30 seconds.
	 */
	private static final int TIMEOUT_TIME = 30000; 
	
	/**
	 * Created only so its settings can supply the default user agent string.
	 */
	private WebView webView;
	public static final int versionCode = 100;

	static {
		// Runs once when the class loads, marking key 10056 in the factory's loaded map before any
		// instance exists.
		L.v("WeiQian API Loaded", "Version:" + versionCode);
		AdsMogoAdapterFactory.getLoadedMap().put(10056, true);
	}

	/**
	 * Holds twelve %s slots filled in order by String.format in RequestWeiQianRunnable; mcc, mnc,
	 * lat, lng and ua are appended afterwards only when non-empty.
	 */
	private static String APIURL = "http://s2s.adwaken.cn:8090/wqs2s/getad?dev=%s&key=%s&as=%s&pf=Android&pkg=%s&sw=320&sh=48&exm=true&IP=%s&ac=%s&sr=%s&ct=%s&mf=%s&md=%s&imei=%s&imsi=%s";

	/**
	 * URL-encoded in getUserAgent so it can be appended raw to the query string; written in handle
	 * before the request is scheduled.
	 */
	private String UA = "";

	Extra extra;

	/**
	 * Written by the request runnable on the scheduler thread, then read by displayWeiQianAD, the
	 * touch listener and the page-finished callback.
	 */
	private WeiQian weiqian;

	private WebView bannerView;

	public WeiQianAPIAdapter(AdsMogoLayout adMogoLayout, Ration ration) {
		super(adMogoLayout, ration);
		L.v("AdsMOGO SDK", "WeiQianAPIAdapter start");

	}

	/**
	 * Does nothing if the layout or activity is already gone. Metrics, user agent and extra must
	 * be set before scheduling, because the runnable reads UA and sendResult reads px320 and px48.
	 */
	@Override
	public void handle() {
		AdsMogoLayout adMogoLayout = adMogoLayoutReference.get();
		if (adMogoLayout != null) {
			Activity activity = adMogoLayout.activityReference.get();
			if (activity != null) {
				getUserAgent(activity);
				density = AdsMogoScreenCalc.getDensity(activity);
				px48 = AdsMogoScreenCalc.convertToScreenPixels(48, density);
				px320 = AdsMogoScreenCalc.convertToScreenPixels(320, density);
				extra = adMogoLayout.configCenter.adsMogoConfigDataList
						.getCurConfigData().getExtra();
				adMogoLayout.scheduler.schedule(new RequestWeiQianRunnable(
						this, getRation()), 0, TimeUnit.SECONDS);
			}

		}

	}

	/**
	 * Builds webView first because getUA reads settings from that field, not from the context.
	 */
	private void getUserAgent(Context context) {
		webView = new WebView(context);
		UA = encodeInfo(getUA(context));
	}

	private String getUA(Context context) {
		if (context == null) {
			return "";
		} else {
			WebSettings settings = webView.getSettings();
			return settings.getUserAgentString();
		}
	}

	/**
	 * Reads only the first entry of "ads"; an empty array, type "html" or a missing required key
	 * (type, url, beacons, headline/body for text) gives null, which the caller treats as no ad.
	 */
	private WeiQian parseWeiQianJson(JSONObject json) {
		WeiQian weiQian = new WeiQian();
		try {
			JSONArray wqja = json.getJSONArray("ads");
			if (wqja.length() <= 0) {
				return null;
			}
			JSONObject jo = wqja.getJSONObject(0);
			String type = jo.getString("type");
			weiQian.setType(type);

			if ("text".equals(type)) {
				weiQian.setHeadline(jo.getString("headline"));
				weiQian.setBody(jo.getString("body"));
			} else if ("html".equals(type)) {
				return null;
			}

			// clickUrl is optional: a missing key is swallowed and leaves the value empty, so the
			// ad is still shown but taps open nothing.
			String clickUrl = "";
			try {
				clickUrl = jo.getString("clickUrl");
			} catch (Exception e) {
			}
			if (clickUrl != null && !clickUrl.equals("")) {
				weiQian.setClickUrl(clickUrl);
			}
			weiQian.setUrl(jo.getString("url"));
			JSONArray beacons = jo.getJSONArray("beacons");
			int num = beacons.length();
			// Only "view" and "click" beacons are kept; if a type repeats, the last url wins.
			for (int i = 0; i < num; i++) {
				JSONObject beaconsView = beacons.getJSONObject(i);
				String beaconType = beaconsView.getString("type");
				if (beaconType.equals("view")) {
					weiQian.setBeaconsViewUrl(beaconsView.getString("url"));
				} else if (beaconType.equals("click")) {
					weiQian.setBeaconsClickUrl(beaconsView.getString("url"));
				}
			}
			return weiQian;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Does the network request off the display path; it holds the adapter explicitly and re-checks
	 * the weak references because they may clear before it runs.
	 */
	private class RequestWeiQianRunnable implements Runnable {

		private Ration ration;
		private WeiQianAPIAdapter weiQianAPIAdapter;

		public RequestWeiQianRunnable(WeiQianAPIAdapter weiQianAPIAdapter,
				Ration ration) {
			this.weiQianAPIAdapter = weiQianAPIAdapter;
			this.ration = ration;
		}

		@Override
		public void run() {
			AdsMogoLayout adMogoLayout = weiQianAPIAdapter.adMogoLayoutReference
					.get();
			if (adMogoLayout == null) {
				L.e("AdsMOGO SDK", "Request  weiQian adMogoLayout=null");
				return;
			}
			Activity activity = adMogoLayout.activityReference.get();
			if (activity == null) {
				return;
			}

			String baseURL = null;

			String AdSpaceId = "";

			String PublisherId = "";

			// The ration key is a JSON string whose AppID fills the as slot and whose PublisherID
			// fills the key slot; malformed JSON reports failure and stops here.
			try {
				JSONObject jsonObject = new JSONObject(ration.key);
				AdSpaceId = jsonObject.getString("AppID");
				PublisherId = jsonObject.getString("PublisherID");
			} catch (Exception e) {
				sendResult(false, null);
				L.e("AdsMOGO SDK", "WeiQian parse JSON or Stringformat err :"
						+ e);
				return;
			}

			// Colons are removed and letters lowercased before hashing, so "AA:BB:CC:DD:EE:FF" is
			// hashed as "aabbccddeeff".
			String mac = SHA1.SHA(GetUserInfo.getIDByMAC(activity).replace(":",
					"").toLowerCase());
			String pkg = GetUserInfo.getPackageName(activity);

			String ip = GetUserInfo.getIpAddress();
			String mcc = GetUserInfo.getMccInfo(activity);
			String mnc = GetUserInfo.getMncInfo(activity);

			String ac = "1";

			String lat = "";
			String lng = "";

			// Expects "lat,lng", e.g. "31.2,121.5" gives lat "31.2" and lng "121.5"; a value
			// without a comma leaves both empty and they are left out of the URL.
			String lls = adMogoLayout.configCenter.getLatitudeAndlongitude();
			if (lls != null && !lls.equals("")) {
				String[] ll = lls.split(",");
				if (ll != null && ll.length > 1) {
					lat = ll[0];
					lng = ll[1];
				}
			}

			String sr = "";

			// Screen resolution as width x height, e.g. {480, 800} becomes "480x800".
			int[] wAndh = AdsMogoScreenCalc.getWidthAndHeight(activity);
			if (wAndh != null && wAndh.length > 1) {
				sr = wAndh[0] + "x" + wAndh[1];
			}
			String netWork = GetUserInfo.getNetworkType(activity);
			String ct;
			// Network type "2" is sent as ct=1; every other value, including an unknown one, is
			// sent as ct=2.
			if (netWork.equals("2")) {
				ct = "1";
			} else {
				ct = "2";
			}
			String mf = encodeInfo(Build.MANUFACTURER);
			String md = encodeInfo(Build.MODEL);

			String imei = GetUserInfo.getImei(activity);
			String imsi = GetUserInfo.getImsi(activity);

			// Argument order must match the slots in APIURL: dev=mac, key=PublisherId,
			// as=AdSpaceId, then pkg, IP, ac, sr, ct, mf, md, imei, imsi.
			try {
				baseURL = String.format(APIURL, mac, PublisherId, AdSpaceId,
						pkg, ip, ac, sr, ct, mf, md, imei, imsi);
			} catch (Exception e) {
				sendResult(false, null);
				L.e("AdsMOGO SDK", "WeiQian URL Stringformat err :" + e);
			}
			if (!TextUtils.isEmpty(mcc)) {
				baseURL = baseURL + "&mcc=" + mcc;
			}
			if (!TextUtils.isEmpty(mnc)) {
				baseURL = baseURL + "&mnc=" + mnc;
			}

			if (!TextUtils.isEmpty(lat)) {
				baseURL = baseURL + "&lat=" + lat;
			}
			if (!TextUtils.isEmpty(lng)) {
				baseURL = baseURL + "&lng=" + lng;
			}
			if (!TextUtils.isEmpty(UA)) {
				baseURL = baseURL + "&ua=" + UA;
			}

			try {
				
				HttpParams httpParameters = new BasicHttpParams();
				// Set the timeout in milliseconds until a connection is
				// established.
				HttpConnectionParams.setConnectionTimeout(httpParameters,
						TIMEOUT_TIME);
				// Set the default socket timeout (SO_TIMEOUT)
				// in milliseconds which is the timeout for waiting for data.
				HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_TIME);

				HttpClient httpClient = new DefaultHttpClient(httpParameters);
				
				HttpResponse response;
				HttpGet get;
				
				if (!TextUtils.isEmpty(baseURL)) {
					
					get = new HttpGet(baseURL);
					response = httpClient.execute(get);

					// Any status other than 200, an empty body, a status other than "ok" or an
					// unparsable ad is reported as a failed request.
					if (response.getStatusLine().getStatusCode() == 200) {
						String jsonStr = EntityUtils.toString(response.getEntity());
						if (TextUtils.isEmpty(jsonStr)) {
							L.e("AdsMOGO SDK", "WeiQian return is null");
							sendResult(false, null);
						} else {
							JSONObject jsonO = new JSONObject(jsonStr);
							String status = jsonO.getString("status");
							if (status.equals("ok")) {
								weiqian = parseWeiQianJson(jsonO);
								if (weiqian != null) {
									// Display is scheduled as a separate task, which then posts to
									// the layout handler, so the WebView is built by that handler
									// and not on this network thread.
									adMogoLayout.scheduler
											.schedule(
													new FetchWeiQianAPIAdapterRunnable(
															weiQianAPIAdapter),
													0, TimeUnit.SECONDS);
								} else {
									L.e("AdsMOGO SDK", "Weiqian ads is null");
									sendResult(false, null);
								}
							} else {
								String err = jsonO.getString("message");
								L.e("AdsMOGO SDK", "WeiQian request err :" + err);
								sendResult(false, null);
							}
						}
					} else {
						L.e("AdsMOGO SDK", "WeiQian request  err:StatusCode is not 200");
						sendResult(false, null);
					}
					httpClient.getConnectionManager().shutdown();
				}
				
			} catch (Exception e) {
				sendResult(false, null);
				L.e("AdsMOGO SDK", "WeiQian request err:" + e);
			}
		}
	}

	/**
	 * Builds a new banner on each call: text ads become an icon plus headline and body, image ads
	 * an img tag, and other types load the ad url directly. Success is reported only later, from
	 * BannerWebViewClient.onPageFinished.
	 */
	public void displayWeiQianAD() {
		AdsMogoLayout adMogoLayout = adMogoLayoutReference.get();
		if (adMogoLayout == null) {
			return;
		}
		Activity activity = adMogoLayout.activityReference.get();
		if (activity == null) {
			return;
		}

		bannerView = new WebView(activity);
		bannerView.getSettings().setJavaScriptEnabled(true);
		bannerView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		bannerView.setHorizontalScrollBarEnabled(false);
		bannerView.setVerticalScrollBarEnabled(false);
		if (weiqian == null) {
			sendResult(false, null);
		} else {
			String weiqianType = weiqian.getType();
			if (weiqianType == null || weiqianType.equals("")) {
				sendResult(false, null);
			} else {
				if (weiqianType.equals("text")) {
					// All three ad fields are HTML-escaped before being inserted, so markup in the
					// ad text shows as literal characters.
					String text = String
							.format("<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><style type='text/css'>*{padding:0px;margin:0px;} a:link{text-decoration:none;}"
									+ "</style><div style='width:320dpx;height:48dpx; '><img style='width:42dpx;height:42dpx;float:left;padding:3px;' src='%s'><div style='height:50dpx;' ><p>%s</p><p>%s"
									+ "</p></div></div>", htmlEncode(weiqian.getUrl()),
									htmlEncode(weiqian.getHeadline()),
									htmlEncode(weiqian.getBody()));
					bannerView.loadDataWithBaseURL(null, text, "text/html", "UTF-8",
							null);
				} else if (weiqianType.equals("image")) {
					String text = String
							.format("<meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /><style type='text/css'>*{padding:0px;margin:0px;} "
									+ "</style><img width='320' height='50' src='%s'></img>",
									htmlEncode(weiqian.getUrl()));
					bannerView.loadDataWithBaseURL(null, text, "text/html", "UTF-8",
							null);
				} else {
					// Types other than text and image, such as "audio", load the ad url itself as
					// the page.
					bannerView.loadUrl(weiqian.getUrl());
				}

				bannerView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

				bannerView.setWebViewClient(new BannerWebViewClient());
				bannerView.setWebChromeClient(new MyWebChromeClient());

				// Handles clicks by hand on ACTION_DOWN and always returns false, so the WebView
				// still gets every touch event.
				bannerView.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							if (weiqian != null) {
								String type = weiqian.getType();
								// Types "html" and "audio" get no click handling. For the rest the
								// click beacon must be present; without it clickUrl is never
								// opened.
								if (type != null && !type.equals("")
										&& !type.equals("html")
										&& !type.equals("audio")) {
									String beaconsClickUrl = weiqian
											.getBeaconsClickUrl();
									if (beaconsClickUrl != null
											&& !beaconsClickUrl.equals("")) {
										WeiQianCountThread wqct = new WeiQianCountThread(
												beaconsClickUrl);
										wqct.start();
										String webUrl = weiqian.getClickUrl();
										if (webUrl != null
												&& !webUrl.equals("")) {
											AdsMogoLayout adMogoLayout = adMogoLayoutReference
													.get();
											if (adMogoLayout == null) {
												return false;
											}
											Uri uri = Uri.parse(webUrl);
											Context context = adMogoLayout.activityReference
													.get();
											if (context == null)
												return false;
											if (webUrl.startsWith("tel:")) {
												try {
													Uri uriTel = Uri
															.parse(webUrl
																	.replaceAll(
																			"/",
																			""));
													Intent intent = new Intent(
															Intent.ACTION_DIAL,
															uriTel);
													intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													context.startActivity(intent);
												} catch (Exception e) {
													L.e("AdsMOGO SDK",
															"Can't call");
												}
											} else if (webUrl
													.startsWith("mailto:")) {
												Intent intent = new Intent(
														Intent.ACTION_VIEW, uri);
												intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												context.startActivity(intent);
											} else if (webUrl
													.startsWith("http:")
													|| webUrl.startsWith("https:")) {
												// http and https links open in the in-app
												// AdsMogoWebView with the url under the "link"
												// extra; if that start throws, the url is handed to
												// a generic ACTION_VIEW intent.
												try {

													Intent intent = new Intent(
															context,
															AdsMogoWebView.class);

													Bundle b = new Bundle();

													b.putString("link", webUrl);
													intent.putExtras(b);

													context.startActivity(intent);

												} catch (Exception e) {
													Intent intent = new Intent();
													intent.setAction(Intent.ACTION_VIEW);
													Uri contentUrl = Uri
															.parse(webUrl);
													intent.setData(contentUrl);
													context.startActivity(intent);
												}

											} else if (webUrl
													.startsWith("sms:")) {
												try {
													Intent intent = new Intent(
															Intent.ACTION_SENDTO,
															uri);
													context.startActivity(intent);
												} catch (Exception e) {
													L.e("AdsMOGO SDK",
															"Cannot send a message");
												}
											}
										}
									}
								}
							}
						}
						return false;
					}

				});
			}
		}
	}

	/**
	 * Fires a tracking GET on its own thread so beacon calls never block touch handling or page
	 * loading; the status code is only logged.
	 */
	class WeiQianCountThread extends Thread {
		String url;

		public WeiQianCountThread(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			AdsMogoNetWorkHelper anwh = new AdsMogoNetWorkHelper();
			int statusCode = anwh.getStatusCodeByGetType(url);
			L.d("AdsMOGO SDK", "weiqian sendCount statusCode >" + statusCode);
		}
	}

	/**
	 * Falls back to the unencoded text if the charset is refused.
	 */
	private static String encodeInfo(String info) {
		try {
			return URLEncoder.encode(info, "utf-8");
		} catch (UnsupportedEncodingException e) {
			return info;
		}
	}

	/**
	 * Passes null through instead of escaping it.
	 */
	private static String htmlEncode(String s) {
		return s == null ? null : TextUtils.htmlEncode(s);
	}

	/**
	 * A new instance is attached to each banner, so the finished flag covers one banner.
	 */
	private class BannerWebViewClient extends WebViewClient {

		private boolean finished;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// onPageFinished can fire more than once for a page, so this flag keeps the view
			// beacon and the success report to one per banner.
			if (finished) {
				return;
			}
			finished = true;
			if (weiqian != null) {
				String viewUrl = weiqian.getBeaconsViewUrl();
				if (viewUrl != null && !viewUrl.equals("")) {
					WeiQianCountThread wqct = new WeiQianCountThread(viewUrl);
					wqct.start();
				}
			}
			sendResult(true, view);
		}
	}

	/**
	 * Overrides onJsAlert but passes every alert to the default handling.
	 */
	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}
	}

	/**
	 * Only hops from the scheduler onto the layout's handler; nothing is posted if the layout is
	 * gone.
	 */
	private class FetchWeiQianAPIAdapterRunnable implements Runnable {

		private WeiQianAPIAdapter weiQianAPIAdapter;

		public FetchWeiQianAPIAdapterRunnable(
				WeiQianAPIAdapter weiQianAPIAdapter) {
			this.weiQianAPIAdapter = weiQianAPIAdapter;
		}

		@Override
		public void run() {
			AdsMogoLayout adMogoLayout = weiQianAPIAdapter.adMogoLayoutReference
					.get();
			if (adMogoLayout != null) {
				adMogoLayout.handler
						.post(new DisplayWeiQianRunnable(weiQianAPIAdapter));
			}

		}

	}

	private class DisplayWeiQianRunnable implements Runnable {

		private WeiQianAPIAdapter weiQianAPIAdapter;

		public DisplayWeiQianRunnable(WeiQianAPIAdapter weiQianAPIAdapter) {
			this.weiQianAPIAdapter = weiQianAPIAdapter;
		}

		@Override
		public void run() {
			weiQianAPIAdapter.displayWeiQianAD();
		}
	}

	/**
	 * Reports nothing when the layout or activity is gone or the activity is finishing, so late
	 * callbacks after teardown are dropped.
	 */
	private void sendResult(boolean isSucceed, ViewGroup adView) {
		AdsMogoLayout adsMogoLayout = adMogoLayoutReference.get();
		if (adsMogoLayout == null) {
			return;
		}
		Activity activity = adsMogoLayout.activityReference.get();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		
		if (adsMogoCoreListener != null) {
			if (!isSucceed) {
				adsMogoCoreListener.requestAdFail(adView);
			} else {
				// Success reports the network number 56 with the banner size scaled by density in
				// handle.
				adsMogoCoreListener.requestAdSuccess(adView, 56, px320, px48);
			}
		}
	} 

	@Override
	public Ration click() {
		return getRation();
	}

	@Override
	public void finish() {
	}

	@Override
	public void clearCache() {
		// Clears the banner's content and drops the reference; a later display builds a new
		// WebView.
		if (bannerView != null) {
			bannerView.clearView();
			bannerView = null;
		}
	}
}
