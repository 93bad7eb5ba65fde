package mosaic.pro.dividebyzero.net;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: runs Mosaic as the launcher would, or with -Dpicture=FILE handed in as a
 * shared image, and saves what the screen shows to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// An empty value means launching as the launcher would.
		String picture = System.getProperty("picture", "");
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		if (!picture.isEmpty()) {
			// The path is made absolute, so the file: uri names the same file wherever the app
			// resolves it.
			intent = MosaicTest.share(new File(picture).getAbsoluteFile());
		}
		Mosaic activity = Robolectric.buildActivity(Mosaic.class, intent).setup().get();
		View screen = activity.getWindow().getDecorView();
		// Setup has laid out the window, so the decor view has the screen's size.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// target/ is relative to the working directory; the absolute path is what gets printed.
		File out = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream os = new FileOutputStream(out)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		// The bitmap is null when no picture could be read.
		Bitmap bitmap = MosaicTest.editView(activity).getBitmap();
		System.out.println("screen: " + out + "\npicture: "
				+ (bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight()));
	}
}
