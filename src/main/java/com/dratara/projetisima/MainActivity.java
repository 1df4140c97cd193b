/*
 * Hosts one WebView that shows bundled HTML pages and exposes a Java bridge named Android, which
 * page scripts call to navigate and to query a remote web service. Most bridge methods start a new
 * worker thread that reads the email and secretCode stored in shared preferences, builds a request
 * with WsFunctions, parses the reply and posts a javascript: URL back to the WebView on the UI
 * thread, handing the data to a page function. A login attempt starts a Timer running
 * MeetingUpdateTask; a successful user lookup adds ScheduledTask, which uploads the device
 * position, and UsersUpdateTask, which refreshes the meeting route and markers. The activity
 * fields bouton_map_opt, logined_in, geolocalisation and the current latitude and longitude are
 * shared by the bridge, the workers and the timer tasks. The map mode decides whether a late
 * result is still drawn, and the GPS task supplies the starting point of the route.
 */
package com.dratara.projetisima;

import static com.dratara.model.ThreadUtility.jsString;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dratara.listener.LancerLocationListener;
import com.dratara.model.ThreadUtility;
import com.dratara.model.WsFunctions;
import com.dratara.model.XmlUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that owns the WebView and the state shared by the bridge methods and the timer tasks.
 * Rendering is left to the HTML assets; this class only switches pages and injects data into them
 * through javascript: URLs built as strings.
 */
public class MainActivity extends Activity
{
	
	// La classe WebView va servir à notre appli pour jouer les rôles suivants (Affichage du code html) , (charger les codes html) ,(
	//appeler des méthodes java à partir du code javascript )
	WebView webView1;
	
	 // The minimum distance to change Updates in meters
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10 meters

    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 10 * 1; // 10 seconds
    
    /**
     * Activity-level location manager, assigned again by ScheduledTask on each run. The bridge
     * class declares its own field with the same name, so assignments written inside
     * JavaScriptInterface set that field, not this one.
     */
    private LocationManager locationManager;
    /**
     * Becomes true the first time ScheduledTask reads a last known location and is never reset
     * here. Until then, every route request shows the GPS-in-progress notice instead of calling
     * Afficher_itineraire.
     */
    private boolean geolocalisation=false;
    /**
     * Latitude and longitude of the last known position, written by ScheduledTask with
     * Double.toString so they can be spliced unquoted into Afficher_itineraire. They stay empty
     * until geolocalisation is true, which is why they are only read behind that flag.
     */
    private String lati_actuel="",longi_actuel="";
    
    /**
     * Map modes: 0 plain map, 1 friends, 2 meeting. bouton_map_opt holds the current mode. Each
     * worker that draws on the map checks it again after its network calls, so a result fetched
     * for one mode is dropped if the page switched modes meanwhile. Example: getMeetingUsers sets
     * 2, initialiserGoogleMap sets 0 before the reply arrives, and the meeting markers are never
     * drawn.
     */
    private int bouton_afficher_carte=0;
    private int bouton_afficher_carte_ami=1;
    private int bouton_afficher_carte_meeting=2;
    private int bouton_map_opt=bouton_afficher_carte;
    /**
     * Set to true after a login whose user lookup returns a record, and never set back to false
     * here. While it is false, UsersUpdateTask and MeetingUpdateTask request nothing and show a
     * lost-connection notice instead.
     */
    private boolean logined_in=false;

    // the time interval for updating the meeting information (milliseconds)
 	private static final int timeRefreshMeeting = 1000 * 60 * 1;
 	/**
 	 * 60 000 + 30 000 = 90 000 ms between UsersUpdateTask runs, against 60 000 ms for the meeting
 	 * redraw and the coordinate upload.
 	 */
 	private static final int timeRefreshUsers = 1000 * 60 * 1 + 1000 * 30 * 1; // time interval for updating users information in meeting (milliseconds)
 	/**
 	 * 60 000 ms between ScheduledTask runs, each of which pushes the last known device position to
 	 * the server.
 	 */
 	private static final int timeRefreshCoord = 1000 * 60 * 1 ; 
 	
 	
 	/**
 	 * Name of the private preferences file that acts as the session. It holds email and
 	 * secretCode, written at login or registration, plus idMeeting, XCoord and YCoord, cached by
 	 * UsersUpdateTask to detect a changed meeting or a moved centre.
 	 */
 	public static final String PREFS_NAME = "MyPrefsFile";
 	String fileName = "/properties.xml";
 	
 	/**
 	 * Shared ThreadUtility helper, used for page loads and map updates from worker threads. Inside
 	 * the worker runnables, a local variable also named thread hides this field, so those places
 	 * reach it as MainActivity.this.thread.
 	 */
 	ThreadUtility thread = new ThreadUtility();
 	
 	final String inscriptionPage="file:///android_asset/inscription.html";
    final String indexPage="file:///android_asset/index.html";
    final String verificationPage="file:///android_asset/verification.html";
    final String homePage="file:///android_asset/htmlMap.html";
    final String mongroupe="file:///android_asset/mongroupe.html";
    final String modifiernom="file:///android_asset/modifiernom.html";
    final String addgroupe="file:///android_asset/addgroupe.html";
    final String groups="file:///android_asset/groups.html";
    final String demande="file:///android_asset/demande.html";
    final String deleteami="file:///android_asset/deleteami.html";
    final String listegroupe="file:///android_asset/listegroupe.html";
    final String amigroupe="file:///android_asset/amigroupe.html";
    final String detail="file:///android_asset/detail.html";
    
    WsFunctions wsFunctions = new WsFunctions();
    
    XmlUtilities xmlUtilities = new XmlUtilities();
 	
 	LancerLocationListener locat = new LancerLocationListener();
 	
 	LocationManager location;
    

	/**
	 * Sets up the WebView and the bridge, then shows the login page. The SetJavaScriptEnabled
	 * suppression covers the setJavaScriptEnabled call, which the pages need in order to call the
	 * bridge at all.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		webView1 = findViewById(R.id.webView1);
		
		webView1.getSettings().setBuiltInZoomControls(true);
		webView1.setClickable(true);
		webView1.getSettings().setLightTouchEnabled(true);
		// Without JavaScript, the pages could neither call Android.* methods nor run the
		// javascript: URLs that the workers inject to deliver data.
		webView1.getSettings().setJavaScriptEnabled(true);
		// Ajout de l'interface
		JavaScriptInterface jsInterface = new JavaScriptInterface(webView1);
		// Exposes the bridge to page scripts under the global name Android, so a page calls for
		// example Android.onCalculateUsers(). Only methods marked @JavascriptInterface are
		// reachable from the page.
		webView1.addJavascriptInterface(jsInterface, "Android");
		
		// Posting queues the first page load on the UI thread's message queue, so it runs after
		// the current creation work has returned.
		webView1.post(new Runnable(){
			@Override
			public void run(){

				webView1.loadUrl(indexPage);
			}
		});
	}

	// Ecrit une coordonnee sous forme de litteral numerique javascript
	private static String jsNumber(String value) {
		// Turns a coordinate string into a plain numeric literal so it can go unquoted into a
		// JavaScript call: ' 45.5 ' becomes '45.5' and '3' becomes '3.0'. Text that is not a
		// number throws NumberFormatException. Both callers run it inside a try block, so the
		// failure shows up as that caller's error message on the page.
		return Double.toString(Double.parseDouble(value.trim()));
	}

	private boolean haveNetworkConnection(){
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    // getActiveNetworkInfo returns null when no network is active, so the null test comes
	    // before isConnectedOrConnecting. A network that is still connecting already counts as
	    // available.
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if ((netInfo != null) && netInfo.isConnectedOrConnecting())
	        return true;
	    else
	        return false;
	}

	
	 public class JavaScriptInterface{
		/**
		 * Bridge-local location fields that hide the activity field of the same name. The getters
		 * and setters at the end of this class, and the assignment in onbtnAuthentificationClick,
		 * act on these fields, not on MainActivity.locationManager.
		 */
		private LocationManager locationManager=null;
		private LocationListener locationListener=null;
		
		public JavaScriptInterface(WebView web){
		// Stores the given view as the activity's webView1. onCreate passes the same view it
		// already holds, so the bridge, the workers and the timer tasks all share one WebView.
		MainActivity.this.webView1 = web;
		}
		 
		// ----------------------------------------------CALCULATE USERS IN MEETING-----------------------------------------
		
		@JavascriptInterface
		@SuppressLint("NewApi")
		public void getMeetingUsers() {
			// Switches to meeting mode before the worker starts. The two mode checks after the
			// replies then draw only if no other mode was chosen in the meantime.
			bouton_map_opt=bouton_afficher_carte_meeting;
			Thread thread = new Thread(new Runnable(){ 
				 
				// Initialised when the anonymous Runnable is created, which is on the calling
				// bridge thread before start(); run() only reads from it. Keys that were never
				// stored come back as null values in the request map.
				final SharedPreferences session = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				public void run() { 
					try {
						JSONObject json = new JSONObject();
						JSONObject jsonCentreMeeting = new JSONObject();
						// ----- récupérer les markeurs des utilisateurs dans le groupe -------- //
						String enveloppe_soap = "";
						String result = "";
						String value = "";
						Map<String, String> myMap = new HashMap<String, String>();
						
						myMap.put("email",session.getString("email", null));
						myMap.put("secretCode", session.getString("secretCode", null));
						
						// First request: the members of the user's current meeting. The reply is
						// parsed into the seven listed fields, and the members are read from the
						// JSON key result.
						enveloppe_soap = wsFunctions.callFunction("getUsersInMeeting", myMap );
						result = wsFunctions.callWebService(enveloppe_soap);
						List<String> parameter = new ArrayList<String>();
						parameter.add("idUser");
						parameter.add("email");
						parameter.add("nom");
						parameter.add("prenom");
						parameter.add("phone");
						parameter.add("XCoord");
						parameter.add("YCoord");
						json = wsFunctions.parseSoapResponse(result, parameter, "return");
						// The length of the result value's text decides whether any member came
						// back. Two characters or fewer, as with an empty '[]' or '{}', shows
						// 'groupe meeting vide' and skips the centre request.
						int length = json.get("result").toString().length();
						if (length > 2) {
							final String jsonData = json.toString();
							// -------- récupérer le point central du groupe ----------- //
							enveloppe_soap = wsFunctions.callFunction("getPointMeeting", myMap );
							result = wsFunctions.callWebService(enveloppe_soap);
							parameter = new ArrayList<String>();
							parameter.add("XCoord");
							parameter.add("YCoord");
							value = wsFunctions.parse(result,"return");
							// The centre reply is split on ';' and must give exactly three parts:
							// latitude, longitude and meeting name. Example: '45.77;3.08;Team'
							// gives pos = ['45.77', '3.08', 'Team']. Since split drops trailing
							// empty parts, '45.77;3.08;' gives two parts and falls into the 'point
							// central meeting vide' branch.
							final String pos [] = value.split(";");
							if (pos.length == 3) {
								final String lati_centre= pos[0];
								final String longi_centre= pos[1];
								final String nom_meeting= pos[2];
								// The centre is kept in two forms: the raw strings, quoted with
								// jsString for printUsersOnMap, and jsNumber literals for
								// Afficher_itineraire, which takes unquoted numbers.
								final String lati_itineraire = jsNumber(pos[0]);
								final String longi_itineraire = jsNumber(pos[1]);
								// Checked again after both network calls. If the page switched to
								// another map mode meanwhile, the meeting markers are not drawn.
								if(bouton_map_opt==bouton_afficher_carte_meeting)
								webView1.post(new Runnable(){
									@Override
									public void run(){
									
									webView1.loadUrl("javascript:printUsersOnMap("+jsString(jsonData)+","+jsString(lati_centre)+","+jsString(longi_centre)+")");
									// The meeting name comes from the server and is placed inside
									// HTML markup. It is HTML-encoded first, and then the whole
									// markup is quoted as a JavaScript string.
									webView1.loadUrl("javascript:afficherInfo(" + jsString("<span style=\"color:blue\">Meeting actuel : " + TextUtils.htmlEncode(nom_meeting) + "</span>") + ")");
									}
								});
								if(bouton_map_opt==bouton_afficher_carte_meeting)
								webView1.post(new Runnable(){
									@Override
									public void run(){
										
										// The route from the device position to the meeting centre
										// is drawn only once ScheduledTask has stored a position;
										// before that, a GPS-in-progress notice is shown. The flag
										// is read when the UI thread runs this runnable, not when
										// the worker posted it.
										if(geolocalisation){
											   webView1.loadUrl("javascript:Afficher_itineraire("+lati_actuel+","+longi_actuel+","+lati_itineraire+","+longi_itineraire+")");
										   }else{
											   webView1.loadUrl("javascript:afficherInfo('<span style=\"color:blue\">Localisation GPS en cours.</span>')");
										   }
									}
								});
								
								
							} else {

								webView1.post(new Runnable() {
									@Override
									public void run() {
										webView1.loadUrl("javascript:afficherInfo('<span style=\"color:blue\">point central meeting vide</span>')");
									}
								});
							}
						} else {

							webView1.post(new Runnable() {
								@Override
								public void run() {
									webView1.loadUrl("javascript:afficherInfo('<span style=\"color:blue\">groupe meeting vide</span>')");
								}
							});

						}
					} catch (Exception e) {

						// Any failure in the chain ends here with one generic message. That
						// includes a service error, a missing result key and a non-numeric
						// coordinate rejected by jsNumber.
						webView1.post(new Runnable() {
							@Override
							public void run() {
								webView1.loadUrl("javascript:afficherInfo('erreur dans getMeetingUsers')");
							}
						});
					}
				}
				});
				
				thread.start();
				
		} 
		
		// ----------------------------------------------------------------------------------------------------------------------
			
		// --------------------------------------- INITIALISER GOOGLE MAP --------------------------------------------------------------------
		
		@JavascriptInterface
		public void initialiserGoogleMap() {
			
			// Returns to plain map mode. Workers from getMeetingUsers, onCalculateUsers or
			// MeetingUpdateTask that finish afterwards see the changed mode and skip drawing.
			bouton_map_opt=bouton_afficher_carte;
		}
		
		// ----------------------------------------------------------------------------------------------------------------------
		
		
		// ------------------------------------MOUVEMENTS ENTRE LES PAGES----------------------------------------------------------
		
		@JavascriptInterface
	    public void onBtnInscriptionClick() {
	        // Opens the registration page. The load is posted because bridge calls do not arrive
	        // on the UI thread.
	        webView1.post(new Runnable(){
	            @Override
	            public void run() {
	                webView1.loadUrl(inscriptionPage);

	            }});
	    }
		
		// ----------------------------------------------------------------------------------------------------------------------
		
		// ---------------------------------------------- AFFICHER LES AMIS SUR LA CARTE -----------------------------------------
		
		@JavascriptInterface
		public void onCalculateUsers() throws JSONException {
			// Switches to friends mode, then fetches the user's friends with their coordinates and
			// three visibility flags. The parsed JSON goes to printUsersOnMap with a single
			// argument, whereas the meeting view also passes the centre.
			bouton_map_opt=bouton_afficher_carte_ami;
			Thread thread = new Thread(new Runnable(){ 
				 
				final SharedPreferences session = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				public void run() { 
					try {
						Map<String, String> myMap = new HashMap<String, String>();
						myMap.put("email",session.getString("email", null));
						myMap.put("secretCode", session.getString("secretCode", null));
						String enveloppe_soap = wsFunctions.callFunction("getUserFriendsWithCoordoonnee", myMap);
						String result = wsFunctions.callWebService(enveloppe_soap);
						List<String> parameter = new ArrayList<String>();
						parameter.add("idUser");
						parameter.add("email");
						parameter.add("nom");
						parameter.add("prenom");
						parameter.add("phone");
						parameter.add("visibility");
						parameter.add("visibilityFreind");
						parameter.add("visibilityMeeting");
						parameter.add("XCoord");
						parameter.add("YCoord");
						// The whole parsed object, including its result key, is serialised once on
						// the worker, so the UI runnable only splices a finished string.
						final String jsonData = wsFunctions.parseSoapResponse(result, parameter, "return").toString();
						// Skipped if the mode changed during the request, for example because the
						// user opened the meeting view meanwhile.
						if(bouton_map_opt==bouton_afficher_carte_ami)
						webView1.post(new Runnable(){
							@Override
							public void run(){
								webView1.loadUrl("javascript:printUsersOnMap("+jsString(jsonData)+")");
							}
						});
					} catch (Exception e) {

						webView1.post(new Runnable() {
							@Override
							public void run() {
								webView1.loadUrl("javascript:afficherInfo('erreur dans onCalculateUsers')");
							}
						});
					}
				}
				});
				
				thread.start();
		}
		
		// ----------------------------------------------------------------------------------------------------------------------
	 
	    @JavascriptInterface
	    public void openAddGroupPage() {
	        // Navigation-only method with no service call: it delegates to the shared
	        // ThreadUtility helper, passing the WebView and the target asset. The methods that
	        // follow use the same pattern.
	        thread.loadUrl(webView1, addgroupe);
	    }
	 
	    @JavascriptInterface
	    public void openListeGroupPage() {
	        thread.loadUrl(webView1, listegroupe);
	    }
	    
	    @JavascriptInterface
	    public void openDemandePage() {
	        thread.loadUrl(webView1, demande);
	    }
	    
	    @JavascriptInterface
	    public void openRetourPage() {
	        thread.loadUrl(webView1, homePage);
	    }
	    
	    @JavascriptInterface
	    public void Addamitogroupe(final String name_groupe) throws JSONException {
	        // The group name is appended as the nom query parameter, so the target page knows
	        // which group to work on. The text is concatenated exactly as the caller gave it.
	        thread.loadUrl(webView1, amigroupe+"?nom="+name_groupe);
	    }
	    
	    @JavascriptInterface
	    public void deleteAmiGroupe(final String name_groupe) throws JSONException {
	        thread.loadUrl(webView1, deleteami+"?nom="+name_groupe);
	    }
	    
	    @JavascriptInterface
	    public void update_meeting(final String name_groupe) {
	        thread.loadUrl(webView1, modifiernom+"?nom="+name_groupe);
	    }
	    
		// ----------------------------------------------------------------------------------------------------------------------
			
		// ------------------------------------ EVENEMENT BOUTON LISTE DES GROUPES --------------------------------------------
	    
	    @JavascriptInterface
		public void onbtnAfficherGroupes() throws JSONException {
	    	// Lists the user's meetings (id, name, visibility flag, coordinates) through
	    	// findMeeting and passes the JSON to the page's printGroups.
	    	Thread thread = new Thread(new Runnable(){ 
				 
				final SharedPreferences session = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				public void run() { 
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("email",session.getString("email", null));
					map.put("secretCode", session.getString("secretCode", null));
					String enveloppe_soap = wsFunctions.callFunction("findMeeting", map);
					String result = wsFunctions.callWebService(enveloppe_soap);
					List<String> parameter = new ArrayList<String>();
					parameter.add("idMeeting");
					parameter.add("nameMeeting");
					parameter.add("visibilityMeeting");
					parameter.add("XCoord");
					parameter.add("YCoord");
					final JSONObject json2 = wsFunctions.parseSoapResponse(result, parameter, "return");
					webView1.post(new Runnable() {
						@Override
						public void run() {
							webView1.loadUrl("javascript:printGroups(" + jsString(json2.toString()) + ")");

						}
					});

				} catch (Exception e) {

					webView1.post(new Runnable() {
						@Override
						public void run() {
							webView1.loadUrl("javascript:afficherInfo('erreur dans onbtnAfficherGroupes')");
						}
					});
				}
			}
	    	 });
		
	    	 thread.start();
	     }
		
		// ----------------------------------------------------------------------------------------------------------------------
	    
	    // ---------------------------- EVENEMENT BOUTON RENDRE VISIBLE POUR LES ALTRES UTILISATEURS --------------------------------------------
	    
	    @JavascriptInterface
	    public void rendreVisiblePourMeeting(final String id_Meeting) throws JSONException {
	    	// Marks the given meeting as the one the user is visible in. A 'true' reply, in any
	    	// letter case, calls the page's own openListeGroupPage to refresh the list; any other
	    	// reply shows an error text.
	    	Thread thread = new Thread(new Runnable(){ 
 
				final SharedPreferences session = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				public void run() { 
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("email", session.getString("email", null));
					map.put("secretCode", session.getString("secretCode", null));
					map.put("idMeeting", id_Meeting);
					String enveloppe_soap = wsFunctions.callFunction("setVisibilityMeeting", map);
					String result = wsFunctions.callWebService(enveloppe_soap);
					if(wsFunctions.parse(result,"return").equalsIgnoreCase("true")){
						webView1.post(new Runnable() {
							@Override
							public void run() {
								webView1.loadUrl("javascript:openListeGroupPage()");

							}
						});
					}else{
						webView1.post(new Runnable() {
							@Override
							public void run() {
								webView1.loadUrl("javascript:afficherInfo('erreur : rendreVisiblePourMeeting')");

							}
						});
					}
			} catch (Exception e) {

				webView1.post(new Runnable() {
					@Override
					public void run() {
						webView1.loadUrl("javascript:afficherInfo('erreur dans onbtnAfficherGroupes')");

					}
				});
				}
			}
	    	 });
		
	    	 thread.start();
	    	
	    }
	    // --------------------------------------------------------------------------------------------------------------------
	    
	    // ---------------------------------------- AFFICHER LES DEMMANDE D'AJOUT AUX GROUPES ---------------------------------------------------
	    
	   @JavascriptInterface
	   public void AfficherDemandeAjout() throws JSONException {
		   // Fetches the pending requests to join groups, as id and name pairs, and passes them to
		   // the page's alldemandeajout.
		   Thread thread = new Thread(new Runnable(){ 
				 
			    final SharedPreferences session = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				public void run() { 
				   try{
			  final Map<String, String> map = new HashMap<String, String>();
			  map.put("email",session.getString("email", null));
			  map.put("secretCode", session.getString("secretCode", null));
			  final String enveloppe_soap = wsFunctions.callFunction("demandeajoutGroupe", map);
			  final String result = wsFunctions.callWebService(enveloppe_soap);
			  List<String> parameter = new ArrayList<String>();
			  parameter.add("idMeeting");
			  parameter.add("nameMeeting");
			  final JSONObject json2 = wsFunctions.parseSoapResponse(result, parameter, "return");
			  webView1.post(new Runnable(){
					@Override
					public void run(){
					  webView1.loadUrl("javascript:alldemandeajout("+jsString(json2.toString())+")");
					}
					});
					} catch (Exception e) {

						webView1.post(new Runnable() {
							@Override
							public void run() {
								webView1.loadUrl("javascript:afficherInfo('erreur dans AfficherDemandeAjout')");

							}
						});
					}
				}
		   });
		   thread.start();
	   }
	    
	    // ---------------------------------------------------------------------------------------------------------------------
	   
	   // ----------------------------------------- BOUTON SUPPRIMER UN GROUPE -----------------------------------------------------------
	    
	   @JavascriptInterface
	   public void onbtnRemoveGroupe(final String name_meeting) {
		   // Deletes the named group through removeMeeting. The reply text is not inspected:
		   // whenever the call completes without an exception, the groups page is reloaded.
		   Thread thread = new Thread(new Runnable(){ 
 
				final SharedPreferences session = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				public void run() { 
				   try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("nomgroupe", name_meeting);
					map.put("email",session.getString("email", null));
					map.put("secretCode", session.getString("secretCode", null));
					String enveloppe_soap = wsFunctions.callFunction("removeMeeting", map);
					wsFunctions.callWebService(enveloppe_soap);
					// Qualified with MainActivity.this because the local Thread variable named
					// thread is in scope inside its own initializer and would otherwise hide the
					// activity's helper field.
					MainActivity.this.thread.loadUrl(webView1, groups);
			} catch (Exception e) {

				webView1.post(new Runnable() {
					@Override
					public void run() {
						webView1.loadUrl("javascript:afficherInfo('erreur dans onbtnRemoveGroupe')");

					}
				});
				}
			}
	    	 });
		
	    	 thread.start();
	    }
	   
	   // ------------------------------------------------------------------------------------------------------------------------
	    
	  // ------------------------------------------ RENDRE UN GROUPE VISIBLE --------------------------------------------------------
	   
	   @JavascriptInterface
	   public void MakeVisible(final String name_meeting) {
		   // Asks makeVisibleInGroupe to make the user visible in the named group, then reloads
		   // the groups page after any reply that does not throw, the same pattern as group
		   // removal.
		   Thread thread = new Thread(new Runnable(){ 
				 
				final SharedPreferences session = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				public void run() { 
				 try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("meetingName", name_meeting);
					map.put("email",session.getString("email", null));
					map.put("secretCode", session.getString("secretCode", null));
					String enveloppe_soap = wsFunctions
							.callFunction("makeVisibleInGroupe", map);
					wsFunctions.callWebService(enveloppe_soap);
					MainActivity.this.thread.loadUrl(webView1, groups);
			} catch (Exception e) {

				webView1.post(new Runnable() {
					@Override
					public void run() {
						webView1.loadUrl("javascript:afficherInfo('erreur dans MakeVisible')");

					}
				});
				}}
	    	 });
		
	    	 thread.start();
	    }
	    
	    // -------------------------------------------------------------------------------------------------------------------
	   
	   // --------------------------------------------- VERIFIER LA VISIVIBILITE D'UN GROUPE ------------------------------------
	    
		@JavascriptInterface
	    public String IsVisible(final String name_meeting) {
	    	ThreadUtility th = new ThreadUtility();
	    	Thread thread = new Thread(new Runnable(){ 
				 
				final SharedPreferences session = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				public void run() { 
				  try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("meetingName", name_meeting);
					map.put("email",session.getString("email", null));
					map.put("secretCode", session.getString("secretCode", null));
					String enveloppe_soap = wsFunctions.callFunction("isVisibleInGroupe", map);
					String result = wsFunctions.callWebService(enveloppe_soap);
					// Only an exact lowercase 'true' counts as visible here, unlike the
					// equalsIgnoreCase checks elsewhere. The answer is recorded as 'oui' or 'non'.
					if(wsFunctions.parse(result,"return").equals("true")){
						th.setResult("oui");
					}else {
						th.setResult("non");
					}
			} catch (Exception e) {

				webView1.post(new Runnable() {
					@Override
					public void run() {
						webView1.loadUrl("javascript:afficherInfo('erreur dans IsVisible')");

					}
				});
				}
			}
	    	 });
		
	    	 thread.start();
	    	 return th.getResult();
	    }
	    
	    // -------------------------------------------------------------------------------------------------------------------
	   
	  // -------------------------------EVENEMENT AJOUT GROUPE -----------------------------------------------------------------
	    
	    @JavascriptInterface
		 public void onbtnAddGroupe(final String name_groupe) {
	    	// Creates a group with the given name through createMeeting, then opens the
	    	// add-friends page for that same name.
	    	Thread thread = new Thread(new Runnable(){ 
			 
			final SharedPreferences session = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			public void run() { 
			   try{
				Map<String, String> map = new HashMap<String, String>();
				map.put("nom", name_groupe);
				map.put("email",session.getString("email", null));
				map.put("secretCode", session.getString("secretCode", null));
				String enveloppe_soap = wsFunctions.callFunction("createMeeting", map);
				wsFunctions.callWebService(enveloppe_soap);
				// Reached only if creation did not throw. The reply is not checked, so the
				// add-friends page opens even if the server refused the name.
				MainActivity.this.thread.loadUrl(webView1, amigroupe + "?nom=" + name_groupe);
		} catch (Exception e) {

			webView1.post(new Runnable() {
				@Override
				public void run() {
					webView1.loadUrl("javascript:afficherInfo('erreur dans onbtnAddGroupe')");

				}
			});
			}
		}
   	 });

 	    	 thread.start();
	     }
	    
	    // --------------------------------------------------------------------------------------------------------
	    
	    // ------------------------------ RENOMMER UN GROUPE ---------------------------------------
	    
	    @JavascriptInterface
	    public void UpdateNameMeeting(final String anciennom, final String nouveaunom) {
	    	// Renames a group: nomgroupe carries the current name and nouveaunom the new one. The
	    	// groups page is reloaded afterwards.
	    	Thread thread = new Thread(new Runnable(){ 
				 
				final SharedPreferences session = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				public void run() { 
				  try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("nomgroupe", anciennom);
					map.put("nouveaunom", nouveaunom);
					map.put("email",session.getString("email", null));
					map.put("secretCode", session.getString("secretCode", null));
					String enveloppe_soap = wsFunctions.callFunction(
							"editMeeting", map);
					wsFunctions.callWebService(enveloppe_soap);
					MainActivity.this.thread.loadUrl(webView1, groups);
			} catch (Exception e) {

				webView1.post(new Runnable() {
					@Override
					public void run() {
						webView1.loadUrl("javascript:afficherInfo('ns UpdateNameMeeting')");

					}
				});
				}
			}
	    	 });
		
	    	 thread.start();
	     }
	    
	    // --------------------------------------------------------------------------------------------------------
	    
	    // ------------------------------- AJOUTER UN AMI AU GROUPE ------------------------------------------------
	    
	    @JavascriptInterface
	     public void AddToGroupe(final String email_ami, final String name_groupe) {
	    	// Invites a friend into a group. email1 is the logged-in user taken from the session;
	    	// email2 is the friend's address passed by the page.
	    	Thread thread = new Thread(new Runnable(){ 
				 
				final SharedPreferences session = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				public void run() { 
				   try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("meetingName", name_groupe);
					map.put("email1",session.getString("email", null));
					map.put("email2", email_ami);
					map.put("secretCode", session.getString("secretCode", null));
					String enveloppe_soap = wsFunctions.callFunction(
							"inviteMeetingFriend", map);
					wsFunctions.callWebService(enveloppe_soap);
					MainActivity.this.thread.loadUrl(webView1, groups);

			} catch (Exception e) {

				webView1.post(new Runnable() {
					@Override
					public void run() {
						webView1.loadUrl("javascript:afficherInfo('erreur dans AddToGroupe')");

					}
				});
				}
			}
	    	 });
		
	    	 thread.start();
	     }
	    
	    // ----------------------------------------------------------------------------------------------------
	    
	    // -------------------------------------- SUPPRIMER UN AMI DU GROUPE ------------------------------------------------
	   
	   @JavascriptInterface
	   public void DeleteFromGroupe(final String email_ami, final String name_groupe) {
		   // Removes a friend from a group, with the same email1 and email2 roles as AddToGroupe,
		   // then reloads the groups page.
		   Thread thread = new Thread(new Runnable(){ 
				 
				final SharedPreferences session = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				public void run() { 
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("meetingName", name_groupe);
					map.put("email2", email_ami);
					map.put("email1",session.getString("email", null));
					map.put("secretCode", session.getString("secretCode", null));
					String enveloppe_soap = wsFunctions.callFunction(
							"deleteFriendfromgroupe", map);
					wsFunctions.callWebService(enveloppe_soap);
					MainActivity.this.thread.loadUrl(webView1, groups);
			} catch (Exception e) {

				webView1.post(new Runnable() {
					@Override
					public void run() {
						webView1.loadUrl("javascript:afficherInfo('erreur dans DeleteFromGroupe')");

					}
				});
				}
			}
	    	 });
		
	    	 thread.start();
	       }
	    
	    // -----------------------------------------------------------------------------------------------------------------------------------------
	   
	  // -------------------- ACCEPTER UNE INVITATION A UN GROUPE ------------------------------------------------------------
	   
	   @JavascriptInterface
	   public void AcceptToGroupe(final String meetingName) {
		   // Accepts an invitation to the named group for the logged-in user, then reloads the
		   // groups page.
		   Thread thread = new Thread(new Runnable(){ 
				 
				final SharedPreferences session = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				public void run() { 
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("meetingName", meetingName);
					map.put("email",session.getString("email", null));
					map.put("secretCode", session.getString("secretCode", null));
					String enveloppe_soap = wsFunctions.callFunction(
							"accepterajoutGroupe", map);
					wsFunctions.callWebService(enveloppe_soap);
					MainActivity.this.thread.loadUrl(webView1, groups);
			} catch (Exception e) {

				webView1.post(new Runnable() {
					@Override
					public void run() {
						webView1.loadUrl("javascript:afficherInfo('erreur dans AcceptToGroupe')");

					}
				});
				}
			}
	    	 });
		
	    	 thread.start();
	       }
	    // --------------------------------------------------------------------------------------------------------------------
	   
	    // ------------------------------------ AFFICHER LA LISTE DES AMIS DANS UN GROUPE ----------------------------------------------
	   
	    @JavascriptInterface
	    public void printGroupeFriends(final String nom_meeting) {
	    	// Gets the members of a group from getAllFriendMeeting, keyed by nom_meeting, and
	    	// renders them with the page's printdetails. AfficherAmiGroupe sends the same key to
	    	// getAllFriendGroup and renders with a different function.
	    	Thread thread = new Thread(new Runnable(){ 
				 
				final SharedPreferences session = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				public void run() { 
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("nom_meeting", nom_meeting);
					map.put("email",session.getString("email", null));
					map.put("secretCode", session.getString("secretCode", null));
					String enveloppe_soap = wsFunctions.callFunction("getAllFriendMeeting", map);
					String result = wsFunctions.callWebService(enveloppe_soap);
					List<String> parameter = new ArrayList<String>();
					parameter.add("idUser");
					parameter.add("nom");
					parameter.add("prenom");
					parameter.add("email");
					final JSONObject json = wsFunctions.parseSoapResponse(result, parameter, "return");
					webView1.post(new Runnable() {
						@Override
						public void run() {
							webView1.loadUrl("javascript:printdetails(" + jsString(json.toString()) + ")");

						}
					});
			} catch (Exception e) {

				webView1.post(new Runnable() {
					@Override
					public void run() {
						webView1.loadUrl("javascript:afficherInfo('erreur dans printGroupeFriends')");

					}
				});
				}
			}
	    	 });
		
	    	 thread.start();	    	   
	    }
	  // -------------------------------------------------------------------------------------------------------------------
	   
	  // ----------------------------------AFFICHER LE RESPONSABLE DU GROUPE ----------------------------------------------------------------
	    
	    @JavascriptInterface
	    public void printAdmin(final String nom_meeting) {
	    	// Fetches the group's administrator (id, names, email) with getAdmingroupe and passes
	    	// it to printgroupeadmin. The request key here is meetingName, not the nom_meeting
	    	// used by the two member lists.
	    	Thread thread = new Thread(new Runnable(){ 
				 
				final SharedPreferences session = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				public void run() { 
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("meetingName", nom_meeting);
					map.put("email",session.getString("email", null));
					map.put("secretCode", session.getString("secretCode", null));
					String enveloppe_soap = wsFunctions.callFunction(
					"getAdmingroupe", map);
					String result = wsFunctions.callWebService(enveloppe_soap);
					List<String> parameter = new ArrayList<String>();
					parameter.add("idUser");
					parameter.add("nom");
					parameter.add("prenom");
					parameter.add("email");
					final JSONObject json = wsFunctions.parseSoapResponse(result, parameter, "return");
					webView1.post(new Runnable() {
						@Override
						public void run() {
							webView1.loadUrl("javascript:printgroupeadmin(" + jsString(json.toString()) + ")");
						}
					});
			} catch (Exception e) {

				webView1.post(new Runnable() {
					@Override
					public void run() {
						webView1.loadUrl("javascript:afficherInfo('erreur dans printAdmin')");

					}
				});
				}
			}
	    	 });
		
	    	 thread.start();	    	 
		       	   
	    }
	    // ----------------------------------------------------------------------------------------------------------------------------------
	    
	    // -----------------------------EVENENMENT BOUTON DES AMIS -------------------------------------------------------
	    
	    @JavascriptInterface
		public void AfficherAmiGroupe(final String nom_meeting) {
				// Gets the friends related to a group from getAllFriendGroup and shows them with
				// afficheramigroupedetails. It uses the same nom_meeting key as
				// printGroupeFriends.
				Thread thread = new Thread(new Runnable(){ 
					 
					final SharedPreferences session = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
					public void run() { 
					try {
						Map<String, String> map = new HashMap<String, String>();
						map.put("nom_meeting", nom_meeting);
						map.put("email",session.getString("email", null));
						map.put("secretCode", session.getString("secretCode", null));
						String enveloppe_soap = wsFunctions.callFunction(
						"getAllFriendGroup", map);
						String result = wsFunctions
						.callWebService(enveloppe_soap);
						List<String> parameter = new ArrayList<String>();
						parameter.add("idUser");
						parameter.add("nom");
						parameter.add("prenom");
						parameter.add("email");
						final JSONObject json = wsFunctions.parseSoapResponse(result, parameter, "return");
						webView1.post(new Runnable() {
							@Override
							public void run() {
								webView1.loadUrl("javascript:afficheramigroupedetails("
								+ jsString(json.toString()) + ")");
							}
						});
				} catch (Exception e) {

					webView1.post(new Runnable() {
						@Override
						public void run() {
							webView1.loadUrl("javascript:afficherInfo('erreur dans AfficherAmiGroupe')");

						}
						});
					}
				}
		    	 });
			
		    	 thread.start();	
		    	   
		    }
	   
	   // -----------------------------------------------------------------------------------------------------------
	    
	    
	    // ------------------------------------ EVENEMENT LISTE DES MES AMIS ---------------------------------------------------------
	    
	    @JavascriptInterface
	    public void printMyFriends() {
	    	// Makes the same findUserFriendsByEmail request as getAllFriends, but passes the
	    	// result to printfriends instead of getFriends.
	    	Thread thread = new Thread(new Runnable(){ 
  
				final SharedPreferences session = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				
				public void run() { 
				try {
					Map<String, String> map = new HashMap<String, String>();
					map.put("email",session.getString("email", null));
					map.put("secretCode", session.getString("secretCode", null));
					String enveloppe_soap = wsFunctions.callFunction("findUserFriendsByEmail", map);
					String result = wsFunctions.callWebService(enveloppe_soap);
					List<String> parameter = new ArrayList<String>();
					parameter.add("idUser");
					parameter.add("nom");
					parameter.add("prenom");
					parameter.add("email");
					final JSONObject json = wsFunctions.parseSoapResponse(result, parameter, "return");
					webView1.post(new Runnable() {
						@Override
						public void run() {
							webView1.loadUrl("javascript:printfriends(" + jsString(json.toString()) + ")");
						}
					});
			} catch (Exception e) {

				webView1.post(new Runnable() {
					@Override
					public void run() {
						webView1.loadUrl("javascript:afficherInfo('erreur dans printMyFriends')");
					}
				});
				}
			}
	    	 });
		
	    	 thread.start();	
	    	 
	       }
	    
	    // ----------------------------------------------------------------------------------------------------
	    
	    // -------------------------------------- FONCTION PASSER PARAMETRE ------------------------------------------
	    
	    @JavascriptInterface
  	   public void passer_parametre(final String name_meeting) {
	    	 // Opens the group page for the given group name through the nom query parameter.
	    	 thread.loadUrl(webView1, mongroupe+"?nom="+name_meeting);
	     }
	    
	    // -----------------------------------------------------------------------------------------------------------
	   
	    @JavascriptInterface
	 	 public void onbtnDetail(final String name_meeting) {
	 	    	// Opens the detail page for the given group name through the nom query parameter.
	 	    	thread.loadUrl(webView1, detail+"?nom="+name_meeting);
	 	     }
		
		// ----------------------------------------------------------------------------------------------------------------------
		
		// --------------------------------------EVENEMENT BOUTON AUTHENTIFICATION-----------------------------------------------------------	
		
		@JavascriptInterface
		public void onbtnAuthentificationClick(final String email, final String password) {
			
			//Verifier l'existence de l'utilisateur, et recuperer les Coordonnees puis redirection
			final SharedPreferences session = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			// --- group update timer ------------------//
			LancerLocationListener locat = new LancerLocationListener();
			// GPS updates go to a listener created for this call, which hides the field locat,
			// with a 10 s minimum interval and a 0 m minimum distance. The manager is stored in
			// the bridge's own locationManager field.
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,MIN_TIME_BW_UPDATES,0, locat);
			// Each login attempt creates a new Timer and starts MeetingUpdateTask at once and then
			// every 60 s, before the credentials are checked; that task itself waits for
			// logined_in. ScheduledTask and UsersUpdateTask are created here but scheduled only
			// after a successful lookup.
			final Timer time = new Timer();
			ScheduledTask st = new ScheduledTask();
			MeetingUpdateTask meetingTask = new MeetingUpdateTask();
			UsersUpdateTask userTask = new UsersUpdateTask();
			time.schedule(meetingTask, 0, timeRefreshMeeting);
			//--- end timer ----------------------------//
			Thread thread = new Thread(new Runnable(){ 
				// Fields of the login runnable: the three request maps, the working strings, and
				// the field list that is filled only when the credentials are accepted.
				Map<String, String> map2= new HashMap<String, String>();
				Map<String, String> map = new HashMap<String, String>();
				Map<String, String> myMap = new HashMap<String, String>();
				String enveloppe_soap, result, value;
				List<String> parameter = new ArrayList<String>();
				
				@Override
				public void run() {
					try {
						map.put("email", email);
						map.put("password", password);
					    
						//------- generate and save secretCode --------//
						String android_id = Secure.getString(getContentResolver(),Secure.ANDROID_ID); 
						// The secret code is derived from the device's ANDROID_ID and saved
						// together with the email before the server is asked. The session
						// therefore holds these values even when the credentials are then
						// rejected.
						String secretCode = wsFunctions.generateKey(android_id);
						// commit writes synchronously, so the getString calls that follow read
						// back the code just stored.
						session.edit().putString("secretCode", secretCode).commit();
						session.edit().putString("email", email).commit();
						///---------- end save secretCode ---------------//
						map.put("secretCode", session.getString("secretCode", null));
						enveloppe_soap = wsFunctions.callFunction("isUserExists", map);
						result = wsFunctions.callWebService(enveloppe_soap);
						value = wsFunctions.parse(result, "return");
						// Only the exact string 'true' counts as valid credentials. Anything else
						// shows the wrong email or password message through the helper.
						if(value.equals("true")){
							//------------ S'il existe ----------------//
							
							myMap.put("email", email);
							myMap.put("secretCode", session.getString("secretCode", null));
							enveloppe_soap = wsFunctions.callFunction("findUserByEmail", myMap);
							result = wsFunctions.callWebService(enveloppe_soap);
							parameter.add("activate");
							parameter.add("email");
							parameter.add("idUser");
							parameter.add("nom");
							parameter.add("phone");
							parameter.add("visibility");
							// The user record is read into a map of the six listed fields. A null
							// map means no record and shows 'User inexistant'; no timers are added
							// in that case.
							map2 = xmlUtilities.parseXmlToMap(result, parameter, "return");
							if (map2 != null) {
								// activate '0' means the account is not yet confirmed and leads to
								// the verification page; any other value opens the map page. A
								// missing activate key throws and ends in the catch message.
								if (map2.get("activate").equals("0")) {
									webView1.post(new Runnable() {
										@Override
										public void run() {
											webView1.loadUrl(verificationPage);
										}
									});

								} else {
									webView1.post(new Runnable() {
										@Override
										public void run() {
											webView1.loadUrl(homePage);
										}
									});
								}
								// Set for both confirmed and unconfirmed accounts. From now on,
								// the periodic tasks do real work on every run.
								logined_in=true;
								// start timer coordinates updates (meetingTask is already scheduled above)
								time.schedule(st, 0, timeRefreshCoord);
								time.schedule(userTask, 0, timeRefreshUsers);
							}
							else {

								webView1.post(new Runnable() {
									@Override
									public void run() {
										webView1.loadUrl("javascript:afficherInfo('User inexistant')");
									}
								});
							}
						} else {
							MainActivity.this.thread.loadUrl(webView1, "javascript:afficherInfo('Email ou mot de passe incorrect')");
						}
				} catch (Exception e) {

					webView1.post(new Runnable() {
						@Override
						public void run() {
							webView1.loadUrl("javascript:afficherInfo('erreur dans onbtnAuthentificationClick')");
						}
					});
				}
			}
	    	 });
		
	    	 thread.start();
		}
		
		// ----------------------------------------------------------------------------------------------------------------------
		
		// ------------------- EVENEMENT BOUTON RETOUR PAGE DE LOGIN ----------------------------------------------------------
		
	@JavascriptInterface
		public void btnRetourPageLogin() {
					// Returns to the login page. No session data is cleared here, and Timers
					// started by earlier logins are not cancelled.
					webView1.post(new Runnable() {
					@Override
					public void run() {
						webView1.loadUrl(indexPage);
					}
					});
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------
	
	// ----------------------------- EVENEMENT BOUTON SOUMETTRE INSCRIPTION -----------------------------------------------------
	
	@JavascriptInterface
	public void byBtnSubmitInscriptionClick(final String email, final String phone, final String password, final String name, final String prenom) {
		System.out.println("1");
		// Registration: sends the five form values plus a device-derived secret code to createUser
		// on a worker thread.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				map.put("email", email);
				map.put("phone", phone);
				map.put("password", password);
				map.put("name", name);
				map.put("prenom", prenom);
				
				String android_id = Secure.getString(getContentResolver(),Secure.ANDROID_ID); 
				String secretCode = wsFunctions.generateKey(android_id);
				// The code is built from ANDROID_ID, as at login. It is only written to the
				// session if the server reports the account as created.
				map.put("secretCode", secretCode);
				

				String enveloppe_soap = wsFunctions.callFunction("createUser",
						map);
				String result = wsFunctions.callWebService(enveloppe_soap);
				String activate = wsFunctions.parse(result, "return");
				// The return text is turned into a map by parseResponse. The email is added as
				// emailValue before the map goes to the helper, which receives it whatever the
				// activate value is.
				Map<String, String> myMap = wsFunctions.parseResponse(activate);

				myMap.put("emailValue", map.get("email"));

				MainActivity.this.thread.loadUrlByBtnSubmitInscriptionClick(webView1, myMap);
				// activate '1' means the account was created: email and secret code are stored as
				// the session and the verification page opens. Any other value leaves the session
				// untouched and shows 'erreur de saisie'. A missing key throws and is reported by
				// the catch.
				if (myMap.get("activate").equals("1")) {
					final SharedPreferences session = getSharedPreferences(
							PREFS_NAME, Context.MODE_PRIVATE);
					session.edit().putString("email", map.get("email"))
							.commit();
					session.edit().putString("secretCode", secretCode).commit();
					webView1.post(new Runnable() {
						@Override
						public void run() {
							webView1.loadUrl(verificationPage);
						}
					});
				}else {
					webView1.post(new Runnable() {
						@Override
						public void run() {
							webView1.loadUrl("javascript:afficherInfo('erreur de saisie')");
						}
					});
				}
		} catch (Exception e) {

			webView1.post(new Runnable() {
				@Override
				public void run() {
					webView1.loadUrl("javascript:afficherInfo('erreur dans byBtnSubmitInscriptionClick')");
				}
			});
			}
		}});
	
	thread.start();
	}
	
	// ---------------------------------------------------------------------------------------------------------------------
	
	// ------------------------------------------EVENEMENT BOUTON VERIFICATION---------------------------------------

	@JavascriptInterface
	public void onBtnVerificationClick(final String code) {
		// Confirms the account with the code the user typed, identified by the email and
		// secretCode stored at registration or login, so one of those must have run first. A
		// 'true' reply in any letter case opens the map page; anything else shows 'Code faux'.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				final SharedPreferences session = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				map.put("email",session.getString("email", null));
				map.put("secretCode", session.getString("secretCode", null));
				map.put("generatedCode", code);
				String enveloppe_soap = wsFunctions.callFunction("activateAccount", map);
				String result = wsFunctions.callWebService(enveloppe_soap);
				if(wsFunctions.parse(result,"return").equalsIgnoreCase("true")){
					webView1.post(new Runnable() {
						@Override
						public void run() {
							webView1.loadUrl(homePage);
						}
					});
				}else {
					webView1.post(new Runnable() {
						@Override
						public void run() {
							webView1.loadUrl("javascript:afficherInfo('Code faux')");
						}
					});
				}
		} catch (Exception e) {

			webView1.post(new Runnable() {
				@Override
				public void run() {
					webView1.loadUrl("javascript:afficherInfo('erreur dans onBtnVerificationClick')");
				}
			});
			}
		}
		});
		
		thread.start();
		}
	
	// --------------------------------------------------------------------------------------------------------------------
	
	// ------------------------------- AJOUTER UN AMI -------------------------------------------------------------------
	
	@JavascriptInterface
	public void ajoutFriend(final String emailAmi, final String NomAmi, final String PrenomAmi){
		// Adds a friend identified by email, last name and first name. On a 'true' reply the
		// page's getAmis reloads the list; any other reply shows nothing.
		Thread thread = new Thread( new Runnable() {
			Map<String, String> map = new HashMap<String, String>();
			final SharedPreferences session = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
			List<String> parameter = new ArrayList<String>();
			@Override
			public void run() {
			try {
			    map.put("email1",session.getString("email", null));
			    map.put("email2", emailAmi );
			    map.put("nom", NomAmi );
			    map.put("prenom", PrenomAmi);
			    map.put("secretCode", session.getString("secretCode", null));
			    String enveloppe_soap = wsFunctions.callFunction("addFriend", map);
			    String result = wsFunctions.callWebService(enveloppe_soap);
			    if (wsFunctions.parse(result,"return").equalsIgnoreCase("true")){
			    	webView1.post(new Runnable() {
						@Override
						public void run() {
							webView1.loadUrl("javascript:getAmis()");
						}
			    	});
			    }
			} catch (Exception e) {
			webView1.post(new Runnable() {
					@Override
					public void run() {
						webView1.loadUrl("javascript:afficherInfo('erreur dans ajoutFriend')");
					}
			});
			}
		}
	});
		thread.start();
	}
	
	// ----------------------------------------------------------------------------------------------------------------
	
	// ---------------------------------- SUPPRIMER UN AMI --------------------------------------------------------------
	    
	@JavascriptInterface
    public void deleteFriend(final String emailAmi) {
		// Removes one friend through RemoveUserFriend. The reply is parsed, but no page function
		// is called afterwards, so only an exception produces visible feedback.
		Thread thread = new Thread(new Runnable(){
			Map<String, String> map = new HashMap<String, String>();
			final SharedPreferences session = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			public void run() { 
			   try {
				List<String> parameter = new ArrayList<String>();
				map.put("email1",session.getString("email", null));
				map.put("email2", emailAmi);
				map.put("secretCode", session.getString("secretCode", null));
			    String enveloppe_soap = wsFunctions.callFunction("RemoveUserFriend", map);
				String result = wsFunctions.callWebService(enveloppe_soap);
				String res = wsFunctions.parse(result, "return");
				parameter.add("return");
				JSONObject json = wsFunctions.parseSoapResponse(result,parameter, "return");
			      
			} catch (Exception e) {
  				webView1.post(new Runnable() {
					@Override
					public void run() {
						webView1.loadUrl("javascript:afficherInfo('erreur dans deleteFriend')");
					}
				});
			}
		}
	});
	    		    
		thread.start();
		}
	
	// ------------------------------------------ LISTE DE MES AMIS ------------------------------------------------------
	    
	@JavascriptInterface
    public void getAllFriends() {
		// Loads the user's friends and passes them to the page's getFriends. The JavaScript call
		// is built on the worker, and only the finished string is posted to the UI thread.
		Thread thread = new Thread (new Runnable() {
			Map<String, String> map = new HashMap<String, String>();
			final SharedPreferences session = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
			List<String> parameter = new ArrayList<String>();
			@Override
			public void run() {
			    try {
			        map.put("email",session.getString("email", null));
			        map.put("secretCode", session.getString("secretCode", null));
		            String enveloppe_soap = wsFunctions.callFunction("findUserFriendsByEmail", map);
			    	String result = wsFunctions.callWebService(enveloppe_soap);
				    parameter.add("email");
			        parameter.add("idUser");
			        parameter.add("nom");
			        parameter.add("prenom");
			        JSONObject json = wsFunctions.parseSoapResponse(result, parameter, "return");

			        // jsString quotes the serialised JSON, so the page function receives it as a
			        // string argument rather than as an object literal.
			        final String maMethode = "javascript:getFriends(" + jsString(json.toString()) + ")";
			        webView1.post(new Runnable() {
					@Override
					public void run() {
						webView1.loadUrl(maMethode);
					}});
				} catch (Exception e) {
					webView1.post(new Runnable() {
						@Override
						public void run() {
							webView1.loadUrl("javascript:afficherInfo('erreur dans getAllFriends')");
						}
					});
				}
			}
	    });
		 thread.start();
	}
    
	// ------------------------------------------------------------------------------------------------------
	
	// -------------------------------------- SUPPRIMER DE AMIS DE LA LISTE ------------------------------------
	  
	@JavascriptInterface
    public void deleteFriends(final String liste_amis) {
		// Sends the friend list built by the page, as one listFriend string, to DeleteFriend. Only
		// an exact 'true' reply triggers getAmis to refresh the list.
		Thread thread = new Thread (new Runnable() {
			Map<String, String> map = new HashMap<String, String>();
			final SharedPreferences session = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
			List<String> parameter = new ArrayList<String>();
			@Override
			public void run() {
		     try {
		    	map.put("email",session.getString("email", null));
		    	map.put("secretCode", session.getString("secretCode", null));
			    map.put("listFriend", liste_amis);
			    String enveloppe_soap = wsFunctions.callFunction("DeleteFriend", map);
			    String result = wsFunctions.callWebService(enveloppe_soap);
			    
			    if (wsFunctions.parse(result, "return").equals("true")) {
			        webView1.post(new Runnable() {
 
						@Override
						public void run() {
							webView1.loadUrl("javascript:getAmis()");
						}
			        });
			    }
		} catch (Exception e) {
			webView1.post(new Runnable() {
					@Override
					public void run() {
						webView1.loadUrl("javascript:afficherInfo('erreur dans getAllFriends')");
					}
			     });
		    }
			}
	 });
	    
		thread.start();
	}
	
	// -------------------------------------------------------------------------------------------------------------------------------
	
	// --------------------------------AFFICHER LES INFORMATIONS DE MON UTILISATEUR ----------------------------------------
	
	@JavascriptInterface
    private Map<String, String> mesInfo() {
		ThreadUtility myTh = new ThreadUtility();
	    Thread thread = new Thread( new Runnable() {
			@SuppressWarnings("unused")
			@Override
			public void run() {
			try {
				final SharedPreferences session= getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
				Map<String, String> map = new HashMap<String, String>();
				List<String> parameter = new ArrayList<String>();
				XmlUtilities xml= new XmlUtilities();
				map.put("email",session.getString("email", null));
				map.put("secretCode", session.getString("secretCode", null));
				String enveloppe_soap = wsFunctions.callFunction("findUserByEmail", map);
				String result = wsFunctions.callWebService(enveloppe_soap);
				String res = wsFunctions.parse(result, "return");
				// These six fields are requested from the user record; getInfoUser and
				// Monthread_lire_info read the same ones.
				parameter.add("email");
				parameter.add("nom");
				parameter.add("prenom");
				parameter.add("password");
				parameter.add("phone");
				parameter.add("secretCode");
				map = xml.parseXmlToMap(result, parameter, "return");
				myTh.setMap(map);
			} catch (Exception e) {
				webView1.post(new Runnable() {
					@Override
					public void run() {
						webView1.loadUrl("javascript:afficherInfo('erreur dans mesInfo')");
					}
				});
			}
		}
	});
	    thread.start();
		return myTh.getMap();	
	}

	// -------------------------------------------------------------------------------------------------------------------------------
	
	// ------------------------------------- REMPLISSAGE DU FORMULAIRE DE LA PAGE AMI ----------------------------------------------
	    
	@JavascriptInterface
    public void getInfoUser() {
		// Fills the profile form: fetches the user record and passes it as JSON to the page's
		// getMesInfo.
		Thread thread = new Thread( new Runnable() {
			@Override
			public void run() {
			try {
					final SharedPreferences session = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);     
					Map<String, String> map = new HashMap<String, String>();
					List<String> parameter = new ArrayList<String>();
					map.put("email",session.getString("email", null));
					map.put("secretCode", session.getString("secretCode", null));
					String enveloppe_soap = wsFunctions.callFunction("findUserByEmail", map);
					String result = wsFunctions.callWebService(enveloppe_soap);
					String res = wsFunctions.parse(result, "return");
					parameter.add("email");
					parameter.add("nom");
					parameter.add("prenom");
					parameter.add("password");
					parameter.add("phone");
					parameter.add("secretCode");
					JSONObject json = wsFunctions.parseSoapResponse(result, parameter, "return");
					final String maMethode = "javascript:getMesInfo(" + jsString(json.toString()) + ")";
					webView1.post(new Runnable() {
	                    @Override
	                    public void run() {
	                           webView1.loadUrl(maMethode);
	                           }
	                         });
					
			} catch (Exception e) {
				
				webView1.post(new Runnable() {
					@Override
					public void run() {
						webView1.loadUrl("javascript:afficherInfo('erreur dans getInfoUser')");
					}
				});
			}
		}
       });
	    
	    thread.start();
	}
	// ----------------------------------------------------------------------------------------------------------------------
	
	// ---------------------------------- MISE A JOUR DES INFORMATIONS D'UN UTILISATEUR --------------------------------------------
	   
	@JavascriptInterface
    public void modificationUser(final String paramettre, final String modification) {
		// Changes one profile field. The worker first runs Monthread_lire_info and joins it to get
		// the current record, then replaces the field chosen by paramettre and sends the whole map
		// to editUser.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
			try {
				Map<String, String> map = new HashMap<String, String>();
				List<String> parameter = new ArrayList<String>();
				
				//get User infos
				Monthread_lire_info mon_thread = new Monthread_lire_info("");
				mon_thread.start();
				// join blocks until the read finishes and makes the map it assigned visible to
				// this thread. If that read failed after filling in the request values, the map
				// still holds only email and secretCode.
				mon_thread.join();
				map = mon_thread.map;
				// paramettre is matched ignoring case against 'nouveauEmail', 'nouveauMDP' or
				// 'nouveauTel'. Example: ('nouveauTel', '0611') replaces phone and keeps the other
				// fields. An unknown name sends the record unchanged.
				if (paramettre.equalsIgnoreCase("nouveauEmail")) {
					map.remove("email");
					map.put("email", modification);
				} else if (paramettre.equalsIgnoreCase("nouveauMDP")) {
					map.remove("password");
					map.put("password", modification);
				} else if (paramettre.equalsIgnoreCase("nouveauTel")) {
					map.remove("phone");
					map.put("phone", modification);
				}
				String enveloppe_soap = wsFunctions.callFunction("editUser", map);
				String result = wsFunctions.callWebService(enveloppe_soap);
				
				// An exact 'OK' reply means success; any other text shows the refusal message.
				// Both messages go through the shared helper.
				if(wsFunctions.parse(result,"return").equals("OK")){
					MainActivity.this.thread.loadUrl(webView1, "javascript:afficherInfo('<span style=\"color:#0000ee;\">Modification effectuee</span>')");
				}else {
					MainActivity.this.thread.loadUrl(webView1, "javascript:afficherInfo('Modification refusee')");
				}
			} catch (Exception e) {
				webView1.post(new Runnable() {
					@Override
					public void run() {
						webView1.loadUrl("javascript:afficherInfo('erreur dans modificationUser')");
					}
				});
			}
		}
	});    
	thread.start();
}

	 /**
	  * Accessors for the bridge's own location fields, not for the activity's field of the same
	  * name.
	  */
	 public LocationManager getLocationManager() {
		return locationManager;
	 }

	 
	 public void setLocationManager( LocationManager locationManager) {
		this.locationManager = locationManager;
	 }

	 public LocationListener getLocationListener() {
		return locationListener;
	 }

	 
	 public void setLocationListener( LocationListener locationListener) {
		this.locationListener = locationListener;
	 }

		// Lecture des informations de l'utilisateur courant, a lancer puis attendre avec join()
		public class Monthread_lire_info extends Thread {
			/**
			 * Public result: first filled with email and secretCode as the request values, then
			 * replaced in run() by the parsed user record.
			 */
			public Map<String, String> map = new HashMap<String, String>();
			private String text;

			public Monthread_lire_info(String text) {
				this.text = text;
			}

			/**
			 * Same lookup as getInfoUser, but the parsed record stays in map for the caller
			 * instead of being sent to the page. Errors are reported with the mesInfo message.
			 */
			public void run() {

				try {
					final SharedPreferences session = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);     
					List<String> parameter = new ArrayList<String>();
					XmlUtilities xml= new XmlUtilities();
					map.put("email",session.getString("email", null));
					map.put("secretCode", session.getString("secretCode", null));
					String enveloppe_soap = wsFunctions.callFunction("findUserByEmail", map);
					String result = wsFunctions.callWebService(enveloppe_soap);
					String res = wsFunctions.parse(result, "return");
					parameter.add("email");
					parameter.add("nom");
					parameter.add("prenom");
					parameter.add("password");
					parameter.add("phone");
					parameter.add("secretCode");
					map = xml.parseXmlToMap(result, parameter, "return");

				} catch (Exception e) {
					
					webView1.post(new Runnable() {
						@Override
						public void run() {
							webView1.loadUrl("javascript:afficherInfo('erreur dans mesInfo')");
						}
					});
				}
			}

		}

	 }
	
	/**
	 * Periodic meeting refresh. On each run, its worker looks up the user's visibilityMeeting,
	 * loads that meeting's id and centre, then loads its members. It then compares the meeting
	 * with the id and centre cached in preferences to choose between updating the markers and
	 * redrawing the route.
	 */
	class UsersUpdateTask extends TimerTask{
		@SuppressWarnings("unused")
		@Override
		public void run()
		{
			Thread thread = new Thread(new Runnable() {
				final SharedPreferences session = getSharedPreferences(PREFS_NAME,
						Context.MODE_PRIVATE);

				public void run() {
					try {
						String enveloppe_soap, result;
						JSONObject json = new JSONObject();
						JSONObject jsonMeeting = new JSONObject();
						Map<String, String> myMap = new HashMap<String, String>();

							// Nothing is requested without a network or before a successful login;
							// the page shows a lost-connection notice instead.
							if (haveNetworkConnection() && logined_in) {
								myMap.put("email",
										session.getString("email", null));
								myMap.put("secretCode",
										session.getString("secretCode", null));
								enveloppe_soap = wsFunctions.callFunction(
										"findUserByEmail", myMap);
								result = wsFunctions
										.callWebService(enveloppe_soap);
								// ------ List parameters
								List<String> parameter = new ArrayList<String>();
								parameter.add("visibilityMeeting");
								parameter.add("idUser");
								// ----- Users -----//
								myMap = xmlUtilities.parseXmlToMap(result,
										parameter, "return");
								// idUser is kept before myMap is reused for the meeting record,
								// which has no idUser field, and is passed later to the marker
								// update. A null parsed map throws here and ends in the
								// waiting-for-network message.
								String idUser = myMap.get("idUser");
								if (!myMap.isEmpty()) {
									// An empty visibilityMeeting means the user is not visible in
									// any meeting. It shows 'Utilisateur inconnu', the same text
									// as an empty record.
									if (!myMap.get("visibilityMeeting").equals("")) {
										// ------ Meeting -----//
										//------- Parameters --------//
										Map<String, String> myMap1 = new HashMap<String, String>();
										myMap1.put("idMeeting",
												myMap.get("visibilityMeeting"));
										myMap1.put(
												"email",
												session.getString("email", null));
										myMap1.put("secretCode",
												session.getString("secretCode",
														null));
										//----------------------------//
										enveloppe_soap = wsFunctions
												.callFunction("getMeetingById",
														myMap1);

										result = wsFunctions
												.callWebService(enveloppe_soap);

										// ------ List parameters
										List<String> parameter1 = new ArrayList<String>();
										parameter1.add("idMeeting");
										parameter1.add("nameMeeting");
										parameter1.add("XCoord");
										parameter1.add("YCoord");

										// myMap now holds idMeeting, nameMeeting and the centre
										// coordinates. jsonMeeting keeps the id and centre to pass
										// to the page.
										myMap = xmlUtilities.parseXmlToMap(
												result, parameter1, "return");
										jsonMeeting.put("XCoord",
												myMap.get("XCoord"));
										jsonMeeting.put("YCoord",
												myMap.get("YCoord"));
										jsonMeeting.put("idMeeting", myMap.get("idMeeting"));
										// ------ getUserInMeeting ---------------//
										//------- Parameters --------//
										Map<String, String> myMap2 = new HashMap<String, String>();
										myMap2.put("idMeeting", myMap.get("idMeeting"));
										myMap2.put("email",
												session.getString("email", null));
										myMap2.put("secretCode",
												session.getString("secretCode",
														null));
										//----------------------------//
										enveloppe_soap = wsFunctions
												.callFunction("getUsersInMeeting",
														myMap2);

										result = wsFunctions
												.callWebService(enveloppe_soap);

										List<String> parameter2 = new ArrayList<String>();

										parameter2.add("email");
										parameter2.add("idUser");
										parameter2.add("nom");
										parameter2.add("phone");
										parameter2.add("prenom");
										parameter2.add("visibility");
										parameter2.add("XCoord");
										parameter2.add("YCoord");
										json = wsFunctions.parseSoapResponse(
												result, parameter2, "return");
										// ------- end --------------------//
										//----Compare meetingId and XCoord and YCoord------//
										// aucun meeting encore enregistre : on passe par l'enregistrement
										String savedIdMeeting = session.getString("idMeeting", null);
										// No cached id (first run) or a different meeting: store
										// the id and centre, then draw the route. Same meeting: go
										// on to compare the centre.
										if (savedIdMeeting != null && savedIdMeeting.equals(myMap.get("idMeeting")))
										{
											
											
												// XCoord and YCoord are always stored together with
												// idMeeting here, so they are present once the id
												// matches. Example: cached '45.7'/'3.0' and server
												// '45.7'/'3.0' only refresh the markers; server
												// '45.8' updates the cache and redraws the route
												// with the user's email.
												if (session.getString("XCoord", null).equals(myMap.get("XCoord")) && session.getString("YCoord", null).equals(myMap.get("YCoord")))
												{
												
													MainActivity.this.thread.loadUpdateMarkersOnMap(webView1, json.toString(), jsonMeeting.toString(),idUser);
												}else
												{
													//update XCoord et YCoord
													session.edit().putString("XCoord", myMap.get("XCoord")).commit();
													session.edit().putString("YCoord", myMap.get("YCoord")).commit();
													MainActivity.this.thread.loadPrintRoadOfMeeting(webView1, json.toString(), jsonMeeting.toString(),session.getString("email", null));
												}
										}else
										{
												//update meeting Id XCoord et YCoord
												session.edit().putString("idMeeting", myMap.get("idMeeting")).commit();
												session.edit().putString("XCoord", myMap.get("XCoord")).commit();
												session.edit().putString("YCoord", myMap.get("YCoord")).commit();
												MainActivity.this.thread.loadPrintRoadOfMeeting(webView1, json.toString(), jsonMeeting.toString(),session.getString("email", null));
										}
									} else {
										webView1.post(new Runnable() {
											@Override
											public void run() {
												webView1.loadUrl("javascript:afficherInfo('UsersUpdateTask : Utilisateur inconnu')");
											}
										});
									}
								} else {
									webView1.post(new Runnable() {
										@Override
										public void run() {
											webView1.loadUrl("javascript:afficherInfo('UsersUpdateTask : Utilisateur inconnu')");
										}
									});
								}
								// ---------------------------------------------------------//
							} else {
								webView1.post(new Runnable() {
									@Override
									public void run() {
										webView1.loadUrl("javascript:afficherInfo('UsersUpdateTask : "
												+ "Connexion Perdue')");
									}
								});
							}
					} catch (Exception e) {
						webView1.post(new Runnable() {
							@Override
							public void run() {
								webView1.loadUrl("javascript:afficherInfo('UsersUpdateTask :"
										+ " attente réseau')");
							}
						});
					}
				}

			});

			thread.start();
		}
	}
	
	/**
	 * Periodic redraw of the meeting map, scheduled as soon as the user tries to log in. A run
	 * does work only when the map is in meeting mode and the WebView shows the map page; otherwise
	 * it returns without any message.
	 */
	class MeetingUpdateTask extends TimerTask
	{
		@SuppressWarnings("unused")
		@Override
		public void run()
		{
			Thread thread = new Thread(new Runnable(){ 
				final SharedPreferences session = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				public void run() { 
				try {
					String enveloppe_soap, result;
					JSONObject json = new JSONObject();
					Map<String, String> myMap = new HashMap<String, String>();
					
					// WebView methods must be called on the UI thread, so the URL read is wrapped
					// in a FutureTask, posted, and awaited with get(), which blocks this worker
					// until the UI thread has run it. A null URL, before any page has loaded,
					// throws on the comparison and ends in the catch.
					FutureTask<String> url = new FutureTask<String>(new Callable<String>() {
						@Override
						public String call() {
							return webView1.getUrl();
						}
					});
					webView1.post(url);
					String test_webView=url.get();
					if(bouton_map_opt==bouton_afficher_carte_meeting 
							&& test_webView.equalsIgnoreCase(homePage)){
						if (haveNetworkConnection() && logined_in) {
							JSONObject jsonCentreMeeting = new JSONObject();
							// ----- récupérer les markeurs des utilisateurs dans le groupe -------- //
							
							myMap.put("email",session.getString("email", null));
							myMap.put("secretCode", session.getString("secretCode", null));
							
							enveloppe_soap = wsFunctions.callFunction("getUsersInMeeting", myMap );
							result = wsFunctions.callWebService(enveloppe_soap);
							List<String> parameter = new ArrayList<String>();
							parameter.add("idUser");
							parameter.add("email");
							parameter.add("nom");
							parameter.add("prenom");
							parameter.add("phone");
							parameter.add("XCoord");
							parameter.add("YCoord");
							// Same two-step query as getMeetingUsers: members first, then the
							// centre string, requested only if the member result text is longer
							// than two characters.
							json = wsFunctions.parseSoapResponse(result, parameter, "return");
							int length = json.get("result").toString().length();
							if (length > 2) {
								
								final String jsonData = json.toString();
								// -------- récupérer le point central du groupe -----------//
								
								enveloppe_soap = wsFunctions.callFunction("getPointMeeting", myMap );
								result = wsFunctions.callWebService(enveloppe_soap);
								parameter = new ArrayList<String>();
								parameter.add("XCoord");
								parameter.add("YCoord");
								String value = wsFunctions.parse(result,"return");
								final String pos [] = value.split(";");
								// The centre must split into exactly three ';'-separated parts, as
								// in getMeetingUsers. Only the first two are used here; the
								// meeting name is not shown by this task.
								if (pos.length == 3) {
									final String lati_itineraire = jsNumber(pos[0]);
									final String longi_itineraire = jsNumber(pos[1]);
									final String lati_centre= pos[0];
									final String longi_centre= pos[1];
									if(bouton_map_opt==bouton_afficher_carte_meeting)
									webView1.post(new Runnable(){
										@Override
										public void run(){
											// Passes an extra 'non_actualisation' argument that
											// the user-triggered calls in getMeetingUsers leave
											// out.
											webView1.loadUrl("javascript:printUsersOnMap("+jsString(jsonData)+","+jsString(lati_centre)+","+jsString(longi_centre)+",'non_actualisation')");
										}
									});
									if(bouton_map_opt==bouton_afficher_carte_meeting)
									webView1.post(new Runnable(){
										@Override
										public void run(){
											
											if(geolocalisation){
												   webView1.loadUrl("javascript:Afficher_itineraire("+lati_actuel+","+longi_actuel+","+lati_itineraire+","+longi_itineraire+",'non_actualisation')");
											   }else{
												   webView1.loadUrl("javascript:afficherInfo('<span style=\"color:blue\">Localisation GPS en cours.</span>')");
											   }
										
										}
									});
									
									
								} else {
				
									webView1.post(new Runnable() {
										@Override
										public void run() {
											webView1.loadUrl("javascript:afficherInfo('<span style=\"color:blue\">point central meeting vide</span>')");
										}
									});
								}
							} else {
				
								webView1.post(new Runnable() {
									@Override
									public void run() {
										webView1.loadUrl("javascript:afficherInfo('<span style=\"color:blue\">groupe meeting vide</span>')");
									}
								});
				
							}
							//---------- end update users markers -------------//
						} else {
							webView1.post(new Runnable() {
								@Override
								public void run() {
									webView1.loadUrl("javascript:afficherInfo('MeetingUpdateTask: Connexion Perdue')");
								}
							});
						}
					}
				} catch (Exception e) {
					webView1.post(new Runnable() {
						@Override
						public void run() {
							webView1.loadUrl("javascript:afficherInfo('erreur dans MeetingUpdateTask')");
						}
					});
				}
		 }
	});
	 thread.start();
		}
	}	  
	
// ---------------------------Envoi des coordonnees GPS au serveur --------------------------------
	
class ScheduledTask extends TimerTask{
	@Override
	public void run(){
		// Uploads the device position. Each run picks the best enabled provider for fine accuracy
		// at low power and reads its last known location; no new reading is requested here. When a
		// location is present, it is stored for route drawing and sent with insertCoordonnee.
		Thread thread = new Thread(new Runnable() {
			final SharedPreferences session= getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			public void run() {
				try{
					if(haveNetworkConnection())
					{
						// appel de services de localisation GPS
						String enveloppe_soap,result;
						// ---------------GESTION DE GPS -------------------------
						 locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                         Criteria critere = new Criteria();
						 critere.setAccuracy(Criteria.ACCURACY_FINE);
                         critere.setAltitudeRequired(false);
                         critere.setBearingRequired(false);
                         critere.setCostAllowed(true);
                         critere.setPowerRequirement(Criteria.POWER_LOW);
                         // enabledOnly set to true limits the choice to enabled providers. When
                         // none is enabled, provider is null and getLastKnownLocation throws,
                         // which ends in the ScheduledTask error message.
                         String provider = locationManager.getBestProvider(critere, true);
                         final Location loc = locationManager.getLastKnownLocation(provider);
						if(loc!=null)
						{
							//----Get user's informations from phone---//
							Map<String, String> myMap = new HashMap<String, String>();
		                    
		                        
							myMap.put("email",session.getString("email", null));
							myMap.put("secretCode", session.getString("secretCode", null));
		                    // coord_x carries the latitude and coord_y the longitude, both as
		                    // Double.toString text, for example '45.7797' and '3.0863'.
		                    myMap.put("coord_x", Double.toString(loc.getLatitude()));
		                    myMap.put("coord_y", Double.toString(loc.getLongitude()));
		                    
		                    // These fields are read on the UI thread by the route drawing in
		                    // getMeetingUsers and MeetingUpdateTask; the flag is never set back to
		                    // false.
		                    geolocalisation=true;
		                    lati_actuel=Double.toString(loc.getLatitude());
		                    longi_actuel=Double.toString(loc.getLongitude());
		                    // The reply is stored in result but not inspected, so the page gets no
		                    // notice of a successful or refused upload.
		                    enveloppe_soap = wsFunctions.callFunction("insertCoordonnee", myMap);
							result = wsFunctions.callWebService(enveloppe_soap);
						}else{
							// No cached location yet: the page shows a no-GPS-signal notice and
							// nothing is sent.
							webView1.post(new Runnable(){
								@Override
								public void run(){
									webView1.loadUrl("javascript:afficherInfo(\"<span style ='color:blue'>pas de signal gps</span>\")");
								}
							});
						}
					} else{
						webView1.post(new Runnable(){
							@Override
							public void run(){
								webView1.loadUrl("javascript:afficherInfo('Connexion Perdu')");
							}
						});
					}
				} catch (Exception e){
					webView1.post(new Runnable() {
						@Override
						public void run() {
							webView1.loadUrl("javascript:afficherInfo('erreur dans ScheduledTask')");
						}
					});
				}
		 }
		});
		thread.start();
		}
	}	
 

}
