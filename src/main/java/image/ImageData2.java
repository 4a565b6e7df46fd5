package image;

import com.my.target.common.models.ImageData;

/**
 * An ad's image (icon, main image, font) in the ad models of ads/core: the ad SDK's image data
 * (com.my.target.common.models.ImageData) under the name the models use.
 */
public class ImageData2 extends ImageData {
}
