/*
 * Shows the main layout with an ad banner, built from the WeiQian key, laid over its bottom edge.
 */
package ww.navycsu.mogo.weidianying;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.adsmogo.adview.AdsMogoLayout;
import com.adsmogo.model.obj.Ration;

public class MainActivity extends Activity {

	/** The app's ids at the WeiQian ad network. */
	static final String WEIQIAN_KEY = "{\"AppID\":\"weidianying\",\"PublisherID\":\"navycsu\"}";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// addContentView keeps the main layout and adds the banner as a sibling that is full
		// width, content height and bottom-aligned.
		addContentView(new AdsMogoLayout(this, new Ration(WEIQIAN_KEY)),
				new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
	}
}
