/*
 * Abstract ContentProvider base holding a per-thread Boolean flag, null until set.
 */
package com.evronor.thuglife;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> transactionFlag =
			new ThreadLocal<Boolean>();
}
