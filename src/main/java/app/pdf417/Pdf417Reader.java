/*
 * Decodes PDF417 barcodes from a binary bitmap using the ZXing detector and scanning decoder.
 * decodeSegments asks the detector for every symbol it locates and decodes each one within
 * column-width bounds taken from its corner points. Each decoded symbol is wrapped as a Result
 * that carries the error-correction level and any PDF417 metadata. The public decode methods run
 * non-pure detection, return only the first symbol found, and throw NotFoundException when there
 * is none.
 */
package app.pdf417;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.pdf417.PDF417ResultMetadata;
import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;
import com.google.zxing.pdf417.detector.Detector;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;

public final class Pdf417Reader implements Reader {

    /**
     * Each points array holds eight positions: indices 4 to 7 go to the decoder as the symbol's
     * corner points, and all eight feed the width bounds. An exception while decoding any one
     * symbol propagates, so that symbol fails the whole call.
     */
    private static Result[] decodeSegments(BinaryBitmap binaryBitmap,
                                           Map<DecodeHintType, ?> hints,
                                           boolean isPure) throws ChecksumException, FormatException, NotFoundException {
        List<Result> result = new ArrayList<>();
        PDF417DetectorResult detectorResult = Detector.detect(binaryBitmap, hints, isPure);
        for (ResultPoint[] points : detectorResult.getPoints()) {
            DecoderResult decoderResult = PDF417ScanningDecoder.decode(detectorResult.getBits(),
                    points[4],
                    points[5],
                    points[6],
                    points[7],
                    minWidth(points),
                    maxWidth(points));
            Result r = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.PDF_417);
            r.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decoderResult.getECLevel());
            PDF417ResultMetadata pdf417ResultMetadata = (PDF417ResultMetadata) decoderResult.getOther();
            if (pdf417ResultMetadata != null) {
                r.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, pdf417ResultMetadata);
            }
            result.add(r);
        }
        return result.toArray(new Result[result.size()]);
    }

    /**
     * Takes the widest horizontal span of four point pairs, where the (6,2) and (7,3) spans are
     * scaled by 17/18 using integer arithmetic. For spans (0,4)=160, (6,2)=180, (1,5)=150 and
     * (7,3)=198, the candidates are 160, 170, 150 and 187, so the result is 187.
     */
    private static int maxWidth(ResultPoint[] points) {
        return Math.max(Math.max(pointDistance(points[0], points[4]),
                pointDistance(points[6], points[2]) * 17 / 18),
                Math.max(pointDistance(points[1], points[5]),
                        pointDistance(points[7], points[3]) * 17 / 18));
    }

    /**
     * Uses only the X difference. A missing point gives 0, so it never raises the maximum.
     */
    private static int pointDistance(ResultPoint a, ResultPoint b) {
        return a == null || b == null ? 0 : (int) Math.abs(a.getX() - b.getX());
    }

    /**
     * Takes the smallest of the same four spans as maxWidth, with the same 17/18 scaling on the
     * (6,2) and (7,3) pairs.
     */
    private static int minWidth(ResultPoint[] points) {
        return Math.min(Math.min(minPointDistance(points[0], points[4]),
                minPointDistance(points[6], points[2]) * 17 / 18),
                Math.min(minPointDistance(points[1], points[5]),
                        minPointDistance(points[7], points[3]) * 17 / 18));
    }

    /**
     * A missing point gives Integer.MAX_VALUE instead of a distance.
     */
    private static int minPointDistance(ResultPoint a, ResultPoint b) {
        return  a == null || b == null ? Integer.MAX_VALUE : (int) Math.abs(a.getX() - b.getX());
    }

    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
            throws NotFoundException, FormatException, ChecksumException {
        Result[] result = decodeSegments(image, hints, false);
        // An empty array means the detector located no symbol, which is reported as
        // NotFoundException.
        if (result == null || result.length == 0 || result[0] == null) {
            throw NotFoundException.getNotFoundInstance();
        }
        return result[0];
    }

    @Override
    public Result decode(BinaryBitmap image) throws NotFoundException, FormatException, ChecksumException {
        return decode(image, null);
    }

    /**
     * The reader keeps no state between calls, so reset has nothing to clear.
     */
    @Override
    public void reset() {}
}
