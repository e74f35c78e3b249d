/*
 * Abstract ContentProvider base holding a per-thread transaction flag, one Boolean value for each
 * calling thread.
 */
package com.mivorio.dev665279.app990113;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
