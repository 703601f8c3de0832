package org.dmfs.android.calendarcontent.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import org.dmfs.log.DebugLog;

import java.io.ByteArrayOutputStream;

public final class ImageCropper
{
	private final static String LOG_TAG = ImageCropper.class.getCanonicalName();

	private int cropX = 0;
	private int cropY = 0;
	private int cropWidth;
	private int cropHeight;

	public final int width;
	public final int height;
	private final Bitmap bitmap;
	private final byte[] originalData;
	private float scale = 1f;


	/**
	 * Create a new {@link ImageCropper} from a byte array.
	 * 
	 * @param data
	 *            The original data of the image.
	 */
	public ImageCropper(byte[] data)
	{
		originalData = data;
		// Decodes the whole image eagerly; the original bytes are kept so an unchanged image can
		// be returned without re-encoding.
		bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

		if (bitmap == null)
		{
			throw new IllegalArgumentException("Could not decode image data.");
		}

		width = bitmap.getWidth();
		cropWidth = width;

		height = bitmap.getHeight();
		cropHeight = height;
	}


	/**
	 * Set the image to fit in the area with the given width and height, retaining its aspect ratio. If the image already fits it is not scaled.
	 * 
	 * @param width
	 *            The area width.
	 * @param height
	 *            The area height.
	 */
	public final void scaleToFit(int width, int height)
	{
		// Scale only ever shrinks the image. For example, 2000x1000 fit into 500x500 gives
		// min(0.25, 0.5) = 0.25, so the image becomes 500x250.
		if (cropWidth > width || cropHeight > height)
		{
			scale = Math.min((float) width / cropWidth, (float) height / cropHeight);
		}
	}


	/**
	 * Return the image bytes with changes cropping and scaling applied.
	 * 
	 * @return A newly allocated byte array for the image, or the same array passed in the {@link ImageCropper} constructor if no cropping and scaling was
	 *         performed.
	 */
	public final byte[] getCroppedBytes()
	{
		// A scaled result is always re-encoded as PNG, even when the crop covers the whole image.
		if (scale < 1)
		{
			Matrix matrix = new Matrix();
			matrix.setScale(scale, scale);
			Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight, matrix, true);

			DebugLog.log(LOG_TAG, "cropped & scaled image from " + width + "x" + height + " down to " + croppedBitmap.getWidth() + "x"
				+ croppedBitmap.getHeight());

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			return baos.toByteArray();
		}

		// Without scaling or cropping, the original bytes are returned as they are, keeping their
		// original format.
		if (cropWidth >= width && cropHeight >= height)
		{
			return originalData;
		}

		// Cropping without scaling also re-encodes as PNG; a quality of 100 has no effect on
		// lossless PNG output.
		Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		DebugLog.log(LOG_TAG, "cropped photo image " + width + "x" + height + " to " + croppedBitmap.getWidth() + "x" + croppedBitmap.getHeight());

		croppedBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}
}
