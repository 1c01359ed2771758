/*
 * Builds signed HTTP GET requests to a remote API, sends them and turns the responses into result
 * objects, keeping per-market registration state in SharedPreferences. Most public request methods
 * follow the same path: pick a market, possibly refresh the device registration through
 * updateRegistrationIfNeeded, collect default and call-specific parameters in a map, append them
 * with an HMAC-SHA1 signature via createSignedURI, then fetch with getResponse and hand the open
 * response body to a result constructor. One lazily created OkHttp client is shared by every call
 * on an instance. Per-market preferences hold the registration id under "reg" and a
 * "pushTokenTransfered" flag, while a common preferences file holds the push token, so a new token
 * forces re-registration in every configured market. Most failures are logged and become null or
 * empty results rather than exceptions.
 */
package de.quatetra.applib.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.quatetra.applib.QuatetraApp;
import de.quatetra.applib.utils.NetworkUtils;
import de.quatetra.applib.utils.ResourceUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * utility class that handles all direct communication with QuateTraAPI instance
 * 
 */
public class API {

  /**
   * Created lazily by getHttpClient on the first request and reused afterwards, so the credentials
   * and timeouts come from whichever Context first reaches it.
   */
  private OkHttpClient client;

  /**
   * Turns a market id into the form used inside resource names by replacing every '-' with '_'.
   * For example, "de-at" becomes "de_at", which is then appended to "customizing_api_secret" and
   * "customizing_api_key".
   */
  private String normalizeMarket(String aMarket) {
    return aMarket.replace('-', '_');
  }

  /**
   * Computes the request signature. The Base64-decoded key drives HMAC-SHA1 over path + "?" + the
   * name=value pairs, sorted by name and joined by '&', with any "signature" entry left out.
   * Values are taken as given, so a value the caller already URL-encoded is signed in its encoded
   * form, the same text addAllParams puts into the URL. The TreeMap copy leaves the caller's map
   * untouched.
   */
  private String signRequest(String aKey, String path, Map<String, String> someParameters)
      throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException, URISyntaxException {

    // A key that is not valid Base64 makes Base64.decode throw IllegalArgumentException, which
    // passes out of createSignedURI to the request method.
    byte[] key = Base64.decode(aKey, Base64.DEFAULT);

    // Sorting makes the signed string independent of the HashMap iteration order that addAllParams
    // uses for the URL itself.
    Map<String, String> sortedParameters = new TreeMap<>(someParameters);
    sortedParameters.remove("signature");

    StringBuilder query = new StringBuilder();
    String delimiter = "";
    for (Map.Entry<String, String> entry : sortedParameters.entrySet()) {
      String parameterName = entry.getKey();
      String parameterValue = entry.getValue();
      query.append(delimiter);
      delimiter = "&";
      query.append(parameterName);
      query.append("=");
      query.append(parameterValue);
    }

    String pathAndQuery = path + "?" + query.toString();

    SecretKeySpec keySpec = new SecretKeySpec(key, "HmacSHA1");
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(keySpec);
    // The 20-byte HMAC encodes to 28 Base64 characters ending in one '=' pad, and without NO_WRAP
    // the encoder also ends the output with a line break. Cutting at the first '=' in
    // createSignedURI drops both.
    return Base64.encodeToString(mac.doFinal(pathAndQuery.getBytes()), Base64.URL_SAFE);
  }

  /**
   * Connects to the API. It registers the application at the API.
   *
   * @throws IncompatibleAPIVersionException
   *           if there is an API version error
   */
  public boolean connect(Activity context, String defaultMarket) throws IncompatibleAPIVersionException {

    // Returns true only when both the version check and the registration step finish without
    // IOException or IllegalArgumentException. The boolean that checkVersion returns is not used
    // here, and IncompatibleAPIVersionException passes straight to the caller.
    boolean hasConnected = false;

    try {
      // Runs before registration, so an incompatible server version ends connect before any
      // register request is sent.
      checkVersion(context);
      updateRegistrationIfNeeded(context, defaultMarket);

      hasConnected = true;
    } catch (IOException e) {
      Log.e("API", "IOException during API-register call '" + e.getMessage() + "'", e);
    } catch (IllegalArgumentException e) {
      Log.e("API", "IllegalArgumentException during API-register call '" + e.getMessage() + "'", e);
    }

    return hasConnected;
  }

  /**
   * Sends a signed /register request only when the app-wide flag says an update is due and a local
   * reason confirms it: no stored "reg" id, a freshly obtained push token, or a stored token not
   * yet marked as transferred for this market. On NEW or UPDATE the returned id is saved as "reg"
   * and the token is marked as transferred. IOExceptions from the request propagate to the caller.
   */
  private void updateRegistrationIfNeeded(Activity context, String marketId) throws IOException {
    boolean updateNeeded = false;
    QuatetraApp app = (QuatetraApp) context.getApplication();
    // Only runs if the application flagged that the registration needs an update.

    if (app.updateRegistrationNeeded()) {

      // Ends with '?' so createSignedURI can append the parameter string directly.
      String fulluri = ResourceUtils.getCustomizableString(context, "customizing_api_baseurl") + "/register?";
      Map<String, String> parameterMap = new HashMap<>();

      parameterMap.put("jw_device_type", "ANDROID");
      SharedPreferences prefs = context.getSharedPreferences("jobwareapi" + marketId, Context.MODE_PRIVATE);
      SharedPreferences common = context.getSharedPreferences("jobwareapicommon", Context.MODE_PRIVATE);

      // Stays null when the market has no stored id, and addDefaultParams then leaves jwUID out of
      // the request.
      String jwUID = null;

      if (prefs.contains("reg")) {
        jwUID = prefs.getString("reg", null); // jwUID may still be null after this.
      } else {
        updateNeeded = true;
      }

      addDefaultParams(context, parameterMap, marketId, jwUID);

      // check if there is a RegistrationTokenProvided by Google Play Services
      String senderid = ResourceUtils.getCustomizableString(context, "customizing_push_senderid");

      // A blank sender id skips push setup entirely, but a token already stored under "push" is
      // still sent further down.
      if (senderid.trim().length() == 0) {
        Log.i("API", "No senderID configured in customizing.xml . Disabling Google Cloud Messaging");
      } else {

        if (app.checkPlayServices(context)) {
          GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

          // An empty id means a new token must be fetched. Every market then has to receive it, so
          // the transferred flag is cleared for all of them before registering.
          if (app.getGCMRegistrationId(context, common).isEmpty()) {
            updateNeeded = true;
            removeTransferedTokenForAllMarkets(context, app);

            try {
              // Performs a network call. On IOException nothing is written, and whatever "push"
              // value the common file already holds, if any, is what gets sent below.
              String regId = gcm.register(senderid);
              int appVersion = QuatetraApp.getAppVersion(context);

              Log.i("API", "Saving regId on app version " + appVersion);

              // The token is kept in the common file rather than the per-market one, so a single
              // token serves all markets; the app version is stored beside it.
              SharedPreferences.Editor editor = common.edit();
              editor.putString("push", regId);
              editor.putInt("application_version", appVersion);
              editor.commit();
            } catch (IOException ex) {
              Log.e("API", "Failed to get gcm registration id: " + ex.getMessage());
            }
          }
        }
      }

      // A token that exists but is not yet confirmed for this market forces the request even when
      // a "reg" id is already stored.
      if (common.contains("push")) {
        parameterMap.put("jw_registration_token", common.getString("push", ""));

        if (!prefs.getBoolean("pushTokenTransfered", false)) {
          updateNeeded = true;
        }
      }

      // Writing the flag before the request marks a market with nothing to do as clean. A request
      // that fails with an exception leaves the flag true, so the next call tries again.
      app.setUpdateRegistrationNeeded(marketId, updateNeeded);

      if (updateNeeded) {

        fulluri = createSignedURI(context, fulluri, parameterMap, "register", marketId);

        Response response = getResponse(context, fulluri);
        RegistrationResult result = new RegistrationResult(response.body(), marketId);

        // Only NEW and UPDATE change stored state. FAILED is only logged, and any other status is
        // ignored; in both cases the flag stays true for a retry.
        if (result.getStatus() == RegistrationResult.Status.NEW || result.getStatus() == RegistrationResult.Status.UPDATE) {

          SharedPreferences.Editor edit = prefs.edit();
          edit.putString("reg", result.getUniqueId());
          edit.putBoolean("pushTokenTransfered", true);

          // Cleared again because the flag was set to true just before the request.
          app.setUpdateRegistrationNeeded(marketId, false);

          edit.commit();
          Log.i("API", "Registration done. ID= " + result.getUniqueId());

        } else if (result.getStatus() == RegistrationResult.Status.FAILED) {
          Log.e("API", "Registration failed!");
        }
      }
    }
  }

  /**
   * Called when a new push token was obtained. It covers each configured market, or only the
   * default market when none are configured: the "pushTokenTransfered" flag is removed and the
   * market is flagged for re-registration, so each market re-sends the token on its next
   * registration check.
   */
  private void removeTransferedTokenForAllMarkets(Activity context, QuatetraApp app) {
    String[] markets = ResourceUtils.getCustomizableStringArray(context, "customizing_api_jobmarkets");
    if (markets == null || markets.length == 0) {
      markets = new String[1];
      markets[0] = ResourceUtils.getCustomizableString(context, "customizing_api_jobmarket_default");
    }

    for (String market : markets) {
      SharedPreferences marketPrefs = context.getSharedPreferences("jobwareapi" + market, Context.MODE_PRIVATE);
      marketPrefs.edit().remove("pushTokenTransfered").commit();

      app.setUpdateRegistrationNeeded(market, true);
    }
  }

  /**
   * Returns fulluri with every parameter appended and a signature parameter last, for example base
   * + "/meta?" + "apiKey=..&timestamp=..&signature=xyz". The signed path is the base path without
   * domain plus "/" + method, not the full URL. If signing fails with one of the caught
   * exceptions, fulluri comes back without any parameters. UnsupportedEncodingException is
   * declared and propagates.
   */
  private String createSignedURI(Context context, String fulluri, Map<String, String> parameterMap, String method, String marketId)
      throws UnsupportedEncodingException {
    try {
      String signature =
          signRequest(ResourceUtils.getCustomizableString(context, "customizing_api_secret" + normalizeMarket(marketId)),
              ResourceUtils.getCustomizableString(context, "customizing_api_baseurl_without_domain") + "/" + method, parameterMap);

      fulluri += addAllParams(parameterMap);

      // Keeps only the text before the first '=', which removes the Base64 pad and the trailing
      // line break; if there is no '=', the whole string is kept.
      int i = signature.indexOf("=");
      if (i == -1) {
        i = signature.length();
      }
      fulluri += "&signature=" + signature.substring(0, i);
    } catch (InvalidKeyException | NoSuchAlgorithmException | URISyntaxException e) {
      Log.e("API", "createSignedURI(): " + e.getMessage());
    }
    return fulluri;
  }

  /**
   * Joins the entries as name=value with '&' in HashMap iteration order, without encoding; callers
   * encode free-text values beforehand. An empty map yields an empty string.
   */
  private String addAllParams(Map<String, String> parameterMap) {
    StringBuilder result = new StringBuilder();

    String delimiter = "";
    for (Map.Entry<String, String> entry : parameterMap.entrySet()) {
      result.append(delimiter).append(entry.getKey()).append("=").append(entry.getValue());

      delimiter = "&";
    }

    return result.toString();
  }

  /**
   * Adds the parameters every request carries: the market id, the per-market API key from
   * resources, the stored registration id when there is one, and the current time in whole
   * seconds. For example, 1234567890123 ms becomes "1234567890".
   */
  private void addDefaultParams(Context context, Map<String, String> parameterMap, String marketId, String jwUID) {
    parameterMap.put("jw_jobmarket", marketId);
    parameterMap.put("apiKey", ResourceUtils.getCustomizableString(context, "customizing_api_key" + normalizeMarket(marketId)));
    if (jwUID != null)
      parameterMap.put("jwUID", jwUID);
    parameterMap.put("timestamp", Long.valueOf(System.currentTimeMillis() / 1000).toString());
  }

  /**
   * Asks the server whether the fixed client version string is supported. INCOMPATIBLE throws
   * IncompatibleAPIVersionException, and COMPATIBLE returns true only when the server reports no
   * current version or the same one. Every other status, including PARAMETER_INVALID and
   * VERSION_UNKNOWN, returns true.
   */
  private boolean checkVersion(Context context) throws IOException, IncompatibleAPIVersionException {
    boolean result = false;

    String fulluri = ResourceUtils.getCustomizableString(context, "customizing_api_baseurl") + "/checkVersion?version="
        + "V_1_1";

    // getResponse already throws IOException for non-2xx answers, so only parsed statuses reach
    // the branches below.
    Response response = getResponse(context, fulluri);
    CheckVersionResult checkResult = new CheckVersionResult(response.body());

    if (checkResult.getStatus() == CheckVersionResult.Status.COMPATIBLE) {
      if (checkResult.getCurrentAPIVersion() == null || checkResult.getCurrentAPIVersion().equals("V_1_1")) {
        Log.i("API", "Version check: compatible with API version on server");
        result = true;
      } else {
        Log.i("API", "Version check: compatible with different API version (" + checkResult.getCurrentAPIVersion() + ") on server");
      }
    } else if (checkResult.getStatus() == CheckVersionResult.Status.INCOMPATIBLE) {
      throw new IncompatibleAPIVersionException();
    } else if (checkResult.getStatus() == CheckVersionResult.Status.PARAMETER_INVALID) {
      result = true;
      Log.e("API", "PARAMETER_INVALID in checkAPIVersion. URL=" + fulluri);
    } else if (checkResult.getStatus() == CheckVersionResult.Status.VERSION_UNKNOWN) {
      result = true;
      Log.e("API", "VERSION_UNKNOWN in checkAPIVersion. URL=" + fulluri);
    } else {
      result = true;
    }

    return result;
  }

  /**
   * Counts the new results of all subscribed searches in the given market.
   */

  public int getNewJobAddsForMarket(Context context, String marketId) {
    // Unlike most request methods, this one takes a plain Context and does not refresh the
    // registration, so it sends whatever "reg" id is stored, or none. Any IOException or
    // RuntimeException, parse errors included, is logged, and the count so far is returned, which
    // is 0 when the request itself fails.
    int result = 0;
    try {
      SharedPreferences prefs = context.getSharedPreferences("jobwareapi" + marketId, Context.MODE_PRIVATE);

      String fulluri = ResourceUtils.getCustomizableString(context, "customizing_api_baseurl") + "/meta?";
      Map<String, String> parameterMap = new HashMap<>();

      addDefaultParams(context, parameterMap, marketId, prefs.getString("reg", null));

      fulluri = createSignedURI(context, fulluri, parameterMap, "meta", marketId);

      Response response = getResponse(context, fulluri);
      MetaResult metaResult = new MetaResult(response.body(), marketId);

      // Sums getNewResults over every subscribed search, so searches with 3 and 5 new results give
      // 8.
      for (MetaResult.SubscribedSearch ssearch : metaResult.getSubscribedSearches()) {
        result += ssearch.getNewResults();
      }
    } catch (IOException | RuntimeException e) {
      Log.e("API", "could not fetch initial METAdata " + e.getMessage(), e);
    }

    return result;
  }

  public MetaResult getMeta(Activity context, String marketId) {

    // Refreshes the registration, fetches /meta for the market and stores a parent map built from
    // it in the application before returning the parsed result. Any IOException or
    // RuntimeException yields null, and a parent map already stored is then left unchanged.
    MetaResult result = null;

    try {

      SharedPreferences prefs = this.getPrefs(context, marketId);

      updateRegistrationIfNeeded(context, marketId);

      String fulluri = ResourceUtils.getCustomizableString(context, "customizing_api_baseurl") + "/meta?";
      Map<String, String> parameterMap = new HashMap<>();

      addDefaultParams(context, parameterMap, marketId, prefs.getString("reg", null));

      fulluri = createSignedURI(context, fulluri, parameterMap, "meta", marketId);

      try {

        Response response = getResponse(context, fulluri);

        result = new MetaResult(response.body(), marketId);

        // Create a map of parents for the metadata and store it in the application
        Map<String, List<String>> mapOfParents = createMapOfParents(result);
        QuatetraApp app = (QuatetraApp) context.getApplication();
        app.setParentsMap(mapOfParents);

      } finally {
        // Runs after every request attempt, whether the fetch succeeded or threw.
        NetworkUtils.createToastWhenOffline(context);
      }

    } catch (IOException | RuntimeException e) {
      Log.e("API", "could not fetch initial METAdata " + e.getMessage(), e);
      result = null;
    }

    return result;
  }

  /**
   * Preprocesses the meta result to add every potential parent for a given category.
   *
   * @param aMetaresult
   *          The metaresult
   * @return Map containing an entry for every category in the result. Key: category id, Value: List of ids for all potential parents.
   */
  private Map<String, List<String>> createMapOfParents(MetaResult aMetaresult) {

    // Flattens the category tree into one list, then walks each node's getParent chain, nearest
    // first, to build its ancestor list. For example, a value V whose parent is W, whose parent is
    // category C, maps to [W, C], while C maps to an empty list. Nodes that share an id keep the
    // list of the last one visited.
    Map<String, List<String>> result = new HashMap<>();

    List<CategoryValueHolder> allCats = new ArrayList<>();

    for (CategoryValueHolder val : aMetaresult.getCategoryValues()) {

      // Every top-level holder is cast to MetaResult.Category; anything else raises
      // ClassCastException, which getMeta catches as a RuntimeException.
      MetaResult.Category cat = (MetaResult.Category) val;

      allCats.add(val);

      for (CategoryValueHolder catVal : cat.getCategoryValues()) {
        // Depth-0 values are added alone; deeper values also bring in all their descendants
        // through getCategoryValuesRecursive.
        if (catVal.getDepth() == 0) {
          allCats.add(catVal);
        } else {
          allCats.add(catVal);
          allCats.addAll(((MetaResult.CategoryValue) catVal).getCategoryValuesRecursive());
        }
      }
    }

    // One list is reused for every node and copied into each map entry before clearing, so entries
    // never share a list.
    List<String> parents = new ArrayList<>();
    for (CategoryValueHolder val : allCats) {
      CategoryValueHolder parent = val.getParent();

      while (parent != null) {
        parents.add(parent.getId());
        parent = parent.getParent();
      }

      result.put(val.getId(), new ArrayList<>(parents));

      parents.clear();
    }

    return result;
  }

  /**
   * Requests the current status of each job in jobIDs.
   *
   * @param context
   *          App context
   * @param jobIDs
   *          List of ids for which the current status is asked
   * @return Result, containing a result for every job id in jobIDs (or <code>null</code>).
   */
  public PingResult getJobStatus(Activity context, String jobMarketID, Collection<String> jobIDs) {

    PingResult result = null;

    try {

      SharedPreferences prefs = this.getPrefs(context, jobMarketID);

      updateRegistrationIfNeeded(context, jobMarketID);

      String fulluri = ResourceUtils.getCustomizableString(context, "customizing_api_baseurl") + "/ping?";
      Map<String, String> parameterMap = new HashMap<>();

      addDefaultParams(context, parameterMap, jobMarketID, prefs.getString("reg", null));

      // The ids are joined with ',' and then URL-encoded as one value, so ["12","34"] is sent as
      // "12%2C34"; an empty collection gives an empty value.
      parameterMap.put("ads", URLEncoder.encode(StringUtils.join(jobIDs, ','), "UTF-8"));

      fulluri = createSignedURI(context, fulluri, parameterMap, "ping", jobMarketID);

      try {

        Response response = getResponse(context, fulluri);

        result = new PingResult(response.body(), jobMarketID);

      } finally {
        NetworkUtils.createToastWhenOffline(context);
      }

    } catch (Resources.NotFoundException | IllegalStateException | IOException e) {
      // Only these exception types are caught and turned into null; other runtime exceptions reach
      // the caller.
      Log.e("API", "could not fetch JobStatus " + e.getMessage(), e);
      result = null;
    }

    return result;
  }

  public AreaLiveSearchResult getAreaSuggestions(Activity context, String typedSoFar) {

    AreaLiveSearchResult result = null;

    try {

      // Uses the application's current market rather than a parameter, both for the request and
      // for labelling the result.
      String marketId = this.getDefaultJobmarket(context);
      SharedPreferences prefs = this.getPrefs(context, marketId);
      updateRegistrationIfNeeded(context, marketId);

      String fulluri = ResourceUtils.getCustomizableString(context, "customizing_api_baseurl") + "/areaLive?";
      Map<String, String> parameterMap = new HashMap<>();

      addDefaultParams(context, parameterMap, marketId, prefs.getString("reg", null));

      parameterMap.put("text", URLEncoder.encode(typedSoFar, "UTF-8"));

      // jw_result_count is sent only when the configured value is positive; zero or a negative
      // value leaves it out.
      long maxResults = ResourceUtils.getCustomizableInt(context, "customizing_mainscreen_maxsuggestions_what");
      if (maxResults > 0)
        parameterMap.put("jw_result_count", Long.valueOf(maxResults).toString());

      fulluri = this.createSignedURI(context, fulluri, parameterMap, "areaLive", marketId);

      try {

        Response response = getResponse(context, fulluri);

        result = new AreaLiveSearchResult(response.body(), this.getDefaultJobmarket(context));

      } finally {
        NetworkUtils.createToastWhenOffline(context);
      }

    } catch (Resources.NotFoundException | IllegalStateException | IOException e) {
      Log.e("API", "could not fetch autosuggest results " + e.getMessage(), e);
      result = null;
    }

    return result;
  }

  public LocationLiveSearchResult getLocationSuggestions(Activity context, String typedSoFar) {

    LocationLiveSearchResult result = null;

    try {
      String marketId = getDefaultJobmarket(context);
      SharedPreferences prefs = getPrefs(context, marketId);

      // Registers only when no "reg" id exists at all, so an already registered market skips the
      // update check that most other request methods run.
      if (!prefs.contains("reg")) {
        updateRegistrationIfNeeded(context, marketId);
      }

      String fulluri = ResourceUtils.getCustomizableString(context, "customizing_api_baseurl") + "/locationLive?";
      Map<String, String> parameterMap = new HashMap<>();

      addDefaultParams(context, parameterMap, marketId, prefs.getString("reg", null));

      parameterMap.put("text", URLEncoder.encode(typedSoFar, "UTF-8"));

      // Reads the same resource key as getAreaSuggestions, so both suggestion lists share one
      // limit.
      long maxResults = ResourceUtils.getCustomizableInt(context, "customizing_mainscreen_maxsuggestions_what");

      if (maxResults > 0)
        parameterMap.put("jw_result_count", Long.valueOf(maxResults).toString());

      fulluri = this.createSignedURI(context, fulluri, parameterMap, "locationLive", marketId);

      try {

        Response response = getResponse(context, fulluri);

        result = new LocationLiveSearchResult(response.body(), this.getDefaultJobmarket(context));

      } finally {
        NetworkUtils.createToastWhenOffline(context);
      }

    } catch (Resources.NotFoundException | IllegalStateException | IOException e) {
      Log.e("API", "could not fetch autosuggest results " + e.getMessage(), e);
      result = null;
    }

    return result;
  }

  public SearchResult getSearchResult(Activity context, String what, String whatID, String where, String whereID, String[] categories) {

    try {

      String marketId = getDefaultJobmarket(context);
      SharedPreferences prefs = getPrefs(context, marketId);

      // A missing current market becomes an IllegalStateException, which the catch below turns
      // into an empty SearchResult.
      if (null == marketId) {
        throw new IllegalStateException("no current jobmarket");
      }

      updateRegistrationIfNeeded(context, marketId);

      String fulluri = ResourceUtils.getCustomizableString(context, "customizing_api_baseurl") + "/result?";
      Map<String, String> parameterMap = new HashMap<>();

      addDefaultParams(context, parameterMap, marketId, prefs.getString("reg", null));

      // Each filter is added only when it is non-null and non-empty, and is URL-encoded before
      // signing, so the signature covers the encoded text.
      if ((null != what) && (what.length() > 0)) {
        parameterMap.put("jw_jobname", URLEncoder.encode(what, "UTF-8"));
      }

      if ((null != whatID) && (whatID.length() > 0)) {
        parameterMap.put("jw_jobname_id", URLEncoder.encode(whatID, "UTF-8"));
      }

      if ((null != whereID) && (whereID.length() > 0)) {
        parameterMap.put("jw_jobort_id", URLEncoder.encode(whereID, "UTF-8"));
      }

      if ((null != where) && (where.length() > 0)) {
        parameterMap.put("jw_jobort", URLEncoder.encode(where, "UTF-8"));
      }

      if ((categories != null) && (categories.length > 0)) {
        parameterMap.put("jw_categories", URLEncoder.encode(StringUtils.join(categories, ','), "UTF-8"));
      }

      fulluri = createSignedURI(context, fulluri, parameterMap, "result", marketId);

      try {

        Response response = getResponse(context, fulluri);

        return new SearchResult(response.body(), marketId, what, where, categories);

      } finally {
        NetworkUtils.createToastWhenOffline(context);
      }
    } catch (Resources.NotFoundException | IOException | IllegalStateException e) {
      Log.e("API", "could not fetch search results " + e.getMessage(), e);
    }

    // Reached only after a caught failure, so this overload returns an empty SearchResult rather
    // than null.
    return new SearchResult();
  }

  public SearchResult getMoreSearchResults(Activity context, SearchResult searchResult) {

    // Start offset of the next page: current page 2 with 20 results per page gives 60. The request
    // is sent as a plain search, not a subscribed one.
    int jw_start_count = (searchResult.getCurrentPage() + 1) * searchResult.getResultsPerPage();

    return getSearchResult(context, searchResult, jw_start_count, false, null);
  }

  public SearchResult getSubscribedSearchResults(Activity context, String searchId, String market, String what, String whatID, String where,
      String whereID, String[] categories, String date) {
    // The first request asks only for new results of the subscribed search, from the given date
    // when there is one. Both searches use the current market; the market argument only selects
    // which metadata is refreshed.
    SearchResult newResults = this.getSearchResult(context, searchId, true, what, where, categories, true, date);

    if (newResults == null) {
      NetworkUtils.createToastOnSearchresultError(context);
      return new SearchResult();
    }

    // The id is set on the result so that the follow-up request can send it as
    // jw_subscribed_search.
    newResults.setSearchID(searchId);

    // The stored metadata is replaced even when getMeta failed and returned null.
    MetaResult result = getMeta(context, market);

    QuatetraApp app = (QuatetraApp) context.getApplication();
    app.setMeta(result, market);

    // The second request reuses the subscribed id with start 0, which leaves jw_start_count out,
    // and sends no jw_fetch_new; the caller gets this result.
    return this.getSearchResult(context, newResults, 0, true, date);
  }

  public SearchResult getSearchResult(Activity context, String searchid, boolean isSubscribedSearchID, String what, String where,
      String[] categories, boolean onlyNew, String date) {

    // Subscribed ids go into jw_subscribed_search with an optional jw_publish_from date, and other
    // ids go into jw_search_id. jw_fetch_new=1 is added only for subscribed ids when onlyNew is
    // set. Any caught failure returns an empty SearchResult.
    SearchResult result;

    try {

      String marketId = this.getDefaultJobmarket(context);
      SharedPreferences prefs = this.getPrefs(context, marketId);

      updateRegistrationIfNeeded(context, this.getDefaultJobmarket(context));

      String fulluri = ResourceUtils.getCustomizableString(context, "customizing_api_baseurl") + "/result?";
      Map<String, String> parameterMap = new HashMap<>();

      addDefaultParams(context, parameterMap, marketId, prefs.getString("reg", null));

      if (isSubscribedSearchID) {
        parameterMap.put("jw_subscribed_search", searchid);
        if (!TextUtils.isEmpty(date)) {
          parameterMap.put("jw_publish_from", URLEncoder.encode(date, "UTF-8"));
        }
      } else {
        parameterMap.put("jw_search_id", searchid);
      }

      if (isSubscribedSearchID && onlyNew) {
        parameterMap.put("jw_fetch_new", "1");
      }

      fulluri = this.createSignedURI(context, fulluri, parameterMap, "result", marketId);

      try {

        Response response = getResponse(context, fulluri);

        result = new SearchResult(response.body(), this.getDefaultJobmarket(context), what, where, categories);

      } finally {
        NetworkUtils.createToastWhenOffline(context);
      }

    } catch (Resources.NotFoundException | IOException | IllegalStateException e) {
      Log.e("API", "could not fetch search results " + e.getMessage(), e);
      result = new SearchResult();
    }

    return result;
  }

  public SearchResult getSearchResult(Activity context, SearchResult previousSearch, int jw_start_count, boolean isSubscribedSearch, String date) {

    // Pages through an earlier result: the search id and the what, where and categories labels
    // come from previousSearch. jw_start_count is sent only when positive, so 0 fetches from the
    // start.
    SearchResult result;

    try {

      String marketId = this.getDefaultJobmarket(context);
      SharedPreferences prefs = this.getPrefs(context, marketId);

      updateRegistrationIfNeeded(context, this.getDefaultJobmarket(context));

      String fulluri = ResourceUtils.getCustomizableString(context, "customizing_api_baseurl") + "/result?";
      Map<String, String> parameterMap = new HashMap<>();

      addDefaultParams(context, parameterMap, marketId, prefs.getString("reg", null));

      if (isSubscribedSearch) {
        parameterMap.put("jw_subscribed_search", previousSearch.getSearchID());
        if (!TextUtils.isEmpty(date)) {
          parameterMap.put("jw_publish_from", URLEncoder.encode(date, "UTF-8"));
        }
      } else {
        parameterMap.put("jw_search_id", previousSearch.getSearchID());
      }

      if (jw_start_count > 0) {
        parameterMap.put("jw_start_count", Integer.valueOf(jw_start_count).toString());
      }

      fulluri = this.createSignedURI(context, fulluri, parameterMap, "result", marketId);

      try {

        Response response = getResponse(context, fulluri);
        result =
            new SearchResult(response.body(),
                this.getDefaultJobmarket(context),
                previousSearch.getWhat(),
                previousSearch.getWhere(),
                previousSearch.getCategories());

        result.setLastPage(previousSearch);

      } finally {
        NetworkUtils.createToastWhenOffline(context);
      }

    } catch (Resources.NotFoundException | IllegalStateException | IOException e) {
      Log.e("API", "could not fetch search results " + e.getMessage(), e);
      result = new SearchResult();
    }

    return result;
  }

  private Response executeRequest(OkHttpClient http, Request.Builder requestBuilder) throws IOException {
    // header() replaces any existing User-Agent while addHeader() appends the accept header.
    // execute() runs the call synchronously on the calling thread.
    requestBuilder.header("User-Agent", "QuateTraLib");
    requestBuilder.addHeader("accept", "application/xml");

    Request request = requestBuilder.build();

    return http.newCall(request).execute();
  }

  private Response getResponse(Context context, String url) throws IOException {
    OkHttpClient http = getHttpClient(context);

    final Request.Builder requestBuilder = new Request.Builder().url(url);

    Response response = executeRequest(http, requestBuilder);

    // Non-2xx responses are closed and turned into IOException, so callers handle HTTP errors the
    // same way as network errors. A successful response is returned with its body still open for
    // the result constructor to read.
    if (!response.isSuccessful()) {
      response.close();
      throw new IOException("Unexpected code: " + response);
    } else {
      return response;
    }
  }

  /**
   * Returns the market currently selected in the application; getSearchResult with free-text
   * filters treats a null value as an error.
   */
  private String getDefaultJobmarket(Activity context) {
    QuatetraApp app = (QuatetraApp) context.getApplication();
    return app.getCurrentJobmarket();
  }

  private OkHttpClient getHttpClient(Context context) {

    // Built once per API instance. The user and password are captured at creation, so later calls
    // ignore the Context they pass.
    if (client == null) {
      final String user = ResourceUtils.getCustomizableString(context, "credentials_api_user");
      final String password = ResourceUtils.getCustomizableString(context, "credentials_api_password");

      client = new OkHttpClient.Builder()
          .connectTimeout(10, TimeUnit.SECONDS)
          .readTimeout(10, TimeUnit.SECONDS)
          .writeTimeout(10, TimeUnit.SECONDS)
          .authenticator(new Authenticator() {
            @Override
            public Request authenticate(Route route, Response response) throws IOException {
              // OkHttp calls this when the server answers 401, and the request is retried with a
              // Basic Authorization header. Because a request is always returned, a retry is
              // always attempted.
              String credentials = Credentials.basic(user, password);
              return response.request().newBuilder().header("Authorization", credentials).build();
            }
          }).build();
    }

    return client;
  }

  public SearchResult getSearchResult(Activity context, List<String> globalJobIDs, String marketId) {

    // Fetches specific jobs by global id. The preferences and parameters use the given market,
    // while the registration refresh runs for the current market. The ids are comma-joined and
    // then URL-encoded, and the result carries no what, where or category labels.
    SearchResult result;

    try {

      SharedPreferences prefs = this.getPrefs(context, marketId);

      updateRegistrationIfNeeded(context, this.getDefaultJobmarket(context));

      String fulluri = ResourceUtils.getCustomizableString(context, "customizing_api_baseurl") + "/result?";
      Map<String, String> parameterMap = new HashMap<>();

      addDefaultParams(context, parameterMap, marketId, prefs.getString("reg", null));

      parameterMap.put("jw_piid_list", URLEncoder.encode(StringUtils.join(globalJobIDs, ','), "UTF-8"));

      fulluri = this.createSignedURI(context, fulluri, parameterMap, "result", marketId);

      try {

        Response response = getResponse(context, fulluri);

        result = new SearchResult(response.body(), marketId, null, null, null);

      } finally {
        NetworkUtils.createToastWhenOffline(context);
      }

    } catch (Resources.NotFoundException | IllegalStateException | IOException e) {
      Log.e("API", "could not fetch search results " + e.getMessage(), e);
      result = new SearchResult();
    }

    return result;

  }

  /**
   * @param context
   *          the application context
   * @param searchID
   *          the id of the search to subscribe to
   * @return object, that contains subscription status
   */

  public SubscriptionResult subscribeToSearch(Activity context, String searchID) {
    // Sends /subscribeSearch for the current market. The search id is parsed as a long and written
    // back out, so "0042" is sent as "42".
    SubscriptionResult result = null;

    try {

      String marketId = this.getDefaultJobmarket(context);
      SharedPreferences prefs = this.getPrefs(context, marketId);
      updateRegistrationIfNeeded(context, marketId);

      String fulluri = ResourceUtils.getCustomizableString(context, "customizing_api_baseurl") + "/subscribeSearch?";
      Map<String, String> parameterMap = new HashMap<>();

      addDefaultParams(context, parameterMap, marketId, prefs.getString("reg", null));

      try {
        parameterMap.put("jw_search_id", Long.valueOf(searchID).toString());
      } catch (NumberFormatException nfe) {
        // A non-numeric id is reported to the analytics tracker only when the "useGoogleAnalytics"
        // flag is set.
        if (ResourceUtils.getCustomizableBoolean(context, "useGoogleAnalytics")) {
          QuatetraApp app = (QuatetraApp) context.getApplication();

          Tracker tracker = app.getTracker();
          tracker.send(new HitBuilders.ExceptionBuilder().set("SubscribeToSearch NFE", ExceptionUtils.getMessage(nfe))
              .build());
        }
        // Returns null before any request is made, so the offline toast in the finally block below
        // is never reached for a bad id.
        return null;
      }

      fulluri = this.createSignedURI(context, fulluri, parameterMap, "subscribeSearch", marketId);

      try {

        Response response = getResponse(context, fulluri);

        result = new SubscriptionResult(response.body(), this.getDefaultJobmarket(context));

      } finally {
        NetworkUtils.createToastWhenOffline(context);
      }

    } catch (Resources.NotFoundException | IllegalStateException | IOException e) {
      Log.e("API", "could not subscribe to search " + e.getMessage(), e);
      result = null;
    }

    return result;
  }

  /**
   * @param context
   *          the application context
   * @param searchID
   *          the id of the search
   * @return object, that contains subscription status
   */
  public UnSubscriptionResult unsubscribeFromSearch(Activity context, String searchID) {
    // Works like subscribeToSearch but against /unsubscribeSearch. The id goes into
    // jw_subscribed_search, and a non-numeric id is only logged and returns null, with no
    // analytics report.
    UnSubscriptionResult result = null;

    try {

      String marketId = this.getDefaultJobmarket(context);
      SharedPreferences prefs = this.getPrefs(context, marketId);
      updateRegistrationIfNeeded(context, marketId);

      String fulluri = ResourceUtils.getCustomizableString(context, "customizing_api_baseurl") + "/unsubscribeSearch?";
      Map<String, String> parameterMap = new HashMap<>();

      addDefaultParams(context, parameterMap, marketId, prefs.getString("reg", null));

      // A non-numeric id throws NumberFormatException here; the catch below returns null for it.
      parameterMap.put("jw_subscribed_search", Long.valueOf(searchID).toString());

      fulluri = this.createSignedURI(context, fulluri, parameterMap, "unsubscribeSearch", marketId);

      try {

        Response response = getResponse(context, fulluri);

        result = new UnSubscriptionResult(response.body(), this.getDefaultJobmarket(context));

      } finally {
        NetworkUtils.createToastWhenOffline(context);
      }

    } catch (Resources.NotFoundException | IllegalStateException | NumberFormatException | IOException e) {
      Log.e("API", "could not unsubscribe from search " + e.getMessage(), e);
      result = null;
    }

    return result;
  }

  /**
   * Opens the per-market preferences file that holds "reg" and "pushTokenTransfered".
   * updateRegistrationIfNeeded and removeTransferedTokenForAllMarkets build the same file name
   * inline, so all three must stay in step.
   */
  private SharedPreferences getPrefs(Activity context, String marketId) {
    return context.getSharedPreferences("jobwareapi" + marketId, Context.MODE_PRIVATE);
  }

}
