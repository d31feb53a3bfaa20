/*
 * Encodes a text with ZXing's DataMatrixWriter and draws it into an RGB image with a white margin.
 * It then checks that the project's DataMatrixReader returns the same text both when it has to
 * locate the symbol and when given the PURE_BARCODE hint.
 */
package app.datamatrix;

import static org.junit.Assert.assertEquals;

import app.imaging.HybridBinarizer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import java.util.Collections;
import org.junit.Test;

public class DataMatrixReaderTest {

	// The code drawn black on white with a 20-pixel quiet zone, binarized by the project's HybridBinarizer.
	private static BinaryBitmap image(BitMatrix code) {
		// Adding 40 leaves 20 white pixels on each edge; a 160-pixel-wide matrix gives an image
		// 200 pixels wide.
		int width = code.getWidth() + 40;
		int height = code.getHeight() + 40;
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Margin pixels stay white; inside, each pixel reads the matrix bit shifted back
				// by 20, e.g. image (25,30) reads code (5,10).
				boolean black = x >= 20 && y >= 20 && x < width - 20 && y < height - 20 && code.get(x - 20, y - 20);
				// Row-major ARGB at index y*width+x, opaque black for a set bit and opaque white
				// otherwise.
				pixels[y * width + x] = black ? 0xFF000000 : 0xFFFFFFFF;
			}
		}
		return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
	}

	@Test
	public void decodesWriterOutputByDetectorAndAsPureBarcode() throws Exception {
		String text = "TD-4279 GLU 112 mg/dL 2026-12-18 08:15";
		BitMatrix code = new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 160, 160);

		assertEquals(text, new DataMatrixReader().decode(image(code)).getText());
		// PURE_BARCODE tells the reader the image holds only the symbol and its quiet zone.
		assertEquals(text, new DataMatrixReader().decode(image(code),
				Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());
	}
}
