package app.listener;

import app.entity.RecordEntity;

/**
 * Told by a record detail dialog which record the user deleted.
 */
public interface RecordDeletedListener {

	void onRecordDeleted(RecordEntity record);
}
