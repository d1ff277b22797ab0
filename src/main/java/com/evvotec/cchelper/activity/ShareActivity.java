/*
 * Opens the system share chooser with the app's name as plain text, then finishes at once so that
 * only the chooser is left showing.
 */
package com.evvotec.cchelper.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evvotec.cchelper.R;

/**
 * Shares the app: hands its name to the system chooser and closes.
 */
public class ShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.cc_app_name));
        startActivity(Intent.createChooser(share, getString(R.string.cc_app_name)));
        finish();
    }
}
