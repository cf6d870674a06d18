package com.gardatia.sandbox.guard.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Keep;

/**
 * Finishes right after creation, so it shows no content.
 */
@Keep
public class HolderActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
