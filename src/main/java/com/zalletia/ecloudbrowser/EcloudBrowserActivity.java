package com.zalletia.ecloudbrowser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.VideoPlayerActivity;
import com.belnenex.benq.remote.R;

import app.util.Logger;
import app.data.SecretLoader;
import bookmarks.BookmarkTable;
import cast.CastClient;

import java.net.Socket;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class EcloudBrowserActivity extends Activity {
	private RelativeLayout mainLayout;
	private ImageView connectionFlag;
	private ImageView prevButton;
	private ImageView nextButton;
	private ImageView homeButton;
	private ImageView bookmarkButton;
	private ImageView sendTvButton;
	private ImageView playButton;
	private Button hideButton = null;
	private Button showButton = null;
	private String videoTitle = null;
	private String videoUrl = null;
	private String lastPlayedUrl = null;
	private String playlistUrl = null;
	private String playlistTitle = null;

	private String pageUrl = null;
	private String pageTitle = null;
	private boolean deviceConnected = false;
	private String deviceName = null;
	private WebView webView = null;
	private ProgressBar progressBar;
	private ContextApp app;
	private CastClient castClient;
	private boolean pageLoaded = false;
	private boolean pageLoading = false;
	private String homeUrl = null;
	private String secondaryUrl = null;
	private int retryCount = 0;
	private volatile boolean loadingFlag = false;

	private int getCastStatus() {
		return castClient.getStatus();
	}

	private Handler handler = new Handler();
	private boolean paused = false;
	// Polls the cast status every second while the activity is resumed.
	private Runnable statusPoller = new Runnable() {
		@Override
		public void run() {
			if (!paused && webView != null) {

				if (loadingFlag)
					webView.loadUrl(homeUrl);

				if (getCastStatus() > 0) {
					playButton.setVisibility(View.VISIBLE);
					deviceConnected = true;
					retryCount = 0;
				} else {
					deviceConnected = false;
					retryCount++;
					if (retryCount > 1)
						playButton.setVisibility(View.GONE);
				}
				handler.postDelayed(this, 1000);
			}
		}
	};

	private WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			progressBar.setProgress(progress);
			// Network images are blocked while the page loads and unblocked when it is done.
			try {
				if (progress >= 100) {
					if (!imagesBlocked)
						return;
					webView.getSettings().setBlockNetworkImage(false);
					imagesBlocked = false;
				} else {
					if (imagesBlocked)
						return;
					webView.getSettings().setBlockNetworkImage(true);
					imagesBlocked = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			pageTitle = title;
			super.onReceivedTitle(view, title);
		}

		private CustomViewCallback customViewCallback = null;
	};

	private void initWebView() {
		app = (ContextApp) this.getApplication();
		castClient = new CastClient(app);
		progressBar.setMax(100);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.getSettings().setJavaScriptEnabled(true);
		try {
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setDisplayZoomControls(false);

		} catch (java.lang.NoSuchMethodError error) {

		}
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);

		webView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");
		webView.setWebViewClient(new android.webkit.WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
				pageLoading = false;
				pageLoaded = true;
				loadingFlag = false;
				webView.loadUrl(homeUrl);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				videoUrl = null;
				videoTitle = null;
				pageLoading = false;
				loadingFlag = true;

				sendTvButton.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				Log.e("castapp","errorCode " + errorCode + " description " + description + " failingUrl " + failingUrl);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logger.debug("shouldOverrideUrlLoading");
				webView.loadUrl(homeUrl);
				pageUrl = url;
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		webView.setWebChromeClient(chromeClient);

		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoBack())
					webView.goBack();
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoForward())
					webView.goForward();
			}
		});

		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.clearHistory();
				finish();
			}
		});

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (deviceConnected)
					openVideoPlayer();
			}
		});



		sendTvButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				app.getControlSocket();

				if (videoUrl == null)
					return;

				if (castClient.getStatus() < 0 || !videoUrl.equals(lastPlayedUrl)) {


					try {
						castClient.play(videoUrl, "video/*", videoTitle);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}
				openVideoPlayer();
				lastPlayedUrl = videoUrl;
			}
		});



		bookmarkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(EcloudBrowserActivity.this, addBookMarkDialog.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if (pageUrl != null)
					intent.putExtra("weburl", pageUrl);
				if (pageTitle != null)
					intent.putExtra("title", pageTitle);
				intent.putExtra("table_name", BookmarkTable.TABLE_BOOKMARK);
				startActivity(intent);
			}
		});

		deviceConnected = false;
		loadingFlag = true;

		webView.requestFocus();

		String startUrl = getIntent().getStringExtra("URL");
		if (startUrl != null) {
			Logger.debug("browser load " + startUrl);
			webView.loadUrl(startUrl);
		}

		pageUrl = startUrl;
	}

	private void findViews() {
		mainLayout = (RelativeLayout)findViewById(R.id.main_layout);
		webView = (WebView) findViewById(R.id.openNetworkWebView);
		prevButton = (ImageView)findViewById(R.id.web_prev);
		nextButton = (ImageView)findViewById(R.id.web_next);
		homeButton = (ImageView)findViewById(R.id.web_home);
		bookmarkButton = (ImageView) findViewById(R.id.web_bookmark);
		progressBar = (ProgressBar) findViewById(R.id.opennetwork_progressbar);
		connectionFlag = (ImageView) findViewById(R.id.connection_flag2);
		playButton = (ImageView) findViewById(R.id.btn_opennetwork_web_play);
		sendTvButton = (ImageView) findViewById(R.id.btn_sendtv);
	}

	private void openVideoPlayer()
	{
		Intent intent = new Intent(this, VideoPlayerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("Title", videoTitle);
		intent.putExtra("online_video", true);
		startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.browser_webview);
		try {
			SecretLoader loader = new SecretLoader();
			homeUrl = loader.decryptHex("3f90a16e7d7b6e177b37dd707c786c846e6a538e3f2a09c7b62fe50b2755ed3502bfae6ca6bd2b64ff545c3119f8d9a0db931df23ed924a933e0b1a7893b974b2272ec23e5db11d037c239181d1b5dc4c9f06f046dcf6b2fc8a07e1e6310f233b1306ad43d2e2c2ae8ca6eb8d091465baee81ef0b7a9bd8aaf899096d7eb0a0522dedc6a58509734d2efc60b4a0afb5518bc095251f82b358ae8ae036c6a5ea176d32455fb303b75031620e41c467913b9bf773db8854e2a40b42977f41579ebb197a60903a5df394c99644a917befd4b4efd37def7bc5efb1306ad43d2e2c2aaee81ef0b7a9bd8a4b03c063b0f727ed7ee77d1743acf5ce14191096839fa77dc3bcbdb679a9ed1c67b062af6d84a2540bbd43e82b3e73a1e875fe750c6b6c02a732e72067b4c880d5639b8e67ae65d15030fda67d6cfb75b8561ece1ab7fdc1c3d04f37405e7cba9adbb298ee6e7be81f128defc9ddd4c3191e5f166a0e51d66654d91c5221a059d5eb5c1656b22520f1f97159e67ca8f7dfa04d054cd4f5b0e0ed4bab680a7cf611b09e3e566667f42912f7255dcde5512c5d32d43ac5b61106e1d2fcd28a0e3256088c04a1b8e0739f8a4ba75538426083894873d47a785ac067f56f95c9a26b3668c631c2592bb1d6ab112c12d0a6acfe73e1e57441076832690d1ef142c26ff94e62e5fae10aef1cb8ceb3850d585fa5af7195ff60e3a4c98445143b7ed3b99adbb298ee6e7be8646759e9047deb2fdcae57d53a63268b14e7914284af8cc055b3179624d0dbfeff7a46b120c952b9875e4e247934f56cd1c8a0feecd8c5dc71e9a3bf983e71d7c35bb8fbb55d64ad06dd8248c3a03b25bf19663cb827a7264d56735fb93b52f426bcca5ddfc06f5123976e936f026897b0e73c9b245bb34f6377a2960b77c8ac92c7769afdf0e814d1da3e33f4831dcec198c2d31c3814d63963e343209cd4a017576b135a34d445ec8cf510030b7cc2db2e912c484d4e2be35320a8f75d9959aa5adc1870d9899aafec0e4c6a95a2eaf0a5b85e65000ec66bb0b11f4ed302a0e56cf490e23b4aa7");
			secondaryUrl = loader.decryptHex("14b80b2512df3dec2ae27b86e0faa2307262dfbfc76d9e8743ee5be153dd7a54fbb650a79769c0c7961ff9c875a88f6e16490b7d80dfd142715479f8c3c1c5c55f9365431907205d353ded1eaa3936359bb4c7c2ef142fa87d8ed29efb326ee3acee9a82cc216366198446265b8a250219f42be4ff3f864b0a045de2d79aee0c");
		} catch (Exception e) {
		}


		findViews();
		initWebView();

	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			webView.clearCache(false);
			webView.clearHistory();
			webView.loadUrl("");
			ViewGroup vg = (ViewGroup) webView.getParent();
			if (vg != null)
				vg.removeView(webView);
			webView.removeAllViews();
			webView.destroy();
		}
		super.onDestroy();
	}

	private boolean imagesBlocked;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP)
			return super.onKeyDown(keyCode, event);

		if (castClient != null)
			castClient.sendKey(keyCode);

		return true;

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		handler.postDelayed(statusPoller, 2000);
	}

	/**
	 * Object exposed to the page's JavaScript as "local_obj".
	 */
	final class InJavaScriptLocalObj {
		// The address is opened on a worker thread, as the platform refuses network use on the
		// main thread that calls this.
		boolean isUrlReachable(final String urlString) {
			final boolean[] reachable = { false };
			Thread check = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						new URL(urlString).openStream().close();
						reachable[0] = true;
					} catch (Exception e) {
					}
				}
			});
			check.start();
			try {
				check.join();
			} catch (InterruptedException e) {
				return false;
			}
			return reachable[0];
		}

		@android.webkit.JavascriptInterface
		public void showSource(final String sourceUrl, final String sourceTitle) {

			if (webView == null)
				return;

			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					String pageUrl = webView.getUrl();

					if (sourceUrl == null) {
						return;
					}
					if (pageUrl == null) {
						return;
					}
					if ((sourceUrl != null) && (sourceTitle != null) && (lastPlayedUrl != null)
							&& (sourceUrl.contains(lastPlayedUrl)
									|| lastPlayedUrl.contains(sourceUrl))) {
						return;
					}
					String resolvedUrl = sourceUrl;
					// A relative source is resolved against the scheme and host of the current page.
					Matcher match = null;
					Pattern pattern = Pattern.compile("(https?://[^/]+).*");
					match = pattern.matcher(pageUrl);
					if (!sourceUrl.contains("http") && sourceUrl.length() > 1) {
						if (match.find())
							resolvedUrl = match.group(1) + sourceUrl;
						else
							return;
					}
					if (!isUrlReachable(resolvedUrl))
						return;

					videoUrl = resolvedUrl;
					videoTitle = sourceTitle;
					sendTvButton.setVisibility(View.VISIBLE);

					Socket mirrorSocket = app.getControlSocket();

					if (videoUrl == null)
						return;

					if (mirrorSocket != null && !videoUrl.equals(lastPlayedUrl)) {

						try
						{
							if (castClient.play(videoUrl, "video/*", videoTitle) == CastClient.DISCONNECTED)
								return;
						} catch (Exception e) {
							e.printStackTrace();
							return;
						}
						lastPlayedUrl = videoUrl;

						openVideoPlayer();

					}

				}
			});

		}

	}
}
