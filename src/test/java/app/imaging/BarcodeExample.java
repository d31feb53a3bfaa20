package app.imaging;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import app.datamatrix.DataMatrixReader;
import app.pdf417.Pdf417Reader;
import clipboard.ClipboardHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.pdf417.PDF417Writer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * README example (not part of the test suite): draws a DataMatrix and a PDF417 code made by zxing's writers
 * into Android bitmaps, decodes them through the project's DataMatrixReader and Pdf417Reader, and copies the
 * decoded text through ClipboardHelper. Texts from -Dtext1 and -Dtext2.
 * Run: mvn -B -q test -Dtest=BarcodeExample
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeExample {

	@Test
	public void run() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		String[][] codes = {
				{"DataMatrix", System.getProperty("text1", "TD-4279 GLU 112 mg/dL")},
				{"PDF417", System.getProperty("text2", "TD-4279 KET 0.6 mmol/L")}};
		for (String[] code : codes) {
			BitMatrix bits = code[0].equals("PDF417")
					? new PDF417Writer().encode(code[1], BarcodeFormat.PDF_417, 400, 200)
					: new DataMatrixWriter().encode(code[1], BarcodeFormat.DATA_MATRIX, 160, 160);
			// The image: a white bitmap with a 20-pixel border, the code's modules painted black.
			Bitmap bitmap = Bitmap.createBitmap(bits.getWidth() + 40, bits.getHeight() + 40, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.WHITE);
			for (int y = 0; y < bits.getHeight(); y++) {
				for (int x = 0; x < bits.getWidth(); x++) {
					if (bits.get(x, y)) {
						bitmap.setPixel(x + 20, y + 20, Color.BLACK);
					}
				}
			}
			int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
			bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
			BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
			Reader reader = code[0].equals("PDF417") ? new Pdf417Reader() : new DataMatrixReader();
			String text = reader.decode(image).getText();
			System.out.println(code[0] + " " + bitmap.getWidth() + "x" + bitmap.getHeight() + " decoded: " + text);

			ClipboardHelper.setPrimaryClipText(text, context);
			System.out.println("clipboard: " + ClipboardHelper.getPrimaryClipText(context));
		}
	}
}
