/*
 * Screen for adding one title and URL to a bookmark table chosen by the caller. The extras weburl
 * and title fill the inputs, and table_name picks both the table and the header text. OK requires
 * both inputs to be non-empty, closes without inserting when the table already holds the URL, and
 * otherwise inserts and closes.
 */
package com.zalletia.ecloudbrowser;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalletia.belnenex.ToastUtil;
import com.belnenex.benq.remote.R;

import app.util.Logger;

import bookmarks.Bookmark;
import bookmarks.BookmarkDatabase;
import bookmarks.BookmarkTable;

public class addBookMarkDialog extends Activity {
	private EditText addressInput;
	private EditText titleInput;
	private Button cancelButton;
	private Button okButton;
	private String tableName = BookmarkTable.TABLE_BOOKMARK;
	private BookmarkDatabase bookmarkDb;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.browser_add_bookmark);
		
		bookmarkDb = BookmarkDatabase.getInstance(this);
		TextView fakeTitle = (TextView)findViewById(R.id.fake_title);
		String webUrl = getIntent().getStringExtra("weburl");
		String title = getIntent().getStringExtra("title");
		// The extra replaces the default and can be null when the caller sends none.
		tableName = getIntent().getStringExtra("table_name");
		Logger.log("table name is " + tableName);
		// Only the bookmark table gets the add-bookmark header; any other or missing name shows
		// the add-web-address text.
		fakeTitle.setText(getString(tableName != null && tableName.equalsIgnoreCase(BookmarkTable.TABLE_BOOKMARK) ? R.string.add_bookmark:R.string.add_web_url));
		if(webUrl == null || webUrl.length() < 7) {
			webUrl = "http://";
		}
		addressInput = (EditText)findViewById(R.id.address);
		titleInput = (EditText)findViewById(R.id.title);
		
		cancelButton = (Button)findViewById(R.id.cancel);
		okButton = (Button)findViewById(R.id.OK);
		addressInput.setText(webUrl);
		titleInput.setText(title);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The title is checked before the address, so when both are empty only the title
				// message shows.
				if(titleInput.getText() == null || titleInput.getText().length() < 1) {
					ToastUtil.showToast(getApplicationContext(), getString(R.string.title_cannot_null));
					return;
				}
				
				String title = titleInput.getText().toString();
				
				if(addressInput.getText() == null || addressInput.getText().length() < 1) {
					ToastUtil.showToast(getApplicationContext(), getString(R.string.weburl_cannot_null));
					return;
				}
				
				String weburl = addressInput.getText().toString();
				
				// A URL already in the chosen table closes the screen without inserting a second
				// copy.
				if(bookmarkDb.exists(weburl, tableName)) {
					ToastUtil.showToast(getApplicationContext(), getString(R.string.already_saved_bookmark));
					finish();
					return;
				}
				
				Bookmark newMark = new Bookmark(title, weburl);
				bookmarkDb.insert(newMark, tableName);
				finish();
				
			}
		});
	}
}
