/*
 * A ContentProvider that answers every query with the rows a test added, under columns fixed by
 * each subclass. The uri, projection, selection and sort order are ignored, and inserts, updates
 * and deletes change nothing. The static hold latch lets a test keep every query waiting, so a
 * screen can be caught while its list is still loading.
 */
package cn.dorrario.hangSms;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in content providers for the contacts and the call log: every query answers the rows a
 * test added, the newest first. Register one with Robolectric.setupContentProvider(
 * RowsProvider.Contacts.class, ContactsContract.AUTHORITY) or (RowsProvider.CallLog.class,
 * CallLog.AUTHORITY), then add rows to the instance it returns.
 */
public class RowsProvider extends ContentProvider {
	/**
	 * Column names fixed by the subclass; each row's values line up with them by position.
	 */
	private final String[] columns;
	private final List<Object[]> rows = new ArrayList<Object[]>();
	/** While set, queries wait (10 s at most) until it is counted down: a list still loading. */
	public static volatile CountDownLatch hold;

	protected RowsProvider(String... columns) {
		this.columns = columns;
	}

	/** Adds a row, values in the order of the columns. */
	public void add(Object... row) {
		// Inserting at the front makes the last row added come first in every cursor; a row whose
		// length differs from the columns only fails at the next query, when MatrixCursor rejects
		// it.
		rows.add(0, row);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// Read once, so a test clearing hold during the wait cannot make the null check and the
		// await see different values.
		CountDownLatch h = hold;
		try {
			if (h != null) {
				// The result of the timed wait is ignored: after 10 seconds the query answers
				// anyway.
				h.await(10, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag and still answers with the rows.
			Thread.currentThread().interrupt();
		}
		// A new cursor per query, holding the rows as they are at that moment.
		MatrixCursor cursor = new MatrixCursor(columns);
		for (Object[] row : rows) {
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		// Returns true so the provider counts as started; it needs no setup.
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/** Phone contacts: display_name, number. */
	public static class Contacts extends RowsProvider {
		public Contacts() {
			// data1 is the column the contacts phone table uses for the number.
			super("display_name", "data1");
		}
	}

	/** The call log: _id, number, date, type, new, name (the cached contact name or null). */
	public static class CallLog extends RowsProvider {
		public CallLog() {
			super("_id", "number", "date", "type", "new", "name");
		}
	}
}
