package com.symevia.jlgproapps.EnglishQuestionnaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import questionnairedata.DataServer;

/**
 * Each job of the app, driven as a user drives it, on MainActivity started from the manifest's
 * launcher entry, against the stub data server on 127.0.0.1:80 (stubs/hosts points the app's host
 * name there).
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Path data;
	private HttpServer server;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void copyData() throws IOException {
		data = folder.getRoot().toPath();
		for (String name : new String[] {"version.json", "estados.json", "cuestionario_english.json"}) {
			Files.copy(Paths.get("stubs/data", name), data.resolve(name));
		}
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private void serve() throws IOException {
		server = DataServer.start(data, 80);
	}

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

	/** Runs the main looper, while the download tasks work in the background, until done holds. */
	private static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static AlertDialog dialogTitled(String title) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog && title.equals(shadowOf(dialog).getTitle().toString())) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void startWithData() throws Exception {
		serve();
		launch();
		until(() -> text(R.id.tvcuestionario).equals("Cue encontrado"));
	}

	private static CuestionarioHelper store(int version) {
		return new CuestionarioHelper(RuntimeEnvironment.getApplication(), version);
	}

	private static void assertStored(String version) {
		CuestionarioHelper helper = store(Integer.parseInt(version));
		assertEquals(1, helper.getTableCount());
		assertEquals(version, helper.getVersion());
		try (Cursor states = helper.getEstados(); Cursor questions = helper.getCuestionario()) {
			assertEquals(50, states.getCount());
			assertEquals(100, questions.getCount());
		}
		helper.close();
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

	// Job 1: a first start downloads version, states and questions and stores them.
	@Test
	public void firstStartDownloadsAndStoresEverything() throws Exception {
		startWithData();
		assertEquals("Study the 100 questions of the citizenship test.\n", text(R.id.textMensaje));
		assertEquals("Questionnaire has been downloaded V.1", text(R.id.tvversion));
		assertEquals("Est encontrado", text(R.id.tvestados));
		assertTrue(dialogTitled("Important!") != null);
		assertStored("1");
	}

	// Job 2: a later start with the same version downloads and stores nothing more.
	@Test
	public void laterStartWithSameVersionKeepsTheStore() throws Exception {
		startWithData();
		controller.pause().stop().destroy();
		launch();
		until(() -> text(R.id.tvversion).length() > 0);
		assertEquals("Questionnaire already exists V.1", text(R.id.tvversion));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", text(R.id.tvestados));
		assertStored("1");
	}

	// Job 3: a new version on the server rebuilds the tables from the new download.
	@Test
	public void newVersionOnTheServerRebuildsTheStore() throws Exception {
		startWithData();
		controller.pause().stop().destroy();
		Files.write(data.resolve("version.json"),
				"[{\"version\":\"2\",\"Mensaje\":\"Nueva\",\"Message\":\"New\"}]".getBytes("ISO-8859-1"));
		launch();
		until(() -> text(R.id.tvcuestionario).equals("Cue encontrado"));
		assertTrue(text(R.id.tvversion).endsWith(" V.2"));
		assertStored("2");
	}

	// Job 4: with the server down the version step fails; "Try again" succeeds once it is up.
	@Test
	public void serverDownShowsErrorAndTryAgainRecovers() throws Exception {
		launch();
		until(() -> dialogTitled("Conextion Error!") != null);
		AlertDialog error = dialogTitled("Conextion Error!");
		serve();
		press(error, AlertDialog.BUTTON_POSITIVE);
		until(() -> text(R.id.tvcuestionario).equals("Cue encontrado"));
		assertEquals("Questionnaire has been downloaded V.1", text(R.id.tvversion));
		assertStored("1");
	}

	// Job 4: bad JSON in the states step shows its own error; "Exit" finishes the activity.
	@Test
	public void badStatesJsonShowsErrorAndExitFinishes() throws Exception {
		Files.write(data.resolve("estados.json"), "not json".getBytes("ISO-8859-1"));
		serve();
		launch();
		until(() -> dialogTitled("Conection Error!") != null);
		AlertDialog error = dialogTitled("Conection Error!");
		assertTrue(shadowOf(error).getMessage().toString().startsWith("The States information"));
		press(error, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}
}
