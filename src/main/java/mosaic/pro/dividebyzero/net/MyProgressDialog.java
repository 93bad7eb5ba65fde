/*
 * Shows a spinner dialog or a long toast by posting an instance of itself to a Handler, so callers
 * on any thread can ask for either. Static fields hold one shared dialog, its context and the
 * handler. init must run before createDialog, which throws otherwise, and createToast uses the
 * context stored by init. Each instance carries a title and message, and a null title selects the
 * toast.
 */
package mosaic.pro.dividebyzero.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

class MyProgressDialog implements Runnable{
    private static ProgressDialog progressDialog;
    private static Context sContext;
    /**
     * Created when the class loads, so it is bound to the looper of the thread that first touches
     * the class.
     */
    private static Handler handle = new Handler();
    private String title;
    private String message;

    /**
     * The dialog is built again for each new context, so that it shows on the screen that asks for
     * it; the toast uses the same context.
     */
    public static void init(Context context){
        if ( progressDialog == null || sContext != context ){
        	progressDialog = new ProgressDialog(context);
        }
        sContext = context;
    }

    public static void createDialog(String title, String message){
        if ( progressDialog == null ){
            throw(new RuntimeException("MyProgressDialog is not initialize\nplease call init Method."));
        }
        handle.post(new MyProgressDialog(title, message));
    }
    public static void createToast(String message){
        handle.post(new MyProgressDialog(message));
    }


    public static void close(){
        if ( progressDialog != null ){
            progressDialog.dismiss();
        }
    }

    public MyProgressDialog(String title, String message){
    	this.title = title;
    	this.message = message;
    }

    public MyProgressDialog(String message){
    	this.title = null;
    	this.message = message;
    }
	@Override
	public void run() {
        // Only the one-argument constructor leaves title null, and that path shows a toast instead
        // of the dialog.
        if ( title != null ){
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.show();
        }else{
            Toast.makeText(sContext, message, Toast.LENGTH_LONG).show();
        }
	}
}
