package com.evvotec.cchelper.activity;

import android.app.Activity;
import android.os.Bundle;

import com.evvotec.cchelper.R;

/**
 * Function introduction: what asking for help and offering help do.
 */
public class IntroductionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduction);
    }
}
