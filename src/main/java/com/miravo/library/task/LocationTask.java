/*
 * Turns a latitude and longitude into a short place name off the main thread and hands it to the
 * listener on the main thread. It asks the Geocoder for at most one address and builds the name
 * from that address's town and region. It never retries, and every failure simply yields null.
 */
package com.miravo.library.task;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.miravo.library.Iadapter.ILocationModelResolveLocationCallback;
import com.miravo.library.LocalModel;
import com.miravo.library.utility.General;

import java.util.List;

/*
 * The LocationTask resolves coordinates to the name of a place, e.g. "Denver, Colorado", with the
 * platform's Geocoder; the platform server offers no such request. The name is passed to the
 * listener via onResolveLocation(...), or null when no place was found.
 */
public class LocationTask extends AsyncTask<String, Object, String> {

	// The Location Model Listener, if any, that listens for the Task completion
	protected ILocationModelResolveLocationCallback mLocationListener = null;

	public LocationTask(ILocationModelResolveLocationCallback listener) {
		mLocationListener = listener;
	}

	/**
	 * strings[0] = latitude
	 * strings[1] = longitude
	 */
	@Override
	protected String doInBackground(String... params) {
		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		String location = null;
		try {
			// Unparsable coordinates throw NumberFormatException, which the catch below turns into
			// a null result.
			List<Address> addresses = new Geocoder(LocalModel.getContext()).getFromLocation(Double.parseDouble(params[0]), Double.parseDouble(params[1]), 1);
			if (addresses != null && !addresses.isEmpty()) {
				// "Denver" and "Colorado" give "Denver, Colorado"; with no town the region stands
				// alone, and with neither, whatever getAdminArea returns is passed on.
				Address address = addresses.get(0);
				// The town comes first, then its region; either may be missing.
				location = TextUtils.isEmpty(address.getLocality()) ? address.getAdminArea() :
						TextUtils.isEmpty(address.getAdminArea()) ? address.getLocality() :
						String.format("%s, %s", address.getLocality(), address.getAdminArea());
			}
		} catch (Exception ex) {
			try {
				// Failures are only logged, because this task extends AsyncTask directly and has
				// no publish-and-retry path.
				General.Log.w(ex.getMessage());
			} catch (Exception e) {
			}
		}
		return location;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		try {
			General.Log.v();
		} catch (Exception ex) {
		}

		if (mLocationListener != null) mLocationListener.onResolveLocation(result);
	}
}
