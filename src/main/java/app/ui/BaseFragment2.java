/*
 * Base fragment for FAQ screens: on each start it clears the error flag, reads the device locale
 * and decides whether fallback content is needed because the network is down or a load failed.
 * FaqLoadTask shows a non-cancelable progress dialog, then in the background probes each candidate
 * URL with an HTTP GET. It streams the first URL that does not answer 404 into a byte buffer and
 * records it in lastUrl. Its failures set the shared hasError flag that needsFallback reads.
 * showAlertDialog's confirm action and goBack both pop the parent fragment's child back stack, so
 * subclasses must be hosted as child fragments of another fragment.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.content.update.DownloadTask;
import app.util.NetworkUtils;
import app.util.UiUtils;

import com.cyrobex.tdlink.hm.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;

public class BaseFragment2 extends Fragment {

	/**
	 * Cleared in onStart and at the start of every FaqLoadTask run, set when a download throws;
	 * needsFallback combines it with network availability.
	 */
	protected boolean hasError;
	protected Locale locale;
	protected String language;
	/**
	 * Computed once in onStart, so a FaqLoadTask failure later in the same start is not reflected
	 * here until needsFallback is called again.
	 */
	protected boolean useFallback;

	protected void dismissAlertDialog() {
		// Uses the same tag that showAlertDialog shows under, so it finds that dialog in the child
		// fragment manager.
		UiUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
	}

	/**
	 * Chinese locales keep their region and lose only the script marker, so zh_TW_#Hant gives
	 * zh_TW and zh_CN_#Hans gives zh_CN, while fr_FR gives just fr; a null locale gives the US
	 * language, en.
	 */
	protected String languageCode(Locale locale) {
		String lang = Locale.US.getLanguage();
		if (locale != null) {
			if (locale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
				lang = locale.toString().replace("_#Hant", "").replace("_#Hans", "");
			} else {
				lang = locale.getLanguage();
			}
		}
		return lang;
	}

	@Override
	public void onStart() {
		super.onStart();
		hasError = false;
		locale = getResources().getConfiguration().locale;
		// language restarts as the US code on every start; FaqLoadTask also resets it to that code
		// whenever a candidate URL answers 404.
		language = Locale.US.getLanguage();
		// Evaluated after hasError is cleared, so at this point it reflects only network
		// availability.
		useFallback = needsFallback();
	}

	public boolean needsFallback() {
		return !NetworkUtils.isNetworkAvailable(getActivity()) || hasError;
	}

	protected void showAlertDialog() {
		AlertDialogFragment dialog = AlertDialogFragment.newInstance();
		dialog.setOnConfirmListener(new AlertDialogFragment.OnConfirmListener() {
			@Override
			public void onConfirm(Dialog alertDialog) {
				// Confirming leaves this whole screen by popping the parent's back stack, not just
				// the dialog.
				getParentFragment().getChildFragmentManager().popBackStack();
			}
		});
		dialog.show(getChildFragmentManager(), "FRAGMENT_ALERT_DIALOG");
	}

	/**
	 * Each execute parameter is a candidate URL tried in order. The result is null when cancelled
	 * before a stream opens, when no URL is given, when every URL answers 404, or when an IO or
	 * URI error occurs.
	 */
	protected class FaqLoadTask extends AsyncTask<URL, Integer, ByteArrayBuffer> {

		/**
		 * The rewritten URL that actually served the content; stays null when no candidate
		 * succeeded.
		 */
		protected URL lastUrl;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProcessDialogFragment.newInstance().show(getChildFragmentManager(), "FRAGMENT_PROCESS_DIALOG");
		}

		@Override
		protected ByteArrayBuffer doInBackground(URL... params) {
			ByteArrayBuffer baf = null;
			BufferedInputStream bis = null;
			try {
				hasError = false;
				if (isCancelled()) {
					return null;
				}

				// take the first URL that does not answer 404
				for (URL url : params) {
					// Each candidate passes through DownloadTask.serverUrl before probing, so both
					// the probe and lastUrl use the rewritten URL.
					url = DownloadTask.serverUrl(getActivity(), url);
					HttpGet httpGet = new HttpGet(url.toURI());
					HttpClient httpClient = new DefaultHttpClient();
					// This GET only checks the status code; the body is fetched again through the
					// separate URLConnection below.
					HttpResponse httpResponse = httpClient.execute(httpGet);
					int status = httpResponse.getStatusLine().getStatusCode();
					// Releases the probe client's connections before trying the next candidate or
					// opening the real download.
					httpClient.getConnectionManager().shutdown();
					if (status == HttpStatus.SC_NOT_FOUND) {
						// On 404 the language falls back to the US code and the next candidate is
						// tried, e.g. a localized URL first and an English one second.
						language = Locale.US.getLanguage();
						continue;
					}
					this.lastUrl = url;
					URLConnection conn = url.openConnection();
					// Both connect and read wait up to 15 seconds.
					conn.setConnectTimeout(15 * 1000);
					conn.setReadTimeout(15 * 1000);
					InputStream is = conn.getInputStream();
					bis = new BufferedInputStream(is);
					if (isCancelled()) {
						return null;
					}
					break;
				}

				// Reached with no stream when params is empty or every candidate answered 404.
				if (bis == null) {
					return null;
				}

				ByteArrayBuffer content = new ByteArrayBuffer(5000);
				int current;
				// One blocking single-byte read, then drain whatever available() reports without
				// blocking, repeated until read returns -1. The 5000-byte buffer grows as needed.
				// After cancellation the checks stop the loops and the partial content is
				// returned.
				while ((current = bis.read()) != -1) {
					content.append((byte) current);
					if (isCancelled()) {
						break;
					}
					int available;
					while ((available = bis.available()) > 0) {
						byte[] b = new byte[available];
						int n = bis.read(b, 0, available);
						content.append(b, 0, n);
						if (isCancelled()) {
							break;
						}
					}
				}
				return content;
			} catch (IOException | URISyntaxException e) {
				// Makes needsFallback report true and leaves the result null.
				hasError = true;
				Log.e(FaqLoadTask.class.getName(), "get faq content error", e);
			} finally {
				// Runs on every path, including the early cancelled returns after a stream was
				// opened.
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						Log.e(FaqLoadTask.class.getName(), "close faq stream error", e);
					}
				}
			}
			return baf;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// A cancelled task would otherwise leave the non-cancelable progress dialog on screen.
			dismissProcessDialog();
		}

		public void dismissProcessDialog() {
			UiUtils.dismissDialogFragment(getChildFragmentManager(), "FRAGMENT_PROCESS_DIALOG");
		}
	}

	protected void goBack() {
		getParentFragment().getChildFragmentManager().popBackStack();
	}

	/**
	 * Progress indicator shown under a fixed tag by FaqLoadTask; it can only be removed by
	 * dismissing that tag.
	 */
	public static class ProcessDialogFragment extends BaseDialogFragment {

		public static ProcessDialogFragment newInstance() {
			ProcessDialogFragment dialog = new ProcessDialogFragment();
			return dialog;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The user cannot close it with back or an outside touch.
			setCancelable(false);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.process_dialog, container, false);
			ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

			// The same drawable is used for determinate and indeterminate modes, so the bar looks
			// identical either way.
			progressBar.setIndeterminate(false);
			progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress));
			progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
			progressBar.setMinimumHeight(20);

			return rootView;
		}
	}

	/**
	 * The confirm listener is a plain field and not part of the fragment's arguments, so an
	 * instance recreated by the system has none and OK then only closes the dialog.
	 */
	public static class AlertDialogFragment extends DialogFragment {

		public interface OnConfirmListener {
			public void onConfirm(Dialog alertDialog);
		}

		private OnConfirmListener positiveListener;

		public int messageResId;

		static AlertDialogFragment newInstance() {
			AlertDialogFragment f = new AlertDialogFragment();
			// Only this factory sets the message; a directly constructed instance keeps 0.
			f.messageResId = R.string.connet_to_internet;
			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.confirm).setMessage(messageResId)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							if (positiveListener != null) {
								// Hands the dialog to the listener so the caller can act on it;
								// with no listener the button just closes it.
								positiveListener.onConfirm(getDialog());
							}
						}
					});
			return builder.create();
		}

		public void setOnConfirmListener(OnConfirmListener listener) {
			this.positiveListener = listener;
		}

	}

}
