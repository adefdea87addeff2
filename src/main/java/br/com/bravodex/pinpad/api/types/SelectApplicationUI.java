/*
 * Shows a single-choice dialog of application labels on the main thread and blocks the calling
 * thread on mHandler's monitor until the user picks an item or cancels. execute locks the screen
 * orientation, posts the dialog, waits, then releases the orientation and returns SEL_APP_UI_OK or
 * SEL_APP_UI_ABORT. getSelectedApplication is read afterwards. execute must run off the main
 * thread, since waiting there would stop the looper from ever showing the dialog.
 */
package br.com.bravodex.pinpad.api.types;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import br.com.bravodex.pinpad.api.bean.ApplicationInfo;

import java.util.List;

public class SelectApplicationUI {
    public static final int SEL_APP_UI_OK = 0;
    public static final int SEL_APP_UI_ABORT = -1;

    private Activity mActivity = null;
	private Handler mHandler = null;
	private List<ApplicationInfo> mAppList = null;
	private CharSequence [] mAppItems = null;
	/**
	 * -1 means nothing chosen; the click listener stores the picked index and the cancel listener
	 * resets it to -1 before waking execute.
	 */
	private int mSelectedIdx = -1;
	private String mTitle = null;

	public SelectApplicationUI(Activity act, String title) {
		mActivity = act;
		mTitle = title;
	}

	public int execute(List<ApplicationInfo> appList) {
		mAppList = appList;
		lockScreenRotation();
		mAppItems = new String[appList.size()];
		for (int i=0; i<appList.size(); i++) {
			mAppItems[i] = mAppList.get(i).getLabelAsString();
		}
		mHandler = new Handler(Looper.getMainLooper()); 

		synchronized (mHandler) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					AlertDialog levelDialog = null;
					// Creating and Building the Dialog 
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle(mTitle);

					builder.setSingleChoiceItems(mAppItems, -1, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							mSelectedIdx = item;
							synchronized (mHandler) {
								mHandler.notify();
							}
							dialog.dismiss();
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							mSelectedIdx = -1;
							synchronized (mHandler) {
								mHandler.notify();
							}
						}
					});
					levelDialog = builder.create();
					levelDialog.show();
				}
			});
		}

		try {
			synchronized (mHandler) {
				mHandler.wait();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		if(mSelectedIdx >= 0 && mSelectedIdx < appList.size()) {
			return SEL_APP_UI_OK;
		} else {
			return SEL_APP_UI_ABORT;
		}
	}
	
	/**
	 * Call only after execute returned SEL_APP_UI_OK; with the index at -1 the list lookup throws.
	 */
	public ApplicationInfo getSelectedApplication() {
		return mAppList.get(mSelectedIdx);
	}

	/**
	 * Orientations other than portrait and landscape leave the requested orientation unchanged.
	 */
	@SuppressWarnings("deprecation")
	private void lockScreenRotation() {
		// Lock the current orientation so the activity is not recreated on rotation
		switch (mActivity.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}
	}	
}
