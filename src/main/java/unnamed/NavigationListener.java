/*
 * Callbacks through which a load reports cancel, alerts, received data, progress and errors.
 */
package unnamed;

public interface NavigationListener {
	void onCancel();

	void showAlert(String title, String message, boolean modal, int timeout);

	void onData(HttpRequest data);

	void onProgress(int percent);

	void onError(String message);
}
