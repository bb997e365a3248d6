/*
 * Service that writes the "command" string extra of each intent it handles as raw bytes to the
 * application's control socket. It runs on a pool of three minimum-priority threads named
 * "msgPas". If there is no control socket the command is dropped, and write failures are only
 * printed.
 */
package com.belnenex.util;

import android.content.Intent;

import com.zalletia.belnenex.ContextApp;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import service.ExecutorIntentService;

public class MsgPassService extends ExecutorIntentService {

    private ContextApp contextApp;

    public MsgPassService(){
        super(Executors.newFixedThreadPool(3, new ThreadFactory() {

            @Override
            public Thread newThread(Runnable r) {
                Thread thread =new Thread(r);
                thread.setPriority(Thread.MIN_PRIORITY);
                thread.setName("msgPas");
                return thread;
            }
        }));
    }

    {
        // Runs during construction, before the service is attached, so this may be null;
        // onHandleIntent fetches it again in that case.
        contextApp= (ContextApp) getApplication();
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        String command=intent.getStringExtra("command");

        if(contextApp==null)
            contextApp= (ContextApp) getApplication();

        Socket controlsocket=contextApp.getControlSocket();

        if(controlsocket!=null){
            try {
                // No delimiter or length is added, and getBytes uses the platform default charset.
                controlsocket.getOutputStream().write(command.getBytes());
                controlsocket.getOutputStream().flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

}
