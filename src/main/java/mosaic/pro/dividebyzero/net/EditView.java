/*
 * Scrambles and unscrambles a rectangular region of a bitmap in square cells, shows the result,
 * and saves it as a PNG. The user drags out a selection; `mosaic` shuffles its cells into an
 * overlay bitmap using a permutation seeded from the key's hash, and `amosaic` rebuilds the same
 * permutation to put the cells back. `updateBitmap` flattens the overlay onto the image and writes
 * the pitch, password flag and cell-aligned area into the lowest bit of the first 64 pixels.
 * `detect` runs on every `setBmp` and reads those bits back, so a reloaded scrambled image comes
 * up with its area selected and only panning allowed. Touch input and double taps move between
 * panning, drawing a selection and moving or resizing it.
 */
package mosaic.pro.dividebyzero.net;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import mosaic.free.dividebyzero.net.R;

/**
 * イメージを表示するView
 */
public class EditView extends View {
	/**
	 * Values for `mode`. `AREA_MOVE` and `DRAG_AREA` are both 1, so `DRAG_AREA` doubles as the
	 * plain "whole selection" value of `scaleMode`.
	 */
	public static final int AREA_MOVE=1;
	public static final int DRAG_MOVE=0;
	public static final int DRAG_AREA=1;
	public static final int DRAG_SCALE=2;
	/**
	 * Bit flags ORed onto `DRAG_AREA` in `scaleMode`; each one marks a selection edge that a drag
	 * in `DRAG_SCALE` mode moves.
	 */
	public static final int SCALE_NONE=0;
	public static final int SCALE_LEFT=16;
	public static final int SCALE_RIGHT=8;
	public static final int SCALE_TOP=2;
	public static final int SCALE_BOTTOM=4;

	/**
	 * State of the generator in `getRand`; `resetRand` sets it, so the same seed always gives the
	 * same sequence.
	 */
	private int mRnd;
	/**
	 * Cell permutation indexed [column][row]; each entry is a source cell number, row *
	 * mosaic_xnum + column.
	 */
	private int[][] rand;
	private int rx,ry;
	private int sx,sy;
	/**
	 * Touch position in bitmap coordinates, that is screen position minus the pan offset
	 * `sx`/`sy`.
	 */
	private int mx,my;
	/**
	 * Previous touch position in bitmap coordinates, so that each move applies only the change
	 * since the last event.
	 */
	private int dx,dy;
	private int tx,ty;

	private String password;
	private int mosaic_xnum;
	private int mosaic_ynum;
	private Rect src=new Rect();
	private Rect dst=new Rect();

	/**
	 * Image being edited; replacing it through `setBmp` recycles the previous one.
	 */
	private Bitmap bitmap=null;
	/**
	 * Scrambled or unscrambled cells of `mosaicArea`, drawn over `bitmap` at that area's top-left
	 * corner.
	 */
	private Bitmap afterBitmap=null;
	private int mosaic_pitch=10;
	/**
	 * Set by `detect` when the loaded image carries the embedded marker; this blocks trimming and
	 * deleting and forces `DRAG_MOVE` in `modeChange`.
	 */
	private boolean img_isMosaiced;
	private int img_mosaic_pitch;
	private boolean img_isUsePassword;
	private String img_password;
	private boolean isUsePassword;
	/**
	 * Marker stored in bits 40 and up of the embedded data; its value fits in the 24 bits there,
	 * and `detect` compares against it.
	 */
	private long magicNo=6640481L;

	// Matrixを保持しておく
	private final Matrix mMatrix = new Matrix();
	private boolean isSelect=false;
	private boolean isMosaicDelete=false;
	private	Rect selectArea=new Rect();
	private	Rect mosaicArea=new Rect();
	private int mode=AREA_MOVE;
	private int scaleMode=SCALE_NONE;

	private ModeChangeListener modeChangeListener;

	private Context _context;

	private EditText editText;
	/**
	 * Listener told after every mode change, including the one `detect` makes when a bitmap is
	 * set.
	 */
	public void setListener(ModeChangeListener li){
		modeChangeListener=li;
	}

	public EditView(Context context) {
		super(context);
		_context = context;
		setFocusable(true);
	}

	public int getMode() {
		return this.mode;
	}

	public void resetRand(int seed){
		mRnd=seed;
	}

	/**
	 * Linear congruential step whose int overflow wraps. Dividing by Integer.MAX_VALUE scales the
	 * state to about -1..1, which is then scaled to rndMax, with abs and % keeping the result in
	 * 0..rndMax-1. Example: with mRnd 0 and rndMax 3 the state becomes 6925, and 6925/2147483647*3
	 * truncates to 0.
	 */
	public int getRand(int rndMax){
		mRnd=6925+12869*mRnd;
		return Math.abs((int)(mRnd/(float)(Integer.MAX_VALUE)*rndMax))%rndMax;
	}


	/**
	 * Crops to the cell-aligned selection; `setBmp` then recycles the old image and runs `detect`
	 * on the cropped one.
	 */
	public void trimming(Rect rect){
		if(bitmap==null) return;
		rect=rectNormalize(rect);
		Bitmap trimBitmap=Bitmap.createBitmap(bitmap,rect.left,rect.top,rect.width(),rect.height());
		setBmp(trimBitmap);
	}

	public void mosaic(Rect rect,String key){ /* モザイクを生成*/

		if(bitmap==null) return; //ビットマップがまだ無い

		rect=rectNormalize(rect);
		mosaicArea.set(rect);

		img_mosaic_pitch=mosaic_pitch;
		img_isUsePassword=isUsePassword;
		img_password=key;
		// Counts are floored, so a partial cell at an edge is left out; `rectNormalize` has
		// already snapped the rectangle to the pitch grid.
		mosaic_xnum=rect.width()/mosaic_pitch;
		mosaic_ynum=rect.height()/mosaic_pitch;

		// Fills the permutation with the identity, then swaps each entry with a random one.
		// Swapping keeps it a permutation, so every cell is used exactly once.
		rand = new int[mosaic_xnum][mosaic_ynum];
		for(int i=0;i< mosaic_xnum;i++) {
			for(int j=0;j< mosaic_ynum;j++) {  // 1次元の手抜き
				rand[i][j]=j* mosaic_xnum+i;
			}
		}

		// The hash of the key is the only input to the shuffle, so `amosaic` rebuilds the same
		// permutation from the same key.
		int seed = key.hashCode();
		resetRand(seed);
		for(int i=0;i< mosaic_xnum;i++) {
			for(int j=0;j< mosaic_ynum;j++) {
				int rndx=getRand(mosaic_xnum), rndy=getRand(mosaic_ynum);
				int b=rand[rndx][rndy];
				rand[rndx][rndy]=rand[i][j];
				rand[i][j]=b;
			}
		}

		if(afterBitmap!=null){
			afterBitmap.recycle();
			afterBitmap=null;
		}
		afterBitmap= Bitmap.createBitmap(rect.width(),rect.height(),Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(afterBitmap);

		// Output cell (i,j) takes source cell rand[i][j]. Example: with mosaic_xnum 3, value 5
		// gives rx 2 and ry 1.
		for(int i=0;i< mosaic_xnum;i++) {
			for(int j=0;j< mosaic_ynum;j++) {
				rx=rand[i][j]% mosaic_xnum;
				ry=rand[i][j]/ mosaic_xnum;
				src.set(rect.left+(rx)*mosaic_pitch, rect.top+(ry)*mosaic_pitch, rect.left+(rx+1)*mosaic_pitch, rect.top+(ry+1)* mosaic_pitch);
				dst.set(mosaic_pitch*i, mosaic_pitch*j, (i+1)*mosaic_pitch,(j+1)*mosaic_pitch);
				canvas.drawBitmap(bitmap, src, dst, null);
			} }
	}

	/**
	 * Inverse of `mosaic`. It reads `bitmap` (which already holds the scrambled pixels) and uses
	 * the embedded pitch instead of the configured one.
	 */
	public void amosaic(Rect rect,String key){ /* モザイクを復号化します */

		if(bitmap==null) return; //ビットマップがまだ無い

		rect=rectNormalize(rect);
		mosaicArea.set(rect);

		mosaic_xnum=rect.width()/img_mosaic_pitch;
		mosaic_ynum=rect.height()/img_mosaic_pitch;
		// Returns when the area is smaller than one cell, before the array and bitmap are
		// allocated.
		if(mosaic_xnum<=0||mosaic_ynum<=0) return;

		rand = new int[mosaic_xnum][mosaic_ynum];
		for(int i=0;i< mosaic_xnum;i++) {
			for(int j=0;j< mosaic_ynum;j++) {  // 1次元の手抜き
				rand[i][j]=j* mosaic_xnum+i;
			}
		}
		int seed = key.hashCode();
		resetRand(seed);
		for(int i=0;i< mosaic_xnum;i++) {
			for(int j=0;j< mosaic_ynum;j++) {
				int rndx=getRand(mosaic_xnum), rndy=getRand(mosaic_ynum);
				int b=rand[rndx][rndy];
				rand[rndx][rndy]=rand[i][j];
				rand[i][j]=b;
			}
		}

		afterBitmap= Bitmap.createBitmap(rect.width(),rect.height(),Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(afterBitmap);

		// Cell (i,j) of the scrambled image goes back to the position encoded in rand[i][j], which
		// undoes the mapping in `mosaic`.
		for(int i=0;i< mosaic_xnum;i++) {
			for(int j=0;j< mosaic_ynum;j++) {
				rx=rand[i][j]% mosaic_xnum;
				ry=rand[i][j]/ mosaic_xnum;
				src.set(rect.left+(i)*img_mosaic_pitch, rect.top+(j)*img_mosaic_pitch, rect.left+(i+1)*img_mosaic_pitch, rect.top+(j+1)*img_mosaic_pitch);
				dst.set(rx*img_mosaic_pitch, ry*img_mosaic_pitch, (rx+1)*img_mosaic_pitch,(ry+1)*img_mosaic_pitch);
				canvas.drawBitmap(bitmap, src, dst, null);
			} }
		// Makes `updateBitmap` write zeros instead of the marker, so a saved unscrambled image is
		// no longer detected as scrambled.
		isMosaicDelete=true;
	}
	/**
	 * The identity check keeps a bitmap from being recycled when it is set again. Pan offset,
	 * overlay and area are reset before `detect` reads the new pixels.
	 */
	public void setBmp(Bitmap b) {
		if(bitmap!=null&&bitmap!=b){
			bitmap.recycle();
			bitmap=null;
		}
		bitmap=b;
		sx=0;sy=0;
		afterBitmap=null;
		mosaicArea.setEmpty();
		mosaic_xnum=0;
		mosaic_ynum=0;
		this.detect();
		invalidate();
	}
	public Bitmap getBitmap(){
		return bitmap;
	}

	/**
	 * Any image that carries the marker is held in `DRAG_MOVE`, whatever mode is asked for.
	 */
	public void modeChange(int mode){
		this.mode=mode;
		if(img_isMosaiced) this.mode=EditView.DRAG_MOVE;
		invalidate();
		if(modeChangeListener!=null) modeChangeListener.modeChanged();
	}
	/**
	 * Double-tap cycle: drawing goes to panning. From panning or resizing, with a selection
	 * present, it toggles between `DRAG_SCALE` and `DRAG_MOVE`; without a selection it goes back
	 * to drawing.
	 */
	public void modeChange(){
		if (mode==EditView.AREA_MOVE) {
			modeChange(EditView.DRAG_MOVE);
		}
		else{
			if(isSelect){
				if(mode==EditView.DRAG_SCALE) modeChange(EditView.DRAG_MOVE);
				else 	modeChange(EditView.DRAG_SCALE);
			}
			else modeChange(EditView.AREA_MOVE);
		}
	}
	@Override protected void onDraw(Canvas canvas) {
		if(bitmap==null) return;
		Paint p1,p2;
		Rect r;
		super.onDraw(canvas);

		// Everything below is drawn in bitmap coordinates shifted by the pan offset.
		mMatrix.setTranslate(sx, sy);
		canvas.concat(mMatrix);
		canvas.drawBitmap(bitmap,0,0,null);

		if(afterBitmap!=null)
			canvas.drawBitmap(afterBitmap,mosaicArea.left, mosaicArea.top,null);

		if(isSelect){
			Rect dst=rectNormalize(selectArea);

			// Two dash patterns of one pitch in length, the second with its phase shifted by a
			// pitch, so the two colours alternate along the border.
			p1=new Paint();	p1.setStrokeWidth(4); p1.setStyle(Paint.Style.STROKE);
			p1.setPathEffect(new DashPathEffect(new float[]
			                                              { mosaic_pitch, mosaic_pitch }, 0));
			p2=new Paint();	p2.setStrokeWidth(4); p2.setStyle(Paint.Style.STROKE);
			p2.setPathEffect(new DashPathEffect(new float[]
			                                              { mosaic_pitch, mosaic_pitch }, mosaic_pitch));
			// Moving the whole selection outlines it in yellow and red. Otherwise a translucent
			// outline is drawn, and only the edges flagged in `scaleMode` are highlighted.
			if(scaleMode==EditView.DRAG_AREA){
				p1.setColor(Color.YELLOW);  p2.setColor(Color.RED);
				canvas.drawRect(dst,p1);
				canvas.drawRect(dst,p2);
			}
			else{
				p1.setColor(Color.argb(155, 255,255,255));
				p2.setColor(Color.argb(155, 0,0,0));
				canvas.drawRect(dst,p1);canvas.drawRect(dst,p2);

				p1.setColor(Color.YELLOW);  p2.setColor(Color.RED);
				r=dst;
				if((scaleMode&SCALE_LEFT)!=0){
					canvas.drawLine(r.left,r.top,r.left,r.bottom,p1);
							canvas.drawLine(r.left,r.top,r.left,r.bottom,p2);
				}
				if((scaleMode&EditView.SCALE_RIGHT)!=0){
					canvas.drawLine(r.right,r.top,r.right,r.bottom,p1);
							canvas.drawLine(r.right,r.top,r.right,r.bottom,p2);
				}
				if((scaleMode&EditView.SCALE_TOP)!=0){
					canvas.drawLine(r.left,r.top,r.right,r.top,p1);
						canvas.drawLine(r.left,r.top,r.right,r.top,p2);
				}
				if((scaleMode&EditView.SCALE_BOTTOM)!=0){
					canvas.drawLine(r.left,r.bottom,r.right,r.bottom,p1);
						canvas.drawLine(r.left,r.bottom,r.right,r.bottom,p2);
				}
			}
			return;
		}
	}

	// rect の方向を正規化して返す+範囲を出させる
	public Rect rectNormalize(Rect rect){
		// Works on a copy: it sorts, clamps to the bitmap, then floors each side to a multiple of
		// `mosaic_pitch`. Example with pitch 10: (37,5)-(12,58) sorts to (12,5)-(37,58) and
		// becomes (10,0)-(30,50). `bitmap` must not be null.
		Rect r=new Rect(rect);
		r.sort();
		if(r.right>bitmap.getWidth()) r.right=bitmap.getWidth();
		if(r.bottom>bitmap.getHeight()) r.bottom=bitmap.getHeight();
		if(r.left<0)		   r.left=0;
		if(r.top<0)		   r.top=0;

		//指定pixelの倍数に合わす
		r.left=r.left/mosaic_pitch*mosaic_pitch;
		r.right=r.right/mosaic_pitch*mosaic_pitch;
		r.top=r.top/mosaic_pitch*mosaic_pitch;
		r.bottom=r.bottom/mosaic_pitch*mosaic_pitch;
		return r;
	}

	private GestureDetector gestureDetector;
	@Override public boolean onTouchEvent(MotionEvent event) {
		if(bitmap==null) return false;
		int ex=(int)event.getX();
		int ey=(int)event.getY();
		mx=ex-sx;
		my=ey-sy;

		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// `tx`/`ty` keep the press point. In drawing mode the selection starts as a zero-size
			// rectangle there.
			dx=tx=mx; dy=ty=my;
			if(mode==EditView.AREA_MOVE){
				selectArea.left=tx;selectArea.top=ty;
				selectArea.right=tx;selectArea.bottom=ty;
			}
			if(mode ==EditView.DRAG_SCALE){
				// An edge is picked when the press is within one pitch of it. Example: a press 5
				// pixels right of the left edge with pitch 10 gives 1|16 = 17.
				scaleMode=EditView.DRAG_AREA;
				if(selectArea.left+mosaic_pitch>mx) scaleMode|=EditView.SCALE_LEFT;
				if(selectArea.top+ mosaic_pitch>my) scaleMode|=EditView.SCALE_TOP;
				if(selectArea.right-mosaic_pitch<mx)  scaleMode|=EditView.SCALE_RIGHT;
				if(selectArea.bottom-mosaic_pitch<my)  scaleMode|=EditView.SCALE_BOTTOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			Rect old;
			if(mode ==EditView.DRAG_MOVE){
				sx+=mx-dx; sy+=my-dy;
				// Keeps the pan offset in the range -bitmapWidth+viewWidth/2 to viewWidth/2, so
				// the image can't be dragged fully out of view. Example: view 800 and bitmap 1000
				// allow sx from -600 to 400.
				if(sx < -bitmap.getWidth()+getWidth()/2) sx=-bitmap.getWidth()+getWidth()/2;
				if(sy < -bitmap.getHeight()+getHeight()/2) sy=-bitmap.getHeight()+getHeight()/2;
				if(sx >  getWidth()/2) sx=  getWidth()/2;
				if(sy >  getHeight()/2) sy=  getHeight()/2;
			}
			if(mode ==EditView.AREA_MOVE){
				selectArea.right=mx; selectArea.bottom=my;
				isSelect=true;
			}
			if(mode ==EditView.DRAG_SCALE){
				// Copy taken before any change so that a move leaving the bitmap, or a resize
				// below two cells per side, can be undone.
				old=new Rect(selectArea);
				if(scaleMode==EditView.DRAG_AREA){
					selectArea.offset(mx-dx,my-dy);
					if(selectArea.left<0||selectArea.right>bitmap.getWidth()||selectArea.top<0||selectArea.bottom>bitmap.getHeight()) selectArea=old;
				}
				if((scaleMode&SCALE_LEFT)!=0) selectArea.left+=mx-dx;
				if((scaleMode&SCALE_RIGHT)!=0) selectArea.right+=mx-dx;
				if((scaleMode&SCALE_TOP)!=0) selectArea.top+=my-dy;
				if((scaleMode&SCALE_BOTTOM)!=0) selectArea.bottom+=my-dy;
				if(selectArea.width()<mosaic_pitch*2) selectArea=old;
				if(selectArea.height()<mosaic_pitch*2) selectArea=old;
			}
			// Stores the current point so that the next move applies only the new change.
			dx=ex-sx; dy=ey-sy;
			break;
		case MotionEvent.ACTION_UP:
			rx=mx; ry=my; scaleMode=SCALE_NONE;
			// Snaps the selection to the grid on release. A selection drawn smaller than two cells
			// in either direction is dropped; a larger one switches to resizing.
			selectArea=rectNormalize(selectArea);
			if(mode ==EditView.AREA_MOVE&&isSelect){
				if(selectArea.width()<mosaic_pitch*2) isSelect=false;
				else if(selectArea.height()<mosaic_pitch*2) isSelect=false;
				else modeChange(EditView.DRAG_SCALE);
			}
			break;
		}
		// Created on first touch and fed every event; a double tap calls the mode cycle.
		if(gestureDetector==null){
			gestureDetector=new GestureDetector(_context,
					new	 GestureDetector.SimpleOnGestureListener() {
				@Override public boolean onDoubleTap(MotionEvent event) {
					modeChange();
					return true;
				}
			});
		}
		gestureDetector.onTouchEvent(event);
		invalidate();
		return true;
	}

	public void runMosaic(){
		if(isSelect){
			// An image with the marker is unscrambled instead of scrambled. With the password flag
			// set, `amosaic` runs later from the dialog's OK handler with the typed text; without
			// it, the fixed default key is used.
			if(img_isMosaiced){
				if(img_isUsePassword){
					editText=new EditText(_context);
					editText.setInputType(InputType.TYPE_CLASS_TEXT);
					editText.setFocusable(true);
					new AlertDialog.Builder(_context)
					.setTitle(_context.getString(R.string.insertPass))
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int sumthin) {
							amosaic(selectArea,editText.getText().toString());
							invalidate();
						}
					})
					.setNegativeButton("Cancel", null)
					.setView(editText)
					.show();
				}
				else{
					amosaic(selectArea,"quietharbor");
				}
			}
			else
				mosaic(selectArea,password);
		}
		invalidate();
	}

	public void removeMosaic() {
		if(afterBitmap!=null){
			afterBitmap.recycle();
			afterBitmap=null;
		}
		invalidate();
	}

	public void runTrimming() {
		if(isSelect){
			trimming(selectArea);
		}
	}

	/**
	 * Returns `bitmap` itself when there is no overlay; otherwise it returns a new flattened copy.
	 */
	public Bitmap updateBitmap() {
		Bitmap tempBmp=bitmap;
		if(afterBitmap!=null){
			tempBmp= Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(tempBmp);
			canvas.drawBitmap(bitmap,0, 0,null);
			canvas.drawBitmap(afterBitmap,mosaicArea.left, mosaicArea.top,null);
			long infodat=0;
			long usePass=0;
			if(img_isUsePassword) usePass=1;

			// Bit layout: marker from bit 40, pitch in bits 33-39 (up to 127), password flag in
			// bit 32, then left, top, right and bottom in cells, one byte each. Example with pitch
			// 10: a left of 20 is stored as 2.
			if(!isMosaicDelete)
				infodat =(magicNo<<40)|((img_mosaic_pitch&0x7fL)<<33)|(usePass<<32)|
				(((mosaicArea.left/img_mosaic_pitch)&0xffL)<<24)|
				(((mosaicArea.top/img_mosaic_pitch)&0xff)<<16)|
				(((mosaicArea.right/img_mosaic_pitch)&0xff)<<8)|
				((mosaicArea.bottom/img_mosaic_pitch)&0xff);

			// 先頭64ピクセルの最下位ビットに情報を埋め込む
			int w=64,h;
			// Reads enough rows to reach 64 pixels. Example: a width of 30 gives h = 3, and only
			// the first 64 of the 90 pixels are changed.
			if(tempBmp.getWidth()<w) w=tempBmp.getWidth();
			h=(int)Math.ceil(64.0f/w);
			int[] pixels=new int[w*h];
			tempBmp.getPixels(pixels, 0, tempBmp.getWidth(), 0, 0, w, h);
			// Replaces the lowest bit of each ARGB int (the low blue bit) with the next data bit,
			// least significant bit first.
			for(int i=0;i<64;i++){
				pixels[i]&=~0x1;
				pixels[i]|=0x1&infodat;
				infodat>>>=1;
			}
			tempBmp.setPixels(pixels, 0, tempBmp.getWidth(), 0, 0, w, h);
		}
		return tempBmp;
	}
	/**
	 * Runs on a background thread: it picks external storage if it is mounted, otherwise the app's
	 * files directory, names the file with a timestamp and writes a lossless PNG. An IOException
	 * leaves `saved` false, which shows the failure toast.
	 */
	public void saveFile() {
		MyProgressDialog.init(_context);
		new Thread(){public void run(){
			boolean saved=false;
			try {
				File fout;
				boolean isSd;
				if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					fout=_context.getFilesDir();
					isSd=false;
				}else{
					fout=new File("/sdcard/asimoc/");
					fout.mkdirs();
					isSd=true;
				}
				File fname=new File(fout,"/asimoc"+getDate()+".png");
				MyProgressDialog.createDialog("saving",fname.getName());
				Bitmap tempBmp=updateBitmap();
		        FileOutputStream os = new FileOutputStream(fname);
				try {
					tempBmp.compress(Bitmap.CompressFormat.PNG, 100,os);
					os.flush();
				} finally {
					os.close();
				}
				saved=true;
				// After unscrambling a loaded image, the saved flattened result becomes the
				// working image and the marker state is cleared.
				if(img_isMosaiced){
                    bitmap=tempBmp;
                    if(afterBitmap!=null){
                    	afterBitmap.recycle();
                    	afterBitmap=null;
                    }
                    img_isMosaiced=false;
                    isMosaicDelete=false;
                }
				// Only files on external storage are registered with the media provider.
				if(isSd){
				 ContentValues values = new ContentValues();
				 ContentResolver contentResolver = _context.getContentResolver();
				 values.put( MediaStore.Images.Media.MIME_TYPE, "image/png");
				 values.put( MediaStore.MediaColumns.DATE_MODIFIED, (new Date()).getTime() / 1000 );
				 values.put( MediaStore.Images.Media.SIZE, fname.length() );
				 values.put( MediaStore.MediaColumns.TITLE, fname.getName());
				 values.put( MediaStore.Images.Media.DATA, fname.getPath());
				 contentResolver.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				}
				} catch (IOException e) {
			}
			finally{
				MyProgressDialog.close();
				if(!saved)
					MyProgressDialog.createToast(_context.getString(R.string.fail_save));
				else if(afterBitmap!=null){
					if(img_isUsePassword)
						MyProgressDialog.createToast(_context.getString(R.string.use_pass_save,img_password));
					else
						MyProgressDialog.createToast(_context.getString(R.string.no_pass_save));
				}
				else{
					MyProgressDialog.createToast(_context.getString(R.string.saved));
					loadConfig();
				}
			}
		}}.start();
	}

	/**
	 * Rebuilds the 64-bit value written by `updateBitmap`. Only a matching marker with a nonzero
	 * pitch restores the pitch, password flag and area as the current selection; otherwise the
	 * selection is cleared.
	 */
	public void detect() {
		if(bitmap==null) return;
		long infodat=0;
		// 先頭64ピクセルの最下位ビットから情報を読み出す
		int w=64,h;
		if(bitmap.getWidth()<w) w=bitmap.getWidth();
		h=(int)Math.ceil(64.0f/w);
		int[] pixels=new int[w*h];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, w, h);
		for(int i=0;i<64;i++){
			infodat|=(long)(pixels[i]&0x1)<<i;
		}
		img_isMosaiced=false;
		img_isUsePassword=false;
		long mNo=infodat>>>40;
		int pitch=(int)((infodat>>33)&0x7f);
		if(mNo==this.magicNo&&pitch>0){
			img_mosaic_pitch=pitch;
			img_isUsePassword=(((infodat>>32)&0x01)!=0);
			mosaicArea.left=(int)(infodat>>24&0xff)*img_mosaic_pitch;
			mosaicArea.top=(int)(infodat>>16&0xff)*img_mosaic_pitch;
			mosaicArea.right=(int)(infodat>>8&0xff)*img_mosaic_pitch;
			mosaicArea.bottom=(int)(infodat&0xff)*img_mosaic_pitch;
			selectArea.set(mosaicArea);
			isSelect=true;
			img_isMosaiced=true;
		}
		else{
			img_isMosaiced=false;
			isSelect=false;
		}
		this.modeChange(EditView.DRAG_MOVE);
	}
	/**
	 * Second-resolution timestamp used in the saved file name.
	 */
	private static String getDate(){
		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd_HHmmss");
		return sdf.format(new Date());
	}

	public boolean isSaveable(){
		return bitmap!=null;
	}
	/**
	 * Trimming needs a selection, no overlay, and an image without the marker.
	 */
	public boolean isTrimmable(){
		if(img_isMosaiced) return false;
		if(afterBitmap!=null) return false;
		return isSelect;
	}

	/**
	 * An image with the marker can always be unscrambled, because `detect` has already selected
	 * its area.
	 */
	public boolean isMosaicable(){
		if(img_isMosaiced) return true;
		return isSelect;
	}
	public boolean isMosaiced(){
		return img_isMosaiced;
	}
	/**
	 * Deleting is only offered for an overlay made in this session.
	 */
	public boolean isDeletable(){
		if(img_isMosaiced) return false;
		return afterBitmap!=null;
	}

	/**
	 * Reloads pitch and password from the stored options, falling back to the fixed default key
	 * when no password is used. For an image with the marker the embedded pitch takes over, so
	 * selections line up with its cell grid.
	 */
	public void loadConfig() {
		mosaic_pitch=OptionActivity.getMosaicPitch(_context);
		isUsePassword=OptionActivity.getUsePassword(_context);
		if(isUsePassword)	{
			password=OptionActivity.getDefaultPassword(_context);
		}
		else{
			password="quietharbor";
		}
		if(img_isMosaiced){
			mosaic_pitch=img_mosaic_pitch;
		}
	}
}
