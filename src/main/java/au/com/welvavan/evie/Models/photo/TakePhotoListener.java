/*
 * Goes through the picker's permission step, so the camera opens only once CAMERA is granted,
 * either right away or after request code 23 returns.
 */
package au.com.welvavan.evie.Models.photo;

import android.view.View;

/** The photo-source dialog's "Take Photo" button. */
public class TakePhotoListener implements View.OnClickListener {
    private final PhotoPicker picker;

    public TakePhotoListener(PhotoPicker picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(View v) {
        picker.requestCameraPermission();
    }
}
