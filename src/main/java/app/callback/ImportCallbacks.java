package app.callback;

import app.transport.MeterBluetoothConnection;

/**
 * What the import screen asks of the activity that hosts it.
 */
public interface ImportCallbacks {

	void releaseScreenLock();

	MeterBluetoothConnection getMeter();

	void markImportDone();

	void returnToMain();
}
