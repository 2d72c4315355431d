/*
 * Puts an AppCompat action bar on a framework PreferenceActivity. It does this by handing
 * content-view calls, title changes, configuration changes and the lifecycle steps to one
 * AppCompatDelegate, created on first use. It also opens a private preferences file and an editor
 * that subclasses use. The delegate gets its view factory and onCreate before super.onCreate, so
 * views the framework inflates already go through it. In every later step it runs after the
 * framework's own handling. The Up button is turned into a back press.
 */
package com.torratec.powerfailuremonitorfree.libs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PreferenceActivity with an AppCompat action bar, through AppCompatDelegate. Up goes back. Its
 * preferences file is named after the subclass's package, as in SQZActivity.
 */
@SuppressWarnings("deprecation")
public abstract class SQZAppCompatPreferenceActivity extends PreferenceActivity
{
	private AppCompatDelegate mDelegate;

	protected String mstrPackageName;
	protected SharedPreferences mSharedPreferences;
	protected SharedPreferences.Editor mSharedPreferencesEditor;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Both delegate calls come before super.onCreate, the order AppCompatDelegate needs for
		// its view factory to take effect on inflated views.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);

		// The name comes from the runtime subclass's package, not from this class. A subclass in
		// com.torratec.powerfailuremonitorfree therefore opens the file the tests read under that
		// name.
		mstrPackageName=getClass().getPackage().getName();
		mSharedPreferences=getSharedPreferences(mstrPackageName, Context.MODE_PRIVATE);
		// One editor is kept for the activity's lifetime. Its changes reach the file only when a
		// subclass commits or applies them.
		mSharedPreferencesEditor=mSharedPreferences.edit();

		// Shows the arrow that onOptionsItemSelected turns into a back press.
		getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	@Override
	public void setContentView(int layoutResID)
	{
		// Content goes through the delegate so its action bar is laid out above it.
		getDelegate().setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params)
	{
		getDelegate().setContentView(view, params);
	}

	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params)
	{
		getDelegate().addContentView(view, params);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color)
	{
		super.onTitleChanged(title, color);
		getDelegate().setTitle(title);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		getDelegate().onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId()==android.R.id.home)
		{
			onBackPressed();
			return(true);
		}
		return(super.onOptionsItemSelected(item));
	}

	/**
	 * Created on first use, which may be onCreate or an earlier setContentView call. No callback
	 * is passed.
	 */
	private AppCompatDelegate getDelegate()
	{
		if(mDelegate==null)
			mDelegate=AppCompatDelegate.create(this, null);
		return(mDelegate);
	}
}
