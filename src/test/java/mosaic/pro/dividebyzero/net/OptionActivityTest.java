/*
 * Robolectric tests for the settings screen that Mosaic opens from menu item 6. They check that
 * each setting changes Mosaic's behaviour: the scramble pitch, the password used as the shuffle
 * key, the mode button's corner, and whether the app accepts shared images. Mosaic reads changed
 * settings after its controller is paused and resumed. The helpers that open pictures, select
 * areas and save come from MosaicTest through a static import.
 */
package mosaic.pro.dividebyzero.net;

import static mosaic.pro.dividebyzero.net.MosaicTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.EditText;
import java.io.File;
import mosaic.free.dividebyzero.net.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OptionActivityTest {

	/** Opens the settings from the main screen's menu item 6. */
	static OptionActivity settings(Mosaic from) {
		// Clicking the item only records the started intent, so the settings activity is built
		// from that intent by hand.
		menu(from, R.id.menuItem06);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(OptionActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(OptionActivity.class, intent).setup().get();
	}

	static void unscramble(EditView view, String password) {
		// On a scramble saved with a password, runMosaic asks for it in an AlertDialog whose view
		// is an EditText.
		view.runMosaic();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the work posted by the positive button finish before the
		// caller checks the bitmap.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void menuOpensTheFiveSettings() {
		PreferenceScreen screen = settings(Robolectric.buildActivity(Mosaic.class).setup().get()).getPreferenceScreen();
		String keys = "";
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			keys += screen.getPreference(i).getKey() + " ";
		}
		// The keys appear in screen order, each followed by a space.
		assertEquals("defaultpassword usepassword mosaicpitch iconposition intentCall ", keys);
	}

	@Test
	public void chosenPitchIsThePitchOfTheNextScramble() throws Exception {
		// A controller is kept so that Mosaic can be paused and resumed to read new settings.
		ActivityController<Mosaic> controller = start(write(picture()));
		Rect area = new Rect(20, 12, 100, 80);
		select(controller.get(), area);
		menu(controller.get(), R.id.menuItem04);
		EditTextPreference pitch = (EditTextPreference) settings(controller.get()).findPreference("mosaicpitch");
		// Each value is refused: 3 is below 4, 128 is above 127 and x is not a number, so the
		// stored pitch stays at 4.
		for (String unusable : new String[] {"3", "128", "x"}) {
			pitch.setText(unusable);
		}
		assertEquals(4, OptionActivity.getMosaicPitch(controller.get()));
		pitch.setText("8");
		// A freshly opened settings screen reads the stored int back as the text "8".
		assertEquals("8", ((EditTextPreference) settings(controller.get()).findPreference("mosaicpitch")).getText());
		controller.pause().resume();

		// The scramble made at pitch 4 is saved with its own pitch and area.
		EditView reopened = editView(open(save(controller.get())));
		assertScrambled(reopened.getBitmap(), area, 4);
		reopened.runMosaic();
		assertTrue(picture().sameAs(reopened.updateBitmap()));

		select(controller.get(), area);
		menu(controller.get(), R.id.menuItem04);
		// At pitch 8 the area snaps outward to whole blocks: 20 becomes 16, 12 becomes 8 and 100
		// becomes 96, while 80 is already a multiple of 8.
		assertScrambled(editView(controller.get()).updateBitmap(), new Rect(16, 8, 96, 80), 8);
	}

	@Test
	public void passwordIsTheKeyWhenUsePasswordIsOn() throws Exception {
		ActivityController<Mosaic> controller = start(write(picture()));
		OptionActivity settings = settings(controller.get());
		// With this key the shuffle's random draw reaches its upper bound on this area.
		((EditTextPreference) settings.findPreference("defaultpassword")).setText("6536");
		((CheckBoxPreference) settings.findPreference("usepassword")).setChecked(true);
		// The resume makes Mosaic pick up the password and the switch that turns it on.
		controller.pause().resume();
		select(controller.get(), new Rect(20, 12, 100, 80));
		menu(controller.get(), R.id.menuItem04);
		File saved = save(controller.get());
		// The save toast names the password the scramble was made with.
		assertEquals(controller.get().getString(R.string.use_pass_save, "6536"), ShadowToast.getTextOfLatestToast());

		EditView view = editView(open(saved));
		unscramble(view, "quietharbor");
		// A wrong password produces a different shuffle, so the picture does not come back.
		assertFalse(picture().sameAs(view.updateBitmap()));
		unscramble(view, "6536");
		assertTrue(picture().sameAs(view.updateBitmap()));
	}

	@Test
	public void iconPositionPutsTheModeButtonInItsCorner() {
		ActivityController<Mosaic> controller = Robolectric.buildActivity(Mosaic.class).setup();
		View button = button(controller.get()), screen = root(controller.get());
		// By default the button sits in the top-left corner, with left and top both 0.
		assertEquals(0, button.getLeft() + button.getTop());
		((ListPreference) settings(controller.get()).findPreference("iconposition")).setValue("3");
		controller.pause().resume();
		// Idling runs the layout pass, so the button's new bounds can be read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(screen.getWidth(), button.getRight());
		assertEquals(screen.getHeight(), button.getBottom());
	}

	@Test
	public void shareSwitchTurnsDummyMosaicOnAndOff() throws Exception {
		OptionActivity settings = settings(Robolectric.buildActivity(Mosaic.class).setup().get());
		CheckBoxPreference share = (CheckBoxPreference) settings.findPreference("intentCall");
		PackageManager packageManager = settings.getPackageManager();
		Intent send = share(write(picture()));
		// With the switch off, nothing in the app answers a shared image.
		assertNull(packageManager.resolveActivity(send, 0));
		share.setChecked(true);
		String name = packageManager.resolveActivity(send, 0).activityInfo.name;
		assertEquals(DummyMosaic.class.getName(), name);
		// Naming the class makes the intent explicit, so DummyMosaic is started directly with the
		// shared picture.
		DummyMosaic shared = Robolectric.buildActivity(DummyMosaic.class, send.setClassName(settings, name)).setup().get();
		assertTrue(picture().sameAs(editView(shared).getBitmap()));
		share.setChecked(false);
		// The component is cleared again, because an explicit component would resolve whatever the
		// switch says.
		assertNull(packageManager.resolveActivity(send.setComponent(null), 0));
	}
}
