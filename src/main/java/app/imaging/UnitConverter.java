/*
 * The grid sampler that ImageProcessor.getInstance hands out (zxing's DefaultGridSampler does the
 * sampling). Not the meter-info class of the same name.
 */
package app.imaging;

import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DefaultGridSampler;
import com.google.zxing.common.PerspectiveTransform;

final class UnitConverter extends ImageProcessor {

	private final DefaultGridSampler sampler = new DefaultGridSampler();

	@Override
	public BitMatrix warpPerspective(BitMatrix source, int width, int height,
		float x1, float y1,
		float x2, float y2,
		float x3, float y3,
		float x4, float y4,
		float x5, float y5,
		float x6, float y6,
		float x7, float y7,
		float x8, float y8
	) throws NotFoundException {
		return sampler.sampleGrid(source, width, height, x1, y1, x2, y2, x3, y3, x4, y4, x5, y5, x6, y6, x7, y7, x8, y8);
	}

	@Override
	public BitMatrix cropImage(BitMatrix source, int width, int height, PerspectiveTransform crop) throws NotFoundException {
		return sampler.sampleGrid(source, width, height, crop);
	}
}
