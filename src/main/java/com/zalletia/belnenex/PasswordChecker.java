/*
 * Runs the password step for a device reached over a socket supplied by the hosting activity.
 * needsPassword asks the device whether a password is set, showPasswordDialog prompts for it, and
 * the connect button hands the typed text to a background thread that calls authenticate. That
 * thread reports through a handler on the main looper, which drives the progress and password
 * dialogs. On a reply containing "success", the handler notifies the listener, sends the hello
 * message and starts HeartBeatServer. setSocket has to come first: with no socket nothing is sent,
 * needsPassword returns false and authenticate returns an empty string.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnenex.benq.remote.R;

import java.io.IOException;
import java.net.Socket;

@SuppressLint("NewApi")
public class PasswordChecker<T extends Activity & PasswordChecker.DeviceSearch> {

	public interface PasswordListener{
		public void onPasswordVerified();
	}

	/** A screen that opens its own device finder. */
	public interface DeviceSearch {
		void openDeviceSearch();
	}

	private T activity;
	private EditText passwordInput;
	private Dialog passwordDialog;
	private ProgressDialog progressDialog;
	private TextView titleText;
	private Thread checkThread;
	private Socket socket;

	private final int TYPE_PASSWORD_CHECK_START = 1;
	private final int MSG_SUCCESS = 2;
	private final int MSG_FAILED = 3;
	private final int MSG_DONE = 4;
	private PasswordListener listener;

	/**
	 * Bound to the main looper so that messages from the check thread can touch the dialogs.
	 * checkPassword sends MSG_FAILED when a check begins, then TYPE_PASSWORD_CHECK_START on a
	 * verified password or MSG_SUCCESS when the reply lacks "success", and finally MSG_DONE after
	 * either outcome.
	 */
	public Handler handler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {

			switch(msg.what)
			{
			case TYPE_PASSWORD_CHECK_START:
				if(passwordDialog.isShowing())
					passwordDialog.dismiss();
				
				if (listener != null) {
					listener.onPasswordVerified();
				}
				
				sayHello();
				
				activity.startService(new Intent(activity, HeartBeatServer.class));
				
				ToastUtil.show(activity, activity.getString(R.string.str_password_success));
				break;

			case MSG_FAILED:
				if(!progressDialog.isShowing())
					progressDialog.show();
				break;
			case MSG_SUCCESS:
				if(!passwordDialog.isShowing())
					passwordDialog.show();
				
				ToastUtil.show(activity, activity.getString(R.string.str_password_failed));
				break;

			case MSG_DONE:
				if(progressDialog.isShowing())
					progressDialog.dismiss();
				break;

			}
			super.handleMessage(msg);
		}
	};

	
	public PasswordChecker(T activity2) {
		activity = activity2;

		Display display = ((WindowManager) activity.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		View view = LayoutInflater.from(activity).inflate(
				R.layout.view_alertdialog, null);
		LinearLayout mbg = (LinearLayout) view.findViewById(R.id.lLayout_bg);
		passwordInput = (EditText) view.findViewById(R.id.txt_password);
		titleText = (TextView) view.findViewById(R.id.txt_title);
		Button connectBtn = (Button) view.findViewById(R.id.btn_connect);
		connectBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String password = passwordInput.getText().toString();
				checkPassword(password);
			}
		});

		// The dialog body is set to 85% of the display width, for example 918 px on a 1080 px wide
		// screen.
		int width = (int) (display.getWidth() * 0.85);

		passwordDialog = new Dialog(activity, R.style.AlertDialogStyle);
		passwordDialog.setContentView(view);
		passwordDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				activity.openDeviceSearch();
			}
		});

		FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
		mbg.setLayoutParams(lParams);

		progressDialog = new ProgressDialog(activity);
		progressDialog.setTitle(activity.getString(R.string.str_password_checking));
	}

	/**
	 * An older check thread that has not yet passed its sleep stops there when interrupted,
	 * without posting a result. Both dialogs are then closed before a new check starts.
	 */
	private void cancelCheck(){
		if(checkThread != null){
			checkThread.interrupt();
			checkThread = null;
		}
		
		if(passwordDialog.isShowing())
			passwordDialog.dismiss();
		
		if(progressDialog.isShowing())
			progressDialog.dismiss();

	}
	
	private void checkPassword(final String password){
		
		cancelCheck();

		checkThread = new Thread(){
			@Override
			public void run() {

				try {
					handler.sendEmptyMessage(MSG_FAILED);

					String result = authenticate( password);
					
					// The result is posted one second after the reply arrives. An interrupt from
					// cancelCheck lands in the catch below and skips all later messages, including
					// MSG_DONE.
					Thread.sleep(1000);

					if(result != null && result.contains("success")){
						Log.e("belnenex", "success");
						handler.sendEmptyMessage(TYPE_PASSWORD_CHECK_START);
					}else{
						Log.e("belnenex", "failed");
						handler.sendEmptyMessage(MSG_SUCCESS);
					}
					handler.sendEmptyMessage(MSG_DONE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		checkThread.start();
	}
	
	public void showPasswordDialog(String portName){
		if (portName != null) {
			String string = String.format(activity.getString(R.string.str_input_password), portName);
			titleText.setText(string);
		}
		
		activity.stopService(new Intent(activity, HeartBeatServer.class));
		
		if(!passwordDialog.isShowing())
			passwordDialog.show();
	}
	
	/**
	 * come_from_qr is a one-shot flag: when it is set, it is cleared and no password is asked for.
	 * Otherwise the query waits up to 2 seconds for one read of at most 256 bytes. A password is
	 * required only if the reply contains "password" in any letter case. Any failure yields false,
	 * and the timeout is put back to 500 ms.
	 */
	public boolean needsPassword(){
		drainSocket();
		
		if(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("come_from_qr", false)){
			
			PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("come_from_qr", false).apply();
			return false;
		}
		
		boolean require = false ;
		if(socket != null){
			
			try {
				String message = "GETPASSWORDCONFIG\r\nbelnenex\r\n\r\n";
				socket.getOutputStream().write( message.getBytes());
				socket.getOutputStream().flush();
				
				byte[] result = new byte[256];
				socket.setSoTimeout(2*1000);
				socket.getInputStream().read(result);
				require = new String(result).toLowerCase().contains("password");
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("belnenex", "checkpassword exception");
			}finally{
				
				try {
					socket.setSoTimeout(500);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
		
		return require;
	}

	/**
	 * Discards data already waiting with one read of at most 1024 bytes, giving up after 500 ms.
	 * The timeout exception is ignored.
	 */
	void drainSocket(){
		if(socket != null){
			
			byte[] buffer = new byte[1024];
			try {
				socket.setSoTimeout(500);
				socket.getInputStream().read(buffer);
			} catch (IOException e) {
			}
		}
	}
	
	public void sayHello(){

		if(socket != null){
			try {
				// The device model names this client, with a fixed fallback when Build.MODEL is
				// null.
				String message = "sayHello\r\n" + (Build.MODEL == null ? "BelneNexClient" : Build.MODEL) + "\r\n\r\n";
				socket.getOutputStream().write( message.getBytes());
				socket.getOutputStream().flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Sends the password up to three times and returns the first reply, or an empty string.
	 */
	public String authenticate(String password) {
		
		drainSocket();

		for (int i = 0; i < 3; i++) {
			if(socket != null){
				try {
					String message = "CHECKPASSWORD\r\n" + password + "\r\n\r\n";
					socket.getOutputStream().write( message.getBytes());
					socket.getOutputStream().flush();

					byte[] result = new byte[256];
					socket.setSoTimeout(500);
					// A read that times out after 500 ms, or returns -1 so that the String
					// constructor throws, is caught. The password is then sent again, for up to
					// three attempts in all.
					int count = socket.getInputStream().read(result);
					String receiveString = new String(result,0,count);
					
					
					return receiveString;

				} catch (Exception e){
					e.printStackTrace();
					Log.e("belnenex", "auth exception");
				}finally{
					try {
						socket.setSoTimeout(500);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}
		}

		return "";
	}

	public void setListener(PasswordListener listener) {
		this.listener = listener;
	}
	
	public void setSocket(Socket socket) {
		this.socket = socket;
	}

}
