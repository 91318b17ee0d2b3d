/*
 * Static helpers for files on external storage and in assets. Most cache and image folders come
 * from createDir, each under a folder named after the package on external storage. Other methods
 * copy assets recursively, shrink images while recording their size, build upload names, URLs and
 * Uris, and measure and format folder sizes.
 */
package com.calmevel.kouqiang.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;

import com.calmevel.kouqiang.MainApplication;
import com.calmevel.kouqiang.network.response.STSResponse;
import com.calmevel.kouqiang.network.response.model.MetaData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.UUID;

public class SDCardUtil {
    /**
     * Children are deleted before their folder, because a folder can only be removed once empty.
     * The result reflects only the final delete of the argument itself.
     */
    public static boolean deleteFile(File file) {
        boolean deleted = false;
        if (file != null && file.exists()) {
            if (file.isFile()) {
                deleted = file.delete();
            } else {
                if (file.isDirectory()) {
                    File files[] = file.listFiles();
                    for (File f : files) {
                        deleteFile(f);
                    }
                }
                deleted = file.delete();
            }
        }
        return deleted;
    }

    /**
     * Returns an existing folder as it is, or null if mkdirs fails, so callers such as getCache
     * can receive null.
     */
    private static File createDir(String path) {
        File dirs = new File(Environment.getExternalStorageDirectory()
                + File.separator + path);
        if (!dirs.exists()) {
            if (!dirs.mkdirs())
                dirs = null;
        }
        return dirs;
    }

    // 递归地将assets下的文件拷贝到指定目录，已存在的文件不覆盖
    public static void CopyAssets(String oldPath, String newPath) {
        // An asset path with no children is treated as a file; a folder first creates its target
        // and then recurses into each entry.
        try {
            String fileNames[] = MainApplication.getApp().getAssets().list(oldPath);
            if (fileNames.length > 0) {
                File file = new File(newPath);
                file.mkdirs();
                for (String fileName : fileNames) {
                    CopyAssets(oldPath + "/" + fileName, newPath + "/" + fileName);
                }
            } else {// 如果是文件
                File newFile = new File(newPath);
                if (newFile.exists()) {
                    return;
                }
                InputStream is = MainApplication.getApp().getAssets().open(oldPath);
                FileOutputStream fos = new FileOutputStream(new File(newPath));
                // Copies in 1024-byte chunks until read returns -1. Each recursive call catches
                // its own exception, so one failed file does not stop its sibling copies.
                byte[] buffer = new byte[1024];
                int byteCount;
                while ((byteCount = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, byteCount);
                }
                fos.flush();// 刷新缓冲区
                is.close();
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static File getCache() {
        return createDir(MainApplication.getApp().getPackageName()
                + File.separator + "Cache");
    }

    public static File getSaveImageDir() {
        return createDir(MainApplication.getApp().getPackageName()
                + File.separator + "Images");
    }

    public static File getMessageCache() {
        return createDir(MainApplication.getApp().getPackageName()
                + File.separator + ".messages");

    }

    public static File getPhotoCache() {
        return createDir(MainApplication.getApp().getPackageName()
                + File.separator + "Cache" + File.separator + "Photo");
    }

    public static File getWebCache() {
        return createDir(MainApplication.getApp().getPackageName()
                + File.separator + "Cache" + File.separator + "Web");
    }

    public static boolean SDCardExists() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }


    public static File getUploadTopicImageCache() {
        return createDir(MainApplication.getApp().getPackageName()
                + File.separator + "Cache" + File.separator
                + "TopicImage");
    }


    public static File getVideoSaveDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    }

    public static File getAudioSaveDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    }

    public static File getVideoCompressDir() {
        return createDir(MainApplication.getApp().getPackageName()
                + File.separator + "Cache" + File.separator + "Video");
    }

    /**
     * Decodes the source scaled to the given column size, records the decoded width and height as
     * strings, and writes the bytes compressed to maxImageSize into destFile. A source that exists
     * but fails to decode yields MetaData without width or height and writes no file; a missing
     * source or any exception yields null.
     */
    public static MetaData copyImageFile(File sourceFile, File destFile, int columnWidth, int columnHeight, int maxImageSize) {
        try {
            if (sourceFile.exists()) {
                Bitmap bitmap = ImageUtil.loadBitmap(sourceFile.getAbsolutePath(), columnWidth, columnHeight);
                MetaData metaData = new MetaData();
                if (bitmap != null) {
                    metaData.width = String.valueOf(bitmap.getWidth());
                    metaData.height = String.valueOf(bitmap.getHeight());
                    byte[] bt = ImageUtil.compressImage(bitmap, maxImageSize);
                    FileOutputStream fs = new FileOutputStream(destFile);
                    fs.write(bt);
                    fs.flush();
                    fs.close();
                    bitmap.recycle();
                }
                return metaData;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * Joins the user id, elapsedRealtime and a random UUID, then passes the result to
     * SecurityMD5.ToMD5; the UUID keeps names distinct even for two calls at the same instant.
     */
    public static String getFileName() {
        StringBuilder name = new StringBuilder();
        name.append(PreferencesStore.getInstance().getUserInfo().id);
        name.append(SystemClock.elapsedRealtime());
        name.append(UUID.randomUUID().toString());
        return SecurityMD5.ToMD5(name.toString());
    }

    /**
     * Builds an object storage URL from the bucket, area and directory of the STS response; for a
     * local file named abc the path ends in /images/abc.jpg, because .jpg is always appended.
     */
    public static String buildUploadImageUrl(STSResponse sts, String localPath) {
        File descFile = new File(localPath);
        StringBuilder builder = new StringBuilder("https://");
        builder.append(sts.oss_bucket_name).append(".oss-").append(sts.oss_area).append
                (".aliyuncs.com").append(File.separator).append(sts.oss_dir_name)
                .append("/images/").append(descFile.getName()).append(".jpg");
        return builder.toString();
    }

    /**
     * From API 24 up, FileProvider makes a content Uri using the package name as authority, which
     * needs a matching provider declaration; older versions use a file Uri. Any exception is
     * printed and null returned.
     */
    public static Uri getUri(Context context, File cameraFilePath) {
        Uri imageUri = null;
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {//大于这个版本
                imageUri = FileProvider.getUriForFile(context, context.getApplicationInfo().packageName,
                        cameraFilePath);//通过FileProvider创建一个content类型的Uri
            } else {
                imageUri = Uri.fromFile(cameraFilePath);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return imageUri;
    }

    /**
     * 取得文件夹大小（字节）
     */
    public static long getFolderSize(File file) {
        long size = 0;
        try {
            // If listFiles returns null, the loop throws, the exception is caught, and the size
            // summed so far, here 0, is returned.
            File fileList[] = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                // 如果是子目录则递归计算
                if (fileList[i].isDirectory()) {
                    size = size + getFolderSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Divides by 1024 step by step and stops at the first unit below 1, rounding to one decimal
     * half up: 500 bytes gives 500B, 1536 gives 1.5KB, 5242880 gives 5.0MB.
     */
    public static String getFormatSize(File file) {
        String fileSizeString = "0.0B";
        long size = getFolderSize(file);
        double kiloByte = size / 1024.0;
        if (kiloByte < 1) {
            fileSizeString = size + "B";
            return fileSizeString;
        }
        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
            fileSizeString = result1.setScale(1, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "KB";
            return fileSizeString;
        }
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
            fileSizeString = result2.setScale(1, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "MB";
            return fileSizeString;
        }
        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {
            BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
            fileSizeString = result3.setScale(1, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "GB";
            return fileSizeString;
        }
        // Sizes of 1024 TB or more also end here, shown in TB.
        BigDecimal result4 = new BigDecimal(teraBytes);
        fileSizeString = result4.setScale(1, BigDecimal.ROUND_HALF_UP)
                .toPlainString() + "TB";
        return fileSizeString;
    }

}
