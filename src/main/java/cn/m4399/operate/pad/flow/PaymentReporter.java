/*
 * Sends a POST with the uid, game package and a 6-second duration to the report URL every 6
 * seconds, after a first 6-second delay, on its own single-thread scheduler. Callers set the URL
 * and uid first, then call startReporting. Each round checks shouldStopReporting and skips itself
 * instead of ending the schedule.
 */
package cn.m4399.operate.pad.flow;

import android.app.KeyguardManager;
import android.content.Context;
import android.text.TextUtils;

import cn.m4399.operate.AppCheck;
import cn.m4399.operate.support.network.ApiRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Report paid games information.
 */
class PaymentReporter {
	private static final int REPORT_INTERVAL_SECONDS = 6;
	private String uid;
	private String reportUrl;

	private boolean shouldStopReporting(Context context) {
		boolean locked = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE))
				.inKeyguardRestrictedInputMode();

		// && binds tighter than ||, so a round is skipped when offline, when the screen is locked
		// and uid is empty, or when the URL is empty.
		return !AppCheck.isNetworkAvailable() // No network
				|| locked && TextUtils.isEmpty(uid)// Locked screen and without uid
				|| TextUtils.isEmpty(reportUrl);
	}

	public void startReporting(final Context context) {
		if (TextUtils.isEmpty(reportUrl)) {
			return;
		}

		// Each call creates a new scheduler. The blocking executeSync runs on its one thread, and
		// fixed-rate runs never overlap, so a slow request delays later rounds.
		ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

		// Report periodically; a round is skipped while offline, or locked without a uid.
		executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				if (shouldStopReporting(context)) {
					return;
				}

				Map<String, String> data = new HashMap<>();
				data.put("uid", uid);
				// The duration sent equals the schedule period, so each post accounts for one
				// interval.
				data.put("duration", String.valueOf(REPORT_INTERVAL_SECONDS));
				data.put("packag", GameFlowHelper.gamePackage);

				if (!TextUtils.isEmpty(reportUrl)) {
					ApiRequest.post()
							.setUrl(reportUrl)
							.addBodyParams(data)
							.executeSync();
				}
			}
		}, REPORT_INTERVAL_SECONDS, REPORT_INTERVAL_SECONDS, TimeUnit.SECONDS);
	}

	void setReportUrl(String url) {
		this.reportUrl = url;
	}

	void setUid(String uid) {
		this.uid = uid;
	}
}
