package com.zalletia.ecloudbrowser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalletia.belnenex.ContextApp;
import com.zalletia.belnenex.tvremote.RemoteMainActivity;
import com.belnenex.benq.remote.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class GamesFragment extends Fragment
        implements View.OnClickListener {
    private Button openMirrorButton ;
    private Button installButton;
    private View rootView;
    private ContextApp app;

    private void openRemoteMirror()
    {
        Intent remoteIntent = new Intent(getActivity(), RemoteMainActivity.class);
        remoteIntent.putExtra("startMirror", true);
        startActivity(remoteIntent);
        getActivity().overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    private void sendDownloadRequest(String url)
    {
        Socket s = app.getControlSocket();

        if (s == null)
            return;

        try {

            String reqStr = "downloadapk\r\n" +
                    url + " " +
                    "mime=apk" + "\r\n\r\n";

            OutputStream o = s.getOutputStream();
            o.write(reqStr.getBytes());
            app.getControlSocket().getOutputStream()
                    .flush();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

        app = (ContextApp) getActivity()
                .getApplication();

        rootView = inflater.inflate(R.layout.games, container,
                false);

        installButton = rootView.findViewById(R.id.install_button);
        openMirrorButton = rootView.findViewById(R.id.open_mirro_button);

        installButton.setOnClickListener(this);
        openMirrorButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view)
    {
        int id = view.getId();

        switch (id) {
            case R.id.install_button:
                sendDownloadRequest("https://cdn.vendor.example/app/game/game_demo_0.apk");
                // falls through: the mirror is opened after the install request as well
            case R.id.open_mirro_button:
                openRemoteMirror();
                break;
            default :
                break;
        }
    }

}
