/*
 * Shows the phone's files by category (folders, photo folders, music, video, documents) and a grid
 * of apps fetched from the remote device, and hands chosen items to the remote side. A tab click
 * calls a show method, which refills the shared currentFiles list, records the view mode in
 * currentType and posts a message to the handler. The message code decides whether the list, the
 * file grid or the tools grid is visible. Files and images are sent only after an AppState
 * connection check; images go as chunked OpenImages messages on the control socket. The app list
 * is fetched on a worker thread that posts its result back to the handler, which retries up to
 * five times.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager.WakeLock;
import android.os.StrictMode;
import android.os.StrictMode.ThreadPolicy;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.history.RemoteController;
import app.util.FileScanner;
import app.util.FileScanner.ScanListener;
import com.zalletia.belnenex.tvremote.AppAdapter;
import com.zalletia.belnenex.tvremote.AppRepository;
import com.belnenex.benq.remote.R;
import com.belnenex.util.MsgPassService;
import state.AppState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class ProFileActivity extends Activity implements OnClickListener,
		OnItemClickListener, OnItemLongClickListener, ScanListener {

	private RemoteController cacheManager;
	private FileScanner repository;
	private ContextApp app;
	private TextView tvDirectory, tvPhoto, tvMusic, tvVideo, tvDocument,tvTools;
	private ListView filesList;
	private GridView filesGrid;
	private GridView toolsGrid;
	private FileListAdapter listAdapter;
	private FileGridAdapter gridAdapter;
	private AppAdapter toolsAdapter;
	/**
	 * Backing list for whichever list or grid is showing; the show methods clear and refill it in
	 * place, and click positions index into it.
	 */
	private ArrayList<File> currentFiles;
	/**
	 * Storage roots, read once in initState; showRoot opens the only one directly or lists them
	 * all.
	 */
	private ArrayList<File> rootFiles;
	/**
	 * Current view mode, holding one of the MSG_ view codes below; updateTabs, onKeyDown and
	 * onProgress branch on it.
	 */
	private int currentType;
	private WakeLock wakeLock;
	/**
	 * Static, so it is shared by all instances; openImage refills it with the grid's files before
	 * sending their names.
	 */
	public static List<File> selectedFiles = new ArrayList<File>();
	private ProgressBar progressBar;

	private RemoteService remoteService;
	/**
	 * Binding to WebServer in bindWebServer delivers the remote interface here; a disconnection
	 * leaves the last value in place.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			remoteService = RemoteService.RemoteServiceStub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};
	/**
	 * Reused for each app-list reply; receiveResponse resets it before reading.
	 */
	private ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
	/**
	 * Holds the fetched app list that toolsAdapter displays, plus the stored server address and
	 * session key.
	 */
	private AppRepository tvRemote = new AppRepository();
	/**
	 * Set once the app list has arrived; showTools shows the progress bar only while this is
	 * false.
	 */
	private boolean toolsLoaded = false;
	/**
	 * Set after the sixth failed fetch; from then on, each showTools posts the error toast one
	 * second later.
	 */
	private boolean toolsLoadFailed = false;
	/**
	 * True while tools is the last tab chosen: onClick clears it and showTools sets it again. A
	 * final failure shows the error toast at once only when this is true.
	 */
	private boolean toolsPending = false;
	/**
	 * Failed fetches since the last success; MSG_TOOLS_LOADED resets it.
	 */
	private int retryCount = 0;

	// Update the UI Messages
	private final int MSG_TOOLS_LOADED = 8;
	private final int MSG_RETRY_LOAD = 9;
	/**
	 * MSG_SHOW_TOOLS + 1 (11) is also handled by the handler, as the load-error toast.
	 */
	private final int MSG_SHOW_TOOLS = 10;
	/**
	 * The view codes 1 to 7 double as the values of currentType.
	 */
	private final int MSG_DIRECTORY = 1;
	private final int MSG_PHOTOS = 2;
	private final int MSG_FOLDER = 3;
	private final int MSG_MUSIC = 4;
	private final int MSG_VIDEO = 5;
	private final int MSG_DOCUMENTS = 6;
	private final int MSG_TOOLS = 7;

	private long lastTime = 0;

	/**
	 * Created on the main thread, so the posts from the worker thread run their UI changes there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int numColumns = 0;
			switch (msg.what) {
			// No break: photos fall through to the folder case and keep 2 columns, while a photo
			// subfolder arrives with 0 and gets 3.
			case MSG_PHOTOS:
				numColumns = 2;
			case MSG_FOLDER:
				numColumns = numColumns == 0 ? 3 : numColumns;
				filesGrid.setNumColumns(numColumns);
				filesGrid.setVisibility(View.VISIBLE);
				filesList.setVisibility(View.GONE);
				toolsGrid.setVisibility(View.GONE);
				// Both grid modes share the grid adapter, fed from currentFiles.
				gridAdapter.setFiles(currentFiles);
				break;
			case MSG_DIRECTORY:
			case MSG_MUSIC:
			case MSG_VIDEO:
			case MSG_DOCUMENTS:
				filesGrid.setVisibility(View.GONE);
				filesList.setVisibility(View.VISIBLE);
				listAdapter.setFiles(currentFiles);
				toolsGrid.setVisibility(View.GONE);
				break;
			case MSG_TOOLS:
				filesGrid.setVisibility(View.GONE);
				filesList.setVisibility(View.GONE);
				toolsGrid.setVisibility(View.VISIBLE);
				break;
			case MSG_TOOLS_LOADED:
				toolsLoaded = true;
				progressBar.setVisibility(View.GONE);
				retryCount = 0;
				toolsAdapter.notifyDataSetChanged();
				break;
			case MSG_RETRY_LOAD:
				retryCount++;
				// The first failure makes retryCount 1 and restarts the thread, and failures 2 to
				// 5 do the same. The sixth failure (count 6) stops, so there are six attempts in
				// all.
				if (retryCount > 5) {
					// The toast appears now only if the user is waiting on the tools tab;
					// otherwise toolsLoadFailed makes a later showTools show it.
					if (toolsPending)
						sendEmptyMessage(MSG_SHOW_TOOLS + 1);
					toolsLoadFailed = true;
				} else
					startSocketThread();
				break;
			case MSG_SHOW_TOOLS:
				// Invalidating the adapter and then setting it again rebuilds the grid from
				// tvRemote's current list.
				toolsAdapter.notifyDataSetInvalidated();
				filesList.setVisibility(View.GONE);
				filesGrid.setVisibility(View.GONE);
				toolsGrid.setVisibility(View.VISIBLE);
				toolsGrid.setAdapter(toolsAdapter);
				break;
			case MSG_SHOW_TOOLS + 1:
				progressBar.setVisibility(View.GONE);
				Toast toast = Toast.makeText(ProFileActivity.this,
						getText(R.string.apps_load_error), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				break;
			}
		}
	};

	/**
	 * Confirms a long-pressed entry. Yes saves the file through cacheManager and opens
	 * CopyFileActivity with its path under "saveFile"; cancel only closes the dialog.
	 * setCancelable(false) keeps back presses and outside touches from dismissing it.
	 */
	private void showSaveDialog(final File file) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tips)
				.setMessage(getString(R.string.save_file) + " " + file.getName() + "?")
				.setCancelable(false)
				.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cacheManager.saveFile(file);
						Intent intent = new Intent(ProFileActivity.this,CopyFileActivity.class);
						intent.putExtra("saveFile", file.getPath());
						ProFileActivity.this.startActivity(intent);

					}
				})
				.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/** Updates the grid with tools **/
	private void loadTools() {
		// A true checkConnection skips the socket fetch and marks the tools as loaded at once.
		if (checkConnection())
			// Load tools from cache
			handler.sendEmptyMessage(MSG_TOOLS_LOADED);
		else
			// Load tools from socket
			startSocketThread();
	}

	/**
	 * Must run before initViews and loadTools: it sets app, which checkConnection and the socket
	 * thread read, and the file lists that the views display.
	 */
	private void initState() {
		app = (ContextApp) getApplication();

		cacheManager = new RemoteController(app);

		repository = FileScanner.getInstance(this);

		rootFiles = repository.getRoots();

		currentFiles = new ArrayList<File>();
	}

	/**
	 * Wires the list and the file grid to this activity's handlers, so onItemClick tells them
	 * apart by view id; the tools grid gets its own listener.
	 */
	private void initViews() {
		tvDirectory = (TextView) findViewById(R.id.tv_file_directory);
		tvDirectory.setSelected(true);
		filesList = (ListView) findViewById(R.id.lv_file_list);
		filesGrid = (GridView) findViewById(R.id.gv_file_grid);

		listAdapter = new FileListAdapter(this);
		filesList.setAdapter(listAdapter);
		filesList.setOnItemClickListener(this);
		filesList.setOnItemLongClickListener(this);

		gridAdapter = new FileGridAdapter(this);
		filesGrid.setOnItemClickListener(this);
		filesGrid.setOnItemLongClickListener(this);
		filesGrid.setAdapter(gridAdapter);

		toolsGrid = (GridView) findViewById(R.id.gv_tools_grid);
		progressBar = (ProgressBar) findViewById(R.id.pb_tools_loading);

		toolsAdapter = new AppAdapter(tvRemote, this);
		toolsGrid.setAdapter(toolsAdapter);
		toolsGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes tvRemote.apps, the list the tools adapter shows; the
				// activity closes once the start command has been handed off.
				startApp(tvRemote.apps.get(position).packageName);
				finish();
			}
		});

		tvDirectory.setOnClickListener(this);

		tvPhoto = (TextView) findViewById(R.id.tv_file_photo);
		tvPhoto.setOnClickListener(this);

		tvMusic = (TextView) findViewById(R.id.tv_file_music);
		tvMusic.setOnClickListener(this);

		tvVideo = (TextView) findViewById(R.id.tv_file_video);
		tvVideo.setOnClickListener(this);

		tvDocument = (TextView) findViewById(R.id.tv_file_document);
		tvDocument.setOnClickListener(this);

		tvTools = (TextView)findViewById(R.id.tv_file_tools);
		tvTools.setOnClickListener(this);
	}

	/**
	 * Entries named ".#", in any letter case, stand for the parent-folder row.
	 */
	private boolean isBackEntry(File file) {
		return file.getName().equalsIgnoreCase(".#");
	}

	/**
	 * Moves to the back entry's parent directory. If the scanner reports it as a root, the root
	 * view is rebuilt, which itself opens a single root directly; otherwise that folder is listed.
	 */
	private void goUp(File file) {
		File dir = file.getParentFile();
		if (repository.isRoot(dir))
			showRoot();
		else
			showFolder(dir);
	}

	/**
	 * Only after AppState reports the server ready does it record the file on the application and
	 * ask cacheManager to open it.
	 */
	private void openFile(final File file) {
		new AppState(this).checkConnection(app.getServerIp(), new AppState.Callback() {
			@Override
			public void onReady() {
				app.setCacheFile(file);
				cacheManager.openFile(file);
			}
		});
	}

	/**
	 * Nothing is sent without a control socket. The payload is folder, protocol version, start
	 * index and the bracketed name list, separated by CRLF and ending with a blank line; all but
	 * the index are URL-encoded. Each message adds the header OpenImages, its chunk number and the
	 * chunk count.
	 */
	private void sendImageList(String parentPath, List<String> fileNames,
			int index) {
		Socket controlSocket = app.getControlSocket();
		if (controlSocket == null)
			return;

		String sessionKey = UrlEncoder.encode(parentPath) + "\r\n"
				+ UrlEncoder.encode(ProtocolConstants.VERSION) + "\r\n" + index
				+ "\r\n" + UrlEncoder.encode(fileNames.toString()) + "\r\n\r\n";
		// Always at least one message. A 2500-character payload gives 3: characters 0-1023,
		// 1024-2047 and 2048-2499. An exact multiple such as 2048 also gives 3, and the last one
		// then carries an empty chunk.
		int messageCount = sessionKey.length() / 1024 + 1;
		try {
			// The payload is sent in chunks of 1024 characters
			for (int i = 0; i < messageCount; i++) {
				String message;
				// The final chunk gets no extra terminator because the payload already ends with a
				// blank line; each earlier chunk gets one.
				if (i == messageCount - 1) {
					message = "OpenImages\r\n" + i + "\r\n" + messageCount
							+ "\r\n"
							+ sessionKey.substring(i * 1024, sessionKey.length());
					controlSocket.getOutputStream().write(message.getBytes());
					controlSocket.getOutputStream().flush();

				} else {
					message = "OpenImages\r\n" + i + "\r\n" + messageCount
							+ "\r\n"
							+ sessionKey.substring(i * 1024, (i + 1) * 1024)
							+ "\r\n\r\n";
					controlSocket.getOutputStream().write(message.getBytes());
					controlSocket.getOutputStream().flush();
				}
			}
		} catch (IOException e) {
			// A write failure skips the remaining chunks and is only logged.
			e.printStackTrace();
		}
	}

	/**
	 * Once the connection is ready, sends the whole photo grid as the image set. Names are
	 * relative to the first file's folder, and index marks the image to show first. The grid must
	 * be non-empty, since its first file supplies the folder.
	 */
	private void openImage(final File file, final int index) {
		new AppState(this).checkConnection(app.getServerIp(), new AppState.Callback() {
			@Override
			public void onReady() {
				app.setCacheFile(file);
				selectedFiles.clear();
				selectedFiles.addAll(gridAdapter.getFiles());
				List<String> selectedPaths = new ArrayList<String>();
				String parentFolder = selectedFiles.get(0).getParent();
				for (File f : selectedFiles) {
					selectedPaths.add(f.getName());
				}
				sendImageList(parentFolder, selectedPaths, index);
			}
		});
	}

	/**
	 * Hands the text to MsgPassService under the "command" extra rather than writing to the socket
	 * here.
	 */
	private void sendCommand(String command) {
		Intent intent = new Intent(this, MsgPassService.class);
		intent.putExtra("command", command);
		startService(intent);
	}

	private void startApp(String packageName) {
		sendCommand("STARTAPPEVNET\r\n" + packageName
				+ "\r\n\r\n");
	}

	/**
	 * Sets tools as the current mode and shows its grid at once, with the progress bar while the
	 * list is still missing. toolsPending is set last, after onClick has cleared it.
	 */
	private void showTools() {
		currentType = MSG_TOOLS;

		if (!toolsLoaded)
			progressBar.setVisibility(View.VISIBLE);
		if (toolsLoadFailed)
			handler.sendEmptyMessageDelayed(MSG_SHOW_TOOLS + 1, 1000L);

		// Show the tools grid
		handler.sendEmptyMessage(MSG_SHOW_TOOLS);
		toolsPending = true;
	}

	/**
	 * Each show method sets currentType before posting, because updateTabs, called right after in
	 * onClick, reads it.
	 */
	private void showMusic() {
		currentType = MSG_MUSIC;

		currentFiles.clear();
		currentFiles.addAll(repository.getAudioFiles());
		handler.sendEmptyMessage(MSG_MUSIC);
	}

	private void showDocuments() {
		currentType = MSG_DOCUMENTS;

		currentFiles.clear();
		currentFiles.addAll(repository.getDocumentFiles());
		handler.sendEmptyMessage(MSG_DOCUMENTS);
	}

	private void showFolder(File file) {
		currentType = MSG_DIRECTORY;

		currentFiles.clear();
		currentFiles.addAll(repository.listChildren(file));
		handler.sendEmptyMessage(MSG_DIRECTORY);
	}

	/**
	 * The photo tab lists folders rather than images, two per row; tapping one calls
	 * showSubFolder.
	 */
	private void showPhotos() {
		currentType = MSG_PHOTOS;

		currentFiles.clear();
		currentFiles.addAll(repository.getFolders());
		handler.sendEmptyMessage(MSG_PHOTOS);
	}

	private void showSubFolder(File file) {
		currentType = MSG_FOLDER;

		currentFiles.clear();
		currentFiles.addAll(repository.getFilesIn(file));
		handler.sendEmptyMessage(MSG_FOLDER);
	}

	private void showRoot() {
		if (rootFiles.size() == 1)
			showFolder(rootFiles.get(0)); // A single root is opened right away
		else {
			currentType = MSG_DIRECTORY; // Several roots are listed
			currentFiles.clear();
			currentFiles.addAll(rootFiles);
			handler.sendEmptyMessage(MSG_DIRECTORY);
		}
	}

	private void showVideos() {
		currentType = MSG_VIDEO;

		currentFiles.clear();
		currentFiles.addAll(repository.getVideoFiles());
		handler.sendEmptyMessage(MSG_VIDEO);
	}

	/**
	 * Uses the first camera directory that exists and is non-empty, checked in order: the fixed
	 * sdcard1 path, external_sd under external storage, then DCIM/Camera.
	 */
	private void startCameraCache() {
		// The search starts with the sdcard1 path, which is kept if that check passes; otherwise
		// the else branch picks between the other two.
		String cachePath = "/storage/sdcard1/DCIM/Camera";
		File cacheDirectory = new File(cachePath);
		if (cacheDirectory.exists() && cacheDirectory.isDirectory()
				&& cacheDirectory.length() > 0) {

		} else {
			File file = new File(
					Environment.getExternalStorageDirectory().toString()
							+ "/external_sd/DCIM/Camera");
			if (file.exists() && file.isDirectory() && file.length() > 0) {
				cachePath = Environment.getExternalStorageDirectory()
						.toString() + "/external_sd/DCIM/Camera";
			} else {
				cachePath = Environment.getExternalStorageDirectory()
						.toString() + "/DCIM/Camera";
			}

		}

		// The cache service is addressed by action and limited to this package, with the chosen
		// folder under "dir".
		Intent AppServiceActivity = new Intent(
				"com.zalletia.belnenex.intent.CACHE_1920X1080");
		AppServiceActivity.setPackage(getPackageName());
		AppServiceActivity.putExtra("dir", cachePath);
		startService(AppServiceActivity);
		Log.e("Jordan", "startService: ProFileActivity2 = " + cachePath);
	}

	private void registerRepository() {
		// Passes this activity as the ScanListener, so scanner callbacks reach onProgress.
		repository.startScan(this);
	}

	private void bindWebServer() {
		bindService(new Intent(this, WebServer.class), serviceConnection,
				Context.BIND_AUTO_CREATE);
	}

	private void releaseRepository() {
		repository.stopScan();
	}

	private void exitActivity() {
		finish();
	}

	/**
	 * Release failures are ignored so that finish carries on.
	 */
	private void releaseWakeLock() {
		if (wakeLock != null) {
			try {
				wakeLock.release();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	@SuppressLint("WrongConstant")
	private void startSocketThread() {
		Socket controlSocket = app.getControlSocket();
		try {
			// Create a load thread
			Thread loadThread = new ToolsLoadThread(controlSocket);
			loadThread.start();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(ProFileActivity.this,
					getText(R.string.network_unavailable), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/** ToolsLoadThread is a Thread that loads the tools list over the control socket **/
	private class ToolsLoadThread extends Thread {
		Socket socket;

		ToolsLoadThread(Socket controlSocket) {
			socket = controlSocket;
		}

		@Override
		public void run() {
			// Drain The Socket
			drainSocket();
			// If the socket is null, return
			if (socket == null)
				return;
			// Try to send GETAPPINFOSEVNET
			try {
				socket.setSoTimeout(3000);
				socket.getOutputStream().write(
						"GETAPPINFOSEVNET\r\n1\r\n\r\n".getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Try to receive the app list
			if (receiveResponse(socket)) {
				// Loading of tools succeeded
				handler.sendEmptyMessage(MSG_TOOLS_LOADED);
			} else
				// Loading tools failed
				handler.sendEmptyMessage(MSG_RETRY_LOAD);
			try {
				// Drops back to the same 500 ms timeout that drainSocket uses.
				socket.setSoTimeout(500);
			} catch (SocketException e) {
				e.printStackTrace();
			}
			return;
		}
	}

	/**
	 * Reads and discards whatever is pending on the control socket until a 500 ms read timeout
	 * throws or the stream ends. This keeps stale bytes from being taken as the start of the
	 * app-list reply.
	 */
	void drainSocket() {
		if (app.getControlSocket() != null) {
			byte[] requestBuffer = new byte[1024];
			try {
				while (true) {
					// The timeout is set on every pass so that each read waits at most 500 ms; the
					// socket is looked up again through app each time.
					app.getControlSocket().setSoTimeout(500);
					if (app.getControlSocket().getInputStream().read(requestBuffer) < 0)
						break;
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Dims all six tabs to 60% opacity at normal size, then gives the tab matching currentType
	 * full opacity and the larger size.
	 */
	private void updateTabs() {
		tvMusic.setTextSize(getResources().getDimension(
				R.dimen.file_text_size));
		tvVideo.setTextSize(getResources().getDimension(
				R.dimen.file_text_size));
		tvDocument.setTextSize(getResources().getDimension(
				R.dimen.file_text_size));
		tvPhoto.setTextSize(getResources().getDimension(
				R.dimen.file_text_size));
		tvDirectory.setTextSize(getResources().getDimension(
				R.dimen.file_text_size));
		tvTools.setTextSize(getResources().getDimension(
				R.dimen.file_text_size));
		tvMusic.setAlpha(0.6f);
		tvVideo.setAlpha(0.6f);
		tvDocument.setAlpha(0.6f);
		tvPhoto.setAlpha(0.6f);
		tvDirectory.setAlpha(0.6f);
		tvTools.setAlpha(0.6f);
		if (currentType == MSG_MUSIC) {
			tvMusic.setAlpha(1f);
			tvMusic.setTextSize(getResources().getDimension(
					R.dimen.file_text_size_selected));
		}
		if (currentType == MSG_VIDEO) {
			tvVideo.setAlpha(1f);
			tvVideo.setTextSize(getResources().getDimension(
					R.dimen.file_text_size_selected));
		}
		if (currentType == MSG_DOCUMENTS) {
			tvDocument.setAlpha(1f);
			tvDocument.setTextSize(getResources().getDimension(
					R.dimen.file_text_size_selected));
		}
		// A photo subfolder still highlights the photo tab.
		if (currentType == MSG_FOLDER || currentType == MSG_PHOTOS) {
			tvPhoto.setAlpha(1f);
			tvPhoto.setTextSize(getResources().getDimension(
					R.dimen.file_text_size_selected));
		}
		if (currentType == MSG_DIRECTORY) {
			tvDirectory.setAlpha(1f);
			tvDirectory.setTextSize(getResources().getDimension(
					R.dimen.file_text_size_selected));
		}
		if (currentType == MSG_TOOLS) {
			tvTools.setAlpha(1f);
			tvTools.setTextSize(getResources().getDimension(
					R.dimen.file_text_size_selected));
		}
		// The progress bar stays only while the tools tab is active.
		if (!toolsPending)
			progressBar.setVisibility(View.GONE);
	}

	/**
	 * Handles a row tap in the list view. A folder is listed in place; any other file is sent and
	 * the activity closes, with images chosen by MIME type and everything else going through
	 * openFile.
	 */
	void onFileSelected(int position) {
		final File file = currentFiles.get(position);
		if (isBackEntry(file))
			goUp(file);
		else {
			if (file.isDirectory())
				showFolder(file);
			else {
				String mimeType = MimeTypes.getMimeType(file.getAbsolutePath());
				if (mimeType.contains("image")) {
					// openImage sends the photo grid's files, so they become this folder's images.
					ArrayList<File> images = new ArrayList<File>();
					for (File f : currentFiles) {
						if (repository.isImage(f))
							images.add(f);
					}
					gridAdapter.setFiles(images);
					// indexOf gives the tapped file's place among the images. For a folder holding
					// a.txt, b.jpg and c.jpg, where the scanner counts both jpgs as images,
					// tapping c.jpg gives 1.
					openImage(file, images.indexOf(file));
				} else
					openFile(file);
				finish();
			}
		}
	}

	/**
	 * True only when a stored server address exists and equals the host of the current control
	 * socket, and a stored session key passes validation; the key is then saved again.
	 */
	boolean checkConnection() {
		byte[] address = tvRemote.loadServerIp();
		if (address != null) {
			String hostAddress = new String(address);
			Socket controlSocket = app.getControlSocket();
			if (controlSocket == null
					|| !controlSocket.getInetAddress().getHostAddress()
					.equalsIgnoreCase(hostAddress))
				return false;
		} else
			return false;

		byte[] sessionKey = tvRemote.loadSessionKey();
		// Proceed only with a stored session key that passes validation
		if (sessionKey == null || !tvRemote.isValidSession(sessionKey))
			return false;
		else {
			tvRemote.saveSession(sessionKey);
			return true;
		}
	}

	/**
	 * Reads one app-list reply into responseBuffer, after clearing the previous buffer and the app
	 * list. RemoteController.enabled stays raised until a result is known and is lowered on every
	 * return path.
	 */
	boolean receiveResponse(Socket socket) {
		boolean received = true;
		// Raised while the response is being read
		RemoteController.enabled = true;
		byte[] tempBuffer = new byte[4096];
		Socket controlSocket = app.getControlSocket();

		// Total bytes read so far
		int readBytes = 0;

		responseBuffer.reset();
		tvRemote.apps.clear();

		try {
			// Read until the length given in the response has arrived
			do {
				int available = 0;
				available = socket.getInputStream().read(tempBuffer);
				if (available == -1)
					break;
				responseBuffer.write(tempBuffer, 0, available);
				readBytes += available;
			} while (readBytes < AppRepository
					.readLength(responseBuffer.toByteArray(), 0));
		} catch (Exception e) {
			// Any exception, including a read timeout, returns false.
			e.printStackTrace();
			RemoteController.enabled = false;
			return false;
		}

		// Only a reply that passes session validation is saved, parsed into tvRemote.apps and has
		// the control socket's host stored; any other reply returns false.
		if (tvRemote.isValidSession(responseBuffer.toByteArray())) {
			tvRemote.saveSession(responseBuffer.toByteArray());
			tvRemote.parseApps(responseBuffer.toByteArray());
			tvRemote.saveHostAddress(controlSocket.getInetAddress()
					.getHostAddress().getBytes());
		} else {
			received = false;
		}
		RemoteController.enabled = false;
		return received;
	}

	@Override
	public void finish() {
		super.finish();
		releaseRepository();
		releaseWakeLock();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Request code 10 coming back cancelled closes this activity as well.
		if (resultCode == RESULT_CANCELED && requestCode == 10) {
			finish();
		}
	}

	@Override
	public void onClick(View view) {
		// Clears toolsPending before any tab, and only showTools sets it again. The tools case has
		// no break, but default only breaks, so updateTabs runs for every tab.
		toolsPending = false;
		switch (view.getId()) {
		case R.id.tv_file_directory:
			showRoot();
			break;
		case R.id.tv_file_photo:
			showPhotos();
			break;
		case R.id.tv_file_music:
			showMusic();
			break;
		case R.id.tv_file_video:
			showVideos();
			break;
		case R.id.tv_file_document:
			showDocuments();
			break;
		case R.id.tv_file_tools:
			showTools();
		default:
			break;
		}
		updateTabs();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// permitAll lifts StrictMode's thread checks, so socket writes done on the main thread,
		// such as those in sendImageList, do not throw NetworkOnMainThreadException.
		ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pro_file);
		setFinishOnTouchOutside(true);
		initState();
		initViews();
		// Follows initViews because a positive check posts MSG_TOOLS_LOADED, which touches
		// progressBar and toolsAdapter; the closing onClick opens the directory tab.
		loadTools();
		registerRepository();
		bindWebServer();
		startCameraCache();
		onClick(tvDirectory);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (parent.getId()) {
		case R.id.lv_file_list:
			onFileSelected(position);
			break;
		case R.id.gv_file_grid:
			// Grid taps: a folder (photo tab) opens as a subfolder and the cache service is
			// pointed at it; an image (subfolder) is sent with its grid position as the start
			// index, and the activity closes.
			final File file = (File) gridAdapter.getItem(position);
			if (file.isDirectory()) {
				showSubFolder(file);
				Intent AppServiceActivity = new Intent(
						"com.zalletia.belnenex.intent.CACHE_1920X1080");
				AppServiceActivity.setPackage(getPackageName());
				AppServiceActivity.putExtra("dir", file.getAbsolutePath());
				startService(AppServiceActivity);
				Log.e("Jordan", "startService: ProFileActivity1 = "
						+ file.getAbsolutePath());
			} else {
				openImage(file, position);
				finish();
			}
			break;
		}

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Both the list and the grid are filled from currentFiles, so the position indexes it
		// directly.
		showSaveDialog(currentFiles.get(position));
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed. In a photo subfolder it returns to the photo folder list; in a
		// directory whose first row is the back entry it goes up; otherwise it closes the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.currentType == MSG_FOLDER) {
				currentType = MSG_PHOTOS;
				currentFiles.clear();
				currentFiles.addAll(repository.getFolders());
				handler.sendEmptyMessage(MSG_PHOTOS);
			} else {
				if (this.currentType == MSG_DIRECTORY) {
					File file = currentFiles.get(0);
					if (isBackEntry(file)) {
						goUp(file);
						return true;
					}
				}
				exitActivity();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onProgress() {
		switch (currentType) {
		case MSG_PHOTOS:
			showPhotos();
			break;
		case MSG_DOCUMENTS:
			showDocuments();
			break;
		case MSG_MUSIC:
			showMusic();
			break;
		case MSG_VIDEO:
			showVideos();
			break;
		case MSG_TOOLS:
			showTools();
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
