package de.quatetra.applib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.quatetra.applib.data.DatabaseManager;
import de.quatetra.applib.data.MetaResult;
import de.quatetra.applib.utils.AnalyticsExceptionParser;
import de.quatetra.applib.utils.ResourceUtils;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.efellows.app.R;

/**
 * Application-wide state kept across activities: current market metadata, selected categories,
 * registration flags, database manager and analytics tracker.
 */
public class QuatetraApp extends Application {
  
  private MetaResult meta; 
  private String[] selectedCategoryValues=new String[0];
  private DatabaseManager favMgr;
  private String currentJobmarket;
  private Map<String,List<String>> mapOfParents;
  
  /** <String jobmarketId, Boolean updateRegistrationNeeded> **/
  private Map<String, Boolean> registrationNeededMap = new HashMap<String, Boolean>();
  
  /** to track and send analytics data to google analytics service **/
  private Tracker tracker;

  /** Sets up crash reporting and the exception parser for analytics **/  
  @Override
  public void onCreate() {
      super.onCreate();
      
      if(ResourceUtils.getCustomizableBoolean(this, "useGoogleAnalytics")){
      }
      
      // Crash reporting is always on, independent of the analytics switch above.
      CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(false).build();
      Crashlytics crashLyticsKit = new Crashlytics.Builder().core(core).build();
      Fabric.with(this, crashLyticsKit, new Answers());
      
      //add unhandled exceptions to analytics logging
      Thread.UncaughtExceptionHandler myHandler = Thread.getDefaultUncaughtExceptionHandler();
      // Only when the default handler is a Google Analytics ExceptionReporter does it get the
      // custom parser; otherwise the handler is left unchanged.
      if (myHandler instanceof ExceptionReporter) {
    	  ExceptionReporter exceptionReporter = (ExceptionReporter) myHandler;
    	  exceptionReporter.setExceptionParser(new AnalyticsExceptionParser());
      }
  }
  
  /**
   * Gets the default {@link Tracker} for this {@link Application}.
   * @return tracker
   */
  public synchronized Tracker getTracker() {
     // Created lazily once; synchronized so concurrent first calls cannot build two trackers.
     if ( tracker == null ) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        tracker = analytics.newTracker(R.xml.global_tracker);
        tracker.enableAdvertisingIdCollection(true);
     }
     return tracker;
  }
  
  // Returns meta, data container for search Object
  public MetaResult getMeta() {
    return meta;
  }
  
  public void setMeta(MetaResult meta,String currentJobmarket) {
	// Only the market must be non-null; a null meta is accepted.
	if (currentJobmarket==null) throw new IllegalArgumentException("null jobmarket given");
    this.meta = meta;
    this.currentJobmarket = currentJobmarket;
  }
  
  // Returns the number of new ads for CURRENT market
  public int getCountOfNewAds() {
	int result = 0;
	// With no meta yet, the app restarts at StartScreen and the count is 0; NEW_TASK is required
	// because this starts from the application context.
	if (meta==null) {
		Log.e("QuateTraApp", "meta is null: redirecting to Startscreen");
		Intent tempIntent = new Intent(getApplicationContext(), StartScreen.class);
		tempIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(tempIntent);
	} else {
		// Sums the new results of all subscribed searches in meta.
		for (MetaResult.SubscribedSearch s:meta.getSubscribedSearches())
			result += s.getNewResults();
	}
  	return result;
  }
  
  public String getCurrentJobmarket() {
	  // Falls back to the last market saved in the start screen prefs, then to the configured
	  // default; neither value is cached here.
	  if (currentJobmarket==null) {
		  Log.w("QuateTraApp", "No current jobmarket yet, trying first last used market and second returning default");
		  SharedPreferences prefs = getSharedPreferences("startscreen_prefs",MODE_PRIVATE);
		  String defaultMarket = ResourceUtils.getCustomizableString(this, "customizing_api_jobmarket_default");
		  return prefs.getString("previousMarket", defaultMarket);
	  } else	return currentJobmarket;
  }
  
  public boolean updateRegistrationNeeded() {
	  String currentMarket = getCurrentJobmarket();
	  Boolean registrationNeeded = registrationNeededMap.get(currentMarket);
	  // A market with no entry yet counts as needing registration.
	  if (registrationNeeded==null) return true; //first time a registration is needed
	  return registrationNeeded;
  }
  
  public void setUpdateRegistrationNeeded(String jobmarketId,boolean updateNeeded) {
	  registrationNeededMap.put(jobmarketId, updateNeeded);
  }
  
  public DatabaseManager getDatabseManager() {
		// Lazily created and recreated after onLowMemory or onTerminate close it.
		if(favMgr == null)	favMgr = new DatabaseManager(this);
		return favMgr;
 }
  
  @Override
	public void onLowMemory() {
		if(favMgr != null){
			favMgr.close();
			favMgr = null;
		}
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		if(favMgr != null){
			favMgr.close();
			favMgr = null;
		}
		super.onTerminate();
	}
	
	//to keep selected categories while changing activities
	public String[] getSelectedCategoryValues() {
		return selectedCategoryValues;
	}

	public void setSelectedCategoryValues(String[] selectedCategoryValues) {
		this.selectedCategoryValues = selectedCategoryValues;
	}

	//to keep parentsMap of categories while changing activities
	public void setParentsMap(Map<String, List<String>> mapOfParents) {
		this.mapOfParents = mapOfParents;
	}

	public Map<String, List<String>> getParentsMap() {
		return this.mapOfParents;
	}
	
	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it does not, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	public boolean checkPlayServices(Activity anActivity) {
	    // Request code 9000 is what the error dialog reports back to the activity.
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, anActivity,9000).show();
	        } else {
	            Log.i("QuateTraApp", "This device is not supported.");
	        }
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If the app version changed since registering, an empty string is returned.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	public String getGCMRegistrationId(Context context, SharedPreferences prefs) {

	    // "push" holds the stored registration ID and "application_version" the version it was
	    // registered under.
	    String registrationId = prefs.getString("push", "");
	    //empty and missing string equal an invalid registrationId
	    if (registrationId.isEmpty()) {
	        Log.i("QuateTraApp", "Registration not found.");
	        return "";
	    }
	    // Check if app was updated; if so, the stored registration ID
	    // is not used.
	    int registeredVersion = prefs.getInt("application_version", Integer.MIN_VALUE);
	    int currentVersion = getAppVersion(context);
	    if (registeredVersion != currentVersion) {
	        Log.i("QuateTraApp", "App version changed.");
	        return "";
	    }
	    return registrationId;
	}
	
	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	public static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
}
