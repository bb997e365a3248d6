/*
 * Remote control screen for media playing on a server reached through the application's control
 * socket. A background thread polls that socket about once a second for duration, position and
 * volume, stores the answers in fields, and posts what-codes 0, 1 and 2 to a Handler that updates
 * the seek bars and time labels on the UI thread. User actions (buttons, seek bars, playlist taps,
 * volume keys) go out as text commands through MsgPassService, and no reply is read for them. The
 * polling format is chosen once, when the thread starts, from the server's reported version. For
 * audio, a playlist adapter drives next, previous and random play; for video, the playlist
 * controls are hidden. The polling loop stops and the Wi-Fi lock is released only when finish()
 * runs.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.belnenex.benq.remote.R;
import com.belnenex.util.MsgPassService;

import app.util.Logger;
import state.AppState;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is its own click and list-item listener, and its fields are shared between the
 * polling thread and the UI thread.
 */
public class RemotePlayerBackward extends Activity implements
		android.view.View.OnClickListener, OnItemClickListener {

	private ImageButton backButton, pauseButton, playButton, rewButton,
			ffwdButton, prevButton, nextButton;
	private ImageButton loopButton, randomButton, loopOneButton;
	private TextView titleView, currentTimeView;
	private SeekBar volumeSeekBar, progressSeekBar;

	private StringBuilder timeBuilder;
	private Formatter timeFormatter;

	private int maxVolume, volume;
	private ListView musicList;
	private PlaylistAdapter playlistAdapter;
	/**
	 * Cycled 1 → 2 → 0 → 1 by switchPlayMode: 1 plays in order with wrap-around, 2 picks a random
	 * index, and 0 keeps the index so the same file is opened again.
	 */
	private int playMode = 1;

	/**
	 * Cleared while the user drags the progress bar, so the polling thread skips position queries
	 * and the thumb is not pulled back under the finger.
	 */
	private boolean updating = true;
	/**
	 * Checked by the polling loop on each pass, so the thread exits after its current sleep once
	 * finish() sets it.
	 */
	private volatile boolean finished;
	private int position, duration, lastDuration;
	private long finishTime = -1;

	private Thread refreshThread;
	private int currentIndex;
	/**
	 * Set after a track change to force one volume query on the next poll, and cleared only after
	 * that query parses.
	 */
	protected volatile boolean needsRefresh;

	private WifiLock wifiLock;
	private boolean exitedByServer = false;
	private ContextApp app;
	/**
	 * Taken from the "needCloseSocket" extra; it also decides where PlaylistAdapter gets its
	 * files.
	 */
	private boolean closeSocket;
	/**
	 * Written once by the polling thread after the version query; it defaults to true until then.
	 */
	private volatile boolean newProtocol = true;

	/**
	 * Releases the Wi-Fi lock, swallowing any error so a lock that was never created cannot stop
	 * the rest, then stops polling, releases AppState and tells the server to finish. finish() can
	 * also run from the Handler's grace timer and from the AppState exit listener.
	 */
	@Override
	public void finish() {
		try {
			wifiLock.release();
		} catch (Exception e) {
		}
		finished = true;

		if (AppState.getInstance() != null) {
			AppState.getInstance().release();
		}

		// When the server itself asked to exit through the AppState listener, nothing is sent
		// back. Otherwise "finish" goes out twice, 200 ms apart, blocking the calling thread for
		// that time.
		if (!exitedByServer) {
			sendControl("finish");

			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			sendControl("finish");
		}
		super.finish();

		// The shared socket is closed only when the launching intent asked for it, and only after
		// the activity is finishing.
		if (closeSocket) {
			if (app.getControlSocket() != null) {
				try {
					app.getControlSocket().getInputStream().close();
					app.getControlSocket().getOutputStream().close();
					app.getControlSocket().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A no-argument Handler binds to the Looper of the thread that builds it, here the thread
	 * constructing the activity, so these UI updates run there. Code 0 is the position, 1 is the
	 * volume and 2 is the duration.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// position carries both a time and status codes from the server. A value above 0 is a
			// position in ms. -2 means the track ended (nothing plays next without a playlist, as
			// for a video), -4 asks for the previous track, and -3 or
			// -1 start a 10 s grace timer. finishTime of -1 means no timer is running, so any
			// other value resets it.
			if (msg.what == 0) {

				if (position > 0) {
					// 更新进度条
					progressSeekBar.setProgress(position);
					currentTimeView = (TextView) findViewById(R.id.time_current);
					currentTimeView.setText(formatTime(position));
					finishTime = -1;
				} else {

					if (position == -2 && playlistAdapter != null) {
						// 播放完毕
						if (playMode == 1) {
							playNext();
						} else {
							if (playMode == 2) {
								Random random = new Random();
								currentIndex = random
										.nextInt(playlistAdapter.files.size());
							}
							File file = (File) playlistAdapter
									.getItem(currentIndex);
							openFile(file);
							titleView.setText(file.getName());
							playlistAdapter.notifyDataSetChanged();
						}
						finishTime = -1;
					} else if (position == -4) {
						// 上一首
						playPrevious();
						finishTime = -1;
					} else if (position == -3 || position == -1) {
						if (finishTime == -1) {
							finishTime = System.currentTimeMillis();
						}
						// Example: a -3 first seen at t=0 sets finishTime to 0, and later polls
						// keep it. The first poll at or after 10,000 ms ends the activity; a -1
						// also shows the checkout toast first. Any positive position in between
						// resets the timer.
						if (System.currentTimeMillis() - finishTime >= 1000 * 10) {
							if (position == -1) {
								ToastUtil.show(getApplicationContext(),
										getString(R.string.checkout));
							}
							finish();
						}
					}
				}
			} else if (msg.what == 1) {
				volumeSeekBar.setMax(maxVolume);
				volumeSeekBar.setProgress(volume);
			} else if (msg.what == 2) {

				// A duration of 0 (just reset by openFile, or a failed query) leaves the old bar
				// maximum and label in place.
				if (lastDuration != duration && duration > 0) {
					// 找出媒体时长
					progressSeekBar.setMax(duration);
					((TextView) findViewById(R.id.time)).setText(formatTime(duration));
				}
			}
		}
	};

	/**
	 * Must run after setContentView and after app is assigned, because it looks up views and
	 * starts the polling thread that reads the control socket.
	 */
	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.back);
		backButton.setOnClickListener(this);
		pauseButton = (ImageButton) findViewById(R.id.pause);
		pauseButton.setOnClickListener(this);
		playButton = (ImageButton) findViewById(R.id.play);
		playButton.setOnClickListener(this);
		timeBuilder = new StringBuilder();
		timeFormatter = new Formatter(timeBuilder, Locale.getDefault());

		rewButton = (ImageButton) findViewById(R.id.rew);
		rewButton.setOnClickListener(this);
		ffwdButton = (ImageButton) findViewById(R.id.ffwd);
		ffwdButton.setOnClickListener(this);

		prevButton = (ImageButton) findViewById(R.id.prev);
		prevButton.setOnClickListener(this);
		nextButton = (ImageButton) findViewById(R.id.next);
		nextButton.setOnClickListener(this);
		musicList = (ListView) findViewById(R.id.listmusic);

		loopOneButton = (ImageButton) findViewById(R.id.music_loop_one);
		loopOneButton.setOnClickListener(this);
		loopButton = (ImageButton) findViewById(R.id.music_loop);
		loopButton.setOnClickListener(this);
		randomButton = (ImageButton) findViewById(R.id.music_random);
		randomButton.setOnClickListener(this);
		musicList.setOnItemClickListener(this);

		volumeSeekBar = (SeekBar) findViewById(R.id.volumn_progress);
		volumeSeekBar.setProgress(0);
		progressSeekBar = (SeekBar) findViewById(R.id.mediacontroller_progress);
		progressSeekBar.setProgress(0);

		// The delayed code 1 applies whatever volume values have arrived within the first second.
		handler.sendEmptyMessageDelayed(1, 1000);

		volumeSeekBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						setVolume(seekBar.getProgress());
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
					}
				});

		progressSeekBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// The seek goes to the dropped thumb position, and polling resumes only
						// afterwards.
						seekTo(seekBar.getProgress());
						updating = true;
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						updating = false;
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
					}
				});

		refreshThread = new Thread(new Runnable() {

			@Override
			public void run() {

				// Fallback restored when getSoTimeout itself fails.
				int savedTimeout = 3000;
				if (app.getControlSocket() != null) {
					try {
						savedTimeout = app.getControlSocket().getSoTimeout();
						app.getControlSocket().setSoTimeout(500);
						// Stale bytes are read off with a short timeout so the version reply is
						// not mixed with earlier data. The original timeout is put back
						// afterwards.
						drainSocket();
					} catch (SocketException e1) {
						e1.printStackTrace();
					}
				}

				// queryServerVersion returns 23 when it finds no version, so a failed query
				// selects the newer format. Example: "version:22" selects the older single-value
				// queries.
				newProtocol = queryServerVersion() > 22;

				if (app.getControlSocket() != null) {
					try {
						app.getControlSocket().setSoTimeout(savedTimeout);
					} catch (SocketException e) {
						e.printStackTrace();
					}
				}

				while (!finished) {
					try {
						// Each pass takes about 950 ms plus the round trips of its queries.
						Thread.sleep(950);
						try {
							if (newProtocol) {
								// The new-protocol queries also parse position and volume from the
								// same reply and post their own messages.
								duration = queryMediaDuration();
							} else {
								duration = queryDuration();
							}
							handler.sendEmptyMessage(2);
						} catch (Exception e) {
						}

						if (updating) {
							try {
								if (newProtocol) {
									position = queryPositionAndVolume();
								} else {
									position = queryCurrentPosition();
								}
								handler.sendEmptyMessage(0);
							} catch (Exception e) {
							}
						}

						// 查询音量
						if (volumeSeekBar.getMax() < 10 || needsRefresh) {
							try {
								if (newProtocol) {
									// The reply must be "volume/max". For example, "7/15" gives
									// volume 7 and maxVolume 15. Anything unparsable throws, the
									// exception is swallowed, and needsRefresh stays set, so the
									// query is retried on the next pass.
									String[] volumeInfo = getVolumeInfo()
											.split("/");
									volume = Integer.valueOf(volumeInfo[0]);
									maxVolume = Integer.valueOf(volumeInfo[1]);
									handler.sendEmptyMessage(1);
								} else {
									String[] volumeInfo = getVolume()
											.split("/");
									volume = Integer.valueOf(volumeInfo[0]);
									maxVolume = Integer.valueOf(volumeInfo[1]);
									handler.sendEmptyMessage(1);
								}
								needsRefresh = false;
							} catch (Exception e) {
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}
		});

		refreshThread.start();
		handler.sendEmptyMessageDelayed(2, 1000);
	}

	/**
	 * Reads and discards data until a read times out (a SocketTimeoutException is an IOException)
	 * or the stream ends. The timeout is set again before each read.
	 */
	void drainSocket() {
		if (app.getControlSocket() != null) {
			byte[] buf = new byte[1024];
			try {
				// 读到超时为止，丢弃残留数据
				while (true) {
					app.getControlSocket().setSoTimeout(500);
					if (app.getControlSocket().getInputStream().read(buf) < 0) {
						break;
					}
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * In order mode it only moves back from index 1 or higher. For example, index 3 opens item 2,
	 * while index 0 shows the "first" toast and opens nothing. Mode 0 does nothing.
	 */
	private void playPrevious() {
		if (playMode == 0) {
		} else if (playMode == 2) {
			Random random = new Random();
			currentIndex = random.nextInt(playlistAdapter.files.size());
		} else {
			if (currentIndex <= playlistAdapter.files.size() - 1
					&& currentIndex >= 1) {
				currentIndex = currentIndex - 1;
				File file = (File) playlistAdapter.getItem(currentIndex);
				openFile(file);
				titleView.setText(file.getName());
				playlistAdapter.notifyDataSetChanged();
				needsRefresh = true;
			} else {
				ToastUtil.show(getApplicationContext(), getString(R.string.firstplay));
			}
		}
	}

	/**
	 * In order mode the index wraps. With 5 files, index 4 becomes 0 and index 2 becomes 3. The
	 * file at the resulting index is then always opened, so the playlist must not be empty.
	 */
	private void playNext() {
		if (playMode == 0) {
		} else if (playMode == 2) {
			Random random = new Random();
			currentIndex = random.nextInt(playlistAdapter.files.size());
		} else {
			if (currentIndex == playlistAdapter.files.size() - 1) {
				currentIndex = 0;
			} else if (currentIndex < playlistAdapter.files.size() - 1
					&& currentIndex >= 0) {
				currentIndex = currentIndex + 1;
			}
		}
		File file = (File) playlistAdapter.getItem(currentIndex);
		openFile(file);
		titleView.setText(file.getName());
		playlistAdapter.notifyDataSetChanged();
		needsRefresh = true;
	}

	/**
	 * duration is reset to 0 so the Handler keeps the old bar maximum until the new track reports
	 * a positive length. The open command carries the URL-encoded absolute path and its MIME type.
	 */
	private void openFile(File file) {
		duration = 0;
		handler.sendEmptyMessage(1);
		String path = file.getAbsolutePath();
		sendCommand("Openfile\r\nOpen " + UrlEncoder.encode(path) + " "
				+ MimeTypes.getMimeType(path) + "\r\n\r\n");
	}

	private void seekTo(int pos) {
		// Commands are a header line, an action line and an empty line. For example, seeking to
		// 1234 sends "MediaControl\r\nseekTo 1234\r\n\r\n".
		sendCommand("MediaControl\r\nseekTo " + pos + "\r\n\r\n");
	}

	/***
	 * 设置音量
	 */
	private void setVolume(int i) {
		sendCommand("MediaControl\r\nsetVolume " + i + "\r\n\r\n");
	}

	private void sendControl(String action) {
		sendCommand("MediaControl\r\n" + action + " \r\n\r\n");
	}

	/**
	 * Commands are handed to MsgPassService as the "command" extra of a started-service intent;
	 * nothing is read back here.
	 */
	private void sendCommand(String command) {
		Intent msgPassService = new Intent(this, MsgPassService.class);
		msgPassService.putExtra("command", command);
		startService(msgPassService);
	}

	/**
	 * Sends the request and does one read of up to 1024 bytes, which must hold the whole reply. A
	 * position and volume found in that reply are stored and posted at once. Returns the
	 * MediaDuration value (for example, "MediaDuration:215000" gives 215000), or 0 when the value
	 * is absent, no socket exists or any step throws, including a read that returns -1.
	 */
	private int queryMediaDuration() {
		int dur = 0;
		if (app.getControlSocket() != null) {
			try {
				app.getControlSocket()
						.getOutputStream()
						.write("MediaControl\r\ngetMediaDuration \r\n\r\n"
								.getBytes());
				app.getControlSocket().getOutputStream().flush();
				byte[] buff = new byte[1024];

				int read = app.getControlSocket().getInputStream().read(buff);
				String result = new String(buff, 0, read);

				Pattern pattern = Pattern.compile("CurrentPosition:(-?\\d+)");
				Matcher m = pattern.matcher(result);

				if (m.find()) {
					position = Integer.valueOf(m.group(1));
					handler.sendEmptyMessage(0);
				}

				Pattern volumePattern = Pattern
						.compile("CurrentVolume:(\\d+)/(\\d+)");
				Matcher volumeMatcher = volumePattern.matcher(result);

				if (volumeMatcher.find()) {
					volume = Integer.valueOf(volumeMatcher.group(1));
					maxVolume = Integer.valueOf(volumeMatcher.group(2));

					handler.sendEmptyMessage(1);
				}

				Pattern patternDura = Pattern.compile("MediaDuration:(\\d+)");
				Matcher m1 = patternDura.matcher(result);
				if (m1.find()) {
					dur = Integer.valueOf(m1.group(1));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return dur;

	}

	/***
	 * 扫描位置和音量
	 */
	private int queryPositionAndVolume() {
		int tempPosition = 0;
		if (app.getControlSocket() != null) {
			try {
				app.getControlSocket()
						.getOutputStream()
						.write("MediaControl\r\ngetCurrentPosition \r\n\r\n"
								.getBytes());
				app.getControlSocket().getOutputStream().flush();
				byte[] buff = new byte[512];

				int read = app.getControlSocket().getInputStream().read(buff);
				String result = new String(buff, 0, read);

				Pattern pattern = Pattern.compile("CurrentPosition:(-?\\d+)");
				Matcher m = pattern.matcher(result);

				if (m.find()) {
					tempPosition = Integer.valueOf(m.group(1));
				}

				Pattern volumePattern = Pattern
						.compile("CurrentVolume:(\\d+)/(\\d+)");
				Matcher volumeMatcher = volumePattern.matcher(result);

				if (volumeMatcher.find()) {
					volume = Integer.valueOf(volumeMatcher.group(1));
					maxVolume = Integer.valueOf(volumeMatcher.group(2));
					handler.sendEmptyMessage(1);
				}

				Pattern patternDura = Pattern.compile("MediaDuration:(\\d+)");
				Matcher m1 = patternDura.matcher(result);
				if (m1.find()) {
					duration = Integer.valueOf(m1.group(1));
					handler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return tempPosition;
	}

	/**
	 * 获取当前时间
	 */
	private int queryCurrentPosition() {
		int currentPosition = 0;
		if (app.getControlSocket() != null) {
			try {
				app.getControlSocket()
						.getOutputStream()
						.write("MediaControl\r\ngetCurrentPos \r\n\r\n"
								.getBytes());
				app.getControlSocket().getOutputStream().flush();
				byte[] buff = new byte[10];
				int read = app.getControlSocket().getInputStream().read(buff);
				currentPosition = Integer.valueOf(new String(buff, 0, read));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return currentPosition;
	}

	/**
	 * 查询媒体时长
	 */
	private int queryDuration() {
		int mediaDuration = 0;
		if (app.getControlSocket() != null) {
			try {
				app.getControlSocket()
						.getOutputStream()
						.write("MediaControl\r\ngetDuration \r\n\r\n".getBytes());
				app.getControlSocket().getOutputStream().flush();
				byte[] buff = new byte[10];
				int read = app.getControlSocket().getInputStream().read(buff);
				mediaDuration = Integer.valueOf(new String(buff, 0, read));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mediaDuration;
	}

	/**
	 * Returns the number after "version:", or 23 when there is no socket, no match or an error.
	 */
	private int queryServerVersion() {
		if (app.getControlSocket() != null) {
			try {
				app.getControlSocket()
						.getOutputStream()
						.write("serverinfo\r\nserverinfo \r\n\r\n".getBytes());
				app.getControlSocket().getOutputStream().flush();
				byte[] buff = new byte[1024];

				int read;

				read = app.getControlSocket().getInputStream().read(buff);

				String result = new String(buff, 0, read);

				Pattern pattern = Pattern.compile("version:(\\d+)");
				Matcher m = pattern.matcher(result);

				if (m.find()) {
					return Integer.valueOf(m.group(1));
				}
			} catch (Exception e) {
			}
		}

		return 23;
	}

	/**
	 * Example: 3,725,000 ms is 3725 s, giving hours 1, minutes 2 and seconds 5, so "01:02:05".
	 * 125,000 ms gives "02:05". The shared builder is cleared first because the Formatter appends
	 * to it; this is only called from the Handler.
	 */
	private String formatTime(int timeMs) {
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		timeBuilder.setLength(0);
		return hours > 0 ? timeFormatter.format("%02d:%02d:%02d", hours,
				minutes, seconds).toString() : timeFormatter.format(
				"%02d:%02d", minutes, seconds).toString();
	}

	@Override
	public void onClick(View v) {

		// Play and pause swap their visible buttons at once, without waiting for any server reply.
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.pause:
			sendControl("pause");
			playButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
			break;
		case R.id.play:
			sendControl("play");
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
			break;
		case R.id.rew:
			// The last polled position is moved 5 s. The target may go below 0 or past the end;
			// the server receives it as is.
			seekTo(position - 5000);
			break;
		case R.id.ffwd:
			seekTo(position + 5000);
			break;
		case R.id.prev:
			playPrevious();
			break;
		case R.id.next:
			playNext();
			break;
		case R.id.music_loop_one:
		case R.id.music_loop:
		case R.id.music_random:
			switchPlayMode();
			break;
		}
	}

	/**
	 * Any of the three mode buttons advances the same cycle, and a toast names the new mode.
	 */
	private void switchPlayMode() {
		playMode++;
		if (playMode > 2) {
			playMode = 0;
		}
		switch (playMode) {
		case 0:
			randomButton.setImageResource(R.drawable.button_random_off);
			loopButton.setImageResource(R.drawable.button_single_on);
			ToastUtil.show(getApplicationContext(), getString(R.string.keep));
			break;
		case 1:
			loopButton.setImageResource(R.drawable.button_order_on);
			ToastUtil.show(getApplicationContext(), getString(R.string.goon));
			break;
		case 2:
			ToastUtil.show(getApplicationContext(), getString(R.string.random));
			loopButton.setImageResource(R.drawable.button_order_off);
			randomButton.setImageResource(R.drawable.button_random_on);
			break;
		}
	}

	/**
	 * Order matters here. requestWindowFeature must precede setContentView, app must be set before
	 * initViews starts the polling thread, and the intent extras must be read before
	 * PlaylistAdapter uses hasMedia and closeSocket.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (AppState.getInstance() != null) {
			AppState.getInstance().setExitListener(new AppState.ExitListener() {

				@Override
				public void onExit() {
					exitedByServer = true;
					finish();
				}
			});
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
		wifiLock = wifi.createWifiLock("remote player");
		wifiLock.acquire();

		setContentView(R.layout.remoteplayer);

		app = (ContextApp) this.getApplication();
		File file = app.getCacheFile();

		// The extras default to false, false and 0 when absent.
		closeSocket = getIntent().getBooleanExtra("needCloseSocket", false);
		hasMedia = getIntent().getBooleanExtra("hasmedia", false);
		musicPosition = getIntent().getIntExtra("musicPosition", 0);
		Logger.debug("music position is " + musicPosition);

		titleView = (TextView) findViewById(R.id.musictitle);
		if (file != null)
			titleView.setText(file.getName());
		initViews();

		// A playlist exists only when the cached file's MIME type contains "audio". currentIndex
		// starts at that file's position, or 0 when the file is not in the list.
		if (file != null && MimeTypes.getMimeType(file.getName()).contains("audio")) {
			playlistAdapter = new PlaylistAdapter(this);
			musicList.setAdapter(playlistAdapter);

			if (hasMedia) {
				musicList.setSelection(musicPosition);
			}
			currentIndex = playlistAdapter.indexOfFile(file);
		}

		// For video, the list, previous/next and mode buttons are hidden. playlistAdapter then
		// stays null, so the Handler does not act on the track-ended code.
		if (file != null && MimeTypes.getMimeType(file.getName()).contains("video")) {

			prevButton.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
			loopButton.setVisibility(View.GONE);
			loopOneButton.setVisibility(View.GONE);
			randomButton.setVisibility(View.GONE);
			musicList.setVisibility(View.GONE);
		}
	}

	/**
	 * Declared after onCreate but initialised when the activity is constructed, so onCreate's
	 * assignments replace these defaults.
	 */
	private boolean hasMedia = false;
	private int musicPosition = 0;

	/**
	 * Backs the music list and is the source of files for next, previous, random and item taps.
	 * Rows are highlighted by the activity's currentIndex.
	 */
	class PlaylistAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private List<File> files = new ArrayList<File>();

		public PlaylistAdapter(Context context) {
			inflater = LayoutInflater.from(context);

			File file = app.getCacheFile();
			if (file != null) {
				// The shared playlist is used when the intent said media exists and the socket is
				// kept open. Otherwise the list is every audio file in the cached file's
				// directory, or just the cached file when that directory lists as null or empty.
				if (hasMedia && !closeSocket) {
					files.addAll(MainActivity.mediaPlaylist);
				} else {
					if (file.getParentFile().listFiles() != null
							&& file.getParentFile().listFiles().length > 0) {
						File[] mfiles = file.getParentFile().listFiles();
						for (File subfile : mfiles) {
							if (MimeTypes.getMimeType(subfile.getAbsolutePath())
									.contains("audio")) {
								files.add(subfile);
							}
						}
					} else {
						files.add(file);
					}
				}
			}
		}

		/**
		 * Compares by File.equals and returns 0 for a null or absent file, so an unknown file
		 * marks the first row.
		 */
		public int indexOfFile(File f) {
			if (f != null) {
				for (int i = 0; i < files.size(); i++) {
					if (f.equals(files.get(i))) {
						return i;
					}
				}
			}
			return 0;
		}

		@Override
		public int getCount() {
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

		/**
		 * Rows are reused through ViewHolder tags. Only the row at currentIndex shows the playing
		 * icon, which is why each index change is followed by notifyDataSetChanged.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.play_item, null);
				holder = new ViewHolder();
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.playicon);
				holder.nameView = (TextView) convertView.findViewById(R.id.playname);
				convertView.setTag(holder);

				holder.playingIconView = (ImageView) convertView
						.findViewById(R.id.playing_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (currentIndex == position) {
				holder.playingIconView.setVisibility(View.VISIBLE);
			} else {
				holder.playingIconView.setVisibility(View.GONE);
			}

			// Non-audio names keep resource 0, so their row icon is left empty.
			int resID = 0;
			String mime = MimeTypes.getMimeType(files.get(position).getName()
					.toLowerCase());
			if (mime.contains("audio")) {
				resID = R.drawable.audio_x_generic;
			}
			holder.nameView.setText(files.get(position).getName());
			holder.iconView.setImageResource(resID);

			holder.playingIconView.setId(R.id.playing_icon);

			return convertView;
		}

		class ViewHolder {
			ImageView iconView;
			TextView nameView;
			ImageView playingIconView;
		}
	}

	/**
	 * A tap makes that row current, redraws the highlights, opens the file and forces a volume
	 * re-query.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		currentIndex = position;
		File file = (File) playlistAdapter.getItem(position);
		playlistAdapter.notifyDataSetChanged();
		openFile(file);
		titleView.setText(file.getName());
		needsRefresh = true;
	}

	/**
	 * The volume keys adjust the local estimate, clamped to the range 0 to maxVolume, and forward
	 * the key to the server. For example, volume 0 with down stays 0. Returning true marks the key
	 * as handled. Other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyevent) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

			volume -- ;
			if (volume <= 0) {
				volume = 0;
			}
			volumeSeekBar.setProgress(volume);
			sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);

			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			volume ++ ;
			if (volume > maxVolume) {
				volume = maxVolume;
			}
			volumeSeekBar.setProgress(volume);
			sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
			return true;
		}
		return super.onKeyDown(keyCode, keyevent);
	}

	/**
	 * Sends the Android key code as the action line, under a KEYEVENT header.
	 */
	public void sendKeyEvent(int i) {
		sendCommand("KEYEVENT\r\n" + i + "\r\n\r\n");
	}

	/**
	 * Returns the matched "volume/max" with its prefix removed; for example, "CurrentVolume:7/15"
	 * gives "7/15". It falls back to the whole raw reply when there is no match, or "0/0" when
	 * there is no socket. Position and duration found in the same reply are stored and posted as
	 * well.
	 */
	public String getVolumeInfo() {
		String info = "0/0";
		if (app.getControlSocket() != null) {
			try {
				app.getControlSocket()
						.getOutputStream()
						.write("MediaControl\r\ngetCurrentVolume \r\n\r\n"
								.getBytes());
				app.getControlSocket().getOutputStream().flush();
				byte[] buff = new byte[1024];

				int read = app.getControlSocket().getInputStream().read(buff);
				String result = new String(buff, 0, read);
				info = result;

				Pattern pattern = Pattern.compile("CurrentPosition:(-?\\d+)");
				Matcher m = pattern.matcher(result);

				if (m.find()) {
					position = Integer.valueOf(m.group(1));
					handler.sendEmptyMessage(0);
				}

				Pattern patternDura = Pattern.compile("MediaDuration:(\\d+)");
				Matcher m1 = patternDura.matcher(result);
				if (m1.find()) {
					duration = Integer.valueOf(m1.group(1));
					handler.sendEmptyMessage(2);
				}

				Pattern volumePattern = Pattern
						.compile("CurrentVolume:(\\d+)/(\\d+)");
				Matcher volumeMatcher = volumePattern.matcher(result);
				if (volumeMatcher.find()) {
					info = volumeMatcher.group(0).replace("CurrentVolume:", "");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return info;
	}

	/**
	 * Older format: returns the raw reply of up to 10 bytes, which the polling loop expects to be
	 * "volume/max", or "0/0" when there is no socket.
	 */
	public String getVolume() {
		String info = "0/0";
		if (app.getControlSocket() != null) {
			try {
				app.getControlSocket()
						.getOutputStream()
						.write("MediaControl\r\ngetVolume \r\n\r\n".getBytes());
				app.getControlSocket().getOutputStream().flush();
				byte[] buff = new byte[10];

				int read = app.getControlSocket().getInputStream().read(buff);
				info = new String(buff, 0, read);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return info;
	}
}
