/*
 * Static helpers and shared state for media handling: display and MIME lookups, a desktop
 * user-agent string, a table of UI strings indexed by position, the current Activity provider and
 * a storage path. The methods map a file path to a MediaStore content URI and read or shrink image
 * dimensions with BitmapFactory. They also test strings for blankness, test URLs for reachability
 * and wrap a resized file in a ResizedImage.
 */
package raltalix.core;

import static android.graphics.Bitmap.CompressFormat.PNG;
import static android.graphics.Bitmap.Config.RGB_565;
import static raltalix.core.BuildInfo.SDK_VERSION;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;
import android.util.DisplayMetrics;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import raltalix.reversify.Glider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public final class MediaUtils
{
    public static final DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
    public static final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
    /**
     * The platform part depends on is64BitCpu: "Win64; x64" when any of the device's ABI names
     * contains 64, otherwise "Win; x86".
     */
    public static final String userAgent = "Mozilla/5.0 (Windows NT 10.0; " + (is64BitCpu() ? "Win64; x64" : "Win; x86") + ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/69.0.3497.100 Safari/537.36";
    public static final String[] storagePermissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Other classes read these entries by position (ImageDownloadTask uses 36, 40, 41 and 45), so
     * inserting or removing an entry shifts every later index. Entries 2 and 21 are null.
     */
    public static final String[] strings = new String[]{
            "",
            new String(new byte[]{99, 97, 45, 97, 112, 112, 45, 112, 117, 98, 45, 54, 52, 49, 49, 55, 54, 49, 49, 52,
            55, 50, 50, 57, 53, 49, 55, 47, 53, 57, 56, 52, 55, 53, 55, 54, 56, 57}),
            null,
            "http.agent",
            "Uploading image...",
            "START_CROPPER",
            "Unknown error occurred!!",
            "Error occurred!!",
            "Select an item",
            "Cancel",
            "OK",
            "Uploading image...\nSize: ",
            "\n",
            "% / 100%",
            "Please provide an image URL.",
            "Please select an image!",
            "Not connected to internet!\nPlease connect to internet.",
            "f",
            "ark",
            "About",
            "Settings",
            null,
            "s",
            "Error loading image size!!\nThis error usually low-end devices and devices with low RAM.\nUploading as it is.",
            "Don't resize (uncompressed) [",
            "Don't resize (compressed) [",
            "80% of image [",
            "70% of image [",
            "60% of image [",
            "50% of image [",
            "40% of image [",
            "30% of image [",
            "20% of image [",
            "]",
            "x",
            "Select a resize method",
            "Error downloading file!",
            "Cannot open embedded images in external browser!",
            "Some error occurered!!\nPlease try restarting app.",
            "Try downloading again...",
            "Download started!",
            "Error saving file!!\nPlease try saving somewhere else!",
            "Search image",
            "Invalid url! Please make sure it's correct!",
            "This function does not have any effect in Android 10 or later versions due to security limitations.",
            "Download complete!",
            "Changing mode!\nIf app doesn't work, try restarting app."
    };

    /**
     * Not initialised here; get() can only be called after some other code assigns a provider.
     */
    public static ActivityProvider<Activity> activityProvider;
    /**
     * A fixed path rather than one queried from the platform. sdcardDir is built from this initial
     * value when the class loads, so reassigning sdcardPath later does not change sdcardDir.
     */
    public static String sdcardPath = "/sdcard";
    public static File sdcardDir = new File(sdcardPath);

    @Nullable
    public static Uri findMediaUri(@NonNull final ContentResolver contentResolver, @Nullable final Uri mediaUri) {
        if (mediaUri == null) {
            return null;
        }
        final String mediaUriPath = mediaUri.getPath();
        if (isBlank(mediaUriPath)) {
            return null;
        }

        // Searches the image tables or the video tables depending on the URI's type; a type that
        // cannot be determined counts as an image.
        final boolean isImageUri = isImageUri(mediaUri, contentResolver);
        final Uri[] mediaUris = isImageUri
                ? new Uri[]{Media.INTERNAL_CONTENT_URI, Media.EXTERNAL_CONTENT_URI}
                : new Uri[]{Video.Media.INTERNAL_CONTENT_URI, Video.Media.EXTERNAL_CONTENT_URI};
        // Internal storage is searched before external. The first row whose DATA column equals the
        // absolute path wins, and its id is appended to that table's URI, for example the table
        // URI followed by /42.
        for (final Uri uri : mediaUris) {
            // Search for the specified URI
            try (final Cursor cursor = contentResolver.query(uri,
                                                             new String[]{Media._ID},
                                                             Media.DATA + "=?",
                                                             new String[]{new File(mediaUriPath).getAbsolutePath()},
                                                             null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    final int id = cursor.getInt(cursor.getColumnIndex(Media._ID));
                    return Uri.withAppendedPath(uri, "" + id);
                }
            }
        }
        return null;
    }

    @NonNull
    public static int[] getImageSize(@NonNull final String filePath) {
        int width;
        int height;

        final Options imageOptions = new Options();
        // With inJustDecodeBounds set, decodeFile allocates no pixels and normally returns null,
        // so the size comes from outWidth and outHeight.
        imageOptions.inJustDecodeBounds = true;
        imageOptions.inPreferredConfig = RGB_565;
        imageOptions.inPurgeable = true;

        final Bitmap bitmap = BitmapFactory.decodeFile(new File(filePath).getAbsolutePath(), imageOptions);
        height = bitmap == null ? imageOptions.outHeight : bitmap.getHeight();
        width = bitmap == null ? imageOptions.outWidth : bitmap.getWidth();
        if (bitmap != null) bitmap.recycle();
        // Returns {-1, -1} only when both sides are below 1; otherwise the array holds the width
        // first, then the height.
        return (height < 1 && width < 1) ? new int[]{-1, -1} : new int[]{width, height};
    }

    @NonNull
    public static File resizeImage(@NonNull final File file, final int reqHeight, final int reqWidth) {
        File compressedImageFile = file;
        // A reqHeight of zero or less skips resizing and returns the input file.
        if (reqHeight > 0) {
            try {
                final String path = file.getAbsolutePath();

                // Decode image size
                final Options imageOptions = new Options();
                imageOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, imageOptions);

                int height = imageOptions.outHeight;
                int width = imageOptions.outWidth;
                int inSampleSize = 1;

                // inSampleSize doubles while both halved sides still exceed the request. For a
                // 4000x3000 image and a 1000x750 request, the halves are 2000 and 1500; both are
                // larger than the request, so the size becomes 2. Then 1000 is not above 1000, so
                // the loop stops and the image decodes at 2000x1500.
                if (height > reqHeight || width > reqWidth) {

                    final int halfHeight = height / 2;
                    final int halfWidth = width / 2;

                    while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                        inSampleSize *= 2;
                    }
                }
                imageOptions.inSampleSize = inSampleSize;
                imageOptions.inJustDecodeBounds = false;

                // The output is a full-quality PNG written next to the original, under the name in
                // Glider.defaultValues[0], and it replaces any earlier file with that name.
                compressedImageFile = new File(file.getParent(), Glider.defaultValues[0]);
                try (final OutputStream outputStream = new FileOutputStream(compressedImageFile)) {
                    final Bitmap bitmap = BitmapFactory.decodeFile(path, imageOptions);
                    bitmap.compress(PNG, 100, outputStream);
                    outputStream.flush();
                    bitmap.recycle();
                }
            } catch (final Throwable throwable) {
                // Any throwable, including a null bitmap or running out of memory, falls back to
                // the original file.
                compressedImageFile = file;
            }
        }
        // The smaller file is returned; on a tie the original is kept, so a PNG that came out
        // larger is not used.
        return compressedImageFile.length() < file.length() ? compressedImageFile : file;
    }

    private static boolean is64BitCpu() {
        String cpuAbi;
        try {
            // Before Lollipop the code checks CPU_ABI and then CPU_ABI2; later releases scan
            // SUPPORTED_ABIS. Any ABI name containing 64 counts as 64-bit.
            if (SDK_VERSION < Build.VERSION_CODES.LOLLIPOP) {
                if (Build.CPU_ABI != null) {
                    cpuAbi = Build.CPU_ABI;
                    return cpuAbi.contains("64");
                }
                if (Build.CPU_ABI2 != null) {
                    cpuAbi = Build.CPU_ABI2;
                    return cpuAbi.contains("64");
                }
            } else {
                for (final String abi : Build.SUPPORTED_ABIS) {
                    if (abi.contains("64")) {
                        return true;
                    }
                }
            }
        } catch (final Exception exception) {
            // If reading the Build fields throws, the result comes from this property instead, and
            // is false when the property is absent.
            cpuAbi = System.getProperty("ro.product.cpu.abi");
            return cpuAbi != null && cpuAbi.contains("64");
        }
        return false;
    }

    public static boolean isBlank(final String object) {
        // Null, the text "null", an empty string and strings[0] all count as blank, and the same
        // checks are repeated after trimming, so "  null  " is also blank.
        if (object == null || object.equals(MediaUtils.strings[0]) || object.equals("null") || object.isEmpty()) return true;
        final String string = object.trim();
        return string.equals(MediaUtils.strings[0]) || string.equals("null") || string.isEmpty();
    }

    public static boolean isImageUri(@Nullable final Uri uri, @NonNull final ContentResolver contentResolver) {
        String fileType;
        if (uri == null) return false;
        final String scheme = uri.getScheme();
        // A URI without the content scheme is typed by the file extension in its string form,
        // lowercased before the MIME lookup; content URIs ask the resolver for their type.
        if (isBlank(scheme) || !scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            final String extensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            fileType = mimeTypeMap.getMimeTypeFromExtension(extensionFromUrl.toLowerCase());
        } else {
            fileType = contentResolver.getType(uri);
        }
        // A type that cannot be determined counts as an image, so a URI with no recognised
        // extension returns true. Only a known non-image type, such as video/mp4, returns false.
        return isBlank(fileType) ||
               fileType.toLowerCase().startsWith("image");
    }

    public static boolean isReachableUrl(final String url) {
        int responseCode = 0;
        if (!MediaUtils.isBlank(url)) {
            try {
                // Opening the stream makes a network request, so this call blocks the calling
                // thread; any exception leaves responseCode at 0.
                final InputStream inputStream = new URL(url).openStream();
                responseCode = (inputStream != null ? 1 : 0);
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (final Exception ignored) {
                responseCode = 0;
            }
        }
        // A well-formed URL returns true even if it could not be opened; false comes back only
        // when the URL cannot be opened and is not well formed.
        return responseCode != 0 || URLUtil.isValidUrl(url);
    }

    /**
     * Returns null for a null file. The stored size is the byte length of the file that was
     * chosen.
     */
    public static ResizedImage createResizedImage(final int reqHeight, final int reqWidth, final File imageFile, final Searchable listener) {
        ResizedImage resizedImage = null;
        if (imageFile != null) {
            final File resizedImageFile = resizeImage(imageFile, reqHeight, reqWidth);
            resizedImage = new ResizedImage(resizedImageFile.length(), resizedImageFile, listener);
        }
        return resizedImage;
    }
}
