/*
 * Android service hosting an HttpServer. On creation it starts serving from "/" if the server is
 * not running, records the port in the application object, and stops the server on destroy. Its
 * binder lets clients read the port, stop the server, or restart it with a new root directory.
 */
package com.zalletia.belnenex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;

import server.HttpServer;

public class WebServer extends Service {
	private ContextApp app;
    private final HttpServer server = new HttpServer(this);
	private RemoteService.RemoteServiceStub binder = new RemoteService.RemoteServiceStub() {
        @Override
        public int getPort() {
            // Reports 0 while the server is stopped.
            return server.isRunning() ? server.getPort() : 0;
        }

        @Override
        public void stop() {
            if (server.isRunning())
                server.stop();
        }

        @Override
        public void setRootDirectory(String path) {
            // A running server is stopped first so that start() serves the new root; the port is
            // recorded again after each restart.
            if (server.isRunning())
                server.stop();
            File dir = new File(path);
            server.start(dir);
            app.setListenPort(server.getPort());
        }

        @Override
        public boolean isRunning() {
            return server.isRunning();
        }
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = (ContextApp) getApplication();
        if (!server.isRunning()) {
            File root = new File("/");
            server.start(root);
        }
        app.setListenPort(server.getPort());
	}

	@Override
	public void onDestroy() {
		if (server.isRunning())
			server.stop();
		super.onDestroy();
	}
}
