/*
 * Base dialog fragment that, when created, builds an EntryRepository for subclasses over the
 * database from the DbHelper instance, and records the configuration locale each time it starts.
 */
package app.ui;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.demo.EntryRepository;
import app.util.DbHelper;

import java.util.Locale;

/**
 * 基础fragment
 */
public class BaseFragment extends DialogFragment {
	protected EntryRepository dataStore;
	private DbHelper dbHelper;
	private SQLiteDatabase database;
	protected Locale locale;

	/**
	 * Subclasses read dataStore only after this runs; onCreate calls it right after the superclass
	 * call, so it is set before any later lifecycle step.
	 */
	private void initDatabase() {
		this.dbHelper = DbHelper.getInstance(this.getActivity());
		this.database = this.dbHelper.getDatabase();
		this.dataStore = new EntryRepository(this.database);
	}

	@Override
	public void onStart() {
		super.onStart();
		locale = this.getResources().getConfiguration().locale;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.initDatabase();
	}

}
