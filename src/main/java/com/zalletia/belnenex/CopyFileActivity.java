/*
 * Shows the progress of a file copy by polling a status reply over the app's shared control
 * socket. onCreate reads the "saveFile" path, shows its name and starts a CopyProgressPoller
 * thread. Every 500 ms the poller sends a status request, splits the CRLF-separated reply, stores
 * progress and fileName in fields and posts message codes to progressHandler, which updates the
 * views and shows toasts on the main thread. The loop runs until finish() sets finished, which the
 * poller does itself once a status code repeats on three polls in a row.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenex.benq.remote.R;

import java.io.File;
import java.io.IOException;

public class CopyFileActivity extends Activity {
	private String fileName ;
	private TextView fileNameView ;
	private TextView progressTextView ;
	private ProgressBar progressBar;
	private int progress ;
	private String response ;
	private boolean finished ;
	private ContextApp app ;
	private boolean isDirectory ;
	
	/**
	 * Created during construction, so it is bound to the main looper; code 1 updates percent and
	 * bar, 2 also refreshes the name, and 3, 4 and 5 toast the outcomes for the T, E and SD status
	 * codes.
	 */
	public Handler progressHandler = new Handler(){

		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				progressTextView.setText(progress+"%");
				progressBar.setProgress(progress);
				break;
			case 2:
				fileNameView.setText(fileName);
				progressTextView.setText(progress+"%");
				progressBar.setProgress(progress);
				break;
			case 3:
				Toast.makeText(CopyFileActivity.this,fileName+getString(R.string.save_file)+Environment.getExternalStorageDirectory().getAbsolutePath()+"/Upload", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(CopyFileActivity.this,getString(R.string.save_file)+fileName+getString(R.string.error), Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Toast.makeText(CopyFileActivity.this,fileName+getString(R.string.save_file)+getString(R.string.server_space), Toast.LENGTH_SHORT).show();
				break;
				
			}
			super.handleMessage(msg);
		};
	};
	
	
	@Override
	public void finish() {
		// The poller checks this flag at the top of each loop pass, so it stops after its current
		// poll.
		finished = true ;
		super.finish();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.copy);
		app = (ContextApp) getApplication();
		fileNameView = (TextView) CopyFileActivity.this.findViewById(R.id.textview);
		progressTextView = (TextView) CopyFileActivity.this.findViewById(R.id.textpro);
		progressBar = (ProgressBar) CopyFileActivity.this.findViewById(R.id.progress);
		progressBar.setMax(100);
		File file = new File(this.getIntent().getStringExtra("saveFile"));
		fileName = file.getName();
		
		if(file.exists()){
			fileNameView.setText(fileName);
		}else{
			// onCreate keeps running after this call and the poller still starts, but it sees
			// finished and exits without polling.
			finish();
		}
		if(file.isDirectory()){
			isDirectory = false ;
		}else{
			isDirectory = true ;
		}
		new Thread(new CopyProgressPoller()).start();
	}
	
	private class CopyProgressPoller implements Runnable {
		/**
		 * Count consecutive polls that returned each terminal status; any other status resets the
		 * count to zero.
		 */
		private int tTime = 0 ;
		private int sdCardTime = 0 ;
		private int errorTime = 0;
		public void run() {
			try {
				// Waits one second before the first status request.
				Thread.sleep(1000);
			} catch (InterruptedException e1) {	}
			int lastProgress = 0;
			while(!finished){
				try {
					Thread.sleep(500);
					// A null reply, when there is no control socket, makes contains throw; the
					// catch below swallows it and the next pass retries.
					response = requestCopyStatus();
					if (response.contains("getCopyProgress")) {
						String tcpInfo = response.substring(response
								.indexOf("getCopyProgress"));
						// Fields are taken by position: index 1 is a name, 2 the percent and 3 the
						// status code. For example, a reply whose fourth line is "42" would set
						// progress to 42.
						String[] content = response.split("\r\n");
						progress = Integer.valueOf(content[2]);
						if(isDirectory){
							if (lastProgress < progress){
								progressHandler.sendEmptyMessage(1);
							}else{
								lastProgress = progress ;
							}
						}else{
							if (fileName == content[1]){
								if (lastProgress < progress) {
									progressHandler.sendEmptyMessage(1);
								}else{
									lastProgress = progress ;
								}
							}else if (fileName != content[1] && fileName != "" ){
								fileName = content[1];
								if (lastProgress < progress) {
									progressHandler.sendEmptyMessage(2);
								}else{
									lastProgress = progress ;
								}
							}
						}
						// Posts code 4 and finishes on the third "E" in a row, since errorTime
						// goes 0, 1, 2 before reaching the test.
						if(content[3].equals("E")){
							if(errorTime >= 2){
								progressHandler.sendEmptyMessage(4);
								finish();
							}
							errorTime++;
						}else{
							errorTime = 0 ;
						}
						if(content[3].equals("SD")){
							if(sdCardTime >=2){
								progressHandler.sendEmptyMessage(5);
								finish();
							}
							sdCardTime++ ;
						}else{
							sdCardTime = 0 ;
						}
						if(content[3].equals("T")){
							if(tTime >=2){
								progressHandler.sendEmptyMessage(3);
								finish();
							}
							tTime++ ;
						}else{
							tTime = 0 ;
						}
					}
				} catch (Exception e) {	}
			}
		}		
	}
	/**
	 * Writes the "copypos" command and does a single read of at most 1024 bytes, so a reply longer
	 * than that arrives cut short; returns null when the app has no control socket.
	 */
	private String requestCopyStatus() throws IOException{
		String data = null ;
		if(app.getControlSocket() != null){
				byte[] temp = "CopyControl\r\ncopypos \r\n\r\n".getBytes();
				app.getControlSocket().getOutputStream().write(temp);
				app.getControlSocket().getOutputStream().flush();
				temp = new byte[1024];
				// A read that returns -1 at end of stream makes the String constructor throw, and
				// that exception propagates to the caller.
				int nread = app.getControlSocket().getInputStream().read(temp);
				data = new String(temp, 0, nread);
		}
		return data ;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Only warns the user; the default key handling below still runs.
			Toast.makeText(CopyFileActivity.this,getString(R.string.interrupt), Toast.LENGTH_SHORT).show();
		}
		return super.onKeyDown(keyCode, event);
	}
}
