/*
 * Shows an image file in an ImageView as a square thumbnail. It reads the image bounds first, then
 * decodes a subsampled bitmap close to the target size. It then rotates the bitmap to match the
 * EXIF orientation tag and center-crops it to a square of its shorter side. rotateImage recycles
 * its input, so only the returned bitmap may be used afterwards.
 */
package br.evvotec.gisagri.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;

public class ImageUtils {

    public static void setImageViewFromPath(ImageView anyImageView, String pathForImage, Integer targetWidth, Integer targetHeight) throws IOException {
        // A null target falls back to the view's current size, which is 0 before layout; the scale
        // factor then stays 1 and the full image is decoded.
        targetWidth = (targetWidth == null) ? anyImageView.getWidth() : targetWidth;
        targetHeight = (targetHeight == null) ? anyImageView.getHeight() : targetHeight;
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the first decode allocates no pixels and only fills
        // outWidth and outHeight.
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathForImage, bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;
        int scaleFactor = 1;
        if (targetWidth > 0 && targetHeight > 0) {
            // Integer division: a 4000x3000 photo with a 500x500 target gives min(8, 6) = 6. A
            // photo smaller than the target gives 0, which the decoder treats like 1.
            scaleFactor = Math.min(photoW / targetWidth, photoH / targetHeight);
        }
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        Bitmap bm = BitmapFactory.decodeFile(pathForImage, bmOptions);
        // The orientation is read from the file because decoding does not apply the EXIF rotation.
        ExifInterface ei = new ExifInterface(pathForImage);
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        // Normal, undefined and flipped orientations leave the bitmap unrotated.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                bm = rotateImage(bm, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                bm = rotateImage(bm, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                bm = rotateImage(bm, 270);
                break;
        }
        // Measured after rotation, so a 667x500 result gives a 500 square.
        int dimension = getSquareCropDimensionForBitmap(bm);
        Bitmap bitmap = ThumbnailUtils.extractThumbnail(bm, dimension, dimension);
        anyImageView.setImageBitmap(bitmap);
        anyImageView.setVisibility(View.VISIBLE);
    }

    public static Bitmap rotateImage(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // For 90 and 270 degrees the new bitmap has width and height swapped; filtering smooths
        // the resampled pixels.
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // The source is recycled, so callers must drop their reference and keep only the returned
        // bitmap.
        source.recycle();
        return rotated;
    }

    //region private methods
    private static int getSquareCropDimensionForBitmap(Bitmap bitmap) {
        //use the smallest dimension of the image to crop to
        int dimension = 0;
        // A null bitmap yields 0.
        if (bitmap != null) {
            int height = bitmap.getHeight();
            int width = bitmap.getWidth();
            dimension = Math.min(height, width);
        }
        return dimension;
    }
    //endregion
}
