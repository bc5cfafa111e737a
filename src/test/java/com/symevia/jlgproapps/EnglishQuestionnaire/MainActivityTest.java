/*
 * Drives MainActivity through Robolectric the way a user would, then checks the views, toasts,
 * dialogs, started intents and the stored data. Each test copies the three JSON files into a fresh
 * temporary folder and may serve them over HTTP with DataServer. It then launches the launcher
 * activity and clicks views, sends back keys and presses dialog buttons. until idles the main
 * looper while the downloads run off the main thread, and assertStored opens CuestionarioHelper
 * for the expected version to check what was saved. Tests that launch before calling serve see the
 * failure paths first.
 */
package com.symevia.jlgproapps.EnglishQuestionnaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

	/**
	 * Gives each test its own folder, deleted afterwards, so a test that rewrites a JSON file
	 * never changes what the next test downloads.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Folder that DataServer reads on every request, so a test changes the server's answers by
	 * rewriting files here.
	 */
	private Path data;
	/**
	 * Stays null in tests that never call serve, which is why stopServer checks it.
	 */
	private HttpServer server;
	/**
	 * Kept so a test can destroy the activity and launch a second one in the same application,
	 * simulating a restart.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void copyData() throws IOException {
		data = folder.getRoot().toPath();
		// Copies from stubs/data, so that later writes to these files touch only the copies.
		for (String name : new String[] {"version.json", "estados.json", "cuestionario_english.json"}) {
			Files.copy(Paths.get("stubs/data", name), data.resolve(name));
		}
	}

	@After
	public void stopServer() {
		if (server != null) {
			// A delay of 0 closes the listener at once, freeing port 80 for the next test's bind.
			server.stop(0);
		}
	}

	private void serve() throws IOException {
		// Binds the loopback address on port 80, which needs root according to DataServer's own
		// usage note.
		server = DataServer.start(data, 80);
	}

	/** Starts the manifest's MAIN/LAUNCHER activity, as the launcher does. */
	@SuppressWarnings("unchecked")
	private void launch() throws Exception {
		// setPackage limits the query to this app, and get(0) takes the first launcher entry; with
		// no such entry in the manifest this throws.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0).activityInfo;
		// The class comes from the manifest's entry, so the test starts whatever the manifest
		// declares as launcher.
		Class<MainActivity> cls = (Class<MainActivity>) Class.forName(info.name);
		// setup() takes the activity through create, start, resume and visible, as a real launch
		// would.
		controller = Robolectric.buildActivity(cls, main.setClassName(info.packageName, info.name)).setup();
		activity = controller.get();
	}

	/** Runs the main looper, while the download tasks work in the background, until done holds. */
	private static void until(BooleanSupplier done) throws InterruptedException {
		// Gives up after 500 rounds, about 10 seconds of sleep; the sleep lets download threads
		// progress, and idle runs the results they posted to the main thread.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// Fails the test if the condition never held within the rounds.
		assertTrue(done.getAsBoolean());
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		// performClick returns true only when the view has a click listener, so a view with no
		// handler fails here; idle then runs what the click posted.
		assertTrue(activity.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void back() {
		// Only the key-down event is sent, so these tests pass only if the activity reacts to back
		// on press.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private boolean shown(int id) {
		// INVISIBLE and GONE both count as not shown.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static AlertDialog dialogTitled(String title) {
		// getShownDialogs also keeps dismissed dialogs, so isShowing limits the search to open
		// ones; the first open AlertDialog with that title wins, and null means none.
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
		// Waits for the questions step's status text, which the tests treat as the end of the
		// startup downloads.
		until(() -> text(R.id.tvcuestionario).equals("Cue encontrado"));
	}

	private void goTo(String number) {
		((TextView) activity.findViewById(R.id.editNumero)).setText(number);
		click(R.id.btnIr);
	}

	private static void assertStored(String version) {
		// The helper is opened for the version as a number, so "2" opens version 2; a non-numeric
		// version throws NumberFormatException.
		CuestionarioHelper helper = new CuestionarioHelper(RuntimeEnvironment.getApplication(), Integer.parseInt(version));
		// Exactly one table must exist, including after a version change, as
		// newVersionOnTheServerRebuildsTheStore checks.
		assertEquals(1, helper.getTableCount());
		assertEquals(version, helper.getVersion());
		try (Cursor states = helper.getEstados(); Cursor questions = helper.getCuestionario()) {
			assertEquals(50, states.getCount());
			assertEquals(100, questions.getCount());
		}
		// Closed only after the try block has closed both cursors.
		helper.close();
	}

	// The launcher starts the top menu, with the stand-in banner in adLayout.
	@Test
	public void startsFromLauncherWithBannerAndTopMenu() throws Exception {
		launch();
		assertTrue(((ViewGroup) activity.findViewById(R.id.adLayout)).getChildAt(0) instanceof AdView);
		assertTrue(shown(R.id.topMenu));
		assertFalse(shown(R.id.rlListado));
		assertFalse(shown(R.id.CuestionarioView));
		// Listen stays disabled until text-to-speech has US English, as
		// listenSpeaksOnceUsEnglishIsReady shows.
		assertFalse(activity.findViewById(R.id.btnEscuchar).isEnabled());
	}

	// A first start downloads version, states and questions and stores them.
	@Test
	public void firstStartDownloadsAndStoresEverything() throws Exception {
		startWithData();
		// The expected text includes the trailing newline.
		assertEquals("Study the 100 questions of the citizenship test.\n", text(R.id.textMensaje));
		assertEquals("Questionnaire has been downloaded V.1", text(R.id.tvversion));
		assertEquals("Est encontrado", text(R.id.tvestados));
		assertTrue(dialogTitled("Important!") != null);
		assertStored("1");
	}

	// A later start with the same version downloads and stores nothing more.
	@Test
	public void laterStartWithSameVersionKeepsTheStore() throws Exception {
		startWithData();
		// Full teardown before the relaunch; the database outlives the activity within the test.
		controller.pause().stop().destroy();
		launch();
		// Waits only for the version text, since no further download is expected.
		until(() -> text(R.id.tvversion).length() > 0);
		assertEquals("Questionnaire already exists V.1", text(R.id.tvversion));
		// An extra idle lets any late states result arrive before tvestados is checked to be still
		// empty.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", text(R.id.tvestados));
		assertStored("1");
	}

	// A new version on the server rebuilds the tables from the new download.
	@Test
	public void newVersionOnTheServerRebuildsTheStore() throws Exception {
		startWithData();
		controller.pause().stop().destroy();
		// DataServer reads version.json on each request, so the next launch sees version 2;
		// ISO-8859-1 matches the charset the server declares.
		Files.write(data.resolve("version.json"),
				"[{\"version\":\"2\",\"Mensaje\":\"Nueva\",\"Message\":\"New\"}]".getBytes("ISO-8859-1"));
		launch();
		until(() -> text(R.id.tvcuestionario).equals("Cue encontrado"));
		// Only the suffix is checked, since the wording before it may differ from the
		// first-download text.
		assertTrue(text(R.id.tvversion).endsWith(" V.2"));
		assertStored("2");
	}

	// With the server down the version step fails; "Try again" succeeds once it is up.
	// Before that, the user cancels the progress dialog and opens the questionnaire, with no store.
	@Test
	public void serverDownShowsErrorAndTryAgainRecovers() throws Exception {
		// No server is running, so the version request fails.
		launch();
		// Cancels every progress dialog shown so far, so the questionnaire button can be used
		// during the failing download.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog) dialog.cancel();
		}
		click(R.id.btnCuestionario);
		assertTrue(shown(R.id.CuestionarioView));
		back();
		// The titles are spelled exactly as the app shows them: "Conextion" for the version step
		// and "Conection" for the states step, which tells the two errors apart.
		until(() -> dialogTitled("Conextion Error!") != null);
		AlertDialog error = dialogTitled("Conextion Error!");
		// The server starts only now, so it is the retry from the positive button that succeeds.
		serve();
		press(error, AlertDialog.BUTTON_POSITIVE);
		until(() -> text(R.id.tvcuestionario).equals("Cue encontrado"));
		assertEquals("Questionnaire has been downloaded V.1", text(R.id.tvversion));
		assertStored("1");
	}

	// Bad JSON in the states step shows its own error; "Exit" finishes the activity.
	@Test
	public void badStatesJsonShowsErrorAndExitFinishes() throws Exception {
		// The server still answers 200, so the failure comes from parsing.
		Files.write(data.resolve("estados.json"), "not json".getBytes("ISO-8859-1"));
		serve();
		launch();
		until(() -> dialogTitled("Conection Error!") != null);
		AlertDialog error = dialogTitled("Conection Error!");
		assertTrue(shadowOf(error).getMessage().toString().startsWith("The States information"));
		// The negative button is Exit.
		press(error, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}

	// Picking a state fills answers 20, 23, 43 and 44.
	@Test
	public void pickingAStateFillsItsAnswers() throws Exception {
		startWithData();
		click(R.id.btnEstados);
		assertTrue(shown(R.id.rlListado));
		ListView list = activity.findViewById(R.id.listado);
		ListAdapter adapter = list.getAdapter();
		assertEquals(50, adapter.getCount());
		// Position 4 is California in the served states list.
		View row = adapter.getView(4, null, list);
		assertEquals("California", ((TextView) row.findViewById(R.id.itemDisplay)).getText().toString());
		// Fires the list's item click listener for position 4, as a tap would.
		list.performItemClick(row, 4, adapter.getItemId(4));
		assertEquals("The Questionnaire has been updated with your State's information.", ShadowToast.getTextOfLatestToast());
		assertTrue(shown(R.id.topMenu));
		assertFalse(shown(R.id.rlListado));

		click(R.id.btnCuestionario);
		// Pairs of question number and the answer expected for California.
		String[][] answers = {{"20", "Alex Padilla, Adam Schiff"}, {"23", "52 U.S. Representatives: name the one for your district"},
				{"43", "Gavin Newsom"}, {"44", "Sacramento"}};
		for (String[] answer : answers) {
			goTo(answer[0]);
			assertEquals("Answer: \n" + answer[1], text(R.id.textRespuesta));
		}
	}

	// The questionnaire pages from 1 to 100 with the section titles, and stops at both ends.
	@Test
	public void studyPagesThroughTheQuestionsAndSections() throws Exception {
		startWithData();
		click(R.id.btnCuestionario);
		assertTrue(shown(R.id.CuestionarioView));
		assertEquals("Question 1. \nWhat is the supreme law of the land?\n", text(R.id.textPregunta));
		assertEquals("Answer: \nthe Constitution", text(R.id.textRespuesta));
		assertEquals("AMERICAN GOVERNMENT\nA: Principles of American Democracy\n", text(R.id.textTitulo));
		// Back on question 1 leaves the position unchanged.
		click(R.id.btnAtras);
		assertTrue(text(R.id.textPregunta).startsWith("Question 1. \n"));
		// Twelve clicks move from question 1 to question 13, where section B begins.
		for (int i = 1; i < 13; i++) {
			click(R.id.btnSiguiente);
		}
		assertTrue(text(R.id.textPregunta).startsWith("Question 13. \nName one branch"));
		assertEquals("AMERICAN GOVERNMENT\nB: System of Government\n", text(R.id.textTitulo));
		click(R.id.btnAtras);
		assertEquals("AMERICAN GOVERNMENT\nA: Principles of American Democracy\n", text(R.id.textTitulo));
		// From question 12 this makes 89 clicks; 88 reach question 100 and the last one must be
		// refused, which checks the upper stop.
		for (int i = 12; i <= 100; i++) {
			click(R.id.btnSiguiente);
		}
		assertTrue(text(R.id.textPregunta).startsWith("Question 100. \nName two national U.S. holidays."));
		assertEquals("INTEGRATED CIVICS\nC: Holidays\n", text(R.id.textTitulo));
	}

	// Go shows a question from 1 to 100; anything else keeps the position.
	@Test
	public void goToShowsTheQuestionOrRefusesOutOfRange() throws Exception {
		startWithData();
		click(R.id.btnCuestionario);
		goTo("71");
		assertTrue(text(R.id.textPregunta).startsWith("Question 71. \nWhat territory"));
		assertEquals("AMERICAN HISTORY\nB: 1800s\n", text(R.id.textTitulo));
		for (String bad : new String[] {"", "0", "101"}) {
			// Cleared so the toast checked is the one from this attempt.
			ShadowToast.reset();
			goTo(bad);
			assertEquals("Question number does not exist!", ShadowToast.getTextOfLatestToast());
			assertTrue(text(R.id.textPregunta).startsWith("Question 71. \n"));
			assertEquals("", text(R.id.editNumero));
		}
	}

	// The "*" button opens the note with the info icon.
	@Test
	public void asteriskOpensTheInformationNote() throws Exception {
		launch();
		click(R.id.btnAsterisco);
		AlertDialog note = dialogTitled("* Information!");
		assertEquals(R.drawable.info, shadowOf(note).getIconId());
		assertTrue(shadowOf(note).getMessage().toString().contains("6, 11, 13, 17, 20"));
	}

	// Without US English the install intent is sent; with it, Listen speaks question and answer.
	@Test
	public void listenSpeaksOnceUsEnglishIsReady() throws Exception {
		startWithData();
		click(R.id.btnCuestionario);
		// The init listener of the engine the activity created is captured, so the test can report
		// engine readiness itself.
		TextToSpeech.OnInitListener engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener();
		// No language has been made available yet, so US English is missing and the install intent
		// is expected.
		engine.onInit(TextToSpeech.SUCCESS);
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).getNextStartedActivity().getAction());
		assertFalse(activity.findViewById(R.id.btnEscuchar).isEnabled());

		// With US English now available, a second init enables Listen.
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		engine.onInit(TextToSpeech.SUCCESS);
		// Moves to question 2, so the spoken text must follow the current page.
		click(R.id.btnSiguiente);
		click(R.id.btnEscuchar);
		List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
		// Only the last two utterances are compared, in order: question, then answer.
		assertEquals(List.of(text(R.id.textPregunta), text(R.id.textRespuesta)), spoken.subList(spoken.size() - 2, spoken.size()));
		assertTrue(spoken.get(spoken.size() - 2).startsWith("Question 2. \n"));
	}

	// The two store buttons open their market pages.
	@Test
	public void storeButtonsOpenTheirMarketPages() throws Exception {
		launch();
		click(R.id.btnComprar);
		Intent buy = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, buy.getAction());
		assertEquals(Uri.parse("market://details?id=appinventor.ai_sampleauthor.CitizenshipExam"), buy.getData());
		click(R.id.btnIngles);
		assertEquals(Uri.parse("market://details?id=appinventor.ai_sampleauthor.VerCuestionarioEspanol_copy"),
				shadowOf(activity).getNextStartedActivity().getData());
	}

	// Back closes the list and the questionnaire; on the top menu it asks before exiting.
	@Test
	public void backKeyReturnsToTheTopMenuThenAsksToExit() throws Exception {
		startWithData();
		click(R.id.btnEstados);
		back();
		assertTrue(shown(R.id.topMenu));
		assertFalse(shown(R.id.rlListado));
		click(R.id.btnCuestionario);
		back();
		assertTrue(shown(R.id.topMenu));
		assertFalse(shown(R.id.CuestionarioView));

		back();
		// The negative button keeps the activity; the positive one finishes it.
		press(dialogTitled("Exit?"), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		back();
		press(dialogTitled("Exit?"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	// The options menu's Exit asks before exiting; Contact sends the support mail.
	@Test
	public void optionsMenuExitAndContact() throws Exception {
		launch();
		// A RoboMenu lets the options menu be inflated and its items selected without a visible
		// action bar.
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.menuSalir)));
		assertTrue(dialogTitled("Exit?") != null);

		assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.menuContacto)));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The send intent is wrapped inside the chooser's EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("support@questionnaire-app.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("US Citizenxhip Questionnaire App, Comment", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Write your comment here: ", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
