package com.zalletia.belnenex.tvremote;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.belnenex.benq.remote.R;
import com.zalletia.belnenex.ContextApp;

import app.history.RemoteController;

/**
 * The phone's keyboard for a text field on the TV: the TV opens it, each line typed is sent as
 * the field's text, and the TV closes it again.
 */
public class KeyboardActivity extends Activity implements TextView.OnEditorActionListener {
    /**
     * The screen that is open now, or null once it is destroyed. onDestroy clears it only while it
     * still points here, so a newer screen keeps its place.
     */
    public static KeyboardActivity instance;

    private RemoteController remoteController;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.keyboard);
        // The soft keyboard shows as soon as the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        remoteController = new RemoteController((ContextApp) getApplication());
        input = (EditText) findViewById(R.id.keyboard_text);
        input.setOnEditorActionListener(this);
        input.requestFocus();
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Send and Done come from the soft keyboard. A hardware Enter counts only on key down, so
        // one press sends the line once.
        if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN)) {
            remoteController.sendContent("0 " + input.getText().toString(), 1);
            // The field empties so the next line starts fresh.
            input.setText("");
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
