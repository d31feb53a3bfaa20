package app.callback;

/**
 * A listener with nothing to be told yet.
 */
public interface PlaceholderListener {
}
