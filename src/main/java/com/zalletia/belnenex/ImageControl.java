/*
 * Shows a swipeable gallery of local images and mirrors each choice on a remote display by queuing
 * text commands through MsgPassService. A background StatusPoller asks the display for its
 * position over the app's control socket. The adapter builds its file list once, from the media
 * playlist or from the images beside the cached file. Selecting an item updates prevPath and
 * nextPath and, after a short delay, sends an Openfile command. Play starts a thread that advances
 * currentIndex through uiHandler every five seconds until a touch, rotation or unmatched status
 * reply stops it, and finish sends a finish command before optionally closing the socket.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;

import state.AppState;
import com.belnenex.benq.remote.R;
import com.belnenex.util.MsgPassService;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * 控制图片放大缩小，移动
 */
@SuppressLint("HandlerLeak")
public class ImageControl extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener,MyGallery.ScaleListener{
	private LinearLayout leftButton,upturnButton,rightButton,playButton,stopButton,closeButton;
	private MyGallery gallery;
	private AlwaysMarqueeTextView titleView;
	private ImageAdapter adapter;
	/**
	 * Volatile because each play thread compares itself with playThread to learn it has been
	 * replaced, while onClick swaps both threads from the UI thread.
	 */
	private volatile Thread playThread, pollThread;

	/**
	 * playing drives the play loop and getView, finished ends the poller and play loops, and
	 * selecting makes a running play loop break at its next check.
	 */
	private boolean playing,finished,selecting;

	/**
	 * Held weakly; getView reads it right after setting it, while its local variable still holds
	 * the bitmap.
	 */
	private WeakReference<Bitmap> currentBitmap;
	private BitmapCache bitmapCache;
	/**
	 * Index into adapter.files of the image shown remotely, written by onItemSelected and advanced
	 * by uiHandler message 2.
	 */
	private int currentIndex;
	
	/**
	 * Neighbour paths sent with each Openfile command; an empty string marks that there is no
	 * neighbour at either end of the list.
	 */
	private String prevPath = "",nextPath = "";
	/**
	 * The first selection is sent at once, and later ones are delayed.
	 */
	private boolean firstSelection= true;
	
	/**
	 * Last reply from readCurrentPosition, which the play thread checks after each step.
	 */
	private String statusReply;
	/**
	 * Once play clears it, replies no longer set statusAvailable or show the play button, but the
	 * poller keeps refreshing statusReply.
	 */
	private boolean pollEnabled = true;
	private boolean hasMedia = false;
	
	/**
	 * Also makes the adapter scan the folder instead of using the playlist, and makes finish close
	 * the control socket.
	 */
	private boolean needCloseSocket;
	/**
	 * Rotation and selection only reset the play and stop buttons once this is true.
	 */
	private boolean statusAvailable;			//当前查询状态是否已经得到
	/**
	 * Set by the AppState exit listener so that finish does not send finish commands back.
	 */
	private boolean closedRemotely = false;
	/**
	 * Prefix stripped from paths when openImage builds cache file names.
	 */
	private String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();

	private ContextApp app;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers to close when AppState reports an exit, marking closedRemotely first.
		if(AppState.getInstance() != null){
			AppState.getInstance().setExitListener(new AppState.ExitListener() {
				@Override
				public void onExit() {
					closedRemotely = true;
					finish();
				}
			});
		}
		setContentView(R.layout.imageview);
		app = (ContextApp) getApplication();
		// Read before initViews because the ImageAdapter constructor depends on both flags.
		needCloseSocket = getIntent().getBooleanExtra("needCloseSocket", false);
		hasMedia = getIntent().getBooleanExtra("hasmedia", false);
		// With no cached file the activity finishes, and initViews still runs with an adapter
		// whose list stays empty.
		if(app.getCacheFile()==null){
			finish();
		}
		initViews();
		bitmapCache = BitmapCache.getInstance();
	}

	private void initViews() {
		titleView = (AlwaysMarqueeTextView) findViewById(R.id.tv_image_title);
		File currentFile = app.getCacheFile();
		if(currentFile!=null){
			titleView.setText(currentFile.getName());
		}
		gallery = (MyGallery) findViewById(R.id.gallery);
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
		leftButton = (LinearLayout) findViewById(R.id.l_left);
		leftButton.setOnClickListener(this);
		upturnButton = (LinearLayout) findViewById(R.id.l_upturn);
		upturnButton.setOnClickListener(this);
		rightButton = (LinearLayout) findViewById(R.id.l_right);
		rightButton.setOnClickListener(this);
		playButton = (LinearLayout) findViewById(R.id.l_play);
		playButton.setOnClickListener(this);
		stopButton = (LinearLayout) findViewById(R.id.l_stop);
		stopButton.setOnClickListener(this);
		closeButton = (LinearLayout) findViewById(R.id.ll_close);
		closeButton.setOnClickListener(this);
		
		// Stop stays hidden until play is pressed.
		stopButton.setVisibility(View.GONE);
		
		adapter = new ImageAdapter(this);
		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(this);
		gallery.setScaleOrTranslateListener(this);
		// indexOfFile falls back to 0, so the first image is selected when the cached file is not
		// in the list.
		gallery.setSelection(adapter.indexOfFile(currentFile));
		
		//初始化播放状态定时器
		pollThread = new Thread(new StatusPoller());
		// Started here so that statusAvailable can be learned before any play.
		pollThread.start();
	}
	
	/**
	 * Holds the gallery's file list, fixed once the constructor has built it.
	 */
	private class ImageAdapter extends BaseAdapter {
		private Context context;
		private String dirPath;
		private List<File> files;
		
		public ImageAdapter(Context context) {
			dirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			files = new ArrayList<File>();
			this.context = context;
			File file = app.getCacheFile();
			if(file == null){
				return;
			}
			// With media and a socket that stays open, the list is the shared playlist; otherwise
			// the cached file's folder is scanned.
			if(hasMedia && !needCloseSocket){
				files.addAll(MainActivity.mediaPlaylist);
			} else if(file.getParentFile().listFiles() == null || file.getParentFile().listFiles().length <=0){//其父目录为空直接添加当前文件
				files.add(file);
			} else{
				//图片浏览时获取和当前图片同一文件夹下的所有支持的图片格式
				File [] dirs = file.getParentFile().listFiles();
				// Keeps entries whose MIME type contains "image", in the order listFiles returns
				// them.
				for (File tmpFile : dirs) {
					if (MimeTypes.getMimeType(tmpFile.getAbsolutePath()).contains("image")) {
						files.add(tmpFile);
					}
				}
			}
		}
		
		/**
		 * Linear search by File.equals that returns 0 for null or no match; for example, with
		 * files [a, b, c] and b it returns 1.
		 */
		public int indexOfFile(File file){
			int i = 0;
			if(file!=null){
				for(int j =0;j<files.size();j++){
					if(file.equals(files.get(j))){
						i=j;
						break;
					}
				}
			}
			return i;
		}

		@Override
		public int getCount() {
            if (files == null) return 0;
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// While playing and not scrolling, every position shows the image at currentIndex, so
			// notifyDataSetChanged after a slideshow step renders the current image.
			File file = null;
			if(playing){
				file = files.get(currentIndex);
				if(gallery.scrolling){
					file = files.get(position);
				}
			}else{
				file = files.get(position);
			}
			// Cleared after each view, so during play one scroll lets only the next view use its
			// own position.
			gallery.scrolling = false;
			// Prefers a 720p copy named by the path below the storage root with each '/' turned
			// into '$'; for example, root/DCIM/a.jpg maps to root/.esharecache/720p/$DCIM$a.jpg.
			File cacheFile = new File(dirPath+"/.esharecache/720p/"+file.getAbsolutePath().replace(dirPath, "").replace("/","$"));
			if(cacheFile.exists()) {
				file = cacheFile;
			}
			Bitmap bitmap = bitmapCache.decodeThumbnail(file.getAbsolutePath());
			currentBitmap = new WeakReference<Bitmap>(bitmap);	
			ZoomImageView imageView;
			if (convertView == null) {
				imageView = new ZoomImageView(context);
				imageView.setTag(imageView);
				Gallery.LayoutParams params = new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT);
				imageView.setLayoutParams(params);
			} else {
				// The tag holds the view itself, so a recycled view is reused as the same
				// ZoomImageView.
				imageView = (ZoomImageView) convertView.getTag();
			}
			imageView.setImageBitmap(currentBitmap.get());

			return imageView;
		}
	}
	
	/**
	 * Sends the imagecurrentpos query and returns what one read yields, up to 2048 bytes, or null
	 * without a socket. If the stream has ended, read returns -1 and building the string throws,
	 * which the poller counts as a failure.
	 */
	private String readCurrentPosition() throws IOException {
		String currentPos = null;
		Socket socket = app.getControlSocket();
		if (socket != null) {
			socket.getOutputStream().write(("ImageControl\r\n" + "imagecurrentpos " + "\r\n\r\n").getBytes());
			socket.getOutputStream().flush();
			byte[] buffer = new byte[2048];
			int len = socket.getInputStream().read(buffer);
			currentPos = new String(buffer, 0, len);
		}
		return currentPos;
	}
	
	/**
	 * Runs on the main thread: 1 hides stop and falls through to 4, which shows play; 2 advances
	 * the slideshow; 3 opens the image at currentIndex.
	 */
	private Handler uiHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				stopButton.setVisibility(View.GONE);
			case 4:
				playButton.setVisibility(View.VISIBLE);
				break;
			case 2:
				// Wraps to 0 after the last image; with 3 files, index 2 becomes 0 and index 1
				// becomes 2.
				if(currentIndex==adapter.files.size()-1){
					currentIndex=0;
				}else if(currentIndex<adapter.files.size()-1&&currentIndex>=0){
					currentIndex++;
				}
				if(currentIndex > 0){
					File file = (File) adapter.getItem(currentIndex - 1);
					prevPath = file.getAbsolutePath();
				}else{
					prevPath = "";
				}
				if(currentIndex < adapter.files.size() - 1){
					File file = (File) adapter.getItem(currentIndex + 1);
					nextPath = file.getAbsolutePath();
				}else{
					nextPath = "";
				}
				File file = (File)adapter.getItem(currentIndex);
				titleView.setText(file.getName());
				openImage(file);
				// Redraws the gallery views so that getView shows the new currentIndex while
				// playing.
				adapter.notifyDataSetChanged();
				break;
			case 3:
				File f = (File)adapter.getItem(currentIndex);
				titleView.setText(f.getName());
				openImage(f);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Sends the 720p cached copy when it exists; otherwise it asks BitmapCache to create one and
	 * sends the original path.
	 */
	private void openImage(File file){
		File cacheFile = new File(storageRoot+"/.esharecache/720p/"+file.getAbsolutePath().replace(storageRoot, "").replace("/","$"));
		if(cacheFile.exists()) {
			file = cacheFile;
		}else{
			bitmapCache.cacheImage720p(file);
		}
		String path = file.getAbsolutePath();
		String mime = MimeTypes.getMimeType(path);
		// The message is "Open <path> <mime> <prev> <next>" with space-separated fields and ends
		// with a blank line.
		String command = "Openfile\r\nOpen " 
						+ UrlEncoder.encode(path) + " "
						+ mime+ " " 
						+ UrlEncoder.encode(prevPath) + " "
						+ UrlEncoder.encode(nextPath) + "\r\n" + "\r\n";
		sendCommand(command);
	}

	/**
	 * Queues the text as an intent extra for MsgPassService rather than writing to the socket
	 * here.
	 */
	private void sendCommand(String command) {
		Intent intent = new Intent(this, MsgPassService.class);
		intent.putExtra("command", command);
		startService(intent);
	}
	
	private void sendSimpleCommand(String command) {
		// For example, "play" becomes "ImageControl\r\nplay \r\n\r\n".
		command = "ImageControl\r\n" + command + " \r\n" + "\r\n";
		sendCommand(command);
	}
	
	private void sendRotate(int angle){
		sendCommand("ImageControl\r\n" + "rotate " + angle + "\r\n\r\n");
	}
	
	private void sendScale(float scale, float dx, float dy){
		sendCommand("ImageControl\r\n" + "scale " + scale + " " + dx + " " + dy + "\r\n\r\n");
	}
	
	private void sendTranslate(float scale,float dx, float dy){
		sendCommand("ImageControl\r\n" + "translate " + scale + " " + dx + " " + dy + "\r\n\r\n");
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Any selection stops the slideshow, and selecting makes a running play loop break.
		selecting = true;
		playing = false;
		if(statusAvailable) 
			uiHandler.sendEmptyMessage(1);
		if(position>0){
			File file = (File) adapter.getItem(position-1);
			prevPath = file.getAbsolutePath();
		}else{
			prevPath = "";
		}
		if(position<adapter.files.size()-1){
			File file = (File) adapter.getItem(position+1);
			nextPath = file.getAbsolutePath();
		}else{
			nextPath = "";
		}
		currentIndex = position;
		//这里添加一个延时，解决重复更新界面的问题
		if(firstSelection){
			firstSelection = false;
			uiHandler.sendEmptyMessage(3);
		}else{
			// Dropping pending 3s means rapid flings send only the last selection, 550 ms after
			// it.
			uiHandler.removeMessages(3);		
			uiHandler.sendEmptyMessageDelayed(3,550);
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	
	/*图片播放状态查询*/
	private class StatusPoller implements Runnable {
		/**
		 * Polls once a second until finished, and stops after the first '@' reply when not
		 * playing. Exceptions skip the sleep and retry at once, and the poller gives up on the
		 * sixth.
		 */
		@Override
		public void run() {
			int fails = 0;
			while (!finished) {
				try {
					statusReply = readCurrentPosition();
					// A reply containing '@' marks the status as known and shows the play button.
					if (pollEnabled && statusReply!= null && statusReply.contains("@")) {
						statusAvailable = true;
						uiHandler.sendEmptyMessage(4);
						if (!playing) {
							break;
						}
					}
					Thread.sleep(1000);
				}catch (Exception e) {
					if(++fails>5){
						break;
					}
				}
			}
		}
	}
	
	@Override
	public void onTranslate(float scale, float dx, float dy) {
		sendTranslate(scale, dx, dy);
	}

	@Override
	public void onScale(float scale, float dx, float dy) {
		sendScale(scale, dx, dy);
	}

	@Override
	public void onDesktopRequested() {
		showDesktopDialog();
	}

	@Override
	public void onFlagChanged(Boolean scaling) {
		// Called on each two-finger move, it resets the buttons to the not-playing state.
		uiHandler.sendEmptyMessage(1);
	}
	
	/**
	 * Sets finished first so both loops end, then releases AppState. Unless the display closed
	 * itself, it sends finish twice, 100 ms apart, sleeping on the calling thread.
	 */
	@Override
	public void finish() {
		finished = true;
		if(AppState.getInstance()!=null){
			AppState.getInstance().release();
		}
		if(!closedRemotely){
			sendSimpleCommand("finish");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			sendSimpleCommand("finish");
		}
		playing = false;
		super.finish();
		// Streams and socket are closed only when this activity was told to close them, and errors
		// are ignored.
		if(needCloseSocket){
			Socket socket = app.getControlSocket();
			if (socket != null) 
			try {
				socket.getInputStream().close();
				socket.getOutputStream().close();
				socket.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Reached by a long press on the gallery; Yes sends the theme command, and Cancel only closes
	 * the dialog.
	 */
	private void showDesktopDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.dialog_warning)
		.setTitle(R.string.tips)
		.setMessage(String.format(getString(R.string.photo_desktop)))
		.setCancelable(false)
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendSimpleCommand("theme");
			}
		})
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View view) {
		// Stays 0 except for the three rotate buttons, and only then the shown view turns and a
		// rotate command is sent.
		int angle = 0;
		switch (view.getId()) {
		case R.id.l_play:
			pollEnabled = false;
			stopButton.setVisibility(View.VISIBLE);
			playButton.setVisibility(View.GONE);
			playing = true;
			// One poller at a time reads the shared socket; a running one goes on for the slideshow.
			if (!pollThread.isAlive()) {
				pollThread = new Thread(new StatusPoller());
				pollThread.start();
			}
			gallery.scrolling = gallery.scaling= false;
			selecting  = false;
			// A slideshow stopped and played again within its 5 s step ends its old thread.
			Thread stopped = playThread;
			playThread = new Thread(new Runnable() {
				@Override
				public void run() {
				// Each pass sends play, advances one image, waits 5 s, then requires statusReply
				// to contain the current file name and end with '$'; for a.jpg, a reply like
				// "...a.jpg...$" keeps playing.
				while (playing && Thread.currentThread() == playThread) {
					//如果正在滑动图片或缩放图片则暂停播放
					if (gallery.scaling || selecting) {
						uiHandler.sendEmptyMessage(1);
						playing = false;
						break;
					}
					try {
						sendSimpleCommand("play");
						uiHandler.sendEmptyMessage(2);
						Thread.sleep(5000);
						if(!finished){
							File  f = (File) adapter.getItem(currentIndex);
							String fileName = f.getName();
							if(statusReply==null||!statusReply.contains(fileName)||!statusReply.endsWith("$")){
								uiHandler.sendEmptyMessage(1);
								playing = false;
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				}
			});
			playThread.start();
			// The interrupt wakes the old thread from its sleep, and it then finds it is no longer
			// playThread and exits.
			if (stopped != null)
				stopped.interrupt();
			break;
		case R.id.l_stop:
			playing = false;
			uiHandler.sendEmptyMessage(1);
			break;
		case R.id.l_upturn:
			playing = false;
			if(statusAvailable) 
				uiHandler.sendEmptyMessage(1);
			// Upturn turns 180 degrees, left 270 and right 90.
			angle = 180;
			break;
		case R.id.l_left:
			playing = false;
			if(statusAvailable) 
				uiHandler.sendEmptyMessage(1);
			angle = 270;
			break;
		case R.id.l_right:
			playing = false;
			if(statusAvailable) 
				uiHandler.sendEmptyMessage(1);
			angle = 90;
			break;
		case R.id.ll_close:
			finish();
			break;
		default:
			break;
		}
		if (angle > 0) {
			View v = gallery.getSelectedView();
			if(v instanceof ZoomImageView){
				ZoomImageView imageView = (ZoomImageView) v;
				imageView.rotate(angle);
			}
			sendRotate(angle);
		}	
	}
}
