/*
 * Robolectric tests that drive Mosaic the way a user would: they share a picture into it, use the
 * mode button, drag on the EditView and click options-menu items, then check EditView's bitmap,
 * mode, icons and toasts. Each test picture encodes its own coordinates in its pixels. After a
 * shuffle, assertScrambled can read every pixel's origin and check that only whole blocks inside
 * the selected area moved. The helpers find views by their position in the content layout, so they
 * depend on that child order. save goes through the menu and then waits on the main looper for the
 * save thread's toast.
 */
package mosaic.pro.dividebyzero.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import mosaic.free.dividebyzero.net.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MosaicTest {

	/** A picture whose every pixel tells where it came from: red is x, green is y. */
	static Bitmap picture() {
		// At 160x240 the largest x is 159 and the largest y is 239, so both fit in one colour
		// channel and every pixel has a different colour.
		Bitmap picture = Bitmap.createBitmap(160, 240, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 160; x++) {
			for (int y = 0; y < 240; y++) {
				picture.setPixel(x, y, Color.rgb(x, y, 0));
			}
		}
		return picture;
	}

	static File write(Bitmap picture) throws IOException {
		// The file goes in the app's cache directory, so it does not land in getFilesDir, where
		// save looks for the newest file.
		File file = File.createTempFile("picture", ".png", RuntimeEnvironment.getApplication().getCacheDir());
		try (FileOutputStream os = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		return file;
	}

	static Intent share(File file) {
		// Uri.fromFile gives a file: URI, which Mosaic reads from EXTRA_STREAM the way it would
		// read a picture from another app.
		return new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
	}

	/** Starts Mosaic with a file as a shared picture (EXTRA_STREAM), as the share menu does. */
	static ActivityController<Mosaic> start(File file) {
		// setup() carries the activity through create, start and resume, so the shared picture is
		// loaded before the controller returns.
		return Robolectric.buildActivity(Mosaic.class, share(file)).setup();
	}

	static Mosaic open(File file) {
		return start(file).get();
	}

	static ViewGroup root(Mosaic activity) {
		// The first child of the content frame is the layout root, and the two helpers below count
		// their children from it.
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static EditView editView(Mosaic activity) {
		return (EditView) root(activity).getChildAt(0);
	}

	static ImageButton button(Mosaic activity) {
		// The mode button is the first child of the root's second child, which sits above the
		// EditView.
		return (ImageButton) ((ViewGroup) root(activity).getChildAt(1)).getChildAt(0);
	}

	static int icon(Mosaic activity) {
		// The shadow records which drawable resource the icon came from, so tests can compare it
		// with R.drawable ids.
		return shadowOf(button(activity).getDrawable()).getCreatedFromResId();
	}

	static void touch(EditView view, int action, int x, int y, long time) {
		// The down time is always 0 and only the event time varies, so the times passed in decide
		// how the view's gesture timing sees each event.
		view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
	}

	static void drag(EditView view, int x0, int y0, int x1, int y1) {
		// A single move jumps straight to the end point, 1000 ms after the press, and the release
		// follows there.
		touch(view, MotionEvent.ACTION_DOWN, x0, y0, 0);
		touch(view, MotionEvent.ACTION_MOVE, x1, y1, 1000);
		touch(view, MotionEvent.ACTION_UP, x1, y1, 1000);
	}

	/** Long press on the mode button (mode 1), then a drag over the area. */
	static void select(Mosaic activity, Rect area) {
		button(activity).performLongClick();
		drag(editView(activity), area.left, area.top, area.right, area.bottom);
	}

	/** Opens the options menu with the menu key; gives items 2 to 5 as enabled (+) or not, then item 4's icon. */
	static String menuState(Mosaic activity) {
		// Closing first makes the menu key open the menu rather than close one that was left open,
		// so the states read below come from a freshly prepared menu.
		activity.closeOptionsMenu();
		View decor = activity.getWindow().getDecorView();
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		Menu menu = shadowOf(activity).getOptionsMenu();
		String state = "";
		for (int id : new int[] {R.id.menuItem02, R.id.menuItem03, R.id.menuItem04, R.id.menuItem05}) {
			state += menu.findItem(id).isEnabled() ? "+" : "-";
		}
		// The icon's resource id is added as a number, for example "+---" followed by the id of
		// R.drawable.mosaic.
		return state + shadowOf(menu.findItem(R.id.menuItem04).getIcon()).getCreatedFromResId();
	}

	static void menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
	}

	/** Saves through the menu and waits for the save thread's toast; returns the newest file. */
	static File save(Mosaic activity) throws Exception {
		// Clearing old toasts lets the loop below wait for this save's toast rather than an
		// earlier one.
		ShadowToast.reset();
		menu(activity, R.id.menuItem02);
		// It waits at most 500 rounds of 10 ms, about 5 s, and idles the main looper each round so
		// that a toast posted from the save thread gets shown.
		for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		File newest = null;
		for (File file : activity.getFilesDir().listFiles()) {
			// Saved names hold fixed-width digits, so the greatest name in string order is the
			// latest save.
			if (newest == null || file.getName().compareTo(newest.getName()) > 0) newest = file;
		}
		return newest;
	}

	/** The area holds the picture's blocks of this pitch in another order; the rest is as it was. */
	static void assertScrambled(Bitmap result, Rect area, int pitch) {
		boolean moved = false;
		for (int x = 0; x < result.getWidth(); x++) {
			for (int y = 0; y < result.getHeight(); y++) {
				// Because of how picture() draws, red gives the x and green gives the y that this
				// pixel held before the shuffle.
				int from = result.getPixel(x, y), fromX = Color.red(from), fromY = Color.green(from);
				if (!area.contains(x, y)) {
					// Masking bit 0 ignores only the lowest bit of blue, so a pixel outside the
					// area may differ from the original in that one bit and still pass.
					assertEquals(x + "," + y, Color.rgb(x, y, 0) & ~1, from & ~1);
					continue;
				}
				assertTrue(area.contains(fromX, fromY));
				// Whole blocks moved only if both offsets are multiples of the pitch; with pitch
				// 4, a pixel at (24, 12) that came from (32, 16) has offsets -8 and -4 and passes.
				assertEquals(0, (x - fromX) % pitch);
				assertEquals(0, (y - fromY) % pitch);
				moved |= x != fromX || y != fromY;
			}
		}
		// This fails a shuffle that left every block in place, which would otherwise pass all the
		// checks above.
		assertTrue(moved);
	}

	@Test
	public void launchShowsInfoPictureAndModeButton() {
		// Started with no picture, the view holds a 480x320 info bitmap and starts in mode 0 with
		// the move icon.
		Mosaic activity = Robolectric.buildActivity(Mosaic.class).setup().get();
		assertFalse(activity.getWindow().hasFeature(Window.FEATURE_ACTION_BAR));
		assertEquals(480, editView(activity).getBitmap().getWidth());
		assertEquals(320, editView(activity).getBitmap().getHeight());
		assertEquals(0, editView(activity).getMode());
		assertEquals(R.drawable.iconmove, icon(activity));
		// Each draw shows the picture, however soon after the one before.
		for (int i = 0; i < 2; i++) {
			Bitmap screen = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
			editView(activity).draw(new Canvas(screen));
			assertEquals(editView(activity).getBitmap().getPixel(360, 160), screen.getPixel(360, 160));
		}
	}

	@Test
	public void sourceDialogStartsGalleryCameraAndExit() throws IOException {
		Mosaic activity = Robolectric.buildActivity(Mosaic.class).setup().get();
		// Menu item 1 opens a dialog with three items: gallery at 0, camera at 1 and exit at 2.
		menu(activity, R.id.menuItem01);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent gallery = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(write(picture()))));
		assertTrue(picture().sameAs(editView(activity).getBitmap()));

		// An empty file does not decode, so the earlier 160-pixel-wide picture stays.
		File notPicture = File.createTempFile("not", ".png");
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notPicture)));
		assertEquals(160, editView(activity).getBitmap().getWidth());

		menu(activity, R.id.menuItem01);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertTrue(output.getPath().endsWith("/asimoc/0000.jpg"));
		File photo = new File(output.getPath());
		// The camera writes into the EXTRA_OUTPUT file, so a 40x30 PNG is moved there before the
		// result arrives.
		write(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)).renameTo(photo);
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertEquals(40, editView(activity).getBitmap().getWidth());
		// A result with no data is read from that file, which is then deleted.
		assertFalse(photo.exists());
		// When the camera result carries a data URI, that picture is loaded instead.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(write(picture()))));
		assertEquals(160, editView(activity).getBitmap().getWidth());

		menu(activity, R.id.menuItem01);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sharedPictureOpensAndUnreadableOneAsksForSource() throws IOException {
		assertTrue(picture().sameAs(editView(open(write(picture()))).getBitmap()));

		Mosaic activity = open(new File("missing.png"));
		assertNull(editView(activity).getBitmap());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(3, shadowOf(dialog).getItems().length);
	}

	@Test
	public void modeButtonDoubleTapAndDragsChangeModeAndArea() throws IOException {
		Mosaic activity = open(write(picture()));
		EditView view = editView(activity);
		button(activity).performClick();
		assertEquals(R.drawable.icondrag, icon(activity));
		button(activity).performClick();
		assertEquals(R.drawable.iconmove, icon(activity));
		button(activity).performLongClick();
		assertEquals(1, view.getMode());
		for (long time : new long[] {0, 50, 150, 200}) {
			// The events are down, up, up, down at 0, 50, 150 and 200 ms; after them the view is
			// back in mode 0.
			touch(view, time % 100 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 30, 30, time);
		}
		assertEquals(0, view.getMode());

		// Pan by (10, 5), then select from (13, 13) to (70, 50) on the picture: (12, 12) to (68, 48).
		drag(view, 40, 45, 50, 50);
		select(activity, new Rect(23, 18, 80, 55));
		// A finished selection switches the button to the scale icon.
		assertEquals(R.drawable.iconscale, icon(activity));
		// Move the area by (8, 4), then pull its right edge out by 8.
		drag(view, 50, 40, 58, 44);
		drag(view, 84, 35, 92, 35);
		menu(activity, R.id.menuItem03);
		Bitmap trimmed = view.getBitmap();
		// The trimmed corner came from (20, 16), the snapped corner (12, 12) moved by (8, 4); the
		// width is 68 - 12 + 8 = 64 and the height is 48 - 12 = 36.
		assertEquals(Color.rgb(20, 16, 0), trimmed.getPixel(0, 0));
		assertEquals(64, trimmed.getWidth());
		assertEquals(36, trimmed.getHeight());

		// A 5x20 area is too small to use: the view stays in mode 1 and cannot scramble.
		select(activity, new Rect(10, 10, 15, 30));
		assertEquals(1, view.getMode());
		assertFalse(view.isMosaicable());
	}

	@Test
	public void scrambleShufflesTheSelectedBlocksOnly() throws IOException {
		Mosaic activity = open(write(picture()));
		select(activity, new Rect(20, 12, 100, 80));
		// Menu item 4 scrambles the area at the default pitch of 4.
		menu(activity, R.id.menuItem04);
		assertScrambled(editView(activity).updateBitmap(), new Rect(20, 12, 100, 80), 4);
	}

	@Test
	public void removeDropsTheScrambleAndTrimCrops() throws IOException {
		Mosaic activity = open(write(picture()));
		EditView view = editView(activity);
		select(activity, new Rect(20, 12, 100, 80));
		menu(activity, R.id.menuItem04);
		// Menu item 5 removes the scramble, so the rendered bitmap matches the picture again.
		menu(activity, R.id.menuItem05);
		assertTrue(picture().sameAs(view.updateBitmap()));

		menu(activity, R.id.menuItem03);
		// This area is already on 4-pixel blocks, so trimming crops exactly 80x68 from (20, 12).
		assertTrue(Bitmap.createBitmap(picture(), 20, 12, 80, 68).sameAs(view.getBitmap()));

		// A selection of the whole picture trims to the same picture.
		Mosaic whole = open(write(picture()));
		select(whole, new Rect(0, 0, 160, 240));
		menu(whole, R.id.menuItem03);
		assertTrue(picture().sameAs(editView(whole).getBitmap()));
	}

	@Test
	public void saveWritesPlainAndScrambledPicturesWithTheirToasts() throws Exception {
		Mosaic activity = open(write(picture()));
		File plain = save(activity);
		// Saved files are named asimoc, then 8 digits, an underscore, 6 digits and .png.
		assertTrue(plain.getName().matches("asimoc\\d{8}_\\d{6}\\.png"));
		assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
		assertTrue(picture().sameAs(editView(open(plain)).getBitmap()));

		select(activity, new Rect(20, 12, 100, 80));
		menu(activity, R.id.menuItem04);
		File scrambled = save(activity);
		// A scramble saved without a password gets a toast that says so.
		assertEquals(activity.getString(R.string.no_pass_save), ShadowToast.getTextOfLatestToast());

		Mosaic reopened = open(scrambled);
		EditView view = editView(reopened);
		// The reopened file is seen as scrambled from its pixels alone, and it still holds the
		// pitch-4 shuffle of the same area.
		assertTrue(view.isMosaiced());
		assertScrambled(view.getBitmap(), new Rect(20, 12, 100, 80), 4);
		menu(reopened, R.id.menuItem04);
		// With no password set, menu item 4 on a reopened scramble undoes it.
		assertTrue(picture().sameAs(view.updateBitmap()));
		File restored = save(reopened);
		// The progress dialog belongs to the screen that saves.
		assertEquals(reopened, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
		assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
		// Saving the unscrambled picture leaves no scramble to detect when it is reopened.
		assertFalse(editView(open(restored)).isMosaiced());
		assertTrue(picture().sameAs(editView(open(restored)).getBitmap()));

		// An area from block 128 on keeps its header too.
		Bitmap wide = Bitmap.createScaledBitmap(picture(), 640, 240, false);
		Mosaic far = open(write(wide));
		select(far, new Rect(520, 12, 600, 80));
		menu(far, R.id.menuItem04);
		EditView farView = editView(open(save(far)));
		assertTrue(farView.isMosaiced());
		// runMosaic undoes the shuffle, and the result must equal the wide picture exactly.
		farView.runMosaic();
		assertTrue(wide.sameAs(farView.updateBitmap()));
	}

	@Test
	public void menuItemsFollowTheState() throws IOException {
		Mosaic activity = open(write(picture()));
		// With only a picture open, only item 2 (save) is enabled.
		assertEquals("+---" + R.drawable.mosaic, menuState(activity));
		select(activity, new Rect(20, 12, 100, 80));
		// A selection enables items 3 and 4, trim and scramble.
		assertEquals("+++-" + R.drawable.mosaic, menuState(activity));
		menu(activity, R.id.menuItem04);
		// After a scramble, trim is disabled and item 5 (remove) is enabled.
		assertEquals("+-++" + R.drawable.mosaic, menuState(activity));
		Mosaic reopened = open(write(editView(activity).updateBitmap()));
		// A scrambled bitmap written straight to a file reopens with item 4 showing the
		// mosaic_delete icon and item 5 disabled.
		assertEquals("+-+-" + R.drawable.mosaic_delete, menuState(reopened));
	}
}
