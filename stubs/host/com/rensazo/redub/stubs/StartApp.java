/*
 * The app's start in its host: a Robolectric run that starts the Parse and MediaStore stand-ins,
 * creates RedubApp and RedubActivity from the manifest, lets the clip list load, and prints what
 * the first screen shows. Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.rensazo.redub.stubs;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.rensazo.redub.R;
import com.rensazo.redub.RedubActivity;
import com.rensazo.redub.RedubLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		ParseServer server = Host.startParse();
		try {
			Host.registerMediaStore();
			ActivityController<RedubActivity> c = Robolectric.buildActivity(RedubActivity.class).setup();
			RedubActivity act = c.get();
			final ListView list = (ListView)act.findViewById(R.id.cv_listView);
			Host.pump(() -> list.getCount() > 0, 10000);
			Thread.sleep(1000);
			Host.pump(() -> false, 500);
			ViewFlipper flipper = (ViewFlipper)act.findViewById(R.id.main_viewFlipper);
			System.out.println("== " + act.getString(R.string.app_name) + " ==");
			System.out.println("activity resumed: " + c.get().getWindow().getDecorView().isShown()
					+ ", native library loaded (NEON " + RedubLib.isNeon() + ")"
					+ ", Parse server " + act.getString(R.string.parse_server_url));
			System.out.println("page: " + act.getResources().getResourceEntryName(flipper.getCurrentView().getId()));
			for (int id : new int[]{R.id.ab_latestBtn, R.id.ab_top100Btn, R.id.ab_myClips}) {
				Button b = (Button)act.findViewById(id);
				System.out.println("tab " + b.getText() + (b.isSelected() ? " [selected]" : ""));
			}
			TextView noContent = (TextView)act.findViewById(R.id.cv_nocontentText);
			if (noContent.getVisibility() == View.VISIBLE)
				System.out.println(noContent.getText());
			for (int i = 0; i < list.getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				System.out.println("  " + (i + 1) + ". " + ((TextView)row.findViewById(R.id.cvr_title)).getText());
			}
		} finally {
			server.stop();
		}
	}
}
