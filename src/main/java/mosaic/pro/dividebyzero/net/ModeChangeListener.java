/*
 * Lets the host activity refresh its mode button whenever the edit view's mode changes.
 */
package mosaic.pro.dividebyzero.net;

interface ModeChangeListener {
	public void modeChanged();
}
