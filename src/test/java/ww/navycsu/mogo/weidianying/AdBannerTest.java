/*
 * Robolectric tests that run the banner against a WeiQianServer on port 8090, which records
 * request paths and serves whatever JSON array is in server.ads. Each test sets that array, builds
 * a layout through MainActivity or on the setUp activity, and polls with await. Whether an ad has
 * been shown is read by reflection from the adapter's private bannerView.
 */
package ww.navycsu.mogo.weidianying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.adsmogo.adapters.api.WeiQianAPIAdapter;
import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.adview.AdsMogoWebView;
import com.adsmogo.model.obj.Ration;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import weiqian.WeiQianServer;

@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {

	/**
	 * Prefix of the image, click and beacon URLs in the fixtures, which the tests expect back
	 * unchanged in content and intents.
	 */
	private static final String BASE = "http://s2s.adwaken.cn:8090";

	private static WeiQianServer server;

	private Activity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		// One server serves the whole class and is stopped in stopServer, which releases the port.
		server = new WeiQianServer(8090);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		// Without this, beacons recorded by an earlier test could satisfy this test's /view or
		// /click wait.
		server.requests.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void appStartsAndShowsServedTextAdAtBannerSize() throws Exception {
		ActivityController<MainActivity> app = startApp(ad("text", BASE + "/land"));
		AdsMogoLayout layout = layout(app);
		WebView banner = await(() -> banner(layout));
		// Robolectric's WebView loads nothing, so the test fires the client's onPageFinished
		// itself before waiting for the /view beacon.
		shadowOf(banner).getWebViewClient().onPageFinished(banner, "about:blank");
		float density = app.get().getResources().getDisplayMetrics().density;
		assertTrue(app.get().findViewById(R.id.webview1) instanceof WebView);
		assertSame(banner, layout.getChildAt(0));
		// The expected size is 320 by 48 dp scaled by density and rounded; at density 1.5 that is
		// 480 by 72 pixels.
		assertEquals(Math.round(320 * density), banner.getLayoutParams().width);
		assertEquals(Math.round(48 * density), banner.getLayoutParams().height);
		await(() -> server.requests.contains("/view"));
	}

	@Test
	public void requestCarriesRationIdsAndDeviceData() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		// Operator "46002" should split into mcc=460 and mnc=02, and the simulated fix should
		// appear as lat=28.25 and lng=112.5.
		shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE))
				.setNetworkOperator("46002");
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(28.25);
		location.setLongitude(112.5);
		shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(location);
		// An empty ad list is enough, since only the outgoing request is checked, picked out by
		// the ids from MainActivity's key.
		startApp("");
		String request = await(() -> server.requests.stream()
				.filter(r -> r.contains("key=navycsu&as=weidianying")).findFirst().orElse(null));
		// The request must open with the fixed digest, then the key's PublisherID as key and AppID
		// as as, then the package and the 320x48 slot size.
		assertTrue(request, request.startsWith("/wqs2s/getad?dev=6024a02ea5577bcb6442a70d0bfa791935839db3"
				+ "&key=navycsu&as=weidianying&pf=Android&pkg=ww.navycsu.mogo.weidianying&sw=320&sh=48"));
		assertTrue(request, request.contains("&sr=" + activity.getResources().getDisplayMetrics().widthPixels + "x"));
		assertTrue(request, request.contains("&mcc=460&mnc=02&lat=28.25&lng=112.5"));
	}

	@Test
	public void eachAdTypeBecomesItsContent() throws Exception {
		// A text ad becomes HTML with the image and the headline escaped, so "<film>" appears as
		// "&lt;film&gt;". An image ad becomes a 320 by 50 img tag, and a web ad loads its url
		// directly.
		String text = shadowOf(served(ad("text", ""))).getLastLoadDataWithBaseURL().data;
		assertTrue(text, text.contains("src='" + BASE + "/pic.png'><div style='height:50dpx;' ><p>Big &lt;film&gt;</p><p>Now on</p>"));
		String image = shadowOf(served(ad("image", ""))).getLastLoadDataWithBaseURL().data;
		assertTrue(image, image.contains("<img width='320' height='50' src='" + BASE + "/pic.png'>"));
		assertEquals(BASE + "/pic.png", shadowOf(served(ad("web", ""))).getLastLoadedUrl());
	}

	@Test
	public void failuresReachRequestAdFailAndShowNothing() throws Exception {
		// Four failure routes: an empty list, an unsupported type, empty ids that the server
		// refuses, and a key that is not JSON.
		assertFails("[]", MainActivity.WEIQIAN_KEY);
		assertFails("[" + ad("html", "") + "]", MainActivity.WEIQIAN_KEY);
		assertFails("[" + ad("text", "") + "]", "{\"AppID\":\"\",\"PublisherID\":\"\"}");
		assertFails("[" + ad("text", "") + "]", "not json");
	}

	@Test
	public void touchSendsClickBeaconAndOpensLinkInAppBrowser() throws Exception {
		ActivityController<MainActivity> app = startApp(ad("text", BASE + "/land"));
		WebView banner = await(() -> banner(layout(app)));
		// A single ACTION_DOWN counts as the click. It must fire the /click beacon and start the
		// in-app browser with the click URL as "link".
		touch(banner);
		await(() -> server.requests.contains("/click"));
		Intent intent = shadowOf(app.get()).getNextStartedActivity();
		assertEquals(AdsMogoWebView.class.getName(), intent.getComponent().getClassName());
		assertEquals(BASE + "/land", intent.getStringExtra("link"));
	}

	@Test
	public void clickOpensEachSchemeOnlyWithClickBeacon() throws Exception {
		Intent dial = clicked(ad("text", "tel://10086"));
		assertEquals(Intent.ACTION_DIAL + " tel:10086", dial.getAction() + " " + dial.getData());
		Intent mail = clicked(ad("image", "mailto:a@b.cn"));
		assertEquals(Intent.ACTION_VIEW + " mailto:a@b.cn", mail.getAction() + " " + mail.getData());
		Intent sms = clicked(ad("text", "sms:10086"));
		assertEquals(Intent.ACTION_SENDTO + " sms:10086", sms.getAction() + " " + sms.getData());
		String secure = "https://s2s.adwaken.cn/land";
		assertEquals(secure, clicked(ad("image", secure)).getStringExtra("link"));
		// Renaming the click beacon's type to "none" must start nothing.
		assertNull(clicked(ad("text", BASE + "/land").replace("\"click\"", "\"none\"")));
	}

	@Test
	public void inAppBrowserShowsItsLink() {
		Intent intent = new Intent(activity, AdsMogoWebView.class).putExtra("link", BASE + "/land");
		// The browser's WebView is the first child of the content root, because it is set as the
		// whole content view.
		Activity browser = Robolectric.buildActivity(AdsMogoWebView.class, intent).setup().get();
		ViewGroup content = browser.findViewById(android.R.id.content);
		assertEquals(BASE + "/land", shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
	}

	@Test
	public void finishingTheAppClearsTheBanner() throws Exception {
		ActivityController<MainActivity> app = startApp(ad("text", ""));
		AdsMogoLayout layout = layout(app);
		WebView banner = await(() -> banner(layout));
		// Destroying the activity detaches the layout, after which the banner must be cleared and
		// dropped and the scheduler shut down.
		app.pause().stop().destroy();
		assertTrue(shadowOf(banner).wasClearViewCalled());
		assertNull(banner(layout));
		assertTrue(layout.scheduler.isShutdown());
	}

	/**
	 * One ad object with the given type and click URL. The headline holds angle brackets to test
	 * escaping, and the beacons list one view URL and one click URL.
	 */
	private static String ad(String type, String clickUrl) {
		return "{\"type\":\"" + type + "\",\"headline\":\"Big <film>\",\"body\":\"Now on\",\"url\":\""
				+ BASE + "/pic.png\",\"clickUrl\":\"" + clickUrl + "\",\"beacons\":[{\"type\":\"view\",\"url\":\""
				+ BASE + "/view\"},{\"type\":\"click\",\"url\":\"" + BASE + "/click\"}]}";
	}

	private static ActivityController<MainActivity> startApp(String ad) {
		// Wraps one ad in an array, so an empty ad gives "[]", which serves no ads.
		server.ads = "[" + ad + "]";
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	private static AdsMogoLayout layout(ActivityController<MainActivity> app) {
		// Child 1, because child 0 is MainActivity's main layout and addContentView appended the
		// banner after it.
		return (AdsMogoLayout) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(1);
	}

	private WebView served(String ad) throws Exception {
		server.ads = "[" + ad + "]";
		// Each call builds a fresh layout on the setUp activity, so any intents it starts land on
		// that activity.
		AdsMogoLayout layout = new AdsMogoLayout(activity, new Ration(MainActivity.WEIQIAN_KEY));
		return await(() -> banner(layout));
	}

	private Intent clicked(String ad) throws Exception {
		touch(served(ad));
		// Returns null when the touch started no activity.
		return shadowOf(activity).getNextStartedActivity();
	}

	private void assertFails(String ads, String key) throws Exception {
		server.ads = ads;
		AtomicInteger fails = new AtomicInteger();
		AdsMogoLayout layout = new AdsMogoLayout(activity, new Ration(key)) {
			@Override
			public void requestAdFail(ViewGroup adView) {
				fails.incrementAndGet();
			}
		};
		await(() -> fails.get() > 0);
		// Waiting for the scheduler to end, then idling the main looper, lets any late result run
		// before checking that nothing was shown.
		layout.scheduler.shutdown();
		assertTrue(layout.scheduler.awaitTermination(5, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ads + key, banner(layout));
		assertEquals(0, layout.getChildCount());
	}

	private static void touch(WebView banner) {
		banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	/** The adapter's banner WebView, made once the ad is fetched. */
	private static WebView banner(AdsMogoLayout layout) throws Exception {
		// Two reflective hops, from the layout to its private adapter to its bannerView. The
		// result is null before an ad is shown and after teardown.
		return (WebView) field(field(layout, AdsMogoLayout.class, "adsMogoAdapter"),
				WeiQianAPIAdapter.class, "bannerView");
	}

	private static Object field(Object owner, Class<?> type, String name) throws Exception {
		// getDeclaredField sees only fields declared on that exact class, hence the explicit class
		// argument.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static <T> T await(Callable<T> probe) throws Exception {
		// Up to 400 probes 25 ms apart, roughly 10 seconds in all. null and Boolean.FALSE mean not
		// yet, and an exception from a probe ends the wait at once.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = probe.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("timed out");
	}
}
