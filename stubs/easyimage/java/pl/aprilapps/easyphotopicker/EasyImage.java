package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Stand-in for the image picker library (not served by any registry here): a chooser between the
 * gallery and the camera; the picked image comes back as a file in the app's cache.
 */
public final class EasyImage {
    private static final int REQUEST_CHOOSER = 0x3A47;
    private static final String PREFS = "easyimage";
    private static final String KEY_PHOTO = "camera_photo";
    private static final String KEY_TYPE = "type";

    public enum ImageSource { GALLERY, CAMERA_IMAGE }

    private EasyImage() {
    }

    /**
     * Starts a chooser of the gallery and the camera; the camera writes into a new cache file.
     */
    public static void openChooserWithGallery(Activity activity, String chooserTitle, int type) {
        File photo = new File(folder(activity), "camera_" + System.currentTimeMillis() + ".jpg");
        prefs(activity).edit().putString(KEY_PHOTO, photo.getPath()).putInt(KEY_TYPE, type).apply();
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        Intent chooser = Intent.createChooser(gallery, chooserTitle)
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        activity.startActivityForResult(chooser, REQUEST_CHOOSER);
    }

    /**
     * A result with a Uri came from the gallery and is copied into the cache; one without it is
     * the camera's photo.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, DefaultCallback callbacks) {
        if (requestCode != REQUEST_CHOOSER) return;
        int type = prefs(activity).getInt(KEY_TYPE, 0);
        Uri uri = data == null ? null : data.getData();
        ImageSource source = uri != null ? ImageSource.GALLERY : ImageSource.CAMERA_IMAGE;
        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(source, type);
            return;
        }
        try {
            File file = source == ImageSource.GALLERY ? copy(activity, uri) : lastlyTakenButCanceledPhoto(activity);
            if (file == null) throw new IOException("the camera wrote no photo");
            callbacks.onImagesPicked(Collections.singletonList(file), source, type);
        } catch (IOException e) {
            callbacks.onImagePickerError(e, source, type);
        }
    }

    /**
     * The file that the last chooser prepared for the camera, when the camera left one.
     */
    public static File lastlyTakenButCanceledPhoto(Context context) {
        String path = prefs(context).getString(KEY_PHOTO, null);
        return path != null && new File(path).exists() ? new File(path) : null;
    }

    private static File copy(Context context, Uri uri) throws IOException {
        String name = String.valueOf(uri.getLastPathSegment());
        String extension = name.contains(".") ? name.substring(name.lastIndexOf('.')) : ".jpg";
        File file = new File(folder(context), "picked_" + System.currentTimeMillis() + extension);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) throw new IOException("cannot read " + uri);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return file;
    }

    private static File folder(Context context) {
        File folder = new File(context.getCacheDir(), "EasyImage");
        folder.mkdirs();
        return folder;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
