package com.torratec.powerfailuremonitorfree.libs;

import android.support.v7.app.AppCompatActivity;

public class SQZActivityFileBrowser extends AppCompatActivity
{
}
