/*
 * Turns a grayscale luminance source into a black/white BitMatrix using a local threshold for each
 * 8x8 block. estimateBlackPoints first reduces every block to one black-point value.
 * applyThresholds then averages those values over a 5x5 neighbourhood of blocks, and setBlock
 * marks each pixel at or below that average as black. getBlackMatrix runs these steps in that
 * order, caches the result on the instance, and falls back to the superclass's global method for
 * images smaller than 40 pixels on either side.
 */
package app.imaging;

import com.google.zxing.Binarizer;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;

public final class HybridBinarizer extends GlobalHistogramBinarizer {
	private static final int BLOCK_SIZE_POWER = 3;
	/**
	 * Blocks are 8 pixels square, so shifting by BLOCK_SIZE_POWER converts between pixel and block
	 * coordinates.
	 */
	private static final int BLOCK_SIZE = 1 << BLOCK_SIZE_POWER; // ...0100...00
	private static final int BLOCK_SIZE_MASK = BLOCK_SIZE - 1;   // ...0011...11
	/**
	 * 40 pixels, which guarantees at least five blocks per axis so that the 5x5 averaging window
	 * always fits.
	 */
	private static final int MINIMUM_DIMENSION = BLOCK_SIZE * 5;
	/**
	 * A block whose max minus min is at most this value is treated as flat, with no usable
	 * contrast.
	 */
	private static final int BLACK_POINT_THRESHOLD = 24;

	/**
	 * Computed on the first getBlackMatrix call and reused afterwards; the source is never read
	 * again.
	 */
	private BitMatrix cachedMatrix;

	public HybridBinarizer(LuminanceSource source) {
		super(source);
	}

	/**
	 * Returns a subHeight x subWidth grid with one estimate per block, filled row by row, left to
	 * right, so that the up, left and up-left neighbours are final before a block needs them.
	 */
	private static int[][] estimateBlackPoints(byte[] pixels, int subWidth, int subHeight, int width, int height) {
		int[][] blackPoints = new int[subHeight][subWidth];
		for (int y = 0; y < subHeight; y++) {
			int yOffset = y << BLOCK_SIZE_POWER;
			// The last row of blocks is pulled back so it ends at the image edge; for height 45
			// its offset drops from 40 to 37, overlapping the previous row by three pixels.
			if (yOffset > height - BLOCK_SIZE) {
				yOffset = height - BLOCK_SIZE;
			}
			for (int x = 0; x < subWidth; x++) {
				int xOffset = x << BLOCK_SIZE_POWER;
				if (xOffset > width - BLOCK_SIZE) {
					xOffset = width - BLOCK_SIZE;
				}
				int sum = 0;
				int min = 255;
				int max = 0;
				// Each block always sums all 64 pixels; once contrast exceeds the threshold, the
				// inner loop below adds up the remaining rows without the min/max checks, and its
				// yy increments also end this outer loop.
				for (int yy = 0, offset = yOffset * width + xOffset; yy < BLOCK_SIZE; yy++, offset += width) {
					for (int xx = 0; xx < BLOCK_SIZE; xx++) {
						int pixel = pixels[offset + xx] & 0xFF;
						sum += pixel;
						// still looking for good contrast
						if (pixel < min) {
							min = pixel;
						}
						if (pixel > max) {
							max = pixel;
						}
					}
					// short-circuit min/max tests once dynamic range is met
					if (max - min > BLACK_POINT_THRESHOLD) {
						// finish the rest of the rows quickly
						for (yy++, offset += width; yy < BLOCK_SIZE; yy++, offset += width) {
							for (int xx = 0; xx < BLOCK_SIZE; xx++) {
								sum += pixels[offset + xx] & 0xFF;
							}
						}
					}
				}
				// The default estimate is the average of the values in the block.
				int average = sum >> (BLOCK_SIZE_POWER * 2);
				if (max - min <= BLACK_POINT_THRESHOLD) {
					// If variation within the block is low, assume this is a block with only light or only
					// dark pixels. In that case we do not want to use the average, as it would divide this
					// low contrast area into black and white pixels, essentially creating data out of noise.
					//
					// The default assumption is that the block is light/background. Since no estimate for
					// the level of dark pixels exists locally, use half the min for the block.
					average = min / 2;
					if (y > 0 && x > 0) {
						// Correct the "white background" assumption for blocks that have neighbors by comparing
						// the pixels in this block to the previously calculated black points. This is based on
						// the fact that dark barcode symbology is always surrounded by some amount of light
						// background for which reasonable black point estimates were made. The bp estimated at
						// the boundaries is used for the interior.

						// The (min < bp) is arbitrary but works better than other heuristics that were tried.
						int averageNeighborBlackPoint = (blackPoints[y - 1][x] + (2 * blackPoints[y][x - 1]) + blackPoints[y - 1][x - 1]) / 4;
						if (min < averageNeighborBlackPoint) {
							average = averageNeighborBlackPoint;
						}
					}
				}
				blackPoints[y][x] = average;
			}
		}
		return blackPoints;
	}

	private static void applyThresholds(byte[] pixels, int subWidth, int subHeight, int width, int height, int[][] blackPoints, BitMatrix matrix) {
		// Now perform the second threshold pass over each block in the image. The purpose is to go through
		// each block in the image and calculate the average black point using the 5x5 sampled blocks
		// around the target block. The black point for the target block is then applied to its pixels.
		for (int y = 0; y < subHeight; y++) {
			int yoffset = y << BLOCK_SIZE_POWER;
			if (yoffset > height - BLOCK_SIZE) {
				yoffset = height - BLOCK_SIZE;
			}
			for (int xoffset, x = 0; x < subWidth; x++) {
				xoffset = x << BLOCK_SIZE_POWER;
				if (xoffset > width - BLOCK_SIZE) {
					xoffset = width - BLOCK_SIZE;
				}
				// Clamping the window centre keeps all 25 blocks inside the grid; for x = 0 the
				// centre moves to 2 and the window covers columns 0 to 4.
				int left = clampIndex(x, 2, subWidth - 3);
				int top = clampIndex(y, 2, subHeight - 3);
				int sum = 0;
				for (int z = -2; z <= 2; z++) {
					int[] blackRow = blackPoints[top + z];
					sum += blackRow[left - 2] + blackRow[left - 1] + blackRow[left]
					        + blackRow[left + 1] + blackRow[left + 2];
				}
				// Integer average of the 25 neighbouring black points, used as the threshold for
				// this block's pixels.
				int average = sum / 25;
				setBlock(pixels, xoffset, yoffset, average, width, matrix);
			}
		}
	}

	private static int clampIndex(int index, int minIndex, int maxIndex) {
		if (index < minIndex) {
			index = minIndex;
		} else if (index > maxIndex) {
			index = maxIndex;
		}
		return index;
	}

	/**
	 * Only sets bits and never clears them, so it relies on a freshly created matrix. Where
	 * clamped edge blocks overlap, a pixel ends up black if either block's threshold marks it.
	 */
	private static void setBlock(byte[] pixels, int xoffset, int yoffset, int threshold, int stride, BitMatrix matrix) {
		for (int y = 0, offset = yoffset * stride + xoffset; y < BLOCK_SIZE; y++, offset += stride) {
			for (int x = 0; x < BLOCK_SIZE; x++) {
				// Comparison needs to be <= so that black == 0 pixels are black even if the threshold is 0.
				if ((pixels[offset + x] & 0xFF) <= threshold) {
					matrix.set(xoffset + x, yoffset + y);
				}
			}
		}
	}
	@Override
	public Binarizer createBinarizer(LuminanceSource source) {
		// Each call returns a new binarizer with an empty cache.
		return new HybridBinarizer(source);
	}

	@Override
	public BitMatrix getBlackMatrix() throws NotFoundException {
		if (cachedMatrix != null) {
			return cachedMatrix;
		}
		LuminanceSource source = getLuminanceSource();
		int width = source.getWidth();
		int height = source.getHeight();
		BitMatrix matrix;
		if (width >= MINIMUM_DIMENSION && height >= MINIMUM_DIMENSION) {
			byte[] pixels = source.getMatrix();
			// Ceiling division by 8: a width of 45 gives 5 full blocks plus a partial one, so
			// subWidth is 6.
			int subWidth = width >> BLOCK_SIZE_POWER;
			if ((width & BLOCK_SIZE_MASK) != 0) {
				subWidth++;
			}
			int subHeight = height >> BLOCK_SIZE_POWER;
			if ((height & BLOCK_SIZE_MASK) != 0) {
				subHeight++;
			}
			int[][] blackPoints = estimateBlackPoints(pixels, subWidth, subHeight, width, height);
			matrix = new BitMatrix(width, height);
			applyThresholds(pixels, subWidth, subHeight, width, height, blackPoints, matrix);
		} else {
			// If the image is too small, fall back to the global histogram approach.
			matrix = super.getBlackMatrix();
		}
		cachedMatrix = matrix;
		return cachedMatrix;
	}
}
