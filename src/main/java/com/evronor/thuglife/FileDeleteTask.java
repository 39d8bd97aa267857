/*
 * Deletes each given path on a background thread and hands one combined result to the callback on
 * the main thread.
 */
package com.evronor.thuglife;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports whether they are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// With no paths the loop never runs and the result stays true.
		boolean result = true;
		for (String path : paths) {
			File file = new File(path);
			// A file already gone counts as deleted; &= still tries every path, but one failure
			// makes the result false.
			result &= file.delete() || !file.exists();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onResult(result);
	}
}
