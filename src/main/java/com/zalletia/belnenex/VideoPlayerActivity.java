/*
 * Remote-control screen for a video playing on another device. Button, seek-bar and volume-key
 * actions become text commands handed to MsgPassService. A background thread polls the control
 * socket held by the application object for duration, position and volume. The poll thread writes
 * its results into fields and posts message codes 0, 1 and 2 to the handler, which applies them to
 * the views on the thread that created the activity. Previous and next walk the shared media
 * playlist with wrap-around. finish() stops polling, tells the server to finish unless told
 * otherwise, and may close the socket.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnenex.benq.remote.R;
import com.belnenex.util.MsgPassService;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import state.AppState;

public class VideoPlayerActivity extends Activity implements View.OnClickListener {
    /**
     * Starts true and is set by the poll thread when the server version is above 22. When true,
     * the multi-field queries (queryMediaDuration, queryPlaybackStatus, queryCurrentVolume) are
     * used; otherwise the older single-value queries are.
     */
    private volatile boolean newProtocol = true;
    private WifiManager.WifiLock wifiLock;
    private Vibrator vibrator;

    private ContextApp app;
    private ImageButton playButton, pauseButton, volUpButton, volDownButton,lastItemButton, nextItemButton;
    private ImageButton backButton;
    private LinearLayout backLayout;
    private SeekBar progressBar;
    private TextView titleView;
    private TextView playInBackgroundView;
    private TextView currentTimeView,maxTimeView;
    /**
     * Cleared while the user drags the seek bar, so the poll thread stops fetching positions that
     * would move the thumb. Restored when the drag ends.
     */
    private boolean progressUpdatable = true;
    private Thread pollThread;
    private StringBuilder timeBuilder;
    private Formatter timeFormatter;
    /**
     * Set by playPrevious and playNext. The poll thread refreshes volume only while this is true,
     * and clears it only after a reply parses, so a failed query is retried on the next tick.
     */
    protected volatile boolean volumeDirty;
    private int currentPosition,mediaDuration,lastDuration,volumeMax,volumeCurrent;
    private boolean playInBackground = false;
    /**
     * Created on the thread that constructs the activity, so handleMessage runs there and may
     * touch views; the poll thread only posts codes. Code 0 means currentPosition changed, 1 means
     * the volume fields changed (nothing reacts to it here), and 2 means mediaDuration changed.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Positions above zero move the bar and the clock; -1 and -3 close the screen; -4,
                // zero and other values change nothing. For example, 65000 shows "01:05".
                case 0:
                    if (currentPosition > 0) {
                        progressBar.setProgress(currentPosition);
                        currentTimeView.setText(formatTime(currentPosition));
                    } else if (currentPosition == -4) {
                        // ignored
                    } else if (currentPosition == -1 || currentPosition == -3) {
                        finish();
                    }
                    break;

                case 1:
                    break;

                case 2:
                    // Only a positive duration that differs from lastDuration resets the bar's
                    // maximum and the end-time label, so the zero set by openFile is ignored.
                    if (lastDuration != mediaDuration && mediaDuration > 0) {
                        progressBar.setMax(mediaDuration);
                        maxTimeView.setText(formatTime(mediaDuration));
                    }
                    break;
            }
        }
    };
    /**
     * Read from the launching intent. When true, finish() closes the shared control socket after
     * the activity finishes.
     */
    private boolean needCloseSocket;
    private List<File> playlist = null;
    /**
     * Position in playlist of the file on screen. A value of -1 is handled by both step methods'
     * wrap-around.
     */
    private int playlistIndex;
    private boolean onlineVideo = false;

    private void adjustVolume(boolean up) {
        sendKeyEvent(up ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN);
    }
    /**
     * Old-protocol position query: the reply must be a bare number of at most 10 bytes. Any
     * failure, such as a closed stream or non-numeric text, is caught and yields 0, which the
     * handler ignores.
     */
    private int queryCurrentPos() {
        int pos = 0;
        if (null != app.getControlSocket()) {
            try {
                app.getControlSocket().getOutputStream().write("MediaControl\r\ngetCurrentPos \r\n\r\n".getBytes());
                app.getControlSocket().getOutputStream().flush();
                byte[] buffer = new byte[10];
                int len = app.getControlSocket().getInputStream().read(buffer);
                pos = Integer.valueOf(new String(buffer, 0, len));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pos;
    }
    
    /**
     * New-protocol status query, where one reply of up to 512 bytes may carry several "Key:value"
     * fields. It returns the position (0 if absent), stores volume and duration as side effects,
     * and posts codes 1 and 2. For example, "CurrentPosition:65000 CurrentVolume:7/15
     * MediaDuration:120000" returns 65000 and sets volume 7 of 15 and duration 120000.
     */
    private int queryPlaybackStatus() {
        int pos = 0;
        if (null != app.getControlSocket()) {
            try {
                app.getControlSocket().getOutputStream().write("MediaControl\r\ngetCurrentPosition \r\n\r\n".getBytes());
                app.getControlSocket().getOutputStream().flush();
                byte[] buffer = new byte[512];
                int len = app.getControlSocket().getInputStream().read(buffer);
                String s = new String(buffer, 0, len);
                // The optional minus sign lets negative status codes such as -1 or -3 through,
                // which the handler treats as end of playback.
                Matcher m = Pattern.compile("CurrentPosition:(-?\\d+)").matcher(s);
                if (m.find()) {
                    pos = Integer.valueOf(m.group(1));
                }
                
                Matcher matcherVolume = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)").matcher(s);
                if (matcherVolume.find()) {
                    volumeCurrent = Integer.valueOf(matcherVolume.group(1));
                    volumeMax = Integer.valueOf(matcherVolume.group(2));
                	handler.sendEmptyMessage(1);
                }
                
                Matcher matcherDur = Pattern.compile("MediaDuration:(\\d+)").matcher(s);
                if (matcherDur.find()) {
                	mediaDuration = Integer.valueOf(matcherDur.group(1));
                	handler.sendEmptyMessage(2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pos;
    }

    /**
     * Old-protocol duration query, with the same bare-number, 10-byte and 0-on-failure rules as
     * queryCurrentPos.
     */
    private int queryDuration() {
        int pos = 0;
        if (null != app.getControlSocket()) {
            try {
                app.getControlSocket().getOutputStream().write("MediaControl\r\ngetDuration \r\n\r\n".getBytes());
                app.getControlSocket().getOutputStream().flush();
                byte[] buffer = new byte[10];
                int len = app.getControlSocket().getInputStream().read(buffer);
                pos = Integer.valueOf(new String(buffer, 0, len));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pos;
    }

    /**
     * New-protocol duration query. It also stores any position (posting code 0) and volume (code
     * 1) found in the reply, but leaves posting code 2 to the caller because the duration is only
     * returned.
     */
    private int queryMediaDuration() {
    	int duration = 0;
        if (null != app.getControlSocket()) {
            try {
                app.getControlSocket().getOutputStream().write("MediaControl\r\ngetMediaDuration \r\n\r\n".getBytes());
                app.getControlSocket().getOutputStream().flush();
                byte[] buffer = new byte[1024];
                int len = app.getControlSocket().getInputStream().read(buffer);
                String s = new String(buffer, 0, len);
                Matcher matcher = Pattern.compile("CurrentPosition:(-?\\d+)").matcher(s);
                if (matcher.find()) {
                	currentPosition = Integer.valueOf(matcher.group(1));
                	handler.sendEmptyMessage(0);
                }
                
                Matcher matcherVolume = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)").matcher(s);
                if (matcherVolume.find()) {
                	volumeCurrent = Integer.valueOf(matcherVolume.group(1));
                	volumeMax = Integer.valueOf(matcherVolume.group(2));
                	handler.sendEmptyMessage(1);
                }
                
                Matcher matcherDur = Pattern.compile("MediaDuration:(\\d+)").matcher(s);
                if (matcherDur.find()) {
                	duration = Integer.valueOf(matcherDur.group(1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return duration;
    }

    
    /**
     * Defaults to 23 so that, without a socket or a parsable "version:" field, the caller picks
     * the newer protocol. Errors here are swallowed silently.
     */
    private int queryServerVersion() {
    	int ver = 23;
        if (null != app.getControlSocket()) {
            try {
                app.getControlSocket().getOutputStream().write("serverinfo\r\nserverinfo \r\n\r\n".getBytes());
                app.getControlSocket().getOutputStream().flush();
                byte[] buffer = new byte[1024];
                int len = app.getControlSocket().getInputStream().read(buffer);
                String s = new String(buffer, 0, len);
                Matcher matcher = Pattern.compile("version:(\\d+)").matcher(s);
                if (matcher.find()) {
                	ver = Integer.valueOf(matcher.group(1));
                }
            } catch (Exception e) {
            }
        }
        
        return ver;
    }
    
    /**
     * Set by finish(). The poll loop checks it once per cycle and exits at its next check.
     */
    private volatile boolean finished;

    private void initViews() {
        playButton = (ImageButton)findViewById(R.id.ibutn_play);
        pauseButton = (ImageButton)findViewById(R.id.ibutn_pause);
        pauseButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        timeBuilder = new StringBuilder();
        // The Formatter writes into timeBuilder, so formatTime must clear the builder before each
        // use.
        timeFormatter = new Formatter(timeBuilder, Locale.getDefault());
        lastItemButton = (ImageButton)findViewById(R.id.ibutn_lastitem);
        nextItemButton = (ImageButton)findViewById(R.id.ibutn_nextitem);
        lastItemButton.setOnClickListener(this);
        nextItemButton.setOnClickListener(this);
        volUpButton = (ImageButton)findViewById(R.id.ibutn_volup);
        volDownButton= (ImageButton)findViewById(R.id.ibutn_voldown);
        volUpButton.setOnClickListener(this);
        volDownButton.setOnClickListener(this);
        backButton = (ImageButton)findViewById(R.id.video_back);
        backButton.setOnClickListener(this);
        backLayout = (LinearLayout)findViewById(R.id.ll_videoback);
        backLayout.setOnClickListener(this);
        playInBackgroundView = (TextView)findViewById(R.id.playinbackground);
        playInBackgroundView.setOnClickListener(this);
        currentTimeView = (TextView)findViewById(R.id.tv_current);
        maxTimeView = (TextView)findViewById(R.id.tv_max);
        progressBar = (SeekBar)findViewById(R.id.sb_duration);
        progressBar.setProgress(0);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks first, then re-enables position polling and sends play, so playback
                // resumes from the dropped position; the buttons switch to show pause.
                seekTo(seekBar.getProgress());
                progressUpdatable = true;
                sendMediaControl("play");
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                progressUpdatable = false;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {

            }
        });
        
        // Before looping, the thread drains stale replies with a 500 ms read timeout, asks for the
        // server version under that same short timeout, and then restores the earlier timeout.
        // Each cycle sleeps 950 ms, then queries duration, position (skipped during a drag) and
        // volume (only when flagged). Each query has its own try, so one failure does not skip the
        // others.
        pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
            	int timeout = 3000;
                if (null != app.getControlSocket()) { // Drain socket
                	try {
                		timeout = app.getControlSocket().getSoTimeout();
                		app.getControlSocket().setSoTimeout(500);
                		drainSocket();
                	} catch (SocketException e) {
                		e.printStackTrace();
                	}
                }
                
                int ver = queryServerVersion();
                // Version 22 or lower selects the single-value queries; 23, or the default when no
                // version is read, selects the newer ones.
                newProtocol = (ver > 22);
                if (null != app.getControlSocket()) {
                	try {
                		app.getControlSocket().setSoTimeout(timeout);
                	} catch (SocketException e) {
                		e.printStackTrace();
                	}
                }
                
                while (!finished) {
                    try {
                        Thread.sleep(950);
                        try {
                        	if (newProtocol) {
                                mediaDuration = queryMediaDuration();
                        	} else {
                                mediaDuration = queryDuration();
                        	}
                            // queryMediaDuration does not post code 2 itself, so it is posted here
                            // after either path.
                            handler.sendEmptyMessage(2);
                        } catch (Exception e) {}
                        
                        if (progressUpdatable) {
                            try {
                            	if (newProtocol) {
                                    currentPosition = queryPlaybackStatus();
                            	} else {
                                    currentPosition = queryCurrentPos();
                            	}
                                handler.sendEmptyMessage(0);
                            } catch (Exception e) {}
                        }
                        if (volumeDirty) {
                            try {
                            	if (newProtocol) {
                            		// queryCurrentVolume yields "cur/max", so "7/15" gives 7 and
                            		// 15. A reply without that field makes the split or the parse
                            		// throw, and the catch skips clearing the flag.
                            		String[] vol=queryCurrentVolume().split("/");
                            		volumeCurrent = Integer.valueOf(vol[0]);
                            		volumeMax = Integer.valueOf(vol[1]);
                                	handler.sendEmptyMessage(1);
                            		volumeDirty = false;
                            	} else {
                            		String[] vol=queryVolume().split("/");
                            		volumeCurrent = Integer.valueOf(vol[0]);
                            		volumeMax = Integer.valueOf(vol[1]);
                            		handler.sendEmptyMessage(1);
                            		volumeDirty = false;
                            	}
                            } catch (Exception e) {}
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        pollThread.start();
        // Posts a duration refresh one second after setup, separate from the poll thread.
        handler.sendEmptyMessageDelayed(2, 1000);
    }

    /**
     * Commands share one framing: a header line, a command line ending in a space, and a blank
     * line, each ended by CRLF.
     */
    private void sendMediaControl(String s) {
        sendCommand("MediaControl\r\n" + s + " \r\n\r\n");
    }
    /**
     * Steps back with wrap-around: with 3 items, index 0 becomes -1 and then 2. Returns false
     * without a playlist (as for online video), leaving the screen unchanged. Otherwise it resets
     * the clock and the bar and flags volume for the poll thread to refresh.
     */
    private boolean playPrevious() {
        if (null != playlist && playlist.size() > 0) {
            --playlistIndex;
            if (playlistIndex < 0) {
                playlistIndex = playlist.size() - 1;
            }
            File f = playlist.get(playlistIndex);
            openFile(f);
            titleView.setText(f.getName());
            currentTimeView.setText("00:00");
            maxTimeView.setText("00:00");
            progressBar.setProgress(0);
            volumeDirty = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Steps forward with wrap-around: with 3 items, index 2 becomes 3 and then 0, and -1 becomes
     * 0. Its reset and its false return match playPrevious.
     */
    private boolean playNext() {
        if (null != playlist && playlist.size() > 0) {
            ++playlistIndex;
            if (playlistIndex >= playlist.size()) {
                playlistIndex = 0;
            }
            File f = playlist.get(playlistIndex);
            openFile(f);
            titleView.setText(f.getName());
            currentTimeView.setText("00:00");
            maxTimeView.setText("00:00");
            progressBar.setProgress(0);
            volumeDirty = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Zeroes mediaDuration, which code 2 ignores, until the poll thread reports the new file's
     * length. The path is passed through UrlEncoder.encode and sent with the type from
     * MimeTypes.getMimeType.
     */
    private void openFile(File file) {
        mediaDuration = 0;
        handler.sendEmptyMessage(1);
        String path = file.getAbsolutePath();
        String encode = UrlEncoder.encode(path);
        String mimeType = MimeTypes.getMimeType(path);
        sendCommand("Openfile\r\nOpen " + encode + " " + mimeType
                + "\r\n\r\n");
    }
    
    /**
     * Commands go out through MsgPassService as a start intent with a "command" extra. The queries
     * in this class instead write straight to the control socket and read its reply.
     */
    private void sendCommand(String cmd) {
        final Intent intent = new Intent(this, MsgPassService.class);
        intent.putExtra("command", cmd);
        startService(intent);
    }

    /**
     * The position is the seek bar's progress, in the same millisecond units as the polled
     * position and duration.
     */
    private void seekTo(int position) {
        sendCommand("MediaControl\r\nseekTo " + position
                + "\r\n\r\n");
    }

    /**
     * Converts milliseconds to "mm:ss", or to "hh:mm:ss" from one hour up. For example, 3725000 ms
     * is 3725 s and gives "01:02:05", while 65000 gives "01:05". It is called only from the
     * handler, which keeps the shared builder on one thread.
     */
    private String formatTime(int time) {
        int totalSeconds = time / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // Without this reset, the Formatter would append to earlier text and return an
        // ever-growing string.
        timeBuilder.setLength(0);
        return hours > 0 ? timeFormatter
                .format("%02d:%02d:%02d", hours, minutes, seconds).toString()
                : timeFormatter.format("%02d:%02d", minutes, seconds)
                        .toString();
    }

    /**
     * Reads and discards data until the peer closes the stream or nothing arrives within 500 ms;
     * the resulting timeout exception ends the loop and is ignored. It leaves the socket timeout
     * at 500 ms for the caller to restore.
     */
    void drainSocket() {
    	// drain until no data avail
        if (null != app.getControlSocket()) {
        	byte[] b = new byte[1024];
        	try {
        		while (true) {
        			app.getControlSocket().setSoTimeout(500);
        			if (app.getControlSocket().getInputStream().read(b) < 0) {
        				break;
        			}
        		}
        	} catch (IOException e) {
        	}
        }
    }

    
    /**
     * New-protocol volume query that returns "cur/max", so "CurrentVolume:7/15" becomes "7/15". It
     * also stores any position and duration in the reply, posting codes 0 and 2. Without a socket
     * it returns "0/0"; without a volume field it returns the raw reply.
     */
    public String queryCurrentVolume() {
    	String volume = "0/0";
        if (null != app.getControlSocket()) {
            try {
                app.getControlSocket().getOutputStream().write("MediaControl\r\ngetCurrentVolume \r\n\r\n".getBytes());
                app.getControlSocket().getOutputStream().flush();
                byte[] buffer = new byte[1024];
                int len = app.getControlSocket().getInputStream().read(buffer);
                String s = new String(buffer, 0, len);
                volume = s;
                Matcher matcher = Pattern.compile("CurrentPosition:(-?\\d+)").matcher(s);
                if (matcher.find()) {
                	currentPosition = Integer.valueOf(matcher.group(1));
                	handler.sendEmptyMessage(0);
                }
                Matcher matcherDur = Pattern.compile("MediaDuration:(\\d+)").matcher(s);
                if (matcherDur.find()) {
                	mediaDuration = Integer.valueOf(matcherDur.group(1));
                	handler.sendEmptyMessage(2);
                }
                Matcher matcherVolume = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)").matcher(s);
                if (matcherVolume.find()) {
                	volume = matcherVolume.group(0).replace("CurrentVolume:", "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		return volume;
    }
    
    /**
     * Old-protocol volume query: the reply, up to 10 bytes, is returned as is and is expected as
     * "cur/max". It returns "0/0" when there is no socket or the exchange fails.
     */
    public String queryVolume() {
        if (null != app.getControlSocket()) {
            try {
                app.getControlSocket().getOutputStream().write("MediaControl\r\ngetVolume \r\n\r\n".getBytes());
                app.getControlSocket().getOutputStream().flush();
                byte[] buffer = new byte[10];
                int len = app.getControlSocket().getInputStream().read(buffer);
                return new String(buffer, 0, len);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
		return "0/0";
    }
    
    /**
     * Key codes are sent as decimal numbers inside a KEYEVENT frame. The on-screen volume buttons
     * and the hardware volume keys both go through here.
     */
    public void sendKeyEvent(int keyCode) {
        sendCommand("KEYEVENT\r\n" + keyCode + "\r\n\r\n");
    }

    private boolean finishedByServer = false;

	/**
	 * Releasing the Wi-Fi lock and setting finished come first, so polling stops. The two "finish"
	 * commands, 200 ms apart, are skipped when the user chose background play. The whole block,
	 * sleep included, is skipped when the server ended the session. The socket is closed only
	 * after super.finish(), and only when the launching intent asked for it.
	 */
	public void finish() {
		try {
			// Release can throw, for example when the lock is not held; any error is ignored so
			// shutdown continues.
			wifiLock.release();
		} catch (Exception e) {
		}
		finished = true;
		if(AppState.getInstance()!=null){
			AppState.getInstance().release();
		}
		if (!finishedByServer) {
			if(playInBackground==false){
				sendMediaControl("finish"); //Tell server we're finished.
			}
			// Send the finish command a second time.
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(playInBackground==false){
				sendMediaControl("finish");
			}
		}
		super.finish();
        if (needCloseSocket) {
            if (null != app.getControlSocket()) {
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
	@Override
	public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibutn_play:

                sendMediaControl("play");
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);

                break;
            case R.id.ibutn_pause:

                sendMediaControl("pause");
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);

                break;
            case R.id.ibutn_lastitem:
                playPrevious();
                break;
            case R.id.ibutn_nextitem:
            	playNext();
                break;
            case R.id.ibutn_volup:
            	adjustVolume(true);
            	break;
            case R.id.ibutn_voldown:
            	adjustVolume(false);
            	break;
            // Both back controls finish and return early, so they skip the vibration.
            case R.id.ll_videoback:
            	finish();
            	return;
            case R.id.video_back:
            	finish();
            	return;
            // Marks background play, so finish() leaves the server's playback running instead of
            // sending "finish".
            case R.id.playinbackground:
            	playInBackground = true;
            	Log.e("VideoPlayer", "click playi background.........");
            	finish();
            	return;
            default:
            	return;
        }
        // Reached only by the cases that break, giving 100 ms of haptic feedback for play, pause,
        // track and volume taps.
        vibrator.vibrate(100);
	}
	
	 /**
	  * The exit listener sets finishedByServer before calling finish(), so a session the server
	  * ends is not sent "finish" back. The Wi-Fi lock acquired here is held until finish()
	  * releases it.
	  */
	 public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		if (AppState.getInstance() != null) {
			AppState.getInstance().setExitListener(new AppState.ExitListener() {
				
				@Override
				public void onExit() {
					finishedByServer = true;
					finish();
				}
			});
		}
		// Must come before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        wifiLock = ((WifiManager)getSystemService(Context.WIFI_SERVICE)).createWifiLock("remote player video");
        vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		wifiLock.acquire();

		setContentView(R.layout.remoteplayer_video);

        // Assigned before initViews, because the poll thread it starts reads the control socket
        // from app straight away.
        app = (ContextApp) getApplication();
        File file = app.getCacheFile();
        
        needCloseSocket = getIntent().getBooleanExtra("needCloseSocket", false);

        titleView=(TextView) findViewById(R.id.videotitle);
        if (file!=null) {
            titleView.setText(file.getName());	
        }
        
        initViews();
        
        // Shares MainActivity's list; indexOf returns -1 when the cached file is not in it.
        playlist = MainActivity.mediaPlaylist;
        
        if (playlist != null) {
            playlistIndex = playlist.indexOf(file);
        }
        
        onlineVideo =  getIntent().getBooleanExtra("online_video", false);
        
        // Online videos take their title from the intent and drop the playlist, so previous and
        // next do nothing.
        if (onlineVideo) {
        	String title = getIntent().getStringExtra("Title");
        	titleView.setText(title);
        	playlist =null;
        }
        
    }
	
	/**
	 * Volume keys are consumed and forwarded to the server instead of changing the phone's own
	 * volume; other keys keep their default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			sendKeyEvent(keyCode);
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			sendKeyEvent(keyCode);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
