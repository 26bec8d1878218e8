/*
 * Receives the picker's finished photo, either as a decoded bitmap or as a file uri.
 */
package au.com.welvavan.evie.Models.photo;

import android.graphics.Bitmap;
import android.net.Uri;

public interface PhotoResultListener {
    void onPhotoBitmap(Bitmap bitmap);

    void onPhotoUri(Uri uri);
}
