/*
 * Shows the start screen while a background task connects to the server for the chosen job market,
 * loads that market's meta data into the application and waits out a configurable minimum display
 * time. The activity to open next comes from a "nextscreen" intent extra when one is given,
 * otherwise from customizing flags and the number of configured markets. After enough successful
 * starts a rating dialog may appear first, and each of its buttons calls onPostExecute(null) again
 * so navigation runs once the user has chosen. Startup errors appear in a dialog whose OK button
 * finishes the activity.
 */
package de.quatetra.applib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.Toast;

import de.quatetra.applib.data.API;
import de.quatetra.applib.data.IncompatibleAPIVersionException;
import de.quatetra.applib.data.MetaResult;
import de.quatetra.applib.utils.NetworkUtils;
import de.quatetra.applib.utils.ResourceUtils;

import java.util.Map;

import net.efellows.app.R;

public class StartScreen extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getCustomizableLayoutID(this,
                "activity_start_screen"));

        // no network available 
        if (NetworkUtils.isOffline(this)) {
            // The offline dialog does not stop startup: the task below is still created and run,
            // and it reports its own connection error through displayError.
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(getString(R.string.info));
            alertDialog.setMessage(getResources().getString(
                    R.string.no_network_connection));
            alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // which == BUTTON_POSITIVE;
                            finish();
                        }
                    });
            alertDialog.show();
        }

        
        // Stays null when there is no "nextscreen" extra or its value is unknown; null later
        // selects the default navigation and also enables the minimum display time.
        Intent requestedScreen = null;
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("nextscreen")){
            switch(getIntent().getExtras().getInt("nextscreen")){
            // Value 1 opens the favourites list; value 2 reads the parcelable "newAddsCount" to
            // choose between the market chooser and the subscription list.
            case 1:
            	requestedScreen = new Intent(this, FavListScreen.class);
            	break;
            case 2:
            	NewJobAdds newJobs = getIntent().getParcelableExtra("newAddsCount");
    	    	// Only when newJobs reports several markets does the user pick a market first, and
    	    	// the counts are passed on; a missing extra falls through to the subscription
    	    	// list.
    	    	if(newJobs != null && newJobs.multipleMarketsAvailable()){
		    		Log.d("StartScreen", "totalCount: " + newJobs.getTotalCount());
		    		for (Map.Entry<String, Integer> entry : newJobs.getMap().entrySet()) {
		    		    Log.d("StartScreen", entry.getKey() + ": " + String.valueOf(entry.getValue()));
		    		}
    	    		
    	    		requestedScreen = new Intent(this, ChooseMarketScreen.class);
    	    		requestedScreen.putExtra("newAddsCount", newJobs);
    	    	}else{
    	    		requestedScreen = new Intent(this, SubscriptionListScreen.class);
    	    	}
    			break;
            default:
            	Log.e("StartScreen", "illegal value for next screen, starting with default screen");
            }
        }
        // Copied into a final local so the anonymous task can read it.
        final Intent nextScreen = requestedScreen;
        
        
        

        AsyncTask<Void, Integer, String> startup = new AsyncTask<Void, Integer, String>() {
            // Field initializers run on the UI thread when the task is constructed, so the market
            // ids and the stored market are read once, before doInBackground starts.
            final String[] ids = ResourceUtils.getCustomizableStringArray(StartScreen.this,"customizing_api_jobmarkets");

            final SharedPreferences prefs = getSharedPreferences("startscreen_prefs", MODE_PRIVATE);
            final String previousMarket = prefs.getString("previousMarket", null);
            // Set once the rating dialog is shown, so that its buttons, which call onPostExecute
            // again, do not count this start a second time.
            boolean ratingAsked = false;

            @Override
            protected String doInBackground(Void... params) {
                String error = null;
                long startTime = System.currentTimeMillis();
                @SuppressWarnings("resource")
				API api = new API();

                try {
                    String currentMarket;
                    // With no stored market the configured default market is used for connecting.
                    if (previousMarket == null) {
                        currentMarket = ResourceUtils.getCustomizableString(StartScreen.this, "customizing_api_jobmarket_default");
                    } else {
                        currentMarket = previousMarket;
                    }

                    QuatetraApp app = (QuatetraApp)getApplication();
                    // A failed connect yields one of two messages, depending on whether the device
                    // is offline at that moment.
                    if (!api.connect(StartScreen.this, currentMarket)) {
                        if (NetworkUtils.isOffline(StartScreen.this)) {
                            error = getString(R.string.no_network_connection);
                        } else {
                            error = getString(R.string.cannot_connect_to_server);
                        }
                    } else {
                        // Meta data is loaded only when the market is settled: one was stored, or
                        // at most one is configured; with several markets and none stored,
                        // navigation later sends the user to ChooseMarketScreen instead.
                        if (previousMarket != null || ids == null || ids.length == 1) {
                            // fetch data from server
                            // Now META inforamtion is required, so get it beforegetAggregations
                            MetaResult meta = api.getMeta(StartScreen.this, currentMarket);

                            if (meta == null) {
                                if (NetworkUtils.isOffline(StartScreen.this)) {
                                    error = getString(R.string.no_network_connection);
                                } else {
                                    error = getString(R.string.cannot_connect_to_server);
                                }
                                // Returning early here also skips the minimum display time.
                                return error;
                            } else {
                                app.setMeta(meta, currentMarket);
                            }
                        }

                        // enforce min time if enabled
                        if (nextScreen != null) {
                        	//continue at activity as intended in startup
                        }else {
                            try {
                                // Example: a minimum of 2000 ms with connect and meta taking 700
                                // ms sleeps 1300 ms; if they took 2500 ms, sleepTime is negative
                                // and there is no sleep.
                                long sleepTime = ResourceUtils.getCustomizableInt(StartScreen.this,
                                        "customizing_startscreen_mintime");
                                sleepTime -= (System.currentTimeMillis() - startTime);
                                if (sleepTime > 0) {
                                    Thread.sleep(sleepTime);
                                }
                            } catch (InterruptedException e) {
                                Log.w("StartScreen",
                                        "sleep of customizing_startscreen_mintime interrupted");
                            }
                        }
                    }
                } catch (IncompatibleAPIVersionException e) {
                    // An incompatible server API opens the store page for this package and shows a
                    // toast through runOnUiThread, as doInBackground runs off the UI thread; the
                    // message is also returned, so onPostExecute shows it in a dialog too.
                    Log.e("StartScreen", "IncompatibleAPIVersionException", e);
                    error = getString(R.string.error_start_update_required);
                    final String s = error;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://details?id="
                                    + getApplicationInfo().packageName)));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                Toast.makeText(StartScreen.this, s, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }

                return error;
            }

            @Override
            protected void onPostExecute(final String error) {
                if (error != null) {
                    displayError(error);
                }else{
                	// The rating prompt is considered only if it was not already shown in this
                	// run, the user has not chosen to rate, customizing does not disable it and
                	// the activity is still alive.
                	boolean notified = prefs.getBoolean("marketnotifiec", false);
                	boolean disableAsking = ResourceUtils.getCustomizableBoolean(StartScreen.this,  "customizing_ratingdlg_disable");
                	if(!ratingAsked && !notified && !disableAsking && !StartScreen.this.isFinishing()){
                		// Starts are counted only while asking is still possible; with the default
                		// limit of 3, starts 1 and 2 navigate directly and start 3 shows the
                		// dialog.
                		int count = prefs.getInt("startcount", 0);
                		count++;
                		int limit = prefs.getInt("notifyat", 3);
                		prefs.edit().putInt("startcount", count).commit();
                		
                		final int finalCount = count;
                		// ratingAsked is set before showing, so the later onPostExecute(null)
                		// calls from the buttons skip this block and navigate.
                		if(count >= limit){
                			ratingAsked = true;
	                    	AlertDialog.Builder builder = new AlertDialog.Builder(StartScreen.this);
	                    	builder.setMessage(ResourceUtils.getCustomizableString(StartScreen.this, "ratingdlg_msg"))
	                    	   .setPositiveButton(ResourceUtils.getCustomizableString(StartScreen.this, "ratingdlg_yes"), new DialogInterface.OnClickListener() {
	                    	       public void onClick(DialogInterface dialog, int id) {
	                     	        // Rating marks the prompt as done for good, runs navigation
	                     	        // through onPostExecute(null) and only then opens the store
	                     	        // page.
	                     	        prefs.edit().putBoolean("marketnotifiec", true).commit();
	                     	       		onPostExecute(null);
	                     	       		Log.d("StartScreen", "opening market with "+getPackageName());
		                     	        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getPackageName())));
	                    	    }
	                    	   }).setNeutralButton(ResourceUtils.getCustomizableString(StartScreen.this, "ratingdlg_later"), new DialogInterface.OnClickListener() {
	                    	       public void onClick(DialogInterface dialog, int id) {
	                    	        	// "Later" moves the limit three starts further, e.g. a
	                    	        	// count of 3 gives a new limit of 6.
	                    	        	prefs.edit().putInt("notifyat", finalCount+3).commit();
	                    	    		onPostExecute(null);
	                    	       }
	                    	   }).setNegativeButton(ResourceUtils.getCustomizableString(StartScreen.this, "ratingdlg_never"), new DialogInterface.OnClickListener() {
	                    	       public void onClick(DialogInterface dialog, int id) {
	                    	    	   // "Never" raises the limit to Integer.MAX_VALUE, so the
	                    	    	   // count would have to reach that value before the dialog
	                    	    	   // shows again.
	                    	    	   prefs.edit().putInt("notifyat", Integer.MAX_VALUE).commit();
	                    	    	   onPostExecute(null);
	                    	       }
	                    	   }).setOnCancelListener(new DialogInterface.OnCancelListener() {
	                    	       public void onCancel(DialogInterface dialog) {
	                    	    	   // Back or a touch outside: go on without a choice.
	                    	    	   onPostExecute(null);
	                    	       }
	                    	   });
	                    	// Exceptions thrown while showing the dialog are swallowed.
	                    	try{
		                    	if(!StartScreen.this.isFinishing()){
		                    		builder.show();
		                    	}
	                    	}catch (Exception e) {
	                    		// ignored
							}
	                    	
	                    	// Navigation waits for a dialog button or its cancelling, and each
	                    	// calls onPostExecute(null) again.
	                    	return;
                		}
                	}
                	//dialogue not showed, go on
                	if(nextScreen!= null){
                		// Precedence: explicit next screen, then the ad screen, then the market
                		// chooser when several markets exist and none is stored, then the job list
                		// or search screen as "start_in_joblist_screen" selects.
                		startActivity(nextScreen);
                	}else if (ResourceUtils.getCustomizableBoolean(getApplicationContext(), "customizing_use_adscreen")) {
                        startActivity(new Intent(StartScreen.this, AdScreen.class));
                    } else if (previousMarket == null && ids != null && ids.length > 1) {
                        startActivity(new Intent(StartScreen.this, ChooseMarketScreen.class));
                    } else {
                    	boolean doJoblistScreen = ResourceUtils.getCustomizableBoolean(getApplicationContext(), "start_in_joblist_screen");
                    	Class<? extends Activity> next = doJoblistScreen ? JobListScreen.class : SearchScreen.class;
                        startActivity(new Intent(StartScreen.this, next));
                    }
                    // Finishing removes the start screen from the back stack, and the fade
                    // transition replaces the default animation.
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    super.onPostExecute(error);
                }
            }
        };
        startup.execute((Void)null);
    }

    /**
     * Shows the given message in a dialog whose OK button finishes the activity; it is shown only
     * while the activity is not finishing, and exceptions from show are ignored.
     */
    protected void displayError(String error) {

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.info));
        // text of message
        alertDialog.setMessage(error);
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // which == BUTTON_POSITIVE;
                    StartScreen.this.finish();
                }
            });

        if(!isFinishing()){
        	try{
        		alertDialog.show();
        	}catch (Exception e) {
        		// ignored
			}
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_start_screen, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

}
