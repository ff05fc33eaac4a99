/*
 * Produces a downscaled Bitmap from an image Uri and can also write it to a file. compressImage
 * resolves the Uri to a file path and reads only the image bounds. It fits a target size inside
 * the CompressOptions limits with fitDimension and decodes with a power-of-two sample size from
 * computeSampleSize. If the decode is still too large, it scales it down exactly. CompressOptions
 * defaults to 400 by 800, JPEG, quality 30.
 */
package com.obnovan.danmeng.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class ImageCompressor {
	public static final String SCHEME_FILE = "file";
	public static final String SCHEME_CONTENT = "content";

	public Bitmap compressImage(Context context, CompressOptions options) {
		String filePath = resolvePath(context, options.sourceUri);
		Bitmap thumbmap = null;
		// Only content and file Uris resolve to a path; any other scheme, or a content query with
		// no row, ends here with null.
		if (filePath == null) {
			return null;
		}

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);

		int actualWidth = opts.outWidth;
		int actualHeight = opts.outHeight;

		opts.inPurgeable = true; // 允许系统在内存不足时回收像素数据

		// Width and height reuse one method with the argument roles swapped. With the defaults and
		// a 1200x1600 image, width stays 400 because 400 * 1600/1200 ≈ 533 fits in 800. Height
		// starts at 800, but 800 * 1200/1600 = 600 exceeds 400, so it drops to 400 / 0.75 ≈ 533,
		// giving 400x533.
		int desiredWidth = fitDimension(options.maxWidth, options.maxHeight,
				actualWidth, actualHeight);
		int desiredHeight = fitDimension(options.maxHeight, options.maxWidth,
				actualHeight, actualWidth);

		// set sample scale
		opts.inJustDecodeBounds = false;
		// For 1200x1600 into 400x533 both ratios are about 3.0, so the sample size is 2 and the
		// decode comes out at 600x800, which the step below scales to 400x533.
		opts.inSampleSize = computeSampleSize(actualWidth, actualHeight,
				desiredWidth, desiredHeight);
		thumbmap = BitmapFactory.decodeFile(filePath, opts);

		if (thumbmap != null) {
			if ((thumbmap.getWidth() > desiredWidth || thumbmap.getHeight() > desiredHeight)) {
				Bitmap tinyThumbmap = Bitmap.createScaledBitmap(thumbmap,
						desiredWidth, desiredHeight, true);
				// The larger decoded bitmap is recycled once the scaled copy exists, so the caller
				// receives only the scaled one.
				thumbmap.recycle();
				thumbmap = tinyThumbmap;
			}
		}

		if (options.outputFile != null && thumbmap != null) {
			saveBitmap(options, thumbmap);
		}
		return thumbmap;
	}

	private void saveBitmap(CompressOptions options, Bitmap thumbmap) {
		FileOutputStream os = null;
		try {
			// If the output file cannot be opened, the error is logged and nothing is written, yet
			// compressImage still returns the bitmap.
			os = new FileOutputStream(options.outputFile);
		} catch (FileNotFoundException e) {
			Log.e("ImageCompress", e.getMessage());
			return;
		}
		thumbmap.compress(options.format, options.quality, os);
		IoUtils.closeQuietly(os);
	}

	/**
	 * Returns the largest power of two not above the smaller shrink ratio, so the decoded image
	 * stays at least as large as the target on both sides; ratios below 2 give 1.
	 */
	private static int computeSampleSize(int actualWidth, int actualHeight,
			int targetWidth, int targetHeight) {
		double wr = (double) actualWidth / targetWidth;
		double hr = (double) actualHeight / targetHeight;
		double ratio = Math.min(wr, hr);
		float n = 1.0f;
		while ((n * 2) <= ratio) {
			n *= 2;
		}

		return (int) n;
	}

	/**
	 * A target of 0 means unbounded. With both targets 0, the source size is kept. With only
	 * otherTarget set, the result follows the aspect ratio of the other side. With both set,
	 * target is lowered until the other side fits otherTarget.
	 */
	private static int fitDimension(int target, int otherTarget,
			int actualDimension, int anotherDimension) {
		int desiredDimension = 0;
		if (target == 0 && otherTarget == 0) {
			desiredDimension = actualDimension;
		} else if (target == 0) {
			desiredDimension = (int) ((double) otherTarget / anotherDimension * actualDimension);
		} else if (otherTarget == 0) {
			desiredDimension = target;
		} else {
			desiredDimension = target;
			double scaleRatio = (double) anotherDimension / actualDimension;
			if (desiredDimension * scaleRatio > otherTarget) {
				desiredDimension = (int) (otherTarget / scaleRatio);
			}
		}
		return desiredDimension;
	}

	private String resolvePath(Context context, Uri uri) {
		String path = null;
		if (SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
			Cursor cursor = null;
			try {
				ContentResolver cr = context.getContentResolver();
				cursor = cr.query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
				if (cursor != null && cursor.moveToNext()) {
					path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		if (SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
			path = uri.getPath();
		}

		return path;
	}

	public static class CompressOptions {
		public Uri sourceUri;
		public File outputFile;

		public int maxWidth; // targetWidth，压缩后的图片的宽度
		public int maxHeight; // targetHeight，压缩后的图片的高度
		public Bitmap.CompressFormat format; // 压缩格式，PNG JPEG...
		public int quality; // 压缩质量 [0-100], 0 meaning compress for small size, 100
							// meaning compress for max quality. Some formats, like
							// PNG which
							// are lossless, will ignore the quality setting

		public static final int DEFAULT_MAX_WIDTH = 400;
		public static final int DEFAULT_MAX_HEIGHT = 800;

		public CompressOptions() {
			maxWidth = DEFAULT_MAX_WIDTH;
			maxHeight = DEFAULT_MAX_HEIGHT;
			format = Bitmap.CompressFormat.JPEG;
			quality = 30;
		}

	}

}
