/*
 * Stand-in for the phone's JPEG encoder of camera frames: Robolectric has no working
 * YuvImage.compressToJpeg. This shadow encodes the NV21 frame with javax.imageio instead.
 * Used with @Config(shadows = ShadowYuvImage.class) by the start launcher and the tests.
 */
package jpeg;

import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Converts each pixel inside the rectangle from NV21 to RGB, then writes a JPEG through
 * javax.imageio; unlike Android, which throws IllegalArgumentException for a quality outside 0 to
 * 100 or a rectangle outside the image, this shadow checks neither.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {

	@RealObject
	private YuvImage realImage;

	@Implementation
	protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
		byte[] nv21 = realImage.getYuvData();
		int width = realImage.getWidth();
		int height = realImage.getHeight();
		BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);

		for (int y = rectangle.top; y < rectangle.bottom; y++) {
			for (int x = rectangle.left; x < rectangle.right; x++) {
				int luma = nv21[y * width + x] & 0xff;
				int chroma = width * height + (y >> 1) * width + (x & ~1);
				int v = (nv21[chroma] & 0xff) - 128;
				int u = (nv21[chroma + 1] & 0xff) - 128;
				int r = clamp(luma + 1.402f * v);
				int g = clamp(luma - 0.344f * u - 0.714f * v);
				int b = clamp(luma + 1.772f * u);
				image.setRGB(x - rectangle.left, y - rectangle.top, (r << 16) | (g << 8) | b);
			}
		}

		try {
			ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
			ImageWriteParam param = writer.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(quality / 100f);
			ImageOutputStream output = ImageIO.createImageOutputStream(stream);
			writer.setOutput(output);
			writer.write(null, new IIOImage(image, null, null), param);
			output.flush();
			writer.dispose();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static int clamp(float value) {
		return Math.max(0, Math.min(255, Math.round(value)));
	}
}
