/*
 * Shows the home layout. openScreen starts the activity named by the clicked button's tag, which
 * must be a String holding a fully qualified class name in this app.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import android.content.Intent;
import android.view.View;

/**
 * Home screen: one button for each playlist screen; its tag is the screen's class name.
 */
public class MainActivity extends AndromoActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
    }

    public void openScreen(View button) {
        startActivity(new Intent().setClassName(this, (String) button.getTag()));
    }
}
