package mosaic.pro.dividebyzero.net;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * The mosaic pitch setting: stores the pitch as an int, as OptionActivity.getMosaicPitch reads it.
 * Only 4 to 127 is kept: EditView saves the pitch in 7 bits of its header, and reads that header
 * from the first 64 pixels of a picture, which a trim to two blocks each way keeps only from 4 on.
 */
public class PitchPreference extends EditTextPreference {

	public PitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A number keyboard only limits what is typed; persistString below still rejects values
		// outside 4 to 127.
		getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	@Override
	protected boolean persistString(String value) {
		try {
			int pitch = Integer.parseInt(value);
			// Text that is out of range or not a number returns false and stores nothing, so the
			// previous pitch stays.
			return pitch >= 4 && pitch < 128 && persistInt(pitch);
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// The pitch is stored as an int, so the shown text is read back through getMosaicPitch
		// rather than as a stored string.
		return String.valueOf(OptionActivity.getMosaicPitch(getContext()));
	}
}
