package com.symevia.jlgproapps.EnglishQuestionnaire;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Each job of the app, driven as a user drives it, on MainActivity started from the manifest's
 * launcher entry.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/** Starts the manifest's MAIN/LAUNCHER activity, as the launcher does. */
	@SuppressWarnings("unchecked")
	private MainActivity launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0).activityInfo;
		Class<MainActivity> cls = (Class<MainActivity>) Class.forName(info.name);
		controller = Robolectric.buildActivity(cls, main.setClassName(info.packageName, info.name)).setup();
		activity = controller.get();
		return activity;
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	// Job 13: the launcher starts the top menu, with the stand-in banner in adLayout.
	@Test
	public void startsFromLauncherWithBannerAndTopMenu() throws Exception {
		launch();
		assertTrue(((ViewGroup) activity.findViewById(R.id.adLayout)).getChildAt(0) instanceof AdView);
		assertTrue(shown(R.id.topMenu));
		assertFalse(shown(R.id.rlListado));
		assertFalse(shown(R.id.CuestionarioView));
		assertFalse(activity.findViewById(R.id.btnEscuchar).isEnabled());
	}
}
