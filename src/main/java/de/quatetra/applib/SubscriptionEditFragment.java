/*
 * Lets the user rename a job search subscription or unsubscribe from it, and also displays a
 * search that is not yet subscribed. onCreate fills label, what and where either from the local
 * database entry for an "id" argument or from the "searchid", "jobarea" and "location" arguments,
 * and onCreateView copies them into the views. Save stores the new label in the database on a
 * background task and leaves the screen at once. Delete unsubscribes on the server, reloads meta
 * data for the current market, removes the local entry and reports to the host activity, which
 * onAttach requires to implement Callbacks.
 */
package de.quatetra.applib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.quatetra.applib.data.API;
import de.quatetra.applib.data.DatabaseManager;
import de.quatetra.applib.data.MetaResult;
import de.quatetra.applib.data.UnSubscriptionResult;
import de.quatetra.applib.utils.ResourceUtils;
import de.quatetra.applib.utils.ViewUtils;

import net.efellows.app.R;

public class SubscriptionEditFragment extends Fragment {

    /**
     * Non-null only when opened with an "id" argument; it decides whether the delete button is
     * visible and which subscription is removed.
     */
    private String mSubscriptionID;
    /**
     * Key used for database lookups and for saving the label.
     */
    private String mSearchID;
    private EditText mTextViewLabel;
    private TextView mTextViewWhat;
    private TextView mTextViewWhere;
    private String mLabel;
    private String mWhat;
    private String mWhere;


    public interface Callbacks {
        void onSubscriptionDeleted();

        void onSubscriptionEditCanceled();
    }

    /**
     * No-op callbacks used until an activity is attached, so calls on mCallbacks need no null
     * check.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {

        @Override
        public void onSubscriptionDeleted() {
        }

        @Override
        public void onSubscriptionEditCanceled() {
        }
    };

    private Callbacks mCallbacks = sDummyCallbacks;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement Callbacks is rejected with an IllegalStateException.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity '" + activity.getClass().getName() +
                                            "' must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set; "id" selects edit mode for an existing subscription, otherwise
        // the values describe a new search.
        if (getArguments().containsKey("id")) {
            mSubscriptionID = getArguments().getString("id");
            // An existing subscription's id doubles as its search id.
            mSearchID = mSubscriptionID;
            DatabaseManager fav = new DatabaseManager(
                                (QuatetraApp)getActivity().getApplication());
            DatabaseManager.SubscribedSearchParam params = fav.getSubscribedSearchParameters(
                                  mSearchID);
            // Without stored parameters the fields stay null and the views show empty text.
            if (params != null) {
                mLabel = params.getLabel();
                mWhat = params.getWhat();
                mWhere = params.getWhere();
            }
        } else {
            mSearchID = getArguments().getString("searchid");
            mWhat = getArguments().getString("jobarea");
            mWhere = getArguments().getString("location");
            // we don' know the label here
            mLabel = ViewUtils.setTitle(mWhat, mWhere, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResourceUtils.getCustomizableLayoutID(getActivity(),
                                         "fragment_subscription_edit"),
                                         container, false);

        // hide delete button, it's only allowed for a already subscribed search (and not
        // for editing a new search)
        Button delete = (Button) rootView.findViewById(R.id.fragment_subscription_edit_delete);
        // INVISIBLE keeps the button's layout space, and its click listener is still attached
        // below.
        if (mSubscriptionID == null) {
            delete.setVisibility(View.INVISIBLE);
        }
        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onDeleteSubscription();
            }
        });

        Button save = (Button) rootView.findViewById(R.id.fragment_subscription_edit_save);
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Activity a = getActivity();
                QuatetraApp app = (QuatetraApp) a.getApplication();
                // The label is read on the UI thread before the task starts, so the background
                // thread does not touch views.
                final DatabaseManager favoritesManager = app.getDatabseManager();

                final String label = mTextViewLabel.getText().toString();
                AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
                    ProgressDialog progress;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        progress = new ProgressDialog(getActivity());
                        progress.setIndeterminate(true);
                        progress.setMessage(getString(R.string.text_subscriptionlist_editing));
                        progress.setCancelable(false);
                        progress.show();
                    }

                    @Override
                    protected String doInBackground(Void... params) {
                        String result = null;

                        // Result convention: null means success, "" means failure; an empty label
                        // counts as failure without touching the database.
                        if (label.length() != 0) {
                            if (favoritesManager.editSubscribedSearch(mSearchID, label)) {
                                result = null;
                            } else {
                                result = "";
                            }
                        } else {
                            result = "";
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // The progress dialog is dismissed and a toast shown only while the
                        // activity exists; an IllegalArgumentException here is caught and ignored.
                        try {
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                progress.dismiss();
                                if (result == null) {
                                    Toast.makeText(getActivity(),
                                        getString(R.string.toast_subscribe_ok, result),
                                        Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getActivity(),
                                        getString(R.string.toast_subscribe_failed),
                                        Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (IllegalArgumentException e) {
                        }
                        super.onPostExecute(result);
                    }
                };

                // onBackPressed runs right after the task starts, so the screen closes while
                // saving; the toast appears only if the activity is still alive when saving ends.
                task.execute((Void) null);

                // return to previous activity
                getActivity().onBackPressed();
            }
        });

        Button cancel = (Button) rootView.findViewById(R.id.fragment_subscription_edit_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mCallbacks.onSubscriptionEditCanceled();
            }
        });

        // the searchTerm (userinput after choosing search offer)
        mTextViewLabel = (EditText) rootView.findViewById(R.id.criterielist_label);
        ViewUtils.setClearButtonModeOnEditText(null, null, null,
            mTextViewLabel, getResources());
        mTextViewLabel.setText(mLabel);

        // the occupatio/jobarea created from Search
        mTextViewWhat = (TextView) rootView.findViewById(R.id.criterielist_what);
        mTextViewWhat.setText(mWhat);

        // the location (Ort) created from Search
        mTextViewWhere = (TextView) rootView.findViewById(R.id.criterielist_where);
        mTextViewWhere.setText(mWhere);

        return rootView;
    }

    private void onDeleteSubscription() {
        final Activity a = getActivity();
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            ProgressDialog progress;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progress = new ProgressDialog(getActivity());
                progress.setIndeterminate(true);
                progress.setMessage(getString(R.string.text_subscriptionlist_unsubscribing));
                progress.setCancelable(false);
                progress.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                String result = null;
                API api = new API();
                UnSubscriptionResult unsubRes = api.unsubscribeFromSearch(getActivity(),
                                                mSubscriptionID);
                // A null or unsuccessful server result is a failure and leaves the local data
                // untouched.
                if (unsubRes != null && unsubRes.isSuccess()) {
                    QuatetraApp app = (QuatetraApp) a.getApplication();
                    DatabaseManager favoritesManager = app.getDatabseManager();

                    // After a successful unsubscribe the meta data for the current market is
                    // fetched again and stored in the application before the local entry is
                    // removed.
                    String market = app.getCurrentJobmarket();
                    MetaResult metaRes = api.getMeta(a, market);
                    app.setMeta(metaRes, market);

                    favoritesManager.removeSubscribedSearch(mSubscriptionID);
                    result = null;
                } else {
                    result = "";
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        progress.dismiss();
                        if (result == null) {
                            Toast.makeText(getActivity(),
                                getString(R.string.toast_unsubscribe_ok, result),
                                Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(),
                                getString(R.string.toast_unsubscribe_failed),
                                Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (IllegalArgumentException e) {

                }

                // The host is notified after success and failure alike, and also when the toast
                // was skipped.
                mCallbacks.onSubscriptionDeleted();
                super.onPostExecute(result);
            }
        };

        task.execute((Void) null);
    }

}
