/*
 * Looks up string, string-array, integer, layout and bool resources by name at run time in the
 * context's own package, so a resource can be supplied or left out per build. Each lookup throws
 * IllegalArgumentException for a null context. When getIdentifier finds nothing it returns 0; the
 * method then logs an error and returns a default instead of throwing.
 */
package de.quatetra.applib.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

public class ResourceUtils {

	public static String getCustomizableString(final Context c, final String resName, final Object... formatArgs) {

		if (c == null) {
			throw new IllegalArgumentException("null context given");
		}

		final Resources resources = c.getResources();
		// getIdentifier returns 0 when no resource of that name and type exists.
		final int resId = resources.getIdentifier(resName, "string", c.getPackageName());

		if (resId == 0) {
			Log.e("ResourceUtils", "Missing string resource '" + resName + "'. Returning empty string");
			return "";
		} else {
			// Without arguments the plain getString is used, so the text is not passed through
			// formatting and a literal "%" in it cannot break it.
			return formatArgs.length == 0 ? resources.getString(resId) : resources.getString(resId, formatArgs);
		}
	} // getCustomizableString(Context, String)

	public static String[] getCustomizableStringArray(final Context c, final String resName) {

		if (c == null) {
			throw new IllegalArgumentException("null context given");
		}

		final Resources resources = c.getResources();
		final int resId = resources.getIdentifier(resName, "array", c.getPackageName());

		if (resId == 0) {
			Log.e("ResourceUtils", "Missing string resource '" + resName + "'. Returning empty array");
			return new String[0];
		} else {
			return resources.getStringArray(resId);
		}
	} // getCustomizableStringArray(Context, String)

	/**
	 * Widens the int from getInteger to long; a missing resource yields 0.
	 */
	public static long getCustomizableInt(final Context c, final String resName) {

		if (c == null) {
			throw new IllegalArgumentException("null context given");
		}

		final Resources resources = c.getResources();
		final int resId = resources.getIdentifier(resName, "integer", c.getPackageName());

		if (resId == 0) {
			Log.e("ResourceUtils", "Missing string resource '" + resName + "'. Returning 0 integer");
			return 0;
		} else {
			return resources.getInteger(resId);
		}
	} // getCustomizableInt(Context, String)

	/**
	 * The id is returned even when it is 0, so callers must check for 0 before inflating the
	 * layout.
	 */
	public static int getCustomizableLayoutID(final Context c, final String resName) {

		if (c == null) {
			throw new IllegalArgumentException("null context given");
		}

		final Resources resources = c.getResources();
		final int resId = resources.getIdentifier(resName, "layout", c.getPackageName());

		if (resId == 0) {
			Log.e("ResourceUtils", "Missing layout resource '" + resName + "'. Returning 0 integer");
		}
		return resId;
	} // getCustomizableLayoutID(Context c, String resName)
	
	   public static boolean getCustomizableBoolean(final Context c, final String resName) {

	        if (c == null) {
	            throw new IllegalArgumentException("null context given");
	        }

	        final Resources resources = c.getResources();
	        final int resId = resources.getIdentifier(resName, "bool", c.getPackageName());

	        if (resId == 0) {
	            Log.e("ResourceUtils", "Missing string resource '" + resName + "'. Returning false");
	            return false;
	        } else {
	            return resources.getBoolean(resId);
	        }
	    } // getCustomizableBoolean(Context, String)
}
