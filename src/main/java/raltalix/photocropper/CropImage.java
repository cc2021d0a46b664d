/*
 * Launches CropImageActivity for a source image and defines the extras and codes both sides share;
 * the result travels back as a parcelable ActivityResult holding the cropped file's Uri and the
 * source Uri.
 */
package raltalix.photocropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Entry point of the crop screen. The caller gets onActivityResult with request code 203:
 * RESULT_OK with an ActivityResult under CROP_IMAGE_EXTRA_RESULT, or 204 when the image could not
 * be read or the crop could not be saved.
 */
public final class CropImage {
    /**
     * onActivityResult sees this request code for every crop started by start().
     */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
    public static final String CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
    public static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    private CropImage() {
    }

    /**
     * Returns at once; the outcome arrives later in the activity's onActivityResult, not from this
     * call.
     */
    public static void start(@NonNull final Activity activity, @NonNull final Uri uri) {
        final Intent intent = new Intent(activity, CropImageActivity.class);
        intent.putExtra(CROP_IMAGE_EXTRA_SOURCE, uri);
        activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * The cropped file and the image it was cut from.
     */
    public static final class ActivityResult implements Parcelable {
        public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
            @Override
            public ActivityResult createFromParcel(final Parcel in) {
                // Reads in the same order writeToParcel writes, cropped Uri first then the source;
                // changing one side's order alone would swap the two.
                final Uri uri = in.readParcelable(Uri.class.getClassLoader());
                final Uri originalUri = in.readParcelable(Uri.class.getClassLoader());
                return new ActivityResult(uri, originalUri);
            }

            @Override
            public ActivityResult[] newArray(final int size) {
                return new ActivityResult[size];
            }
        };

        private final Uri uri;
        private final Uri originalUri;

        ActivityResult(final Uri uri, final Uri originalUri) {
            this.uri = uri;
            this.originalUri = originalUri;
        }

        public Uri getUri() {
            return uri;
        }

        public Uri getOriginalUri() {
            return originalUri;
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so no flags are reported.
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            // Either Uri may be null; writeParcelable records that and readParcelable gives null
            // back.
            dest.writeParcelable(uri, flags);
            dest.writeParcelable(originalUri, flags);
        }
    }
}
