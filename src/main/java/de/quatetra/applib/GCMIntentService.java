/*
 * Handles an incoming push intent by first asking the API how many new job ads each configured
 * market has, and only when the total is above zero and the intent is a regular GCM message,
 * posting a notification that opens the start screen with those counts attached. The market query
 * runs before the message type is checked, so it happens for every intent delivered here. An empty
 * market list falls back to the single default market. The wake lock held by GCMBroadcastReceiver
 * is released at the end of each normal return.
 */
package de.quatetra.applib;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.quatetra.applib.data.API;
import de.quatetra.applib.utils.ResourceUtils;

import net.efellows.app.R;

public class GCMIntentService extends IntentService {

	public GCMIntentService() {
		super("GCMIntentService");
		Log.d("GCMIntentService", "GCMIntentService created");
	}

	@SuppressLint("InlinedApi")
	@Override
	protected void onHandleIntent(Intent anIntent) {
		Log.d("GCMIntentService","onHandleIntent called");
		// Queried synchronously; IntentService runs this on its worker thread, so the network
		// calls inside do not block the UI.
		NewJobAdds newAdds = checkMetaForNewJobAdds();
		if (newAdds.getTotalCount() > 0) {
			Log.i("GCMIntentService","push message received");
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			String messageType = gcm.getMessageType(anIntent);
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				Intent intent = new Intent(this, StartScreen.class);
				// The whole NewJobAdds object travels as an extra, so it has to match one of
				// putExtra's Serializable or Parcelable overloads.
				intent.putExtra("newAddsCount",newAdds);
				intent.putExtra("nextscreen", 2);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

					// CLEAR_TASK only exists from API 11 and only works together with NEW_TASK, so
					// the start screen becomes the sole activity of a fresh task.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}
				// a fresh pending intent each time, so the start screen gets the new counts
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
						intent, PendingIntent.FLAG_CANCEL_CURRENT);
				Notification notification = new NotificationCompat.Builder(this)
						.setContentTitle(ResourceUtils.getCustomizableString(this, "title_push_notify"))
						.setContentText(newAdds.getTotalCount()>1?ResourceUtils.getCustomizableString(this, "text_push_notify_many", newAdds.getTotalCount()):ResourceUtils.getCustomizableString(this, "text_push_notify_one"))
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentIntent(pendingIntent).setAutoCancel(true)
						.build();
				NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// A fixed id of 1 means each new push replaces the previous notification instead
				// of stacking another one.
				mgr.notify(1, notification);

			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GCMBroadcastReceiver.completeWakefulIntent(anIntent);
	}

	private NewJobAdds checkMetaForNewJobAdds() {
		NewJobAdds result = new NewJobAdds();

		API api = new API();
		String[] markets = ResourceUtils.getCustomizableStringArray(getApplicationContext(), "customizing_api_jobmarkets");
        // An empty customized array yields one market from the default string, so the loop below
        // always runs at least once.
        if (markets.length == 0) { markets = new String[] {ResourceUtils.getCustomizableString(this.getApplicationContext(), "customizing_api_jobmarket_default")};}
		for (String aMarket : markets) {
			int count = api.getNewJobAddsForMarket(getApplicationContext(),
					aMarket);
			// Each market's count is recorded separately; getTotalCount sums them, e.g. counts 2
			// and 3 give 5 and the "many" text.
			result.addToMap(aMarket, count);
			Log.d("GCMIntentService","Anzahl für market: "+aMarket+": "+count);
		}
		Log.d("GCMIntentService", "Total Count: "+result.getTotalCount());
		return result;
	}
}
