/*
 * Maps an image id to a path and loads a Bitmap from a path.
 */
package ch.cec.ircontrol.gateway;

import android.graphics.Bitmap;

public interface ImageProvider {

	String getImagePath(String imageId);

	Bitmap loadImage(String realPath);

}
