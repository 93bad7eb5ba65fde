/*
 * Activity that loads a picture into an EditView and places a floating mode button over it. The
 * picture comes from a shared EXTRA_STREAM, a bundled drawable, the gallery or the camera.
 * onCreate stacks the EditView and a full-size LinearLayout holding an ImageButton inside an
 * AbsoluteLayout. onResume reloads the view's config, asks for a source when the view has no
 * bitmap, and pins the button to the corner chosen in the preferences. Choices in the source
 * dialog start activities whose results return through onActivityResult and loadBitmap, which
 * downsamples while decoding. The options menu enables items from the EditView's state and
 * forwards actions to it, while taps and the ModeChangeListener callback keep the button icon
 * matched to the mode.
 */
package mosaic.pro.dividebyzero.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import mosaic.free.dividebyzero.net.R;

public class Mosaic extends Activity implements
DialogInterface.OnClickListener, View.OnClickListener, View.OnLongClickListener, ModeChangeListener {

	/**
	 * Request codes given to startActivityForResult and compared in onActivityResult to tell a
	 * gallery pick from a camera shot.
	 */
	private static final int REQUEST_GALLERY = 0;
	private static final int REQUEST_CAMERA = 1;

    static final int FP = LayoutParams.FILL_PARENT;
    static final int WC = LayoutParams.WRAP_CONTENT;


	/**
	 * Bitmap loaded in onCreate; onActivityResult works with its own local and leaves this field
	 * unchanged.
	 */
	private Bitmap bmp = null;
	private EditView editView;
	private ImageButton  imageButton ;
	private LinearLayout liLayout;


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		editView = new EditView(this);
		editView.setListener(this);
		imageButton = new ImageButton(this);

		// Extras mean the activity was started by a share. A missing stream extra throws inside
		// the try, as does a failed decode, and both are swallowed, so setBmp is then skipped.
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			try{
				Uri imageUri = Uri.parse(extras.get(Intent.EXTRA_STREAM).toString());
                bmp = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
				editView.setBmp(bmp);
			}catch(Exception e){
			}
		}else{
			// Without extras, a bundled info picture is shown instead.
			bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.info);
			editView.setBmp(bmp);
		}

		AbsoluteLayout absoluteLayout = new AbsoluteLayout(this);
		absoluteLayout.addView(editView);

		imageButton.setOnClickListener(this);
		imageButton.setOnLongClickListener(this);
		imageButton.setFocusable(false);
		
		liLayout = new LinearLayout(this);
		// The row fills the whole screen, so its gravity alone decides which corner the button
		// sits in.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(FP, FP);
		liLayout.setOrientation(LinearLayout.HORIZONTAL);
	    liLayout.setGravity(Gravity.RIGHT);

		liLayout.setLayoutParams(lp);
		liLayout.addView(imageButton);
		absoluteLayout.addView(liLayout);

		setContentView(absoluteLayout);

		// Gives the button the icon for the view's starting mode.
		setIcon();
    }

    @Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		if(this.editView!=null){
			this.editView.loadConfig();
			if(this.editView.getBitmap() == null){
				selectSource();
			}
			// The stored icon position is read by its first character: '0' to '3' mean top-left,
			// top-right, bottom-left and bottom-right, and any other character keeps the current
			// gravity.
			switch(OptionActivity.getIconPos(this).charAt(0)){
			case '0':
				liLayout.setGravity(Gravity.TOP | Gravity.LEFT);
				break;
			case '1':
				liLayout.setGravity(Gravity.TOP | Gravity.RIGHT);
				break;
			case '2':
				liLayout.setGravity(Gravity.BOTTOM | Gravity.LEFT);
				break;
			case '3':
				liLayout.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
				break;
			default:
				break;
			}
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.exit(-1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any exception while loading is swallowed, so a failed pick leaves the current picture in
		// place. This includes a null data intent for a gallery result.
		try{
			if (resultCode == RESULT_OK) {
				Bitmap bmp = null;
				if (requestCode == REQUEST_GALLERY) {
							bmp = loadBitmap(data.getData());
				}
				if (requestCode == REQUEST_CAMERA) {
					// A camera app may return a URI in data or only write to the EXTRA_OUTPUT file
					// set in onClick, so this path must match the one built there. The file is
					// deleted once loaded.
					File ExternalDir = Environment.getExternalStorageDirectory();
					File tempfile = new File(new File(ExternalDir, "/asimoc"), "0000.jpg");
					if (data != null && data.getData() != null) {
						Uri Imagefile = data.getData();
						bmp = loadBitmap(Imagefile);
					} else if (tempfile.isFile()) {
						Uri Imagefile = Uri.fromFile(tempfile);
						bmp = loadBitmap(Imagefile);
						tempfile.delete();
					}
				}
				if(bmp!=null){
					editView.setBmp(bmp);
				}
			}
		}catch(Exception e){
		}
	}

	/**
	 * Opens the stream twice because the first pass reads it through while decoding only the
	 * bounds. The second pass decodes pixels with the computed sample size.
	 */
	public Bitmap loadBitmap(Uri uri) throws IOException {
		// Decode image size
		InputStream in = null;
		in = this.getContentResolver().openInputStream(uri);

		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		o.inPurgeable= true;
		BitmapFactory.decodeStream(in, null, o);
		in.close();


	     	 // Example: a 4000x3000 image needs 48,000,000 bytes, and 48,000,000 / 8,000,000 gives
	     	 // scale 6. Anything up to 2,000,000 pixels gives scale 1.
	     	 float target = 1000*1000*8f;  // target 8M bytes (4 bytes per pixel)
	     	 int scale = Math.max(1,(int) Math.ceil((o.outHeight*o.outWidth*4) / target));

		//Decode with inSampleSize
		o.inJustDecodeBounds = false;
		o.inSampleSize = scale;
		in = this.getContentResolver().openInputStream(uri);
		Bitmap image = BitmapFactory.decodeStream(in, null, o);
		in.close();
		return image;
	}

 /**
  * 画像ソースの選択
  */
 public void selectSource() {
	 // Item order sets the which value passed to onClick: 0 file, 1 camera, 2 exit.
	 String [] str_items = {
			 this.getString(R.string.select_file),
			 this.getString(R.string.select_camera),
			 this.getString(R.string.select_exit),
	 };
	 new AlertDialog.Builder (this)
	 .setTitle(this.getString(R.string.please_select))
	 .setItems(str_items, this)
	 .show();

 }

 @Override
 public void onClick(DialogInterface dialog, int which) {
	 Intent intent;
	 // Index 0 opens the gallery, 1 the camera, and any other index (the exit item) finishes the
	 // activity.
	 switch ( which ) {
	 case 0:
		 intent = new Intent();
		 intent.setType("image/*");
		 intent.setAction(Intent.ACTION_GET_CONTENT);
		 startActivityForResult(intent, REQUEST_GALLERY);
		 break;
	 case 1:
		 intent = new Intent();
		 intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		 // Creates the folder and removes any earlier capture, so the isFile check in
		 // onActivityResult only finds a file written by this capture.
		 File ExternalDir = Environment.getExternalStorageDirectory();
		 File myDir = new File(ExternalDir, "/asimoc");
		 myDir.mkdirs();
		 File tempfile = new File(myDir,"0000.jpg");
		 if(tempfile.isFile()){
			 tempfile.delete();
		 }
		 Uri Imagefile = Uri.fromFile(tempfile);
		 intent.putExtra(MediaStore.EXTRA_OUTPUT, Imagefile);
		 startActivityForResult(intent, REQUEST_CAMERA);
		 break;
	 default:
		 finish();
	 }
 }

 @Override
 public boolean onCreateOptionsMenu(Menu menu) {
	 getMenuInflater().inflate(R.menu.menu, menu);
	 return super.onCreateOptionsMenu(menu);
 }

 @Override
 public boolean onMenuOpened(int featureId, Menu menu) {
	 if ( editView == null ){
		 return false;
	 }

	 // Indices 1 to 4 follow the item order in the inflated menu, and item 0 (choose source) stays
	 // enabled. Item 3 switches its icon between adding and removing the mosaic.
	 menu.getItem(1).setEnabled(editView.isSaveable());
	 menu.getItem(2).setEnabled(editView.isTrimmable());
	 menu.getItem(3).setEnabled(editView.isMosaicable());
	 if(editView.isMosaiced()){
	     menu.getItem(3).setIcon(R.drawable.mosaic_delete);
	 }else{
	     menu.getItem(3).setIcon(R.drawable.mosaic);
	 }
	 menu.getItem(4).setEnabled(editView.isDeletable());
	 return true;
 }

 @Override
 public boolean onMenuItemSelected(int featureId, MenuItem item) {

	 switch (item.getItemId()) {
	 case R.id.menuItem01:
		 selectSource();
		 break;
	 case R.id.menuItem02:
		 editView.saveFile();
		 break;
	 case R.id.menuItem03:
		 editView.runTrimming();
		 break;
	 case R.id.menuItem04:
		 editView.runMosaic();
		 break;
	 case R.id.menuItem05:
		 editView.removeMosaic();
		 break;
	 case R.id.menuItem06:
		 // Option changes reach this screen when onResume rereads the config and icon position.
		 Intent intent = new Intent(this,OptionActivity.class);
		 startActivity(intent);
	 default:
		 break;
	 }
	 return super.onMenuItemSelected(featureId, item);
 }

@Override
public void onClick(View v) {
	// A short tap steps the view to its next mode.
	editView.modeChange();
}

@Override
public boolean onLongClick(View v) {
	// A long press selects the area mode directly, while a short tap steps to the next mode.
	editView.modeChange(EditView.AREA_MOVE);
	return true;
}
/**
 * Runs at creation and from modeChanged. As written, DRAG_MOVE shows the move icon and AREA_MOVE
 * shows the drag icon.
 */
public void setIcon(){
	if(editView!=null){
		// The three modes each have an icon; any other mode keeps the last icon shown.
		switch(editView.getMode()){
		case EditView.DRAG_MOVE:
			this.imageButton.setImageResource(R.drawable.iconmove);
			break;
		case EditView.AREA_MOVE:
			this.imageButton.setImageResource(R.drawable.icondrag);
			break;
		case EditView.DRAG_SCALE:
			this.imageButton.setImageResource(R.drawable.iconscale);
			break;
		}
	}
}

/**
 * Called by EditView through the listener set in onCreate.
 */
@Override
public void modeChanged() {
	setIcon();
}


}
