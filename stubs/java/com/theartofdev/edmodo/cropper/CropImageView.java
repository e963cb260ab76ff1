// Stand-in for Android-Image-Cropper's CropImageView (a library no registry here serves): only
// the crop shapes the app passes to CropImage.activity(...).setCropShape.
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    private CropImageView() {
    }

    public enum CropShape {
        RECTANGLE,
        OVAL
    }
}
