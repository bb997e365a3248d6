/*
 * Remote-controls playback of a media file on another device and shows its state. Commands such as
 * play, pause, seekTo, Openfile and key events are text blocks of CRLF-ended lines closed by a
 * blank line, and they are handed to MsgPassService; setVolume and the status query instead write
 * straight to the application's control socket. While polling runs, a StatusPollThread asks for
 * the playing info about every 500 ms, parses four numbers into the shared duration, position,
 * volume and volumeMax fields and posts message 0. The handler then updates the bars on the UI
 * thread and picks the next track when playback ends. Polling starts in onResume, stops in onPause
 * and is restarted by playIndex after each new file.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.util.Logger;

import com.belnenex.benq.remote.R;
import com.belnenex.util.MsgPassService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * RemotePlayer 媒体播放控制器，对支持的音视频播放进行一些控制。
 */
@SuppressLint("HandlerLeak")
public class RemotePlayer extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private TextView titleView;
	private ImageButton pauseButton; // 暂停button
	private ImageButton playButton; // 播放按钮
	private ImageButton rewindButton; // 后退按钮
	private ImageButton fastForwardButton; // 快进按钮
	private ImageButton prevButton; // 上一个button
	private ImageButton nextButton; // 下一个button
	private ImageButton loopButton; // 循环模式button
	private ImageButton randomButton; // 随机模式button
	private ImageButton loopOneButton; // 当前音乐循环模式
	private ImageButton backButton; // top back button
	private SeekBar progressBar; // 进度条
	private SeekBar volumeBar; // 音量进度条

	private TextView timeCurrentView; // current播放时间
	private TextView timeTotalView; // total播放时间
	/**
	 * formatTime clears this builder and writes every time string into it through formatter, which
	 * uses the device's default locale, so one builder and formatter serve every call.
	 */
	private StringBuilder timeBuilder;
	private Formatter formatter;

	/**
	 * 对应的 PlaylistAdapter
	 */
	private PlaylistAdapter adapter;

	/**
	 * 播放列表ListView
	 */
	private ListView listView;

	/**
	 * 循环播放模式 0：单曲循环 ； 1：顺序循环 ；2：随机循环； 初始化为 1
	 */
	private int loopMode = 1; // 循环模式

	/**
	 * 当前播放音乐的索引 ，如果当前播放到列表的第2位，则currentIndex=1；
	 */
	private int currentIndex; // 当前音乐index
	/**
	 * The poll thread in use, or null when polling is stopped; only startStatusPolling and
	 * stopStatusPolling replace it.
	 */
	private StatusPollThread statusThread; // 音乐更新控制线程

	/**
	 * 是否需要在退出时关闭socket
	 */
	private boolean needCloseSocket;

	/**
	 * 媒体时长 ，由服务端返回
	 */
	private int duration;

	/**
	 * 播放总音量
	 */
	private int volumeMax;

	/**
	 * 当前音量
	 */
	private int volume;

	/**
	 * 当前播放进度
	 */
	private int position;

	/**
	 * 是否停止
	 */
	private volatile boolean stopped;

	/**
	 * The application object that owns the control socket and the file chosen for playback,
	 * returned by getCacheFile.
	 */
	private ContextApp app;
	/**
	 * Time in ms when the idle statuses (-1 or -3) began, or -1 when the last handled status was
	 * not idle; the handler finishes the screen once idle has lasted 10 s.
	 */
	private long idleStartTime = -1;

	/** WiFi 锁，防止休眠 */
	private WifiManager.WifiLock wifiLock;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		// Runs on the UI thread for message 0, posted by the poll thread, and reads the status
		// fields that thread has just written; messages with other codes do nothing here.
		public void handleMessage(Message msg) {
			if (msg.what == 0) {

				// The polled position doubles as a state code: zero or more is the playback
				// position in ms, -2 means the track ended, -4 asks for the previous track, and -1
				// or -3 start the idle timer.
				if (position >= 0) { // 音乐正在播放
					// 必须要在Activity线程中操作UI，否则造成多线程中断
					if (!volumeBar.isPressed()) {
						// Max is set before progress so the new volume is not clamped by the old
						// max.
						volumeBar.setMax(volumeMax);
						volumeBar.setProgress(volume);
					}

					// A pressed bar is being dragged, so polled values would pull the thumb away
					// from the finger.
					if (!progressBar.isPressed()) {
						// 更新音乐进度等信息
						progressBar.setProgress(position);
						progressBar.setMax(duration);
						// Example: position 65000 ms shows as 01:05, and duration 3725000 ms shows
						// as 01:02:05.
						timeCurrentView.setText(formatTime(position));
						timeTotalView.setText(formatTime(duration));
					}
					// Only a playlist of the phone's audio files names what plays; a video or a
					// radio station has none.
					if (adapter != null && currentIndex < adapter.getCount()) {
						File file = (File) adapter.getItem(currentIndex);
						titleView.setText(file.getName());
					}
				} else if (position == -2 && adapter != null) { // 音乐播放完毕
					// Polling stops before the next track is chosen so that the ended status is
					// not handled twice. playNext and playIndex restart polling themselves.
					// With no playlist (a radio station) nothing plays next: the ended status
					// falls to the idle branch below and polling goes on.
					stopStatusPolling();
					// 音乐播放结束后 自动播放下一首
					// 单曲循环 ： 循环播放
					if (loopMode == 1) { // 顺序播放
						playNext();
					} else if (loopMode == 0) { // loop one
						// Single-track loop reopens the same file and polls it again.
						File file = (File) adapter.getItem(currentIndex);
						openFile(file);
						startStatusPolling();
						adapter.notifyDataSetChanged();
					} else if (loopMode == 2) { // 随机播放
						Random random = new Random();
						// Random mode draws any index from 0 to size-1 of the playlist, possibly
						// the current one again.
						currentIndex = random.nextInt(adapter.files.size());
						File file = (File) adapter.getItem(currentIndex);
						openFile(file);
						startStatusPolling();
						adapter.notifyDataSetChanged();
					}
				} else if (position == -4) { // 上一首
					// playPrevious ends in playIndex, which opens the file and restarts polling.
					playPrevious();
					idleStartTime = -1;
				} else { // 音乐播放错误
					// Example: the first -3 arrives at t ms and idleStartTime becomes t; with a
					// poll about every 500 ms, the screen closes on the first idle status at or
					// after t + 10000, about 20 polls later, unless a non-idle status resets the
					// timer first.
					if (position == -3 || position == -1) {
						if (idleStartTime == -1) {
							idleStartTime = System.currentTimeMillis();
						}
						if (System.currentTimeMillis() - idleStartTime >= 10000) {
							finish();
						}
					}
					// Returning skips the reset below, so the idle timer survives a run of idle
					// statuses; any other unlisted negative code also leaves the timer untouched.
					return;
				}
				// Every playing status, handled end of track or previous-track request clears the
				// idle timer.
				idleStartTime = -1;
			}
		}
	};

	/**
	 * 切换播放模式
	 */
	private void toggleLoopMode() {
		// Taps cycle the mode 1 → 2 → 0 → 1, so the first tap from the default sequential mode
		// selects random.
		loopMode++;
		if (loopMode > 2) {
			loopMode = 0;
		}
		switch (loopMode) {
		case 0: // loop one ,单曲循环
			randomButton.setImageResource(R.drawable.button_random_off);
			loopButton.setImageResource(R.drawable.button_single_on);
			ToastUtil.show(getApplicationContext(), getString(R.string.keep));
			break;
		case 1: // loop all ,顺序播放
			loopButton.setImageResource(R.drawable.button_order_on);
			ToastUtil.show(getApplicationContext(), getString(R.string.goon));
			break;
		case 2: // random
			ToastUtil.show(getApplicationContext(), getString(R.string.random));
			loopButton.setImageResource(R.drawable.button_order_off);
			randomButton.setImageResource(R.drawable.button_random_on);
			break;

		default:
			break;
		}
	}

	/**
	 * 初始化
	 */
	private void initViews() {
		// Must run after setContentView, since every view is looked up in the inflated layout.
		backButton = (ImageButton) findViewById(R.id.back);
		backButton.setOnClickListener(this);

		timeCurrentView = (TextView) findViewById(R.id.time_current);
		timeTotalView = (TextView) findViewById(R.id.time);
		pauseButton = (ImageButton) findViewById(R.id.pause);
		pauseButton.setOnClickListener(this);
		playButton = (ImageButton) findViewById(R.id.play);
		playButton.setOnClickListener(this);

		timeBuilder = new StringBuilder();
		formatter = new Formatter(timeBuilder, Locale.getDefault());

		rewindButton = (ImageButton) findViewById(R.id.rew);
		rewindButton.setOnClickListener(this);
		fastForwardButton = (ImageButton) findViewById(R.id.ffwd);
		fastForwardButton.setOnClickListener(this);

		prevButton = (ImageButton) findViewById(R.id.prev);
		prevButton.setOnClickListener(this);
		nextButton = (ImageButton) findViewById(R.id.next);
		nextButton.setOnClickListener(this);

		listView = (ListView) findViewById(R.id.listmusic);

		loopOneButton = (ImageButton) findViewById(R.id.music_loop_one);
		loopOneButton.setOnClickListener(this);

		loopButton = (ImageButton) findViewById(R.id.music_loop);
		loopButton.setOnClickListener(this);

		randomButton = (ImageButton) findViewById(R.id.music_random);
		randomButton.setOnClickListener(this);

		listView.setOnItemClickListener(this);

		volumeBar = (SeekBar) findViewById(R.id.volumn_progress);
		volumeBar.setProgress(0);

		progressBar = (SeekBar) findViewById(R.id.mediacontroller_progress);
		progressBar.setProgress(0);

		// 采用轮询的方式检测音乐播放进度，播放完毕的情况下没有通过返回值自动播放下一首

		// 延时发送任务，1000ms
		handler.sendEmptyMessageDelayed(1, 1000);

		// Volume is sent only when the finger lifts, so one drag sends one setVolume rather than
		// one per step.
		volumeBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						setVolume(seekBar.getProgress());
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}
				});

		progressBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					// Releasing the progress bar seeks to the chosen ms position and then sends
					// play, so a paused track resumes and the buttons switch to show pause.
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// 设置播放进度
						seekTo(seekBar.getProgress());
						sendControl("play");
						playButton.setVisibility(View.GONE);
						pauseButton.setVisibility(View.VISIBLE);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// This also fires for the handler's setProgress, not only for drags, so in
						// both cases the label shows the bar's value.
						timeCurrentView.setText(formatTime(progress));
					}
				});

		handler.sendEmptyMessageDelayed(2, 1000);
	}

	/**
	 * 发送相关命令到服务端。
	 * 
	 * @param command
	 *            命令字符串
	 */
	private void sendControl(String command) {
		// Builds "MediaControl", a CRLF, the command plus one space, then two CRLFs; for "play"
		// the block is "MediaControl\r\nplay \r\n\r\n".
		StringBuilder builder = new StringBuilder();
		builder.append("MediaControl").append("\r\n");
		builder.append(command).append(" ");
		builder.append("\r\n").append("\r\n");
		sendCommand(builder.toString());

	}

	/**
	 * 播放上一首
	 */
	private void playPrevious() {
		// 不同的模式进行相应的处理
		if (loopMode == 0) {
			// 单曲循环则再次播放当前音乐
			currentIndex = currentIndex;
		} else if (loopMode == 2) { // 随机播放
			Random random = new Random();
			// The adapter is read in every mode, here and in playIndex as well.
			currentIndex = random.nextInt(adapter.files.size());
		} else {
			// Sequential mode steps back and wraps: index 0 in a five-file list becomes 4.
			currentIndex -= 1;
			if (currentIndex < 0) {
				currentIndex = adapter.files.size() - 1;
			}
		}

		// playIndex reopens the file even when the index is unchanged, so single-track mode
		// replays the current file from the start.
		playIndex(currentIndex);
	}

	/**
	 * 播放下一首处理
	 */
	private void playNext() {
		// 不同的模式进行相应的处理
		if (loopMode == 0) {
			// 单曲循环则再次播放当前音乐
			currentIndex = currentIndex;
		} else if (loopMode == 2) { // 随机播放
			Random random = new Random();
			currentIndex = random.nextInt(adapter.files.size());
		} else if (currentIndex == adapter.files.size() - 1) {
			currentIndex = 0;
		} else if (currentIndex < adapter.files.size() - 1 && currentIndex >= 0) {
			currentIndex += 1;
		}

		playIndex(currentIndex);
	}

	/**
	 * 开始播放该媒体文件
	 * 
	 * @param f
	 */
	private void openFile(File f) {
		// duration stays 0 until the next status reply supplies the new file's length.
		duration = 0;
		String path = f.getAbsolutePath();
		Logger.debug("audio open file++++++++");
		// The block is "Openfile", then "Open", the encoded absolute path and the MIME type
		// separated by single spaces, then a blank line; the path goes through UrlEncoder before
		// it is placed among the space-separated fields.
		String cmd = "Openfile\r\n" + "Open " + UrlEncoder.encode(path) + " "
				+ MimeTypes.getMimeType(path) + "\r\n" + "\r\n";
		sendCommand(cmd);
	}

	/**
	 * 向服务端发送命令
	 */
	private void sendCommand(String cmd) {
		// Hands the text to MsgPassService in the "command" extra and returns at once; no reply is
		// read here, unlike queryPlayingInfo, which writes to the socket itself.
		Intent i = new Intent(this, MsgPassService.class);
		i.putExtra("command", cmd);
		startService(i);
	}

	/**
	 * 跳转到指定播放进度
	 * 
	 * @param progress
	 */
	private void seekTo(int progress) {
		// Only the low end is clamped: rewinding 5 s from 3000 ms asks for -2000 and sends 0,
		// while a seek past the end is sent as it is.
		progress = progress < 0 ? 0 : progress; // 音乐开始位置
		String control = "MediaControl" + "\r\n";
		control += "seekTo " + progress;
		control += "\r\n" + "\r\n";
		sendCommand(control);
	}

	/**
	 * 设置播放总音量
	 * 
	 * @param volume
	 */
	private void setVolume(int volume) {
		// Writes on the calling thread, which is the UI thread for the volume bar, straight to the
		// control socket instead of through MsgPassService. With no socket nothing is sent, and a
		// write error is only printed.
		if (app.getControlSocket() != null) {
			try {
				String control = "MediaControl" + "\r\n";
				control += "setVolume" + " " + volume;
				control += "\r\n" + "\r\n"; // "\r\n" 命令换行
				app.getControlSocket().getOutputStream()
						.write(control.getBytes());
				app.getControlSocket().getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 更新播放进度条
	 */
	private void startStatusPolling() {
		// Stops and joins any old thread first so only one poller reads the socket, and creates a
		// new thread each time because a Thread can be started only once.
		stopStatusPolling();
		statusThread = new StatusPollThread();
		statusThread.startPolling();

	}

	/**
	 * Clears the running flag, interrupts the 500 ms sleep and joins, so on a normal return the
	 * thread has left its loop; an interrupt of the join is ignored and the field is cleared
	 * anyway.
	 */
	private void stopStatusPolling() {
		if (statusThread != null) {
			statusThread.stopPolling();
			try {
				statusThread.join();
			} catch (InterruptedException e) {
			}
			statusThread = null;
		}
	}

	/**
	 * Example: 3725000 ms is 3725 s, so h=1, m=2, s=5 and the text is 01:02:05; under an hour,
	 * 65000 ms gives 01:05. Partial seconds are dropped.
	 */
	private String formatTime(int millis) {
		int seconds = millis / 1000;
		int s = seconds % 60;
		int m = (seconds / 60) % 60;
		int h = seconds / 3600;
		timeBuilder.setLength(0);
		return h > 0 ? formatter.format("%02d:%02d:%02d", h, m, s).toString()
				: formatter.format("%02d:%02d", m, s).toString();
	}

	/**
	 * 更新播放进度条 开启线程 定时更新音乐播放信息
	 * 
	 */
	private class StatusPollThread extends Thread {

		/**
		 * Written by the UI thread through startPolling and stopPolling and read by the loop,
		 * hence volatile.
		 */
		private volatile boolean running = false;
		/**
		 * Matches optionally signed integers, so state codes such as -2 are parsed along with
		 * positions.
		 */
		private String pattern = "-?\\d+";
		private List<String> numbers = new ArrayList<String>();

		public void startPolling() {
			running = true;
			start();
		}

		public void stopPolling() {
			running = false;
			interrupt();
		}

		/**
		 * The socket is drained first so a leftover reply is not taken as the answer to this
		 * thread's first query. A stop interrupts the sleep; the generic catch swallows that, and
		 * the loop then sees that running is false.
		 */
		public void run() {
			drainSocket();
			while (running) {
				try {
					Thread.sleep(500);
					String msg = queryPlayingInfo();
					numbers.clear();
					Logger.info("msg " + msg);
					if (msg != null) {
						Pattern pt = Pattern.compile(pattern);
						Matcher mc = pt.matcher(msg);
						while (mc.find()) {
							numbers.add(mc.group(0));
						}
						// Example: a reply holding 240000, 1500, 7 and 15 sets duration 240000 ms,
						// position 1500 ms and volume 7 of 15. A reply with fewer than four
						// numbers changes nothing and posts nothing, and numbers past the fourth
						// are ignored.
						if (numbers.size() >= 4) { // 确保信息完全，4
													// 播放总时长，当前播放进度，当前音量，总音量
							duration = Integer.valueOf(numbers.get(0));
							position = Integer.valueOf(numbers.get(1));
							volume = Integer.valueOf(numbers.get(2));
							volumeMax = Integer.valueOf(numbers.get(3));
							// The handler reads the four fields on the UI thread after this post.
							handler.sendEmptyMessage(0);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Logger.info("update thread is exit");
		}
	}

	/**
	 * 清空socket
	 */
	void drainSocket() {
		// Reads and discards up to 1024 bytes at a time until a read times out or the stream ends;
		// with no control socket it does nothing.
		if (app.getControlSocket() != null) {
			byte[] data = new byte[1024];
			while (true) {
				try {
					// Reads block for at most 500 ms. The loop ends on an exception, normally the
					// timeout, so an idle socket costs about 0.5 s, or at the end of the stream.
					app.getControlSocket().setSoTimeout(500);
					if (app.getControlSocket().getInputStream().read(data) < 0)
						break;
				} catch (IOException e) {
					break;
				}
			}
		}

	}

	/**
	 * 查询播放信息
	 */
	public String queryPlayingInfo() {
		// Sends "getPlayingInfo" in the same block format as sendControl and does one read of at
		// most 256 bytes, so the reply is expected in one piece. If the stream has ended, read
		// returns -1 and the String constructor throws; like any other failure or a missing
		// socket, this yields null.
		String msg = "MediaControl" + "\r\n";
		msg += "getPlayingInfo" + " ";
		msg += "\r\n" + "\r\n";

		if (app.getControlSocket() != null) {
			try {
				app.getControlSocket().getOutputStream()
						.write(msg.getBytes());
				app.getControlSocket().getOutputStream().flush();
				byte[] data = new byte[256];
				int len = app.getControlSocket().getInputStream()
						.read(data);
				return new String(data, 0, len);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 发送键盘消息
	 * 
	 * @param keyCode
	 */
	public void sendKeyEvent(int keyCode) {
		// Example: the volume-up key, code 24, becomes "KEYEVENT\r\n24\r\n\r\n".
		String control = "KEYEVENT" + "\r\n";
		control += keyCode;
		control += "\r\n" + "\r\n";
		sendCommand(control);
	}

	/**
	 * 根据索引确定播放第几个文件
	 * 
	 * @param index
	 *            文件索引
	 */
	public void playIndex(int index) {
		// currentIndex is stored even when it is out of range, and polling restarts in both cases.
		// The data-set change redraws the rows so the playing icon moves to the new index.
		currentIndex = index;
		if (index < adapter.getCount()) {
			File file = (File) adapter.getItem(index);
			openFile(file);
			adapter.notifyDataSetChanged();
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
			Logger.info("play file " + file.getName());
		} else {
			Log.e("belnenex", "the song index is not right");
		}
		startStatusPolling();
	}

	@Override
	public void finish() {
		try {
			// Any exception from release is ignored, so finishing always goes on.
			wifiLock.release();
		} catch (Exception e) {
		}
		// "finish" goes out twice, 200 ms apart, with the sleep running on the calling thread. The
		// activity then finishes, and the socket's streams and the socket are closed only when the
		// launching intent asked for it.
		sendControl("finish");
		stopped = true;
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		sendControl("finish");
		stopped = true;
		super.finish();
		if (!needCloseSocket)
			return;
		if (app.getControlSocket() != null) { // 关闭设备相关信息
			try {
				app.getControlSocket().getInputStream().close();
				app.getControlSocket().getOutputStream().close();
				app.getControlSocket().close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onClick(View view) {

		// Rewind and fast-forward start from the last polled position: at 62000 ms they seek to
		// 57000 and 67000. All three mode buttons just cycle the mode.
		switch (view.getId()) {

		case R.id.play: // 播放
			sendControl("play");
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
			break;

		case R.id.pause: // 暂停
			sendControl("pause");
			playButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
			break;

		case R.id.rew: // 后退5s
			seekTo(position - 1000 * 5);
			break;

		case R.id.ffwd: // 快进5s
			seekTo(position + 1000 * 5);
			break;
		case R.id.music_loop: // 切换单曲循环、随机、顺序播放
		case R.id.music_loop_one:
		case R.id.music_random:
			toggleLoopMode();
			break;
		case R.id.prev: // 上一首
			playPrevious();
			break;

		case R.id.next: // 下一首
			playNext();
			break;

		case R.id.back: // back

			finish();
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The steps run in this order because findViewById works only after setContentView, and
		// the adapter constructor reads hasMedia and needCloseSocket, so the extras must be read
		// before the adapter is built.
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 不休眠
		WifiManager wifiManager = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifiManager.createWifiLock("remote player");
		wifiLock.acquire();

		setContentView(R.layout.remoteplayer);

		app = (ContextApp) getApplication();
		File file = app.getCacheFile(); // 选中项

		// needCloseSocket decides whether finish closes the control socket and, with hasMedia,
		// where the playlist comes from; musicPosition is the row scrolled to when hasMedia is
		// set.
		needCloseSocket = getIntent().getBooleanExtra("needCloseSocket", false);
		hasMedia = getIntent().getBooleanExtra("hasmedia", false);
		musicPosition = getIntent().getIntExtra("musicPosition", 0);
		Logger.info("music position is " + musicPosition);

		titleView = (TextView) findViewById(R.id.musictitle);
		if (file != null) {
			titleView.setText(file.getName());
		}
		// A radio station is named by the online section's Title extra.
		if (getIntent().getStringExtra("Title") != null) {
			titleView.setText(getIntent().getStringExtra("Title"));
		}
		initViews();

		// A playlist exists only for an audio file; otherwise the adapter stays null and the
		// handler sets no title from a list.
		if (file != null && MimeTypes.getMimeType(file.getName()).contains("audio")) {
			adapter = new PlaylistAdapter(this);
			listView.setAdapter(adapter);
			if (hasMedia) {
				listView.setSelection(musicPosition);
			}
			// indexOf falls back to 0 when the file is not in the list.
			currentIndex = adapter.indexOf(file); // 当前文件的索引
		}
		// Video has no playlist, so the track controls, the mode controls and the list are hidden.
		if (file != null && MimeTypes.getMimeType(file.getName()).contains("video")) {
			nextButton.setVisibility(View.GONE);
			prevButton.setVisibility(View.GONE);
			loopButton.setVisibility(View.GONE);
			loopOneButton.setVisibility(View.GONE);
			randomButton.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
		}

	}


	/**
	 * Builds the list once, at construction. It takes the app's mediaPlaylist when hasMedia is set
	 * and the socket is kept open, only the chosen file when its folder lists nothing, and
	 * otherwise every audio file in that folder in the order listFiles returns. RemotePlayer reads
	 * files directly for sizes and random picks.
	 */
	@SuppressLint("DefaultLocale")
	class PlaylistAdapter extends BaseAdapter {

		private List<File> files = new ArrayList<File>();
		private LayoutInflater inflater;

		public PlaylistAdapter(Context context) {

			inflater = LayoutInflater.from(context);
			File file = app.getCacheFile();
			if (file != null) {
				if (hasMedia && !needCloseSocket) {
					files.addAll(MainActivity.mediaPlaylist);
				} else if (file.getParentFile().listFiles() == null
						|| !(file.getParentFile().listFiles().length > 0)) {
					files.add(file);
				} else {
					File[] siblings = file.getParentFile().listFiles();
					for (File f : siblings) {
						String filepath = f.getAbsolutePath();
						if (MimeTypes.getMimeType(filepath).contains("audio")) {
							files.add(f);
						}
					}

				}

			}

		}

		/**
		 * Compares with File.equals, that is by path; an unknown or null file gives 0, the first
		 * row.
		 */
		public int indexOf(File file) {
			if (file != null) {
				for (int i = 0; i < files.size(); i++) {
					if (file.equals(files.get(i))) {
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
		public Object getItem(int idx) {
			return files.get(idx);
		}

		@Override
		public long getItemId(int idx) {
			return idx;
		}

		/**
		 * Rows are reused through a ViewHolder kept in the tag. The playing icon shows only on the
		 * row at currentIndex, and the icon resource stays 0 unless the name's MIME type contains
		 * "audio".
		 */
		@Override
		public View getView(int idx, View view, ViewGroup group) {
			int iconRes = 0;

			ViewHolder holder;

			if (view == null) { // 构建item_view
				view = inflater.inflate(R.layout.play_item, null);
				holder = new ViewHolder();
				holder.iconView = (ImageView) view.findViewById(R.id.playicon);
				holder.nameView = (TextView) view.findViewById(R.id.playname);
				view.setTag(holder);

				holder.playingIconView = (ImageView) view
						.findViewById(R.id.playing_icon);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			if (currentIndex == idx) {
				holder.playingIconView.setVisibility(View.VISIBLE);
			} else {
				holder.playingIconView.setVisibility(View.GONE);
			}
			File file = files.get(idx);
			String filepath = file.getName().toLowerCase();
			if (MimeTypes.getMimeType(filepath).contains("audio")) {
				iconRes = R.drawable.audio_x_generic; // 音频
			}

			holder.nameView.setText(files.get(idx).getName());
			holder.iconView.setImageResource(iconRes);
			holder.playingIconView.setId(R.id.playing_icon);
			return view;
		}

		class ViewHolder {
			TextView nameView;
			ImageView iconView;
			ImageView playingIconView;
		}

	}

	/**
	 * The position parameter is the tapped row, and it hides the field of the same name that holds
	 * the playback position.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 播放第 position 首音乐
		playIndex(position);

	}

	/**
	 * Both are set from intent extras in onCreate before the adapter is built, because the
	 * adapter's constructor reads hasMedia.
	 */
	private boolean hasMedia = false; // 是否存在多媒体播放列表
	private int musicPosition = 0; // 音频播放项

	// Change the volume setting
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are sent to the remote device as key events and consumed by returning true,
		// so the phone's own volume does not change; other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopping here joins the poll thread, so no status messages arrive while the screen is in
		// the background; onResume starts a fresh thread.
		stopStatusPolling();
	}

	@Override
	protected void onResume() {
		super.onResume();
		startStatusPolling();
	}
}
