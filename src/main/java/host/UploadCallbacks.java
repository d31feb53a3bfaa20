package host;

/**
 * What the upload screen tells the activity that hosts it.
 */
public interface UploadCallbacks {

	void onUploadStopped();

	void onUploadComplete();

	void returnToMain();
}
