package pl.aprilapps.easyphotopicker;

import java.io.File;
import java.util.List;

/**
 * Stand-in for the image picker library (not served by any registry here): what the picker
 * reports back through EasyImage.handleActivityResult.
 */
public abstract class DefaultCallback {
    public abstract void onImagePickerError(Exception e, EasyImage.ImageSource source, int type);

    public abstract void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type);

    public abstract void onCanceled(EasyImage.ImageSource source, int type);
}
