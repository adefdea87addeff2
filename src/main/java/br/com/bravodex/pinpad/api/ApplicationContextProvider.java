/*
 * Saves the application context in onCreate and hands it out statically; getContext() returns null
 * until onCreate has run.
 */
package br.com.bravodex.pinpad.api;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application, registered in AndroidManifest.xml; keeps its context for code that has
 * none of its own.
 */
public class ApplicationContextProvider extends Application {

	private static Context sContext;

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();
	}

	public static Context getContext() {
		return sContext;
	}
}
