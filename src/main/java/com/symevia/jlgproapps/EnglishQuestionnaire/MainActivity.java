/*
 * Runs a single-screen study app for a 100-question civics questionnaire kept in a local
 * CuestionarioHelper store. At start it downloads a version record and opens the store for that
 * version. When the store is empty or holds a different version, it chains two more downloads,
 * first the states and then the questions and answers, and writes all three into the store only
 * after the last one succeeds. Each download is an AsyncTask that posts to a URL on a background
 * thread, parses a JSON array into one of three shared lists, and reports failure with the string
 * ERROR_IN_CODE, which onPostExecute turns into a retry-or-exit dialog. The screen switches
 * between a top menu, a states list and a question view by toggling visibility, and rowIndex picks
 * the question, answer and section heading shown. Google Mobile Ads banners and interstitials and
 * a TextToSpeech engine are set up in onCreate, and the engine is released in onDestroy.
 */
package com.symevia.jlgproapps.EnglishQuestionnaire;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TextToSpeech.OnInitListener so that the engine created in onCreate, with this
 * activity as its listener, reports back through onInit.
 */
public class MainActivity extends Activity implements TextToSpeech.OnInitListener{
	
    /** Banner View */
    private AdView adView;
    /** Let's make one interstitialad object global, so that all methods within this class will have access to it **/
    private InterstitialAd interstitialAd; 
    /**
     * The banner built in onCreate uses AD_UNIT_ID, and every interstitial made by
     * createInterstitial uses AD_UNIT_ID2.
     */
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private static final String AD_UNIT_ID2 = "ca-app-pub-0000000000000000/0000000001";
    
    /**
     * Created in onCreate and only ready to speak after onInit reports SUCCESS with a usable
     * language; onDestroy stops it and shuts it down.
     */
    private TextToSpeech tts;
    
	webResultVersion ver = null;
	webResultEstados estadoId = null;
	webResultCuestionario cuestioId = null;
	
	public static final String LOG_TAG = "Questionnaire of the US citizenship test by Sample Studio";
    
	/**
	 * All three download-progress ids share the value 0, so showDialog and dismissDialog with any
	 * of them address the single dialog built in onCreateDialog.
	 */
	public static final int DIALOG_DOWNLOAD_PROGRESS = 0;
	private ProgressDialog mProgressDialog;
	
	public static final int DIALOG_DOWNLOAD_PROGRESS1 = 0;
	private ProgressDialog mProgressDialog1;
	
	public static final int DIALOG_DOWNLOAD_PROGRESS2 = 0;
	private ProgressDialog mProgressDialog2;
	
	/**
	 * Filled on a background thread by DownloadFileAsync; its first element supplies
	 * versionEntrada and the message text once that download succeeds. All three lists are only
	 * appended to during a download, so every retry path clears them first.
	 */
	ArrayList<webResultVersion> Version = new ArrayList<webResultVersion>();
	/**
	 * Filled by DownloadFile2Async and copied into the store by addEstadosToDb once the questions
	 * download has also succeeded.
	 */
	ArrayList<webResultEstados> EstadosArray = new ArrayList<webResultEstados>();
	/**
	 * Filled by DownloadFile3Async and copied into the store by addCuestionarioToDb right after
	 * the states.
	 */
	ArrayList<webResultCuestionario> CuestionarioArray = new ArrayList<webResultCuestionario>();
	
	/**
	 * Stays null until the first version download succeeds, because verficar is the only place
	 * that opens it; displayCuestionario and onDestroy check for null for that reason, and a retry
	 * closes and reopens it.
	 */
	private CuestionarioHelper db = null;
	/**
	 * Cursor over the stored states, opened in verficar and handed to the activity's cursor
	 * management; the states list adapter is built over it each time the list is opened.
	 */
	private Cursor c1 = null;
	/**
	 * c2, c3 and c4 hold the question, answer and number cursors for one rowIndex and are opened
	 * and closed inside displayCuestionario.
	 */
	private Cursor c2 = null;
	private Cursor c3 = null;
	private Cursor c4 = null;
	
	public static TextView tvVersion;
	public static TextView tvEstado;
	public static TextView tvCuestionario;
	public static TextView textMensaje;
	
	ListView myListView;
	public static Button btnVE;
	public static Button btnVC;
	public static Button btnIngles;
	public static Button btnSiguiente;
	public static Button btnAtras;
	public static Button btnAsterisco;
	public static Button btnIr;
	public static Button btnEscuchar;
	public static Button btnComprar;
	public static TextView textTitulo;
	public static TextView textAsterisco;
	public static TextView textPregunta;
	public static TextView textRespuesta;
	public static EditText editNumero;
	
	public static TextView itemDisplay;
	
	LinearLayout rlListado;
	LinearLayout topMenu;
	LinearLayout CuestionarioView;
	
	/**
	 * Row count from db.getTableCount(); zero means the local store has never been filled, which
	 * makes verficar start the full download chain.
	 */
	int verify;
	int counter=1;
	
	/**
	 * Version string from the first downloaded record: verficar parses it as an int to open the
	 * helper and compares it with db.getVersion(), and addVersionToDb saves it.
	 */
	String versionEntrada;
	
	/**
	 * Current question number, kept within 1 to 100 by the next, previous and go-to handlers;
	 * displayCuestionario reads the rows for it and displayTitulo picks the heading from it.
	 */
	private int rowIndex = 1;			

	 static ArrayList<String> resultRow1;
	 static ArrayList<String> resultRow2;
	 static ArrayList<String> resultRow3;
	
	/**
	 * onEstadosListClick reads the tapped row through this field's cursor, so it must be the
	 * adapter currently set on the states list.
	 */
	CuestionarioAdapter adapter=null;
	CuestionarioAdapter aa=null;

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set before the findViewById calls below, which would otherwise all
		// return null.
		setContentView(R.layout.activity_main);
		
		
		//Set AdView and load Ad
        adView = new AdView(this);
        // The banner is created in code, added to the adLayout container and given one ad request
        // right away.
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(AD_UNIT_ID);
        LinearLayout Adlayout = (LinearLayout) findViewById(R.id.adLayout);
        Adlayout.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        
        //Let's call our interstitial method here, right after our create function
        createInterstitial();
		
		// Initialization finishes asynchronously in onInit, which enables the listen button and
		// reads aloud whatever question text is showing at that moment.
		tts = new TextToSpeech(this, this);
		
		/* Textviews */
		tvVersion = (TextView) findViewById(R.id.tvversion);
		
		textMensaje = (TextView) findViewById(R.id.textMensaje);
		tvEstado = (TextView) findViewById(R.id.tvestados);
		textTitulo = (TextView) findViewById(R.id.textTitulo);
		textAsterisco = (TextView) findViewById(R.id.textAsterisco);
		textPregunta = (TextView) findViewById(R.id.textPregunta);
		textRespuesta = (TextView) findViewById(R.id.textRespuesta);
		
		editNumero = (EditText) findViewById(R.id.editNumero);
		tvCuestionario = (TextView) findViewById(R.id.tvcuestionario);
		
		itemDisplay = (TextView) findViewById(R.id.itemDisplay);
		rlListado = (LinearLayout) findViewById(R.id.rlListado);
		topMenu = (LinearLayout) findViewById(R.id.topMenu);
		CuestionarioView = (LinearLayout) findViewById(R.id.CuestionarioView);
		
		
		/* iniciar descarga de archivos */
		new DownloadFileAsync().execute();
		
		/* Boton ver estados */
		btnVE = (Button) findViewById(R.id.btnEstados);
		btnVE.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				/* display an interstitial ad when clicking the ESTADOS button */
				displayInterstitial();
				
				/* Let's call the createInterstitial() method again here. 
				 * 
				 * Creating it again here will pre-load another interstitial ad, ready to be displayed
				 * on the next button click
				 * 
				 * **/
				createInterstitial();
				
				// A new adapter over the states cursor c1 is set each time the list is opened, and
				// the item listener reads the tapped row back through this adapter field.
				ListView myListView = (ListView) findViewById(R.id.listado);
				adapter=new  CuestionarioAdapter(c1);
				myListView.setOnItemClickListener(onEstadosListClick);
				myListView.setAdapter(adapter);
				// Only one of the three panels is visible at a time; onKeyDown relies on this when
				// it decides what Back should close.
				rlListado.setVisibility(LinearLayout.VISIBLE);
				topMenu.setVisibility(LinearLayout.GONE);
				CuestionarioView.setVisibility(LinearLayout.GONE);
			}

		});
		
		/* Boton ver cuestionario */
		btnVC = (Button) findViewById(R.id.btnCuestionario);
		btnVC.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				/* display an interstitial ad when clicking the VC button */
				displayInterstitial();
				
				/* Let's call the createInterstitial() method again here. 
				 * 
				 * Creating it again here will pre-load another interstitial ad, ready to be displayed
				 * on the next button click
				 * 
				 * **/
				createInterstitial();
				
				// Switches to the question view; rowIndex is not reset, so reopening it returns to
				// the last question seen.
				CuestionarioView.setVisibility(LinearLayout.VISIBLE);
				topMenu.setVisibility(LinearLayout.GONE);
				rlListado.setVisibility(LinearLayout.GONE);
				
				// The question is loaded before the heading, and both take the current rowIndex.
				displayCuestionario();
				displayTitulo();
			}
		});
		
		/* Boton Siguiente */
		btnSiguiente = (Button) findViewById(R.id.btnSiguiente);
		btnSiguiente.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The upper bound stops at question 100: from 100 the button does nothing, from 37
				// it moves to 38 and reloads the texts and heading.
				if (rowIndex != 100) {
					rowIndex = rowIndex + 1;
					displayCuestionario();
					displayTitulo();
				}
			}
		});
		
		/* Boton Anterior */
		btnAtras = (Button) findViewById(R.id.btnAtras);
		btnAtras.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The lower bound stops at question 1, mirroring the next button.
				if (rowIndex != 1) {
					rowIndex = rowIndex - 1;
					displayCuestionario();
					displayTitulo();
				}
			}
		});
		
		/* Boton '*' */
		btnAsterisco = (Button) findViewById(R.id.btnAsterisco);
		btnAsterisco.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				note3();
			}
		});
		
		/* Boton para ir a una pregunta en especial */
		btnIr = (Button) findViewById(R.id.btnIr);
		btnIr.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				/* display an interstitial ad when clicking the IR button */
				displayInterstitial();
				/* pre-load another interstitial ad for the next button click */
				createInterstitial();
				
				// An empty field leaves pp at 0, which fails the range check below, so the toast
				// is shown instead.
				int pp=0;
				if (editNumero.getText().length()>0)
					pp = Integer.parseInt(editNumero.getText().toString());
				
				// Accepts 1 to 100 only; for input 42 sw is true, rowIndex becomes 42 and the
				// heading switches to the System of Government section, while 0 or 101 shows the
				// toast.
				boolean sw = (pp<=100) & (pp>0);
				if (sw)
				{
					rowIndex = pp;
					displayCuestionario();
					editNumero.setText("");
					displayTitulo();
				}
				else
				{
					Toast.makeText(getApplicationContext(),"Question number does not exist!", Toast.LENGTH_LONG).show();
					editNumero.setText("");
				}
				
				// The keyboard is hidden whether or not the jump succeeded.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(editNumero.getWindowToken(), 0);

			}
		});
		
		/* Boton Escuchar respuesta o pregunta */
		btnEscuchar = (Button) findViewById(R.id.btnEscuchar);
		btnEscuchar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Reads aloud the question and then the answer currently on screen.
				Hablar();
			}
		});
		
		/* Boton Comprar version completa */
		btnComprar = (Button) findViewById(R.id.btnComprar);
		btnComprar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Opens a store listing through the market: scheme; the other store button below
				// works the same way with a different listing.
				Intent goToMarket = new Intent( Intent.ACTION_VIEW, 
   	    				Uri.parse("market://details?id=appinventor.ai_sampleauthor.CitizenshipExam") );
   	    		startActivity(goToMarket);  
				
			}
		});
		
		/* Boton otro cuestionario */
		btnIngles = (Button) findViewById(R.id.btnIngles);
		btnIngles.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent goToMarket = new Intent( Intent.ACTION_VIEW, 
   	    				Uri.parse("market://details?id=appinventor.ai_sampleauthor.VerCuestionarioEspanol_copy") );
   	    		startActivity(goToMarket);  
				
			}
		});
		
	}
	
	 /** Create the interstitial ad in a function so that you can use it elsewhere **/
    public void createInterstitial() {
        // Create the interstitial adview.
        interstitialAd = new InterstitialAd(this);
        // Each call replaces interstitialAd with a new instance and starts loading it, so
        // displayInterstitial always works on the most recently created ad.
        interstitialAd.setAdUnitId(AD_UNIT_ID2);

        // Create AdRequest and load Interstitial ad
        AdRequest adRequest2 = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest2);

        // set the AdListener
        interstitialAd.setAdListener(new AdListener()
        {
            @Override
            public void onAdLoaded() {
            }
        });
    }

    /** Display the interstitial ad **/
    public void displayInterstitial() {
        // Shows the ad only when loading has finished; if it is still loading the click goes on
        // with no ad, and the button handler then replaces it with a fresh one.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
    
    
	/**
	 * Showing Dialog
	 * */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the download-progress id is built here, and any other id returns null.
		switch (id) {
		// The dialog is built cancelable, so Back can close the spinner while the download keeps
		// running in the background.
		case DIALOG_DOWNLOAD_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle("Questionnaire conection");
			mProgressDialog.setMessage("Loading information...");
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
			return mProgressDialog;
		
		default:
			return null;

		}
	}

	/**
	 * Shown when the version download fails; it cannot be cancelled, so the user has to choose
	 * retry or exit.
	 */
	public void errornote() {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(MainActivity.this);
		alt_bld.setMessage(
				"The Version information was not downloaded, want to try it again, or exit?")
				.setCancelable(false).setPositiveButton(
						"Try to conect again",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Retry restarts the whole chain from the version download, and
								// all three lists are cleared first because each download appends
								// to them.
								Version.clear();
								EstadosArray.clear();
								CuestionarioArray.clear();
								new DownloadFileAsync().execute();

							}
						}).setNegativeButton("Exit",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Action for 'NO' Button
								MainActivity.this.finish();

							}
						});
		AlertDialog alert = alt_bld.create();
		// Title for AlertDialog
		alert.setTitle("Conextion Error!");
		// Icon for AlertDialog
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.show();
	}

	/**
	 * Showing Dialog
	 * */
	protected Dialog onCreateDialog1(int id) {
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS1:
			mProgressDialog1 = new ProgressDialog(this);
			mProgressDialog1.setTitle("Questionnaire conection");
			mProgressDialog1.setMessage("Loading information...");
			mProgressDialog1.setIndeterminate(false);
			mProgressDialog1.setMax(100);
			mProgressDialog1.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog1.setCancelable(true);
			mProgressDialog1.show();
			return mProgressDialog1;
			
		default:
			return null;

		}

	}

	
	/**
	 * Shown when the states download fails; its retry also clears all lists and restarts from the
	 * version download, not from the states alone.
	 */
	public void errornote1() {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(MainActivity.this);
		alt_bld.setMessage(
				"The States information was not downloaded, want to try it again, or exit?")
				.setCancelable(false).setPositiveButton(
						"Try again",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Version.clear();
								EstadosArray.clear();
								CuestionarioArray.clear();
								new DownloadFileAsync().execute();

							}
						}).setNegativeButton("Exit",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Action for 'NO' Button
								MainActivity.this.finish();

							}
						});
		AlertDialog alert = alt_bld.create();
		// Title for AlertDialog
		alert.setTitle("Conection Error!");
		// Icon for AlertDialog
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.show();
	}

	/**
	 * Showing Dialog
	 * */
	protected Dialog onCreateDialog2(int id) {
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS2:
			mProgressDialog2 = new ProgressDialog(this);
			mProgressDialog2.setTitle("Questionnaire conection");
			mProgressDialog2.setMessage("Loading information...");
			mProgressDialog2.setIndeterminate(false);
			mProgressDialog2.setMax(100);
			mProgressDialog2.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog2.setCancelable(true);
			mProgressDialog2.show();
			return mProgressDialog2;
			
		default:
			return null;

		}

	}

	
	/**
	 * Shown when the questions download fails; its retry likewise starts over from the version
	 * download, so nothing from the failed run is reused.
	 */
	public void errornote2() {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(MainActivity.this);
		alt_bld.setMessage(
				"The Questionnaire information was not downloaded, want to try it again, or exit?")
				.setCancelable(false).setPositiveButton(
						"Try again",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Version.clear();
								EstadosArray.clear();
								CuestionarioArray.clear();
								new DownloadFileAsync().execute();

							}
						}).setNegativeButton("Exit",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Action for 'NO' Button
								MainActivity.this.finish();

							}
						});
		AlertDialog alert = alt_bld.create();
		// Title for AlertDialog
		alert.setTitle("Conection Error!");
		// Icon for AlertDialog
		alert.setIcon(android.R.drawable.ic_dialog_alert);
		alert.show();
	}

	/**
	 * Information dialog opened by the asterisk button; its only button closes it.
	 */
	public void note3() {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(MainActivity.this);
		alt_bld.setMessage(
				"* If you are 65 years old or older and have been a legal permanent resident of the United States for 20 or more years, you may study just the questions that have been marked with an asterisk. Those questions are #: 6, 11, 13, 17, 20, 27, 28, 44, 45, 49, 54, 56, 70, 75, 78, 85, 94, 95, 97 y 99")
				.setCancelable(false).setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		AlertDialog alert = alt_bld.create();
		// Title for AlertDialog
		alert.setTitle("* Information!");
		// Icon for AlertDialog
		alert.setIcon(R.drawable.info);
		alert.show();
	}

	/**
	 * Shown from verficar when the store is first filled, at the same time as the download
	 * spinner.
	 */
	public void note4() {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(MainActivity.this);
		alt_bld.setMessage(
				"This application is for you to study the questions and answers in English, at the time of the examination you will have to do it in English")
				.setCancelable(false).setPositiveButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		AlertDialog alert = alt_bld.create();
		// Title for AlertDialog
		alert.setTitle("Important!");
		// Icon for AlertDialog
		alert.setIcon(R.drawable.info);
		alert.show();
	}

	/**
	 * Runs only after a successful version download and picks one of three outcomes: an empty
	 * store (verify is 0) downloads states and questions and shows note4, a stored version equal
	 * to versionEntrada downloads nothing, and any other stored version downloads again. For
	 * example, versionEntrada "3" against a stored "2" takes the last branch.
	 */
	public void verficar() {

		// A retry runs this again, so the previous helper and its states cursor are released first.
		if (db != null) {
			stopManagingCursor(c1);
			c1.close();
			db.close();
		}
		// versionEntrada must be a whole-number string here, since it is parsed to an int for the
		// helper's constructor.
		db = new CuestionarioHelper(MainActivity.this, Integer.parseInt(versionEntrada));
		c1 = db.getEstados();
		// Hands the cursor to the activity so its lifecycle follows the activity; the retry branch
		// above stops that management before closing it.
		startManagingCursor(c1);

		verify = db.getTableCount();

		if (verify == 0) {
			// Version.get(0) is the record just downloaded, so this shows the same value as
			// versionEntrada.
			tvVersion.setText("Questionnaire has been downloaded V." + Version.get(0).version);

			// States and then questions download in sequence from here; nothing is written to the
			// store until the questions task finishes.
			new DownloadFile2Async().execute();
			note4();
		} else if (versionEntrada.equals(db.getVersion())) {
			tvVersion.setText("Questionnaire already exists V." + db.getVersion());
		} else {

			// Runs the same download chain as the empty case; the label is set at once, before the
			// downloads finish.
			new DownloadFile2Async().execute();
			tvVersion.setText("questionnaire has been updated V." + Version.get(0).version);
		}
	}
	
	
	public void addVersionToDb()
	{
		// Saves versionEntrada through the helper; on a later start verficar compares the
		// downloaded version with db.getVersion().
		db.insertVersion(versionEntrada);
	}
	
	public void addEstadosToDb()
	{
		// Each item's id is turned into a list position, and the element at that position is
		// inserted rather than the item itself. With 50 states whose ids run from 1 to 50, the
		// item with id "7" inserts EstadosArray.get(6), while an id of "0", "51" or a non-number
		// is skipped.
		for(webResultEstados currentItem : EstadosArray){
			int ci = indexForId(currentItem._id, EstadosArray.size());
			if (ci < 0) {
				continue;
			}
			db.insertEstado(EstadosArray.get(ci).nombre, 
							EstadosArray.get(ci).capital,
							EstadosArray.get(ci).governador,
							EstadosArray.get(ci).senadores,
							EstadosArray.get(ci).representantes
	                       );	
		}	
	}
	
	public void addCuestionarioToDb()
	{
		// Uses the same id-to-position mapping as addEstadosToDb: with 100 questions, id "100"
		// inserts CuestionarioArray.get(99), and an out-of-range or non-numeric id is skipped.
		for(webResultCuestionario currentItem : CuestionarioArray){
			int cis = indexForId(currentItem._id, CuestionarioArray.size());
			if (cis < 0) {
				continue;
			}
			db.insertCuestionario(CuestionarioArray.get(cis).pregunta,
					              CuestionarioArray.get(cis).respuesta
	                             );
		}
	}
	
	/* Convierte un id (base 1) en posicion de la lista, o -1 si no es valido */
	private int indexForId(String id, int size) {
		try {
			// Ids are 1-based, so "1" maps to 0 and an id equal to size maps to size-1; "0",
			// negative values and anything past size give -1.
			int index = Integer.parseInt(id) - 1;
			return (index >= 0 && index < size) ? index : -1;
		} catch (NumberFormatException e) {
			// A non-numeric id is logged and then treated the same as an out-of-range one.
			Log.e("log_tag", "Invalid id " + id);
			return -1;
		}
	}
	
	/**
	 * Reads column 0 of the question, answer and number cursors for rowIndex, then closes them.
	 * Until the local store holds that row (no database yet, or the downloads are not done) the
	 * texts stay as they are.
	 */
	public void displayCuestionario() {
		if (db == null) return;
    	c2 = db.getPregunta(rowIndex);
    	c3 = db.getRespuesta(rowIndex);
    	c4 = db.getNumero(rowIndex);
    	if (c2 == null || c3 == null || c4 == null) return;
    	
    	//Display Question
    	textPregunta.setText("Question "+c4.getString(0)+". \n"+c2.getString(0)+"\n");
    	//Display Answer
    	textRespuesta.setText("Answer: "+"\n"+c3.getString(0));
    	// Closed right away because each call opens new cursors for the next rowIndex.
    	c2.close();
    	c3.close();
    	c4.close();
    	
	}
	
	public void displayTitulo() {
		
	    // The nine ranges do not overlap and together cover 1 to 100, so exactly one heading is
	    // set for any valid rowIndex. For example, 58 falls in sw4 (58 to 70) and shows the
	    // colonial period heading, while a value outside 1 to 100 leaves the title unchanged.
	    boolean sw1 = (rowIndex>0) & (rowIndex<=12);
	    boolean sw2 = (rowIndex>12) & (rowIndex<=47);
	    boolean sw3 = (rowIndex>47) & (rowIndex<=57);
	    boolean sw4 = (rowIndex>57) & (rowIndex<=70);
	    boolean sw5 = (rowIndex>70) & (rowIndex<=77);
	    boolean sw6 = (rowIndex>77) & (rowIndex<=87);
	    boolean sw7 = (rowIndex>87) & (rowIndex<=95);
	    boolean sw8 = (rowIndex>95) & (rowIndex<=98);
	    boolean sw9 = (rowIndex>98) & (rowIndex<=100);
	    
	    if (sw1)
	    	textTitulo.setText("AMERICAN GOVERNMENT\nA: Principles of American Democracy\n");
	    if (sw2)
	    	textTitulo.setText("AMERICAN GOVERNMENT\nB: System of Government\n");
	    if (sw3)
	    	textTitulo.setText("AMERICAN GOVERNMENT\nC: Rights and Responsibilities\n");
	    if (sw4)
	    	textTitulo.setText("AMERICAN HISTORY\nA: Colonial Period and Independence\n");
	    if (sw5)
	    	textTitulo.setText("AMERICAN HISTORY\nB: 1800s\n");
	    if (sw6)
	    	textTitulo.setText("AMERICAN HISTORY\nC: Recent American History and Other Important Historical Information\n");
	    if (sw7)
	    	textTitulo.setText("INTEGRATED CIVICS\nA: Geography\n");
	    if (sw8)
	    	textTitulo.setText("INTEGRATED CIVICS\nB: Symbols\n");
	    if (sw9)
	    	textTitulo.setText("INTEGRATED CIVICS\nC: Holidays\n");
	}
	
	//on key pressed
	public boolean onKeyDown(int keycode, KeyEvent event) {
		// Back works in three steps: it closes the states list, or else the question view, and
		// otherwise asks before exiting. Returning true stops the default Back action from
		// finishing the activity.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keycode) {
			case KeyEvent.KEYCODE_BACK:
				if (rlListado.isShown()) {
					rlListado.setVisibility(LinearLayout.GONE);
					topMenu.setVisibility(LinearLayout.VISIBLE);
				} else {
					if (CuestionarioView.isShown()) {
						CuestionarioView.setVisibility(LinearLayout.GONE);
						topMenu.setVisibility(LinearLayout.VISIBLE);
					} else {
						note();
					}
				}
				return true;
			}

		}
		// Other keys and other key actions keep their default handling.
		return super.onKeyDown(keycode, event);
	}
	
	/**
	 * Confirmation dialog used by Back on the top menu and by the exit menu item; only its Exit
	 * button finishes the activity, and Cancel just closes it.
	 */
	public void note() {
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(MainActivity.this);
		alt_bld.setMessage("Exit the Questionnaire?")
				.setCancelable(false).setPositiveButton("Exit",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Action for 'YES' Button
								MainActivity.this.finish();

							}
						}).setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Action for 'NO' Button
								dialog.cancel();

							}
						});
		AlertDialog alert = alt_bld.create();
		// Title for AlertDialog
		alert.setTitle("Exit?");
		// Icon for AlertDialog
		alert.setIcon(R.drawable.door);
		alert.show();

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean returnValue = true;
		// The exit item reuses the Back confirmation, the contact item opens a mail chooser, and
		// unknown items return false so the framework can handle them.
		switch (item.getItemId()) {
	

		case R.id.menuSalir:
			note();
			break;

		case R.id.menuContacto:
			// Builds a plain-text send intent with a fixed recipient, subject and body, then
			// offers it through a chooser; the catch shows a toast when no app can handle it.
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@questionnaire-app.example"});
			i.putExtra(Intent.EXTRA_SUBJECT, "US Citizenxhip Questionnaire App, Comment");
			// Body of Email
			i.putExtra(Intent.EXTRA_TEXT, "Write your comment here: ");
			try {
				startActivity(Intent.createChooser(i, "Send mail..."));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, "There are no email clients installed.",Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			returnValue = false;
			break;
		}

		return returnValue;
	}

	/* OnItemClickListener EstadosItemSelected */
	private AdapterView.OnItemClickListener onEstadosListClick =  new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,long id){
		   
			// The adapter's cursor is moved to the tapped position before any column is read by
			// name.
			Cursor c = adapter.getCursor();
			c.moveToPosition(position);

			/*** only need this data */
			String senadores = c.getString(c.getColumnIndex("senadores"));
			// Four columns of the tapped state are each passed with a fixed key to
			// updateCuestionario, and afterwards the list closes and the top menu returns.
			db.updateCuestionario("20",senadores);
			String representantes = c.getString(c.getColumnIndex("representantes"));
			db.updateCuestionario("23", representantes);
			String governador = c.getString(c.getColumnIndex("governador"));
			db.updateCuestionario("43", governador);
			String capital = c.getString(c.getColumnIndex("capital"));
			db.updateCuestionario("44", capital);
						
			Toast.makeText(getApplicationContext(),"The Questionnaire has been updated with your State's information.", Toast.LENGTH_LONG).show();
			rlListado.setVisibility(LinearLayout.GONE);
			topMenu.setVisibility(LinearLayout.VISIBLE);
		 } 
	};

	@Override
	protected void onDestroy() {
		// Clears the lists, closes the helper if it was ever opened, and stops and shuts down the
		// speech engine before the superclass finishes.
		Version.clear();
		EstadosArray.clear();
		CuestionarioArray.clear();
		if (db != null) {
			db.close();
		}
		if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
		super.onDestroy();
	}
	
	/**
	 * Second link of the chain, started by verficar: it downloads the states, and on success
	 * starts the questions download, while on failure it shows errornote1.
	 */
	class DownloadFile2Async extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_DOWNLOAD_PROGRESS2);
		}

		@Override
		 protected String doInBackground(String... aurl) {
             String result = null;
            
             InputStream webs = null;
        
             // http post
             try{
                     HttpClient httpclient = new DefaultHttpClient();
                     // A POST with no body; the reply stream is kept for the reading step below,
                     // and any connection error ends the task with the error marker.
                     HttpPost httppost = new HttpPost("http://questionnaire-data.example/ciudadania/estados.php");
                     HttpResponse response = httpclient.execute(httppost);
                     HttpEntity entity = response.getEntity();
                     webs = entity.getContent();
             }catch(Exception e){
                     Log.e("log_tag", "Error in http connection "+e.toString());
                     return "ERROR_IN_CODE";
            
             }
        	        	
             //convert response to string
             try{
                     // The reply is decoded as ISO-8859-1 line by line and joined again with
                     // newlines, building the whole text in memory before it is parsed.
                     BufferedReader reader = new BufferedReader(new InputStreamReader(webs,"iso-8859-1"),8);
                     StringBuilder sb = new StringBuilder();
                     String line = null;
                     while ((line = reader.readLine()) != null) {
                             sb.append(line + "\n");
                     }
                     webs.close();
                     result=sb.toString();
             }catch(Exception e){
                     Log.e("log_tag", "Error converting result "+e.toString());
                     return "ERROR_IN_CODE";
             }

             //paring data
                     try{

                             // The reply must be a JSON array of objects that each carry all six
                             // keys; a missing key throws JSONException and ends the task with the
                             // error marker, though items already parsed stay in EstadosArray
                             // until a retry clears it.
                             JSONArray jArray = new JSONArray(result);
                               for (int i = 0; i < jArray.length(); i++) {
                                 JSONObject json_data = jArray.getJSONObject(i);
                                 webResultEstados res = new webResultEstados();
                                 res._id = json_data.getString("id");
                                 res.nombre = json_data.getString("Estado");
                                 res.capital = json_data.getString("Capital");
                                 res.governador = json_data.getString("Gobernador");
                                 res.senadores = json_data.getString("Senadores");
                                 res.representantes = json_data.getString("Representantes");
                                 EstadosArray.add(res);
							}
                            
                     }
                        catch(JSONException e1){
                            Log.e("log_tag", "Error parsing data "+e1.toString());
                            return "ERROR_IN_CODE";
                     }
                        catch (Exception e) {
                            Log.e("ERROR", "ERROR IN CODE: "+ e.toString());
                            e.printStackTrace();
                            return "ERROR_IN_CODE";
                     }

             // null tells onPostExecute that the states were parsed without error.
             return null;
     } //Fin de lectura

		@Override
		protected void onProgressUpdate(String... progress) {
			Log.d(LOG_TAG, progress[0]);
			mProgressDialog1.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String unused) {
			dismissDialog(DIALOG_DOWNLOAD_PROGRESS1);
			// Only the ERROR_IN_CODE marker counts as failure, and a null result counts as
			// success.
			if (unused != null && unused.equals("ERROR_IN_CODE")) 
			{
			errornote1();
			}
			else
			{
			tvEstado.setText("Est encontrado");
			
			/* A continuacion, ejecutar la conexion a la URL de las preguntas y respuestas */ 
			new DownloadFile3Async().execute();
			}
		}
	}
	
	
	/**
	 * Last link of the chain: it downloads questions and answers and, on success, writes the
	 * version, the states and the questions to the store in that order.
	 */
	class DownloadFile3Async extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}

		@Override
		 protected String doInBackground(String... aurl) {
             String result = null;
            
             InputStream webs = null;
        
             // http post
             try{
                     HttpClient httpclient = new DefaultHttpClient();
                     HttpPost httppost = new HttpPost("http://questionnaire-data.example/ciudadania/cuestionario_english.php");
                     HttpResponse response = httpclient.execute(httppost);
                     HttpEntity entity = response.getEntity();
                     webs = entity.getContent();
             }catch(Exception e){
                     Log.e("log_tag", "Error in http connection "+e.toString());
                     return "ERROR_IN_CODE";
            
             }
        	        	
             //convert response to string
             try{
            	 	BufferedReader reader = new BufferedReader(new InputStreamReader(webs,"iso-8859-1"),8);
            	 	StringBuilder sb = new StringBuilder();
            	    String line = null;
            	    while ((line = reader.readLine()) != null) {
            	     sb.append(line + "\n");
            	    }
            	    webs.close();
                     result=sb.toString();
             }catch(Exception e){
                     Log.e("log_tag", "Error converting result "+e.toString());
                     return "ERROR_IN_CODE";
             }

             //paring data
                     try{

                             // Each object needs id, Question and Answer; the id is later used as
                             // the 1-based position in addCuestionarioToDb.
                             JSONArray jArray = new JSONArray(result);
                               for (int i = 0; i < jArray.length(); i++) {
                                 JSONObject json_data = jArray.getJSONObject(i);
                                 webResultCuestionario res = new webResultCuestionario();
                                 res._id = json_data.getString("id");
                                 res.pregunta = json_data.getString("Question");
                                 res.respuesta = json_data.getString("Answer");
                                 CuestionarioArray.add(res);
							}
                            
                     }
                        catch(JSONException e1){
                            Log.e("log_tag", "Error parsing data "+e1.toString());
                            return "ERROR_IN_CODE";
                     }
                        catch (Exception e) {
                            Log.e("ERROR", "ERROR IN CODE: "+ e.toString());
                            e.printStackTrace();
                            return "ERROR_IN_CODE";
                     }

             return null;
     } //Fin de lectura

		@Override
		protected void onProgressUpdate(String... progress) {
			Log.d(LOG_TAG, progress[0]);
			mProgressDialog2.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String unused) {
			dismissDialog(DIALOG_DOWNLOAD_PROGRESS2);
			// A failed download shows errornote2, and the store is left as it was.
			if (unused != null && unused.equals("ERROR_IN_CODE")) 
			{
			errornote2();
			}
			else
			{
			tvCuestionario.setText("Cue encontrado");
			/* Guardar datos leidos de internet en la base de datos */
			addVersionToDb();
			addEstadosToDb();
			addCuestionarioToDb();
			}
		}
	}
	
	
	/**
	 * First link of the chain: it downloads the version record and is started from onCreate and
	 * from every retry button.
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}

		@Override
		protected String doInBackground(String... aurl) {
				
				String result = null;
                
                InputStream webs = null;
           
                // http post
                try{
                        HttpClient httpclient = new DefaultHttpClient();
                        HttpPost httppost = new HttpPost("http://questionnaire-data.example/ciudadania/version.php");
                        HttpResponse response = httpclient.execute(httppost);
                        HttpEntity entity = response.getEntity();
                        webs = entity.getContent();
                }catch(Exception e){
                        Log.e("log_tag", "Error in http connection "+e.toString());
                        return "ERROR_IN_CODE";
               
                }
           	        	
                //convert response to string
                try{
                        BufferedReader reader = new BufferedReader(new InputStreamReader(webs,"iso-8859-1"),8);
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                                sb.append(line + "\n");
                        }
                        webs.close();
                        result=sb.toString();
                }catch(Exception e){
                        Log.e("log_tag", "Error converting result "+e.toString());
                        return "ERROR_IN_CODE";
                }

                //paring data
                        try{

                                // Each object needs version, Mensaje and Message; afterwards only
                                // the first element of Version is used.
                                JSONArray jArray = new JSONArray(result);
                                for (int i = 0; i < jArray.length(); i++) {
                                    JSONObject json_data = jArray.getJSONObject(i);
                                    webResultVersion res = new webResultVersion();
                                    res.version = json_data.getString("version");
                                    res.mensaje = json_data.getString("Mensaje");
                                    res.menssage = json_data.getString("Message");
                                    Version.add(res);
								}
                               
                        }
                           catch(JSONException e1){
                               Log.e("log_tag", "Error parsing data "+e1.toString());
                               return "ERROR_IN_CODE";
                        }
                           catch (Exception e) {
                               Log.e("ERROR", "ERROR IN CODE: "+ e.toString());
                               e.printStackTrace();
                               return "ERROR_IN_CODE";
                        }

                return null;
        } //Fin de lectura

		@Override
		protected void onProgressUpdate(String... progress) {
			Log.d(LOG_TAG, progress[0]);
			mProgressDialog.setProgress(Integer.parseInt(progress[0]));
		}

		@Override
		protected void onPostExecute(String unused) {
			// On success the first record supplies versionEntrada and the message text, and
			// verficar then decides whether more downloads are needed.
			dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
			if (unused != null && unused.equals("ERROR_IN_CODE")) 
			{
			errornote();
			}
			else
			{
			/* Entonces efectuar las conexiones a las bases de datos */
			versionEntrada = Version.get(0).version;
			// Shows the Message field of the first record, followed by a newline.
			textMensaje.setText(Version.get(0).menssage+"\n");
			verficar();
			}
			
		} // Fin de OnPostExecute

	}

	 /**
	  * Holder for one parsed version record; DownloadFileAsync fills version, mensaje and menssage
	  * and leaves _id unset.
	  */
	 class webResultVersion {
			public String _id;
			public String version;
			public String mensaje;
		    public String menssage;
	}

	 /**
	  * Holder for one state parsed from the states reply; _id is the 1-based position that
	  * addEstadosToDb uses.
	  */
	 class webResultEstados {
			 public String _id;
			 public String nombre;
			 public String capital;
			 public String governador;
			 public String senadores;
			 public String representantes;
	}
	 
	 /**
	  * Holder for one question and its answer; _id is the 1-based position that
	  * addCuestionarioToDb uses.
	  */
	 class webResultCuestionario {
		 public String _id;
		 public String pregunta;
		 public String respuesta;
	}
	
	 /**
	  * Shows the nombre column of each cursor row as a list item; newView inflates a row and its
	  * holder once, and bindView refills that row when the list reuses it.
	  */
	 class CuestionarioAdapter extends CursorAdapter {
			CuestionarioAdapter(Cursor c) {
				super(MainActivity.this,c);
			}

			@SuppressWarnings("deprecation")
			@Override
			public void bindView(View row,Context ctxt,Cursor c){
				ViewHolder vholder =(ViewHolder)row.getTag();
				vholder.populateForm(c,db);
			}
		
			@Override
			public View newView(Context ctxt,Cursor c,ViewGroup parent){
				View row = getLayoutInflater().inflate(R.layout.listitem,
						parent, false);
				ViewHolder holder = new ViewHolder(row);
				// The holder is stored as the row's tag so that bindView finds the TextView again
				// without another lookup.
				row.setTag(holder);
				return row;
			}

			class ViewHolder{
				 public  TextView name = null;
				 ViewHolder(View row){
					this.name = (TextView) row.findViewById(R.id.itemDisplay);
				}
				 /**
				  * Reads the nombre column by name and sets it as the row's text.
				  */
				 void populateForm(Cursor c, CuestionarioHelper r){
					//get items from cursor  
					name.setText(c.getString(c.getColumnIndex("nombre")));
				}
			}
				
	 }
	 	 
	 @Override
		public void onInit(int status) {
			// On success the US English voice is selected. If its data is missing or unsupported,
			// the TTS data install activity opens and the listen button is left as it is;
			// otherwise the button is enabled and the current texts are read aloud at once.
			if(status==TextToSpeech.SUCCESS){
				int result = tts.setLanguage(Locale.US);
				if(result==TextToSpeech.LANG_MISSING_DATA || result==TextToSpeech.LANG_NOT_SUPPORTED){
					Log.e("TTS", "This Language is not supported");
					Intent installIntent = new Intent();
		            installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
		            startActivity(installIntent);
				}
				else{
					btnEscuchar.setEnabled(true);
					Hablar();
				}
			}
			else
				Log.e("TTS", "Initilization Failed!");
				 
		}

		/**
		 * QUEUE_FLUSH drops anything still being spoken before the question, and QUEUE_ADD then
		 * queues the answer behind it, so a second click starts again from the question.
		 */
		private void Hablar() {
			String text1 = textPregunta.getText().toString();
			String text2 = textRespuesta.getText().toString();
			if(text1!=null){
				tts.speak(text1, TextToSpeech.QUEUE_FLUSH, null);
				tts.speak(text2, TextToSpeech.QUEUE_ADD, null);
			}
		} 

}
