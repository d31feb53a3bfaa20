/*
 * Callback interface that hands one String result to its implementer.
 */
package app.ui;

public interface StringCallback {
    void onResult(String s);
}
