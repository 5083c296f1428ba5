/*
 * Prepares resource storage off the UI thread, then starts the connection back on it:
 * doInBackground sets up Launcher's storage and reloads defaults when needed, and onPostExecute
 * connects to the given host and port or shows the no-internet dialog.
 */
package com.talbevan.uclient;

import android.content.SharedPreferences;
import android.os.AsyncTask;

public class ConnectTask extends AsyncTask<Void, Void, Void> {

	private final String host;
	private final int port;

	public ConnectTask(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	protected Void doInBackground(Void... params) {
		boolean updated = Launcher.getInstance().extractAssets();

		SharedPreferences prefs = Launcher.getInstance().getPreferences(0);
		// Defaults load on first run, or whenever extractAssets reports that it listed old storage
		// directories.
		if (!prefs.getBoolean("EXTRACTED", false) || updated) {
			Launcher.getLoader().loadDefaults();
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("EXTRACTED", true);
			edit.commit();			
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		Launcher launcher = Launcher.getInstance();
		if (launcher.isNetworkAvailable()) {
			launcher.connect(host, port);
		} else {
			launcher.showNoInternetDialog();
		}
	}
}
