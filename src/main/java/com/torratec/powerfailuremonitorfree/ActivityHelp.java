package com.torratec.powerfailuremonitorfree;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.WebView;

import com.torratec.powerfailuremonitorfree.libs.SQZActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ActivityHelp extends SQZActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.common_help);

        // The extra is a path relative to the app's assets folder. When it is missing or empty,
        // nothing is loaded and the WebView stays blank.
        String strData = getIntent().getStringExtra("KEY_UI_DATA1");
        if (!TextUtils.isEmpty(strData)) {
            WebView webView = (WebView)findViewById(R.id.webViewData);
            webView.loadUrl("file:///android_asset/" + strData);
        }
    }

    @Override
    protected void onInterstitialAdClosed() {

    }

    @Override
    protected void onPurchaseSuccessfully() {

    }

    @Override
    protected void onPurchaseFailed() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes the screen. The call still falls through to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the whole asset into memory and decodes it with the platform default charset. Any
     * failure returns "", so a missing asset looks the same as an empty one.
     */
    public String loadFromAssets(String strFile)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte buf[]=new byte[2048];
        try {
            InputStream inputStream = getResources().getAssets().open(strFile);
            int n;
            while((n=inputStream.read(buf))!=-1) {
                baos.write(buf, 0, n);
            }
            baos.close();
            inputStream.close();

            return baos.toString();
        }catch(Exception e)
        {
            return "";
        }
    }
}
