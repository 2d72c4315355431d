package com.torratec.powerfailuremonitorfree;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.torratec.powerfailuremonitorfree.libs.SQZActivity;

public class ActivityAbout extends SQZActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.activity_settings_about);

        String strVersion;
        try {
            strVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            strVersion = "";
        }
        ((TextView) findViewById(R.id.textViewAbout)).setText(getString(R.string.app_name) + "\n" + getString(R.string.common_version) + " " + strVersion);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
