/*
 * Static helpers for Android screens: measuring text drawn with a Paint, turning dimension units
 * into pixels, reading the screen size, showing or hiding the soft keyboard, sharing a captured
 * view as an image, and building dialogs. The methods keep no state between calls, so each takes
 * the Context, Activity, Paint or FragmentManager it needs from the caller. The dialog builders
 * show the dialog before returning, and pass button clicks to the caller's listener only when one
 * is given.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrobex.tdlink.hm.R;
import app.listener.ConfirmClickListener;

import java.util.HashMap;

public class UiUtils {

	public static float getTextHeight(Paint textPaint) {
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		// Ascent is negative and descent positive, so this gives the ascent's size minus the
		// descent: ascent -28 and descent 7 give abs(-21) = 21.
		return Math.abs(fm.ascent + fm.descent);
	}

	public static float getTextWidth(String text, Paint textPaint) {
		return textPaint.measureText(text);
	}

	public static float toPixels(Context context, float dip, int type) {
		// The type is a TypedValue unit such as COMPLEX_UNIT_DIP, and the value is scaled by the
		// display metrics for that unit; 25 dip at density 2.0 gives 50 px.
		return TypedValue.applyDimension(type, dip, context.getResources().getDisplayMetrics());
	}

	public static void dismissDialogFragment(androidx.fragment.app.FragmentManager ft, String tag) {
		androidx.fragment.app.DialogFragment cf = (androidx.fragment.app.DialogFragment) ft.findFragmentByTag(tag);
		if (cf != null) {
			// Allowing state loss keeps the dismiss from throwing after the activity has saved its
			// state.
			cf.dismissAllowingStateLoss();
			// Runs the removal now rather than later, so a following lookup by the same tag no
			// longer finds the dialog.
			ft.executePendingTransactions();
		}
	}

	@SuppressLint("NewApi")
	public static HashMap<String, Integer> getScreenSize(Context context) {
		HashMap<String, Integer> screenSize = new HashMap<String, Integer>();
		Point size = new Point();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int sdkVersion = android.os.Build.VERSION.SDK_INT;
		int screenWidth;
		int screenHeight;
		Display display = windowManager.getDefaultDisplay();

		// Display.getSize needs API 13; older versions fall back to getWidth and getHeight.
		if (sdkVersion >= 13) {
			display.getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		} else {
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}

		// Callers read the result by these two exact keys.
		screenSize.put("SCREEN_HEIGHT", screenHeight);
		screenSize.put("SCREEN_WIDTH", screenWidth);

		return screenSize;
	}


	public static int getTwentyFiveDpInPx(Context context){
		// The value is rounded to a whole pixel; at density 1.5, 25 dp is 37.5 and becomes 38.
		return Math.round(UiUtils.toPixels(context, 25, TypedValue.COMPLEX_UNIT_DIP));
	}

	/**
	 * Shows or hides the soft keyboard for the given view
	 * @param context - Context
	 * @param v - View
	 * @param visibility - View visibility constant: VISIBLE shows the keyboard, INVISIBLE or GONE hides it
	 */
	public static void toggleKeyboard(Context context, View v, int visibility){
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Any other visibility value matches no case and does nothing.
		switch (visibility){
		case View.INVISIBLE:
		case View.GONE:
			imm.hideSoftInputFromWindow(v.getWindowToken() , 0);
			break;
		case View.VISIBLE:
			imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
			break;
		}
	}

	
	public static void toggleEditTextKeyboard(Context context, EditText v, int visibility){
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

		switch (visibility){
		case View.INVISIBLE:
		case View.GONE:
			imm.hideSoftInputFromWindow(v.getWindowToken() , 0);
			break;
		case View.VISIBLE:
			imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
			break;
		}
	}

	
	public static boolean saveViewAsImage(Context  context, View view, String section){
		Bitmap bitmap = ExportUtils.captureView(view);
		boolean result = ExportUtils.shareChartImage(context, bitmap, section);
		// The bitmap is recycled as soon as sharing returns, so it cannot be used after this call.
		bitmap.recycle();
		return result;
	}



	public static void showConfirmDialog(Context context, int title, int message, boolean cancelable, final DialogInterface.OnClickListener event){

		// The message arrives as a string resource id and is resolved to text here.
		UiUtils.showAlertDialog(context, title, context.getString(message), cancelable, event);
	}

	/**
	 * To show an alert box with a single positive button,
	 * forwarding the click to the given listener if there is one
	 */
	public static void showAlertDialog(Context context, int title, String message, boolean cancelable, final DialogInterface.OnClickListener event){
		AlertDialog.Builder  innerAlertDialog = new AlertDialog.Builder (context);
		// Only a positive button is added; with a null listener a click just closes the dialog.
		innerAlertDialog.setTitle(title).setMessage(message).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(event != null){
					event.onClick(dialog, which);
				}
			}
		});
		innerAlertDialog.setCancelable(cancelable).show();
	}


	public static Dialog showCustomConfirmDialog(Activity activity, boolean cancelable, String message, CharSequence content, ConfirmClickListener  confirmClickListener){
		final Dialog confirmDialog = new Dialog(activity, R.style.CustomDialog);
		confirmDialog.setContentView(R.layout.confirm_dialog2);
		// A transparent window background drops the default dialog frame, so only the layout's own
		// drawing shows.
		confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		confirmDialog.setCancelable(cancelable);
		TextView tvContent = (TextView) confirmDialog.findViewById(R.id.tv_content);
		Button btnConfirm = (Button)confirmDialog.findViewById(R.id.btn_confirm);

		tvContent.setText(content);
		confirmDialog.show();
		if(confirmClickListener!=null){
			btnConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(confirmClickListener!=null){
						confirmClickListener.onConfirm(confirmDialog, v);
					}
				}
			});
		}else{
			// Without a listener the confirm button is hidden but keeps its space in the layout.
			btnConfirm.setVisibility(View.INVISIBLE);
		}

		return confirmDialog;
	}

	public static Dialog showSaveAndLeaveDialog(Activity activity, final View.OnClickListener listener){
		final Dialog saveAndLeaveDialog = new Dialog(activity,R.style.Theme_FullScreenDialog);
		saveAndLeaveDialog.setContentView(R.layout.saveandleave_dialog);

		saveAndLeaveDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The dialog cannot be cancelled by back press or an outside tap, so one of the three
		// buttons must be used.
		saveAndLeaveDialog.setCancelable(false);

		// The wrapper does not dismiss the dialog, so the caller's listener must close it through
		// the returned Dialog; it can tell the buttons apart by v.getId().
		View.OnClickListener myListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener != null){
					listener.onClick(v);
				}
			}
		};
		Button btnYes = (Button)saveAndLeaveDialog.findViewById(R.id.btn_yes);
		Button btnNo = (Button)saveAndLeaveDialog.findViewById(R.id.btn_no);
		Button btnCancel = (Button)saveAndLeaveDialog.findViewById(R.id.btn_cancel);
		btnYes.setOnClickListener(myListener);
		btnNo.setOnClickListener(myListener);
		btnCancel.setOnClickListener(myListener);
		saveAndLeaveDialog.show();

		return saveAndLeaveDialog;
	}

}
