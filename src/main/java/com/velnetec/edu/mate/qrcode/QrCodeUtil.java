/*
 * Renders text as a square QR code Bitmap with ZXing. createQrBitmap fills in defaults and
 * delegates to createStyledQrBitmap. That method encodes a BitMatrix, paints each cell from a
 * solid color or a scaled pattern image, and can pass the result to overlayLogo to draw a centered
 * logo. Empty text, a size of zero or less, or an encoding error yield null.
 */
package com.velnetec.edu.mate.qrcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

public class QrCodeUtil {

	/**
	 * 将字符串转换成图片
	 *
	 * @param string 字符串
	 * @param size   图形大小
	 * @return bitmap
	 */
	public static Bitmap createQrBitmap(String string, int size) {
		// Defaults are UTF-8, the lowest error correction level L, a margin of 1, black on white,
		// and no pattern or logo.
		return createStyledQrBitmap(string, size, "utf-8", ErrorCorrectionLevel.L.toString(), "1", Color.BLACK,
				Color.WHITE, null, null, 0.0F);
	}

	/**
	 * 将字符串转换成图片
	 *
	 * @param string           字符串
	 * @param size             图像大小
	 * @param encoding         字符集编码
	 * @param errorLevel       纠错级别
	 * @param margin           纠错冗余边框
	 * @param onColor          on颜色
	 * @param offColor         off颜色
	 * @param fillPatternImage 前景图，用于填充码点颜色
	 * @param logoImage        logo图片，覆盖在图形中间位置
	 * @param logoScale        logo图片尺寸比例(0 < scale < 1)
	 * @return qrcode
	 */
	public static Bitmap createStyledQrBitmap(String string, int size, String encoding, String errorLevel,
			String margin, int onColor, int offColor, Bitmap fillPatternImage, Bitmap logoImage,
			float logoScale) {
		if (TextUtils.isEmpty(string)) {
			return null;
		}

		if (size <= 0) {
			return null;
		}

		Bitmap bitmap;
		BitMatrix bitMatrix;
		// Hints are added only for nonempty arguments, so a null or empty value leaves ZXing's
		// default for that setting.
		Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
		if (!TextUtils.isEmpty(encoding)) {
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}

		if (!TextUtils.isEmpty(errorLevel)) {
			hints.put(EncodeHintType.ERROR_CORRECTION, errorLevel);
		}

		if (!TextUtils.isEmpty(margin)) {
			hints.put(EncodeHintType.MARGIN, margin);
		}

		try {
			// The matrix is requested at the bitmap size, so the loops below read one matrix cell
			// per output pixel.
			bitMatrix = new QRCodeWriter().encode(string, BarcodeFormat.QR_CODE, size, size, hints);
			if (fillPatternImage != null) {
				// Scaling the pattern to the same size lets getPixel(x, y) take the pattern pixel
				// at the same position as the QR cell.
				fillPatternImage = Bitmap.createScaledBitmap(fillPatternImage, size, size, false);
			}

			// Row-major buffer in which pixel (x, y) sits at y * size + x. For size 200, pixel (3,
			// 2) is index 403.
			int[] pixels = new int[size * size];
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					if (bitMatrix.get(x, y)) {
						if (fillPatternImage != null) {
							pixels[y * size + x] = fillPatternImage.getPixel(x, y);
						} else {
							pixels[y * size + x] = onColor;
						}
					} else {
						pixels[y * size + x] = offColor;
					}
				}
			}

			bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			// The stride equals size because the rows are packed without padding.
			bitmap.setPixels(pixels, 0, size, 0, 0, size, size);

			if (logoImage != null) {
				bitmap = overlayLogo(bitmap, logoImage, logoScale);
			}

			return bitmap;
		} catch (WriterException e) {
			// An encoding failure is only printed, and the method returns null.
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Draws the background, then scales the canvas around its center so a logo drawn centered at
	 * its own size ends up logoScale times the background's width and height. A scale outside 0..1
	 * falls back to 0.2. For a 400-pixel background, a 100-pixel logo and scale 0.2, the factor is
	 * 400 * 0.2 / 100 = 0.8, which gives an 80-pixel logo.
	 */
	private static Bitmap overlayLogo(Bitmap bgImage, Bitmap logoImage, float logoScale) {
		if (bgImage == null) {
			return null;
		}

		if (logoImage == null) {
			return bgImage;
		}

		if (logoScale < 0 || logoScale > 1) {
			logoScale = 0.2F;
		}

		int bgWidth = bgImage.getWidth();
		int bgHeight = bgImage.getHeight();
		int logoWidth = logoImage.getWidth();
		int logoHeight = logoImage.getHeight();

		Bitmap result = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);

		canvas.drawBitmap(bgImage, 0, 0, null);
		int centerX = bgWidth / 2;
		int centerY = bgHeight / 2;

		canvas.scale((bgWidth * logoScale) / logoWidth,
				(bgHeight * logoScale) / logoHeight,
				centerX, centerY);
		canvas.drawBitmap(logoImage, centerX - (logoWidth / 2), centerY - (logoHeight / 2), null);
		return result;
	}
}
