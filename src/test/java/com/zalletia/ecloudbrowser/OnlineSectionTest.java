package com.zalletia.ecloudbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnenex.benq.remote.R;
import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.RemotePlayer;
import com.zalletia.belnenex.UrlEncoder;
import com.zalletia.belnenex.VideoPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import tv.Phone;
import update.UpdateChecker;
import tv.StandInTv;

/** The online section against the stand-in TV: sites, the browser, bookmarks, radio, games, updates. */
@RunWith(RobolectricTestRunner.class)
public class OnlineSectionTest {
    private final ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
    /**
     * Null in tests that need no TV, which close() checks for.
     */
    private StandInTv tv;
    private FLyPlayMainActivity section;

    @After
    public void close() {
        // Runs after every test, including those that never attached a socket.
        app.attachControlSocket(null, null, 0, false);
        if (tv != null) {
            tv.close();
        }
    }

    private FLyPlayMainActivity open() throws Exception {
        // visible() lays the views out, so getChildAt returns real grid cells.
        section = Robolectric.buildActivity(FLyPlayMainActivity.class).setup().visible().get();
        Phone.run(300);
        return section;
    }

    /** The page the tab shows: 0 sites, 1 games, 2 radio, 3 bookmarks. */
    private View showTab(int radio, int page) throws Exception {
        section.findViewById(radio).performClick();
        Phone.run(300);
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<page>". A page exists
        // only after the pager has created it.
        return section.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView();
    }

    private void waitFor(String line) throws Exception {
        Phone.waitFor(tv, line);
    }

    @Test
    public void opensOnTheSiteGridAndASiteOpensInTheBrowser() throws Exception {
        open();
        GridView grid = (GridView) section.findViewById(R.id.sites_gridview);
        // The built-in site, and the cell that adds one.
        assertEquals(2, grid.getCount());
        View youtube = grid.getChildAt(0);
        assertEquals("YouTube", ((TextView) youtube.findViewById(R.id.webs_gridview_item_text)).getText().toString());
        // The click is handled by the cell's image, not by the cell itself.
        youtube.findViewById(R.id.webs_gridview_item_image).performClick();
        Intent browser = shadowOf(section).getNextStartedActivity();
        assertEquals(EcloudBrowserActivity.class.getName(), browser.getComponent().getClassName());
        EcloudBrowserActivity page = Robolectric.buildActivity(EcloudBrowserActivity.class, browser).setup().get();
        assertEquals("http://www.youtube.com",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.openNetworkWebView)).getLastLoadedUrl());
    }

    /** Fills the add dialog the intent opens and saves it. */
    private void save(Intent dialog, String title, String address) {
        // Built from the intent the screen started, so extras such as table_name reach the dialog.
        addBookMarkDialog add = Robolectric.buildActivity(addBookMarkDialog.class, dialog).setup().get();
        ((EditText) add.findViewById(R.id.title)).setText(title);
        ((EditText) add.findViewById(R.id.address)).setText(address);
        add.findViewById(R.id.OK).performClick();
        // The dialog finishes only when OK accepts the input.
        assertTrue(add.isFinishing());
    }

    @Test
    public void aBookmarkAddedInTheBrowserIsListedAndCanBeDeleted() throws Exception {
        open();
        EcloudBrowserActivity page = Robolectric.buildActivity(EcloudBrowserActivity.class,
                new Intent(app, EcloudBrowserActivity.class).putExtra("URL", "http://news.example/today")).setup().get();
        page.findViewById(R.id.web_bookmark).performClick();
        Intent dialog = shadowOf(page).getNextStartedActivity();
        assertEquals("http://news.example/today", dialog.getStringExtra("weburl"));
        save(dialog, "Today", dialog.getStringExtra("weburl"));

        View bookmarks = showTab(R.id.online_bookmark, 3);
        // Pausing and resuming makes the section read the bookmarks from storage again.
        section.onPause();
        section.onResume();
        Phone.run(200);
        ListView list = (ListView) bookmarks.findViewById(R.id.list);
        assertEquals(1, list.getCount());
        // A null convertView makes the adapter build a fresh row for position 0.
        assertEquals("Today", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.webTitle)).getText());
        // Delete, from the row's long-press menu.
        final AdapterView.AdapterContextMenuInfo row = new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0);
        // No real context menu exists, so a proxy MenuItem hands back the row. Methods with a
        // primitive return type must get a non-null value, because a null return throws
        // NullPointerException on unboxing.
        MenuItem delete = (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[]{MenuItem.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object item, Method method, Object[] args) {
                        return method.getName().equals("getMenuInfo") ? row
                                : method.getReturnType() == boolean.class ? Boolean.FALSE
                                : method.getReturnType() == int.class ? Integer.valueOf(0) : null;
                    }
                });
        // Activity routes FEATURE_CONTEXT_MENU selections to onContextItemSelected.
        section.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, delete);
        assertEquals(0, list.getCount());
    }

    @Test
    public void aUserSiteIsAddedToTheGridAndRemoved() throws Exception {
        open();
        GridView grid = (GridView) section.findViewById(R.id.sites_gridview);
        // With no user sites, cell 1 is the cell that adds one.
        grid.getChildAt(1).findViewById(R.id.webs_gridview_item_image).performClick();
        Intent dialog = shadowOf(section).getNextStartedActivity();
        assertEquals(bookmarks.BookmarkTable.TABLE_SITE, dialog.getStringExtra("table_name"));
        save(dialog, "Films", "http://films.example");
        section.onPause();
        section.onResume();
        Phone.run(300);
        // Three cells: YouTube, the new site and the add cell. The new site goes in before the add
        // cell.
        assertEquals(3, grid.getCount());
        View films = grid.getChildAt(1);
        assertEquals("Films", ((TextView) films.findViewById(R.id.webs_gridview_item_text)).getText().toString());

        // A long press shows delete buttons, but the built-in site at cell 0 gets none.
        films.findViewById(R.id.webs_gridview_item_image).performLongClick();
        Phone.run(300);
        // The cell is fetched again because the grid may rebuild its views after the long press.
        View delete = grid.getChildAt(1).findViewById(R.id.delete);
        assertEquals(View.VISIBLE, delete.getVisibility());
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.delete).getVisibility());
        delete.performClick();
        assertEquals(2, grid.getCount());
    }

    @Test
    public void aVideoThePageShowsIsSentToTheTvAndTheVideoRemoteOpens() throws Exception {
        tv = new StandInTv("127.0.0.40");
        Phone.connect(tv);
        File clip = new File(Environment.getExternalStorageDirectory(), "clip.mp4");
        // 32000 zero bytes. The TV must fetch every one of them from the phone.
        Files.write(clip.toPath(), new byte[32000]);
        // The video is served by the app's own HTTP port, with its path URL-encoded.
        String video = "http://127.0.0.1:" + app.getListenPort() + UrlEncoder.encode(clip.getPath());
        EcloudBrowserActivity page = Robolectric.buildActivity(EcloudBrowserActivity.class,
                new Intent(app, EcloudBrowserActivity.class).putExtra("URL", "http://127.0.0.1/videos")).setup().get();
        Object bridge = shadowOf((android.webkit.WebView) page.findViewById(R.id.openNetworkWebView)).getJavascriptInterface("local_obj");
        // Calls the page's "local_obj" JavaScript interface the way page script would, with the
        // URL and the title.
        bridge.getClass().getMethod("showSource", String.class, String.class).invoke(bridge, video, "Clip");
        Phone.run(300);
        // The already encoded URL is encoded again inside the Openfile command.
        waitFor("control: Openfile | Open " + UrlEncoder.encode(video) + " video/*");
        waitFor("clip.mp4: HTTP 200, 32000 bytes");
        Intent remote = shadowOf(page).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), remote.getComponent().getClassName());
        assertTrue(remote.getBooleanExtra("online_video", false));
        assertEquals("Clip", remote.getStringExtra("Title"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_sendtv).getVisibility());
    }

    @Test
    public void aRadioStationPlaysOnTheTvThroughTheAudioRemoteUnderItsName() throws Exception {
        final byte[] stream = new byte[64000];
        // Port 0 takes any free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/station.mp3", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                exchange.sendResponseHeaders(200, stream.length);
                exchange.getResponseBody().write(stream);
                exchange.close();
            }
        });
        server.start();
        String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/station.mp3";
        // The station list that MediaLibrary reads before the one it ships.
        Files.write(new File(app.getFilesDir(), "online_radio.xml").toPath(), ("<?xml version=\"1.0\"?>"
                + "<!DOCTYPE radio [<!ATTLIST category id ID #REQUIRED><!ATTLIST station id ID #REQUIRED>]>"
                + "<radio><category name=\"Music\" id=\"Music\"><item>Test FM</item></category>"
                + "<station id=\"Test FM\" title=\"" + address + "\" image=\"\"><ref href=\"http://test.example\" /></station>"
                + "</radio>").getBytes("UTF-8"));
        tv = new StandInTv("127.0.0.41");
        Phone.connect(tv);
        open();
        ListView list = (ListView) showTab(R.id.online_fm, 2).findViewById(R.id.list);
        // The first click opens the Music category, whose only station then becomes row 0. The
        // second click plays it.
        list.performItemClick(null, 0, 0);
        assertEquals("Test FM", ((app.device.MediaItem) list.getItemAtPosition(0)).title);
        list.performItemClick(null, 0, 0);
        Phone.run(200);
        waitFor("control: Openfile | Open " + UrlEncoder.encode(address) + " radio/*");
        waitFor("playing station.mp3");
        Intent audio = shadowOf(section).getNextStartedActivity();
        assertEquals(RemotePlayer.class.getName(), audio.getComponent().getClassName());
        RemotePlayer remote = Robolectric.buildActivity(RemotePlayer.class, audio).setup().get();
        assertEquals("Test FM", ((TextView) remote.findViewById(R.id.musictitle)).getText().toString());
        TextView time = (TextView) remote.findViewById(R.id.time_current);
        // Waits until the position moves, so the pause acts on a playing stream.
        Phone.waitForPosition(time);
        remote.findViewById(R.id.pause).performClick();
        waitFor("control: MediaControl | pause");
        // The station plays on to its end; with no playlist nothing plays next, and the remote's
        // idle rule closes it 10 s later.
        remote.findViewById(R.id.play).performClick();
        waitFor("end of station.mp3");
        // 15 s covers the 10 s idle rule plus some margin.
        Phone.waitForFinish(remote, 15000);
        server.stop(0);
    }

    @Test
    public void theGamesTabAsksTheTvToInstallTheGameAndOpensItsScreen() throws Exception {
        tv = new StandInTv("127.0.0.42");
        Phone.connect(tv);
        open();
        showTab(R.id.online_games, 1).findViewById(R.id.install_button).performClick();
        waitFor("control: downloadapk | https://cdn.vendor.example/app/game/game_demo_0.apk mime=apk");
        Intent mirror = shadowOf(section).getNextStartedActivity();
        assertEquals("com.zalletia.belnenex.tvremote.RemoteMainActivity", mirror.getComponent().getClassName());
        assertTrue(mirror.getBooleanExtra("startMirror", false));
    }

    @Test
    @Config(qualifiers = "zh")
    public void theUpdateCheckKeepsANewerListForTheSiteGrid() throws Exception {
        final byte[] list = ("<videos><videoinfo id=\"1\"><name>Youku</name><weburl>http://www.youku.com</weburl></videoinfo>"
                + "<videoinfo id=\"2\"><name>News</name><weburl>http://news.example</weburl></videoinfo></videos>").getBytes("UTF-8");
        // Whole seconds, since HTTP dates carry no milliseconds, and a minute back. For example,
        // 1700000123456 ms becomes 1700000063000. Any If-Modified-Since at or after that gets 304.
        final long published = System.currentTimeMillis() / 1000 * 1000 - 60000;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/update.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
                if (since != null && new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
                        .parse(since, new java.text.ParsePosition(0)).getTime() >= published) {
                    // 304 with a length of -1 sends no body.
                    exchange.sendResponseHeaders(304, -1);
                } else {
                    exchange.sendResponseHeaders(200, list.length);
                    exchange.getResponseBody().write(list);
                }
                exchange.close();
            }
        });
        server.start();
        try {
            String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/update.xml";
            final int[] updates = {0};
            // A fresh checker each time, so only stored state can make the second check send
            // If-Modified-Since.
            for (int check = 0; check < 2; check++) {
                UpdateChecker checker = new UpdateChecker(app, address);
                checker.setUpdateListener(new UpdateChecker.UpdateListener() {
                    @Override
                    public void onUpdated() {
                        updates[0]++;
                    }
                });
                checker.checkForUpdate();
                // The check completes on its own, so the test sleeps before the next check and
                // before counting.
                Thread.sleep(1500);
            }
            // The second check finds nothing newer than the kept list.
            assertEquals(1, updates[0]);
            open();
            GridView grid = (GridView) section.findViewById(R.id.sites_gridview);
            // Youku, News and the add cell, with News at cell 1.
            assertEquals(3, grid.getCount());
            assertEquals("News", ((TextView) grid.getChildAt(1).findViewById(R.id.webs_gridview_item_text)).getText().toString());
        } finally {
            server.stop(0);
        }
    }
}
