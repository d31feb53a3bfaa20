/*
 * Builds shareable exports of measurement data: PNG images of a view or chart, and a CSV of
 * readings, each handed to the system chooser as a send intent. The CSV path runs in three steps.
 * sendCsvByEmail shows a progress dialog and starts CsvExportThread. That thread writes the file
 * off the calling thread, stores it in CsvShareHandler via setPendingFile and posts a message,
 * after which handleMessage dismisses the dialog and opens the chooser. Each share stores its file
 * path under SEND_TREND_CHART_FILE or SEND_CSV_FILE, so the next share can delete the old file
 * first.
 */
package app.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.FileProvider;

import app.medical.BloodGlucoseUnit;
import app.medical.GlucoseDisplayUnit;
import app.medical.GlucoseUnit;
import app.medical.HbCalculationMode;
import app.medical.HbUnit;
import app.medical.KetoneUnit;
import app.medical.LabUnit;
import app.measure.MeasureType;
import app.model.GlucoseRecord;
import app.model.Measurement;
import app.model.MeasurementRecord;
import app.ui.BaseFragment2;

import com.cyrobex.tdlink.hm.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A set of utility functions for exporting and sharing measurement data.
 */
public class ExportUtils {
  /**
   * Checks if an e-mail address is valid.
   *
   * @param email The e-mail address to check.
   * @return true if the e-mail address is valid.
   */
  public static boolean isValidEmail(String email) {
    String emailRegex = "^[a-zA-Z0-9_+&*-]+(?:\\." +
      "[a-zA-Z0-9_+&*-]+)*@" +
      "(?:[a-zA-Z0-9-]+\\.)+[a-z" +
      "A-Z]{2,7}$";
    Pattern pat = Pattern.compile(emailRegex);
    // A null address is rejected before it reaches the matcher.
    if (email == null)
      return false;
    return pat.matcher(email).matches();
  }

	/**
	 * Captures the contents of a view into a bitmap.
	 * 
	 * @param view The view to capture.
	 * @return The bitmap with the view captured.
	 */
	public static Bitmap captureView(View view) {
		// We need to obtain a reference to the root view because
		// drawing on an off-screen surface means we need to provide
		// a surface size to the view of at least the same size as the view itself.
		// In this case, we get the root view, which will contain the toolbar on
		// top of being correctly sized.
		View rootView = view.getRootView();
		// The drawing cache must be on for getDrawingCache to return the root's current image, and
		// it is switched off again right after the bitmap is made.
		rootView.setDrawingCacheEnabled(true);

		Bitmap b = Bitmap.createBitmap(rootView.getDrawingCache());

		rootView.setDrawingCacheEnabled(false);

		Canvas c = new Canvas(b);
		// The root is measured at exactly its present width and height and laid out at the origin,
		// then drawn onto the bitmap's canvas, so the capture reflects a full layout pass at
		// on-screen size.
		rootView.measure(View.MeasureSpec.makeMeasureSpec(rootView.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(rootView.getHeight(), View.MeasureSpec.EXACTLY));
		rootView.layout(0, 0, rootView.getMeasuredWidth(), rootView.getMeasuredHeight());

		rootView.draw(c);

		return b;
	}

    /**
     * Sends CSV file to the specified email address.
     */
    public static boolean sendCsvByEmail(final Context context, final androidx.fragment.app.FragmentManager fragment,
                                         final List<Measurement> records, final String recipient) {
        // With no network an alert is shown and no export starts; false tells the caller nothing
        // was shared.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.connet_to_internet)
                    .show();
            return false;
        }
        // Returning true only means the export thread was started; the file and the chooser arrive
        // later through CsvShareHandler.
        if (context != null) {
            // This tag must match the one CsvShareHandler uses to dismiss the dialog when the
            // export ends.
            BaseFragment2.ProcessDialogFragment.newInstance().show(fragment, "FRAGMENT_PROCESS_DIALOG");
            // The handler is built here, on the calling thread, so its message is handled on that
            // thread's looper rather than on the export thread.
            CsvShareHandler cvsShareHandler = new CsvShareHandler(context, fragment, recipient);
            CsvExportThread cvsExportThread = new CsvExportThread(context, fragment, cvsShareHandler, records, recipient);
            cvsExportThread.start();
        } else {
            return false;
        }
        return true;
    }

	/**
	 * Writes the bitmap as PNG into the app's external Pictures folder (KitKat and later) or a
	 * shared Documents folder before that, replacing any file with the same name. Returns the
	 * file, or null if opening or writing the stream throws.
	 */
	public static File saveBitmapToFile(Context context, Bitmap bitmap,
			String filename) {

		File path = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		} else {
			path = new File(Environment.getExternalStorageDirectory() + "/Documents");
		}

		// 以下是創建目錄的方法
		if (!path.exists()) {
			path.mkdirs();
		}

		File f = new File(path, filename);
		// An existing file with this name is removed so the new image fully replaces it.
		if (f.exists()) {
			f.delete();
		}

		try {
			FileOutputStream out = new FileOutputStream(f);
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			out.close();
			return f;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Divides, then rounds to the nearest whole number: 250 / 18 = 13.89 gives "14". Any exception
	 * while formatting yields an empty string instead.
	 */
	public static String formatRoundedRatio(double valueToFormat, double divisor) {
		String result;
		try {
			result = NumberUtils.formatWithPattern(Math.round(valueToFormat / divisor), "###");
		} catch (Exception e) {
			result = "";
		}
		return result;
	}

	/**
	 * Rounds the quotient to one decimal by scaling by 10, rounding, and dividing back: 100 / 18 =
	 * 5.556 becomes 55.56, rounds to 56, and prints as "5.6". The cast to double before dividing
	 * by 10 keeps the decimal that long division would drop.
	 */
	public static String formatRatioOneDecimal(double valueToFormat, double divisor) {
		String result;
		try {
			result = NumberUtils.formatWithPattern((double) Math.round(valueToFormat / divisor * 10) / 10, "#0.0");
		} catch (Exception e) {
			result = "";
		}
		return result;
	}

	/**
	 * Codes 2, 4 and 6 map to the before-meal label and 3, 5 and 7 to the after-meal label. Any
	 * other code, or a failed resource lookup, returns an empty string, which ends up as an empty
	 * CSV cell.
	 */
	public static String getMealPeriodLabel(Context context, int period) {
		String periodString = "";
		switch (period) {
			// measurement status codes before a meal
			case 2:
			case 4:
			case 6:
				try {
					periodString = context.getString(R.string.before_meal);
				} catch (Exception e) {
				}
				break;
			// measurement status codes after a meal
			case 3:
			case 5:
			case 7:
				try {
					periodString = context.getString(R.string.after_meal);
				} catch (Exception e) {
				}
				break;
		}
		return periodString;
	}

	/**
	 * Shares one PNG through ACTION_SEND, saving the bitmap under chartType as its file name.
	 */
	public static boolean shareChartImage(final Context context, final Bitmap bitmap, String chartType) {
		if (!NetworkUtils.isNetworkAvailable(context)) {
			new AlertDialog.Builder(context)
					.setTitle(R.string.confirm)
					.setMessage(R.string.connet_to_internet)
					.show();
			return false;
		}
		if (bitmap == null || context == null) {
			return false;
		}

		// 把要分享的檔案都刪除
		String chartFile = String.valueOf(PreferencesUtils.getPreference(context,
				"SEND_TREND_CHART_FILE", ""));
		// The chart file from the previous share is deleted first. shareChartByEmail uses the same
		// key, so either method cleans up the other's file.
		if (chartFile.length() > 0) {
			File file = new File(chartFile);
			if (file.exists()) {
				file.delete();
			}
		}

		File file = saveBitmapToFile(context, bitmap, chartType);
		if (file != null) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/png");
			try {
				Uri uri = null;

				// From Android N on, file URIs may not be passed to other apps, so a FileProvider
				// content URI with authority packageName + ".fileprovider" is used, along with a
				// read grant for the receiving app.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
					uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} else {
					uri = Uri.fromFile(file);
				}
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				context.startActivity(Intent.createChooser(shareIntent, "Send email..."));
			} catch (Exception e) {
				String error = e.getMessage();
				// False is returned if building the URI or starting the chooser throws.
				return false;
			}
		}
		// The path is stored only when a file was saved. If saving returned null, no chooser
		// opens, yet the method still reaches return true.
		if (file != null) {
			PreferencesUtils.savePreference(context,
					"SEND_TREND_CHART_FILE", file.getAbsolutePath());
		}
		return true;
	}

	/**
	 * Shares the chart image by e-mail.
	 */
	public static boolean shareChartByEmail(final Context context, final String recipient, final Bitmap bitmap) {
		if (!NetworkUtils.isNetworkAvailable(context)) {
			new AlertDialog.Builder(context)
					.setTitle(R.string.confirm)
					.setMessage(R.string.connet_to_internet)
					.show();
			return false;
		}
		if (bitmap == null || context == null) {
			return false;
		}

		// 把要分享的檔案都刪除
		String chartFile = String.valueOf(PreferencesUtils.getPreference(context,
				"SEND_TREND_CHART_FILE", ""));
		if (chartFile.length() > 0) {
			File file = new File(chartFile);
			if (file.exists()) {
				file.delete();
			}
		}

		// A fixed file name means each e-mail share overwrites the same image file.
		File file = saveBitmapToFile(context, bitmap, "image1.png");
		if (file != null) {
			ArrayList<Uri> imageUris = new ArrayList<Uri>();

			// This builds a multiple-send intent carrying one image URI, plus a title, subject and
			// body taken from string resources.
			Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.setType("image/png");
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

			try {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
					String id = context.getPackageName();
					imageUris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file));
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} else {
					imageUris.add(Uri.fromFile(file));
				}
			} catch (Exception e) {
				String error = e.getMessage();
				return false;
			}

			shareIntent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.email_title));
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.email_title));
			shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.email_content));
			// The recipient is set only when non-empty; otherwise the mail app leaves the address
			// for the user to fill in.
			if (!TextUtils.isEmpty(recipient)) {
				shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
			}
			context.startActivity(Intent.createChooser(shareIntent, "Send email..."));
		}

		// Saving the path lets the next chart share delete this file before writing its own.
		if (file != null) {
			PreferencesUtils.savePreference(context,
					"SEND_TREND_CHART_FILE", file.getAbsolutePath());
		}
		return true;
	}

	/**
	 * Turns the file prepared by CsvExportThread into a share intent on the looper of the thread
	 * that created it. The export thread sets file and recipient through setPendingFile just
	 * before sending the message, so handleMessage always sees the latest export.
	 */
	private static class CsvShareHandler extends Handler {

        private File file;
        private Context context;
        private String recipient;
        private androidx.fragment.app.FragmentManager fragment;

        public CsvShareHandler(Context context, androidx.fragment.app.FragmentManager fragment, String recipient) {
            super();
            this.context = context;
            this.fragment = fragment;
            this.recipient = recipient;
        }

        /**
         * Replaces both the file and the recipient given to the constructor; a null file means the
         * export failed.
         */
        public void setPendingFile(File file, String recipient) {
            this.file = file;
            this.recipient = recipient;
        }

        @Override
        public void handleMessage(Message msg) {
            // The progress dialog is dismissed before anything else, so it also closes when the
            // export failed and file is null, in which case nothing is shared.
            UiUtils.dismissDialogFragment(fragment, "FRAGMENT_PROCESS_DIALOG");
            if (file != null) {
                ArrayList<Uri> imageUris = new ArrayList<Uri>();

                Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.setType("application/csv");
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                shareIntent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.email_title));
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.email_title));
                shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.email_content));
                if (!TextUtils.isEmpty(recipient)) {
                    shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                }

                try {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        String id = context.getPackageName();
                        imageUris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file));
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        imageUris.add(Uri.fromFile(file));
                    }
                } catch (Exception e) {
                    String error = e.getMessage();
                    // On failure the chooser is skipped and SEND_CSV_FILE keeps its previous
                    // value.
                    return;
                }

                context.startActivity(Intent.createChooser(shareIntent, "Send email..."));
                // The stored path lets the next writeCsvFile delete this CSV before writing a new
                // one.
                PreferencesUtils.savePreference(context,
                        "SEND_CSV_FILE", file.getAbsolutePath());
            }
        }
    }

    /**
     * Writes the CSV away from the thread that started it, then passes the result, possibly null,
     * to the handler.
     */
    private static class CsvExportThread extends Thread {

        private Context context;
        private String recipient;
        private CsvShareHandler shareHandler;
        private List<Measurement> records;
        private androidx.fragment.app.FragmentManager fragment;

        public CsvExportThread(Context context, androidx.fragment.app.FragmentManager fragment, CsvShareHandler shareHandler,
                               List<Measurement> records, String recipient) {
            super();
            this.context = context;
            this.fragment = fragment;
            this.shareHandler = shareHandler;
            this.records = records;
            this.recipient = recipient;
        }

        /**
         * Builds one CSV line per record in list order, reading the display units once before the
         * loop. A null list yields no rows. Each record must be a GlucoseRecord or a
         * MeasurementRecord, because the else branch casts to MeasurementRecord.
         */
        private static List<String> buildCsvRows(Context context, List<Measurement> records) {
            List<String> rows = new ArrayList<String>();
            GlucoseDisplayUnit glucoseUnit = GlucoseUtils.getGlucoseUnit(context);
            BloodGlucoseUnit chunit = GlucoseUtils.getCholesterolUnit(context);
            LabUnit uaunit = GlucoseUtils.getUaUnit(context);
            HbUnit hb_unit = GlucoseUtils.getHbUnit(context);

            if (records != null) {
                for (Measurement record : records) {
                    String glucose = "";
                    String period = "";
                    String hematocrit = "";
                    String tg = "";
                    String ketone = "";
                    String chol = "";
                    String ua = "";
                    String hb = "";
                    String note = record.getNote();
                    String lactate = "";

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(record.getDate());
                    //date time format
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    int hour = calendar.get(Calendar.HOUR);
                    int minute = calendar.get(Calendar.MINUTE);

                    // Calendar months start at zero, hence the +1. Fields are not zero-padded, so
                    // month index 2 prints as 3, and hour 9 with minute 7 prints as "9:7" in
                    // 24-hour time.
                    String date = String.format("%d/%d/%d", year, (month + 1), day);
                    String time = String.format("%d:%d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                    String row = String.format("%s %s", date, time);

                    // Glucose records fill the glucose and period cells; other records fill the
                    // one cell that matches their measure type.
                    if (record instanceof GlucoseRecord) {
                        GlucoseRecord rec = (GlucoseRecord) record;
                        glucose = String.valueOf(GlucoseUtils.formatGlucoseValue(rec.getGlucose(), glucoseUnit, null));
                        rec.getPeriod();
                        period = getMealPeriodLabel(context, rec.getPeriod());
                    } else {
                        MeasurementRecord rec = (MeasurementRecord) record;
                        MeasureType type = rec.getMeasureType();

                        int mode = rec.getCalculationMode();
                        if (type == MeasureType.HEMATOCRIT) {
                            // Hematocrit is printed as a whole number through the "###" pattern.
                            hematocrit = NumberUtils.formatWithPattern((float) rec.getValue(), "###");
                        }

                        // TG and lactate are filled only when TG_MODE is on, matching the extra
                        // header columns.
                        boolean show_tg_lactate = Boolean.valueOf(PreferencesUtils.getPreference(context, "TG_MODE", false).toString());
                        if (show_tg_lactate) {
                            if (type == MeasureType.TG) {
                                tg = GlucoseUtils.formatTgValue((float) rec.getValue(), GlucoseUtils.getTgUnit(context), null);
                            }
                            if (type == MeasureType.LACTATE) {
                                lactate = GlucoseUtils.formatKetoneAlt((float) rec.getValue(), null);
                            }
                        }

                        if (type == MeasureType.KT) {
                            ketone = GlucoseUtils.formatKetone((float) rec.getValue(), GlucoseUtils.getKetoneUnit(context), null);
                        }

                        if (type == MeasureType.HB) {
                            hb = GlucoseUtils.formatHb((float) rec.getValue(), hb_unit, null);
                            // A hemoglobin value whose calculation mode equals NEEDCalculateHB
                            // gets an asterisk in front, e.g. "*14.2".
                            if (rec.getCalculationMode() == HbCalculationMode.NEEDCalculateHB.getValue()) {
                                hb = String.format("%s%s", "*", hb);
                            }
                        }
                        if (type == MeasureType.CHOL) {
                            chol = String.valueOf(GlucoseUtils.formatCholesterol((float) rec.getValue(), chunit, null));
                        }
                        if (type == MeasureType.UA) {
                            ua = String.valueOf(GlucoseUtils.formatUa((float) rec.getValue(), uaunit, null));
                        }
                    }

                    // Each cell is quoted and followed by a comma, in the same order as
                    // buildCsvHeader: date/time, glucose, period, hematocrit, hemoglobin, ketone,
                    // cholesterol, uric acid.
                    row = String.format("\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",", row, glucose, period, hematocrit, hb, ketone, chol, ua);

                    boolean show_tg_lactate = Boolean.valueOf(PreferencesUtils.getPreference(context, "TG_MODE", false).toString());
                    if (show_tg_lactate)
                    {
                        // The two extra quoted cells appear only with TG_MODE on, so the column
                        // count stays equal to the header's.
                        row = String.format("%s\"%s\",\"%s\",",row, tg, lactate);
                    }
                    // The note is the last cell, with no trailing comma. Its quotes are doubled
                    // per CSV convention: say "hi" becomes say ""hi"".
                    row = String.format("%s\"%s\"", row, note == null ? null : note.replace("\"", "\"\""));

                    rows.add(row);
                }
            }

            return rows;
        }

        /**
         * Builds column titles with the unit in parentheses, taken from the current unit
         * preferences, so the header units always match the values in buildCsvRows.
         */
        private static List<String> buildCsvHeader(Context context) {
            GlucoseDisplayUnit display_unit = GlucoseUtils.getGlucoseUnit(context);
            BloodGlucoseUnit ch_unit = GlucoseUtils.getCholesterolUnit(context);
            LabUnit lab_unit = GlucoseUtils.getUaUnit(context);
            KetoneUnit ket_unit = GlucoseUtils.getKetoneUnit(context);
            HbUnit hb_unit = GlucoseUtils.getHbUnit(context);
            GlucoseUnit tg_unit = GlucoseUtils.getTgUnit(context);
            String glucoseunitString = context.getResources().getString( display_unit.equals(GlucoseDisplayUnit.mgdL) ? R.string.mg_dl : R.string.mmol_l);
            String chunitString = context.getResources().getString( ch_unit.equals(BloodGlucoseUnit.mgdL) ? R.string.mg_dl : R.string.mmol_l);
            // Uric acid has three possible units; anything other than mg/dL or µmol/L falls back
            // to mmol/L.
            String launitString = lab_unit.equals(LabUnit.mgdL) ? context.getResources().getString(R.string.mg_dl) : lab_unit.equals(LabUnit.µmolL) ? context.getResources().getString(R.string.µmol_l) : context.getResources().getString(R.string.mmol_l);
            String ketunitString = context.getResources().getString(ket_unit.equals(KetoneUnit.mgdL) ? R.string.mg_dl : R.string.mmol_l);
            String tgunitString = context.getResources().getString(tg_unit.equals(GlucoseUnit.mgdL) ? R.string.mg_dl : R.string.mmol_l);
            String hbunitString = context.getResources().getString(hb_unit.equals(HbUnit.gdL) ? R.string.g_dl : R.string.mmol_l);
            // Lactate always uses mmol/L, whatever the other unit settings are.
            String lactateunitString = context.getResources().getString(R.string.mmol_l);

            List<String> headers = new ArrayList<String>();
            headers.add(String.format("%s/%s", context.getResources().getString(R.string.date), context.getResources().getString(R.string.time)));
            headers.add(String.format("%s(%s)", context.getResources().getString(R.string.blood_glucose), glucoseunitString));
            headers.add(String.format("%s", context.getResources().getString(R.string.period)));
            headers.add(String.format("%s(%s)", context.getResources().getString(R.string.hematocrit), context.getResources().getString(R.string.po)));
            headers.add(String.format("%s(%s)", context.getResources().getString(R.string.hemoglobin), hbunitString));
            headers.add(String.format("%s(%s)", context.getResources().getString(R.string.ketone), ketunitString));
            headers.add(String.format("%s(%s)", context.getResources().getString(R.string.cholesterol), chunitString));
            headers.add(String.format("%s(%s)", context.getResources().getString(R.string.uricacid), launitString));

            // This must read TG_MODE the same way as buildCsvRows, or the header and rows would
            // have different column counts.
            boolean show_tg_lactate = Boolean.valueOf(PreferencesUtils.getPreference(context, "TG_MODE", false).toString());
            if (show_tg_lactate) {
                headers.add(String.format("%s(%s)", context.getResources().getString(R.string.tg_long), tgunitString));
                headers.add(String.format("%s(%s)", context.getResources().getString(R.string.lactate), lactateunitString));
            }
            headers.add(String.format("%s", context.getResources().getString(R.string.note)));
            return headers;
        }

        /**
         * Deletes the previously shared CSV, writes a fresh file into the app's external Documents
         * folder (or a shared Documents folder before KitKat), and returns it. Returns null on
         * IOException.
         */
        private File writeCsvFile() {
            // 把要分享的檔案都刪除
            String chartFile = String.valueOf(PreferencesUtils.getPreference(context,
                    "SEND_CSV_FILE", ""));
            if (chartFile.length() > 0) {
                File file = new File(chartFile);
                if (file.exists()) {
                    file.delete();
                }
            }

            File path = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                path = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            } else {
                path = new File(Environment.getExternalStorageDirectory() + "/Documents");
            }

            // 以下是創建目錄的方法
            if (!path.exists()) {
                path.mkdirs();
            }

            // The file name is fixed, so any existing copy is deleted and rewritten on each
            // export.
            File f = new File(path, " Vitals_HM.csv");
            if (f.exists()) {
                f.delete();
            }

            try {
                List<String> headers = buildCsvHeader(context);
                List<String> rows = buildCsvRows(context, records);
                // 產生檔案
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), "UTF8"));
                // 加上 BOM (\xEF\xBB\xBF)
                String BOM = "\ufeff";
                // The UTF-8 byte order mark lets spreadsheet programs detect the encoding of the
                // translated, non-ASCII column titles.
                bw.write(BOM);
                // First line for CSV header
                for (int i = 0; i < headers.size(); i++) {
                    // Titles are separated by commas, with none after the last, followed by a
                    // single line break.
                    String sp = ",";
                    if (i == headers.size() - 1) {
                        sp = "";
                    }
                    bw.write(headers.get(i) + sp);
                }
                bw.newLine();

                if (rows.size() > 0) {
                    for (String reccord : rows) {
                        bw.write(reccord);
                        bw.newLine();
                    }
                }

                bw.flush();
                bw.close();

                return f;

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void run() {
            // The handler is messaged even when writing failed and the file is null, so the
            // progress dialog is still dismissed; the message's what value of -1 is never read.
            File file = writeCsvFile();
            shareHandler.setPendingFile(file, recipient);
            shareHandler.sendEmptyMessage(-1);
        }
    }
}
