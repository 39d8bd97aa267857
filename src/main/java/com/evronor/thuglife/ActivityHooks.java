package com.evronor.thuglife;

import android.app.Activity;

/**
 * Stand-in for the older screens' lifecycle hooks (analytics): each call is accepted and nothing
 * is recorded or sent.
 */
final class ActivityHooks {

	private ActivityHooks() {
	}

	static void onCreate(Activity activity) {
	}

	static void onStart(Activity activity) {
	}

	static void onRestart() {
	}

	static void onResume(Activity activity) {
	}

	static void onPause(Activity activity) {
	}

	static void onStop(Activity activity) {
	}

	static void onDestroy(Activity activity) {
	}

	static void onBackPressed(Activity activity) {
	}
}
