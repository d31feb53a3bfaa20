package app.ui;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.demo.EntryRepository;
import app.util.DbHelper;

import java.util.Locale;

/**
 * 基础fragment
 */
public class BaseFragment extends Fragment {
	protected EntryRepository dataStore;
	private DbHelper dbHelper;
	private SQLiteDatabase database;
	protected Locale locale;

	private void initDatabase() {
		this.dbHelper = DbHelper.getInstance(this.k());
		this.database = this.dbHelper.getDatabase();
		this.dataStore = new EntryRepository(this.database);
	}

	@Override
	public void F0() {
		super.F0();
		locale = this.F().getConfiguration().locale;
	}

	@Override
	public void i0(Bundle savedInstanceState) {
		super.i0(savedInstanceState);
		this.initDatabase();
	}

}
