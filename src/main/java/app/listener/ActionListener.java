package app.listener;

/**
 * Told by a record detail dialog that it has finished its action (closed, saved or deleted),
 * so the screen behind it can refresh.
 */
public interface ActionListener {

	void onAction();
}
