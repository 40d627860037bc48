/*
 * Downloads an APK from a given URL on a background thread. Then, on the UI thread, it either
 * opens the system package installer for the saved file or shows an error dialog. It takes its
 * context from the VersionUpdateTask that created it.
 */
package com.pridatra.agatha.tasks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.pridatra.agatha.R;
import com.pridatra.common.webapis.ApiException;
import com.pridatra.common.webapis.ApplicationWebApi;

@SuppressWarnings({"ALL"})
class ApkUpgradeTask extends AsyncTask<Void, Void, Boolean> {
    final VersionUpdateTask controller;
	private final String apkFileName;
	private String downloadUrl;

	public ApkUpgradeTask(VersionUpdateTask controller, Context context, String url) {
		this.controller = controller;
		apkFileName = "iis_upgrade.apk";
		downloadUrl = url;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		ApplicationWebApi client = new ApplicationWebApi(controller.context);
		Boolean success = false;

		try {
			// Any RuntimeException from the download is treated as a failed download.
			success = client.downloadFile(downloadUrl, apkFileName);
		} catch(RuntimeException e) {
			success = false;
		}

		return success;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		handleResult(result);
	}

	protected void handleResult(Boolean result) {
		if (result) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The file path is resolved from the same name passed to downloadFile, so the two must
			// stay in step.
			intent.setDataAndType(Uri.fromFile(controller.context.getFileStreamPath(apkFileName)), "application/vnd.android.package-archive");
			// Needed to start an activity from a context that is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			controller.context.startActivity(intent);
		} else {
			showFailureDialog();
		}
	}

	// The dialog's only button just dismisses it; no retry is offered.
	private void showFailureDialog() {
		new AlertDialog.Builder(controller.context)
				.setTitle(R.string.error)
				.setMessage(R.string.error_update_failure)
				.setNeutralButton(R.string.close, new DismissClickListener(this))
				.show();
	}
}
