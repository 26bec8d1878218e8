/*
 * Passes each click on to the PhotoPicker given at construction, which handles the gallery choice.
 */
package au.com.welvavan.evie.Models.photo;

import android.view.View;

/** The photo-source dialog's "Open Gallery" button. */
public class OpenGalleryListener implements View.OnClickListener {
    private final PhotoPicker picker;

    public OpenGalleryListener(PhotoPicker picker) {
        this.picker = picker;
    }

    @Override
    public void onClick(View v) {
        // The clicked view is ignored, so every view using this listener triggers the same
        // callback.
        picker.onGalleryChosen();
    }
}
