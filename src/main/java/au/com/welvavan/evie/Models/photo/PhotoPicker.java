/*
 * Lets the user pick a photo from the gallery or take one with the camera, optionally crops it to
 * a square, and hands the result to a PhotoResultListener. showDialog offers both choices; the
 * camera path runs through requestCameraPermission and onRequestPermissionsResult to startCamera,
 * and the gallery path runs through onGalleryChosen to startGallery. The host activity must
 * forward its onActivityResult and onRequestPermissionsResult calls here. Request codes 1 and 2
 * mark camera results with and without cropping, 3 and 4 mark gallery results, 5 is the crop
 * screen and 23 is the permission request. tempFile is the shared target that the camera writes,
 * gallery content is copied into, and the crop step reads back.
 */
package au.com.welvavan.evie.Models.photo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import au.com.welvavan.evie.Views.OptionDialog;

import com.careplus.powerone.R;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Random;

public class PhotoPicker {
    private PhotoResultListener listener;
    /**
     * Decides which request codes startGallery and startCamera use, and so whether
     * onActivityResult crops before delivering.
     */
    private boolean cropEnabled = false;
    private boolean copyToCache = true;
    private boolean randomizeFileName = false;
    private String dialogTitle = "Upload Image";
    private String dialogMessage = "Would you like to select and existing image from your gallery or take a new photo?";
    Activity activity;
    /**
     * Base name of the working image; randomizing appends digits to it, and ".jpg" is added
     * wherever it is used.
     */
    private String tempFileName = "tempfile";
    private int outputWidth = 350;
    private int outputHeight = 350;

    private OptionDialog dialog;

    /**
     * Current working image, set by createTempFile and moved by copyToCacheDir; null until a pick
     * starts.
     */
    private File tempFile;

    public PhotoPicker(Activity act, PhotoResultListener listener) {
        activity = act;
        this.listener = listener;
    }

    public void setListener(PhotoResultListener listener) {
        this.listener = listener;
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public void setRandomizeFileName(boolean randomizeFileName) {
        this.randomizeFileName = randomizeFileName;
    }

    public void setCopyToCache(boolean copyToCache) {
        this.copyToCache = copyToCache;
    }

    public void setCropEnabled(boolean enabled) {
        cropEnabled = enabled;
    }

    /**
     * Appends to the current name rather than replacing it. Repeated picks therefore lengthen it,
     * for example "tempfile12" then "tempfile1234", each addition being 0 to 999999.
     */
    public void generateRandomFileName() {
        Random r = new Random();
        int rand = r.nextInt(1000000);
        tempFileName += String.valueOf(rand);
    }

    public void setOutputSize(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }

    /**
     * Restores the 350 by 350 default that the fields start with.
     */
    public void resetOutputSize() {
        outputWidth = 350;
        outputHeight = 350;
    }

    /**
     * Deletes any earlier file of that name and creates an empty one in the private files
     * directory, so every pick starts from an empty target.
     */
    public void createTempFile() throws IOException {
        if (randomizeFileName) {
            generateRandomFileName();
        }

        File path = activity.getFilesDir();
        tempFile = new File(path, tempFileName + ".jpg");
        tempFile.delete();
        FileOutputStream out = activity.openFileOutput(tempFileName + ".jpg", Context.MODE_PRIVATE);
        out.close();
        tempFile = new File(path, tempFileName + ".jpg");
    }

    /**
     * Moves the image to a file of the same name in the cache directory and points tempFile at it.
     * If an IOException occurs, tempFile keeps pointing at the files-directory copy.
     */
    public void copyToCacheDir() {
        try {
            File newFile = new File(activity.getCacheDir(), tempFileName + ".jpg");
            FileChannel src = new FileInputStream(tempFile).getChannel();
            FileChannel dst = new FileOutputStream(newFile).getChannel();
            src.position();
            // Copies the whole file from offset 0 in one transfer.
            src.transferTo(0, src.size(), dst);
            if (src != null) {
                src.close();
            }
            if (dst != null) {
                dst.close();
            }

            tempFile.delete();
            tempFile = new File(activity.getCacheDir(), tempFileName + ".jpg");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1; the caller is responsible for closing both
     * streams.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    public void startGallery() {
        try {
            createTempFile();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        Intent i = new Intent();
        i.setType("image/*");
        i.setAction(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // Code 3 routes the result through startCrop, and code 4 delivers it directly.
        activity.startActivityForResult(i, (cropEnabled ? 3 : 4));
    }

    public void startCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app can take a picture, nothing happens and no temp file is created.
        if (cameraIntent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                createTempFile();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            // FileProvider issues a content URI for tempFile under this authority, and that
            // authority must match the provider declared in the manifest. The camera app then
            // writes the picture into tempFile.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, "com.careplus.powerone", tempFile));
            activity.startActivityForResult(cameraIntent, (cropEnabled ? 1 : 2));
        }
    }

    /**
     * Closes the chooser first. With permission already granted it opens the camera at once;
     * otherwise it either shows an explanation dialog or requests CAMERA with code 23, whose
     * answer arrives in onRequestPermissionsResult.
     */
    public void requestCameraPermission() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.permission_denied)
                        .setMessage(R.string.permission_camera)
                        .setPositiveButton(R.string.permission_yes,
                                new CameraPermissionListener(this))
                        .setNegativeButton(R.string.permission_no, null)
                        .create().show();
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.CAMERA},
                        23);
            }
        } else {
            startCamera();
        }
    }

    /**
     * Asks CropImage for a scaled 1:1 crop of tempFile at outputWidth by outputHeight, with its
     * result coming back under code 5.
     */
    private void startCrop() {
        Intent cropIntent = new Intent(activity, CropImage.class);
        cropIntent.putExtra(CropImage.IMAGE_PATH, tempFile.getPath());
        cropIntent.putExtra(CropImage.SCALE, true);
        cropIntent.putExtra(CropImage.ASPECT_X, 1);
        cropIntent.putExtra(CropImage.ASPECT_Y, 1);

        cropIntent.putExtra(CropImage.OUTPUT_X, outputWidth);
        cropIntent.putExtra(CropImage.OUTPUT_Y, outputHeight);

        activity.startActivityForResult(cropIntent, 5);
    }

    public void showDialog() {
        dialog = new OptionDialog(activity);
        dialog.setTitle(dialogTitle);
        dialog.setMessageText(dialogMessage);
        dialog.setFirstButton("Take Photo", new TakePhotoListener(this));
        dialog.setSecondButton("Open Gallery", new OpenGalleryListener(this));
        dialog.show();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        InputStream in;
        FileOutputStream fos;

        // A cancelled or failed screen leaves tempFile empty, so nothing is cropped or delivered.
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode) {
            case 5:
                // Only a crop result carrying an image path is delivered, as both a decoded bitmap
                // and a file URI.
                if (data == null || data.getStringExtra(CropImage.IMAGE_PATH) == null)
                    return;
                Bitmap photo = BitmapFactory.decodeFile(tempFile.getPath());
                listener.onPhotoBitmap(photo);
                listener.onPhotoUri(Uri.fromFile(tempFile));
                break;
            // Camera result with cropping: the optional cache copy happens first, so the crop
            // works on the moved file.
            case 1:
                if (copyToCache) {
                    copyToCacheDir();
                }
                startCrop();
                break;
            // Camera result without cropping is delivered as a file URI, and exceptions thrown by
            // the listener are logged.
            case 2:
                if (copyToCache) {
                    copyToCacheDir();
                }
                try {
                    listener.onPhotoUri(Uri.fromFile(tempFile));
                } catch (Exception e) {
                    Log.e("PhotoPicker", "Error while processing Image Uri", e);
                }

                break;
            // Gallery content arrives as a content URI, so it is copied into tempFile first
            // because startCrop needs a file path.
            case 3:
                try {
                    in = activity.getContentResolver().openInputStream(data.getData());
                    fos = new FileOutputStream(tempFile);

                    copyStream(in, fos);
                    fos.close();
                    in.close();

                    startCrop();
                } catch (Exception e) {
                    Log.e("PhotoPicker", "Error while creating temp file", e);
                }
                break;

            // Same copy as code 3, but the file URI goes straight to the listener.
            case 4:
                try {
                    in = activity.getContentResolver().openInputStream(data.getData());
                    fos = new FileOutputStream(tempFile);

                    copyStream(in, fos);
                    fos.close();
                    in.close();

                    listener.onPhotoUri(Uri.fromFile(tempFile));
                } catch (Exception e) {
                    Log.e("PhotoPicker", "Error while creating temp file", e);
                }
                break;
        }
    }

    public void onGalleryChosen() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        startGallery();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grant) {
        switch (requestCode) {
            case 23: {
                // grant[0] is the CAMERA result, the only permission requested under code 23; an
                // empty array counts as denied.
                if (grant.length > 0 && grant[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("PERMISSIONS", "Camera permission granted");
                    startCamera();
                } else {
                    Log.i("PERMISSIONS", "Camera permission denied");
                }
                break;
            }
        }
    }
}
