package app.listener;

/**
 * Gives the id of the record listed before the one with the given id.
 */
public interface PreviousIdProvider {

	int getPreviousId(int recordId);
}
