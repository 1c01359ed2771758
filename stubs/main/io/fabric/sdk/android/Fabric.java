// Stand-in for Fabric's entry point: records the kits it was started with and logs them.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class Fabric {

	public static Fabric with(Context context, Kit... kits) {
		Log.i("Fabric", "started with " + Arrays.toString(kits));
		return new Fabric();
	}
}
