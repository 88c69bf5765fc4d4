package qrcode;

import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

public final class QrCodeWriter implements Writer {

    /**
     * Scales each module to a square of side "multiple" pixels and centers the code. The output is
     * never smaller than the code plus its quiet zone, so a requested size of 0 yields that
     * natural size at one pixel per module.
     */
    private static BitMatrix renderResult(QRCode qrCode, int width, int height, int quietZone) {
        ByteMatrix input = qrCode.getMatrix();
        if (input == null) {
            throw new IllegalStateException();
        }
        int inputWidth = input.getWidth();
        int inputHeight = input.getHeight();
        // The quiet zone is added on both sides. For example, 25 modules with a margin of 4 gives
        // 33.
        int qrWidth = inputWidth + (quietZone << 1);
        int qrHeight = inputHeight + (quietZone << 1);
        int outputWidth = Math.max(width, qrWidth);
        int outputHeight = Math.max(height, qrHeight);

        // Uses the smaller ratio so modules stay square. Integer division floors, and both
        // dimensions are at least the quiet-zone size, so multiple is never below 1.
        int multiple = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);
        // Padding includes both the quiet zone and the extra white pixels to accommodate the requested
        // dimensions. For example, if input is 25x25 the QR will be 33x33 including the quiet zone.
        // If the requested size is 200x160, the multiple will be 4, for a QR of 132x132. These will
        // handle all the padding from 100x100 (the actual QR) up to 200x160.
        int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
        int topPadding = (outputHeight - (inputHeight * multiple)) / 2;

        BitMatrix output = new BitMatrix(outputWidth, outputHeight);

        for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
            // Write the contents of this row of the barcode
            for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
                if (input.get(inputX, inputY) == 1) {
                    output.setRegion(outputX, outputY, multiple, multiple);
                }
            }
        }

        return output;
    }

    @Override
    public BitMatrix encode(String message, BarcodeFormat format, int width, int height) throws WriterException {
        return encode(message, format, width, height, null);
    }

    /**
     * Encodes the message as a QR code into a {@link BitMatrix}, using the error correction level and margin
     * given in the hints.
     * Specifying a size larger than the span of the code will append whitespace around it to make it fill the image.
     *
     * @param message the message to encode
     * @param format  must be {@link BarcodeFormat#QR_CODE}
     * @param width   the width of the {@link BitMatrix} in pixels
     * @param height  the height of the {@link BitMatrix} in pixels
     * @param hints   the encoding options
     * @return {@link BitMatrix} representing the encoded bar code image
     */
    @Override
    public BitMatrix encode(String message,
                            BarcodeFormat format,
                            int width,
                            int height,
                            Map<EncodeHintType, ?> hints) throws WriterException {

        // A null message throws NullPointerException here rather than this exception.
        if (message.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        }

        if (format != BarcodeFormat.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
        }

        // Zero is accepted and means "natural size" (see renderResult); only negatives are
        // rejected.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException(
                    "Requested dimensions are too small: " + width + 'x' + height);
        }

        // Defaults apply when hints is null or lacks a key: level L and a quiet zone 4 modules
        // wide.
        ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
        int quietZone = 4;
        if (hints != null) {
            if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
                // Going through toString accepts either the enum constant or its name. An unknown
                // name makes valueOf throw IllegalArgumentException.
                errorCorrectionLevel = ErrorCorrectionLevel.valueOf(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
            }
            if (hints.containsKey(EncodeHintType.MARGIN)) {
                // A non-numeric margin makes parseInt throw NumberFormatException.
                quietZone = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
            }
        }

        // The same hints map, possibly null, also goes to the encoder.
        QRCode qrCode = Encoder.encode(message, errorCorrectionLevel, hints);
        return renderResult(qrCode, width, height, quietZone);
    }
}
