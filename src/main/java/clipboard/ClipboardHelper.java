/*
 * Reads and writes plain text on the system clipboard, fetching the ClipboardManager from the
 * given Context on each call.
 */
package clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

public final class ClipboardHelper {

    private static final String TAG = "a";

    private static ClipboardManager getClipboardManager(Context context) {
        return ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE));
    }

    public static CharSequence getPrimaryClipText(Context context) {
        ClipboardManager clipboardManager = getClipboardManager(context);
        ClipData clipData = clipboardManager.getPrimaryClip();
        // The clip is fetched here and again inside hasPrimaryClip; only the first item is read
        // and coerced to text, and null is returned when the clipboard holds nothing.
        return ClipboardHelper.hasPrimaryClip(context) ? clipData.getItemAt(0).coerceToText(context) : null;
    }

    public static boolean hasPrimaryClip(Context context) {
        ClipboardManager clipboardManager = getClipboardManager(context);
        ClipData clipData = clipboardManager.getPrimaryClip();
        // True only for a non-null clip with at least one item.
        return !(clipData == null || clipData.getItemCount() <= 0);
    }

    public static void setPrimaryClipText(CharSequence charSequence, Context context) {
        // A null text is ignored, and the clipboard keeps its content.
        if (charSequence != null) {
            try {
                ClipboardManager clipboardManager = getClipboardManager(context);
                ClipData clipData = ClipData.newPlainText(null, charSequence);
                clipboardManager.setPrimaryClip(clipData);
            } catch (NullPointerException | IllegalStateException e) {
                Log.w(TAG, "Clipboard bug", e);
            }
        }
    }
}
