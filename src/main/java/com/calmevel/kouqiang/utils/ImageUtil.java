package com.calmevel.kouqiang.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.R;
import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * Bitmap decoding, compression and file helpers.
 */
public class ImageUtil {

    /**
     * The Fresco disk-cache file of an image URL, or null when it is not cached. The encoded cache
     * is keyed by the URL alone, so the size arguments do not change the result.
     */
    public static File getFrescoCache(String url, int width, int height, int maxNumOfPixels) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        CacheKey key = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(ImageRequest.fromUri(url), null);
        ImagePipelineFactory factory = ImagePipelineFactory.getInstance();
        BinaryResource resource = factory.getMainFileCache().getResource(key);
        if (resource == null) {
            resource = factory.getSmallImageFileCache().getResource(key);
        }
        return resource instanceof FileBinaryResource ? ((FileBinaryResource) resource).getFile() : null;
    }

    /**
     * JPEG bytes of at most maxSize KB, lowering the quality step by step (not below 10). Null for
     * a null bitmap.
     */
    public static byte[] compressImage(Bitmap image, int maxSize) {
        if (image == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        while (baos.size() / 1024 > maxSize && quality > 10) {
            baos.reset();
            quality -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        return baos.toByteArray();
    }

    /**
     * Decodes the file sampled down to about width x height pixels.
     */
    public static Bitmap loadBitmap(String path, int width, int height) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        opts.inSampleSize = computeSampleSize(opts, -1, width * height);
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, opts);
    }

    /**
     * The sample size that keeps the image's shorter side at least minSideLength and its area at
     * most maxNumOfPixels (-1 for no bound): a power of 2 up to 8, then a multiple of 8.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound = maxNumOfPixels == -1 ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = minSideLength == -1 ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
        int initialSize;
        if (upperBound < lowerBound || minSideLength == -1) {
            initialSize = lowerBound;
        } else {
            initialSize = upperBound;
        }
        if (initialSize > 8) {
            return (initialSize + 7) / 8 * 8;
        }
        int sampleSize = 1;
        while (sampleSize < initialSize) {
            sampleSize <<= 1;
        }
        return sampleSize;
    }

    /**
     * The file path behind a file, content or document URI (images and videos), or null.
     */
    public static String getImageAbsolutePath(Uri uri) {
        Context context = MainApplication.getApp();
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                Uri contentUri = "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
            }
        }
        return getDataColumn(context, uri, null, null);
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An 80 x 80 share thumbnail of the image file, small enough for WeChat's 32 KB limit.
     */
    public static Bitmap reSizeBitmap(String path) {
        Bitmap bitmap = loadBitmap(path, 160, 160);
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, 80, 80, true);
    }

    /**
     * Saves the bitmap as a new JPEG in the save-image folder, lets the gallery scan it and tells
     * the user where it is.
     */
    public static void saveBitmap(Bitmap bitmap) {
        Context context = MainApplication.getApp();
        File file = new File(SDCardUtil.getSaveImageDir(), UUID.randomUUID() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            ToastUtil.show(String.format(context.getString(R.string.save_img), SDCardUtil.getSaveImageDir()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
