/*
 * Round-trips a PDF417 code. ZXing's PDF417Writer encodes a text into a BitMatrix, and the test
 * paints it as opaque black and white ARGB pixels. It then binarizes them with the app's
 * HybridBinarizer and decodes them with the app's Pdf417Reader. The result must give back the same
 * text plus PDF417 extra metadata.
 */
package app.pdf417;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.imaging.HybridBinarizer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417ResultMetadata;
import com.google.zxing.pdf417.PDF417Writer;
import org.junit.Test;

public class Pdf417ReaderTest {

	@Test
	public void decodesWriterOutput() throws Exception {
		String text = "TD-4279 GLU 112 mg/dL 2026-12-18 08:15";
		// PDF417Writer leaves a 30-pixel white margin around the code.
		BitMatrix code = new PDF417Writer().encode(text, BarcodeFormat.PDF_417, 400, 200);
		int width = code.getWidth();
		int height = code.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Set modules become opaque black and unset ones opaque white, stored row by row
				// at index y * width + x as RGBLuminanceSource reads them.
				pixels[y * width + x] = code.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
			}
		}
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));

		Result result = new Pdf417Reader().decode(image);

		assertEquals(text, result.getText());
		assertTrue(result.getResultMetadata().get(ResultMetadataType.PDF417_EXTRA_METADATA) instanceof PDF417ResultMetadata);
	}
}
