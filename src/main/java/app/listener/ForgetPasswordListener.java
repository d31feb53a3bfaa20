package app.listener;

/**
 * Told what the user did in the forgot-password dialog.
 */
public interface ForgetPasswordListener {

	void onCancel();

	void onSubmit(String username, String email);
}
