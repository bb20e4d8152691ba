/*
 * Runs in the background to turn scanned QR text into out-of-band data and process it. Callers
 * configure it through the chained setters (content, request processor, params, listener) before
 * it runs. doInBackground parses and processes the data, reports the outcome to the completion
 * listener, and always finishes the proxied activity.
 */
package com.dorrotro.android.client.oobsdk;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.dorrotro.android.client.appsdk.AppSDKException;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.utils.ActivityProxy;
import com.dorrotro.android.client.utils.BaseTask;
import com.dorrotro.android.client.utils.Logger;

import java.util.HashMap;

class ProcessQRTask extends BaseTask<ActivityProxy> {
	private static final String TAG = "ProcessQRTask";

	private String qrContent;
	private HashMap<String, String> params;
	private OOBRequestProcessor requestProcessor;
	private OobReceiver.ICompletionListener completionListener;

	ProcessQRTask setParams(HashMap<String, String> params) {
		this.params = params;
		return this;
	}

	@WorkerThread
	@Override
	protected void doInBackground(ActivityProxy... params) {
		Logger.i(ProcessQRTask.class.getSimpleName(), "doInBackground()");

		ActivityProxy ap = params[0];
		// Pre-filled so that a failure during parsing still reports an object, carrying whatever
		// refID and operation an empty OobData holds.
		OOBRequestProcessor.OobData oobData = new OOBRequestProcessor.OobData();

		try {
			oobData = requestProcessor.parseOobData(qrContent);
			requestProcessor.processOobData(ap, oobData, this.params);
			processResult(ap, oobData, ResultType.SUCCESS);
		} catch (AppSDKException e) {
			Logger.e(TAG, "OOB proccess failed", e);
			processResult(ap, oobData, e.getResultType());
		} finally {
			// Runs on success, on AppSDKException and on any other exception, so the activity is
			// closed in every case.
			ap.finish();
		}
	}

	protected void processResult(@NonNull ActivityProxy ap, OOBRequestProcessor.OobData oobData, final ResultType resultType) {
		// Report the result
		Logger.i(TAG, "refID: " + oobData.refID);
		// Read once into a local, so the null check and the call use the same listener.
		OobReceiver.ICompletionListener completionListener = this.completionListener;
		if (completionListener != null) {
			completionListener.onComplete(ap, resultType, oobData.refID, oobData.operation);
		} else {
			Logger.w(TAG, "OobSDKListener is not initialized");
		}
	}

	ProcessQRTask setCompletionListener(OobReceiver.ICompletionListener completionListener) {
		this.completionListener = completionListener;
		return this;
	}

	ProcessQRTask setQrContent(String qrContent) {
		this.qrContent = qrContent;
		return this;
	}

	ProcessQRTask setRequestProcessor(OOBRequestProcessor rp) {
		this.requestProcessor = rp;
		return this;
	}
}
