package mosaic.pro.dividebyzero.net;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * Host setting (robolectric.properties): Robolectric's own shadow of this method answers a blank
 * 100x100 bitmap whatever the picture; this one runs the framework's code, which reads the picture.
 */
@Implements(MediaStore.Images.Media.class)
public class RealMediaBitmap {

	@Implementation
	protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) {
		// @Direct calls the framework's own code, skipping every shadow including this one, so
		// there is no recursion.
		return reflector(MediaReflector.class).getBitmap(resolver, uri);
	}

	/**
	 * Lets Robolectric reach the real static method behind the shadow.
	 */
	@ForType(MediaStore.Images.Media.class)
	interface MediaReflector {
		@Static
		@Direct
		Bitmap getBitmap(ContentResolver resolver, Uri uri);
	}
}
