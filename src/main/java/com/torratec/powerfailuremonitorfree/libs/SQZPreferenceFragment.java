package com.torratec.powerfailuremonitorfree.libs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

/**
 * Base for settings screens that keeps each preference's summary in step with its value. Values
 * are read from a SharedPreferences file named after the subclass's package.
 */
@SuppressWarnings("deprecation")
public abstract class SQZPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener
{
	protected String mstrPackageName;
	protected SharedPreferences mSharedPreferences;
	protected SharedPreferences.Editor mSharedPreferencesEditor;

	@Override
	public boolean onPreferenceChange(Preference preference, Object value)
	{
		// The value may be a String, Integer or Boolean depending on which bind method triggered
		// this, and toString covers all three.
		String stringValue=value.toString();

		if(preference instanceof ListPreference)
		{
			// For list preferences, look up the correct display value in
			// the preference's 'entries' list.
			ListPreference listPreference=(ListPreference)preference;
			int index=listPreference.findIndexOfValue(stringValue);
			// Set the summary to reflect the new value.
			preference.setSummary(index>=0?listPreference.getEntries()[index]:null);
		}
		else if(preference instanceof SQZSeekBarPreference)
		{
			SQZSeekBarPreference sqzSeekBarPreference=(SQZSeekBarPreference)preference;
			int intValue=sqzSeekBarPreference.getProgress();

			preference.setSummary(String.valueOf(intValue));
		}
		else
		{
			// For all other preferences, set the summary to the value's
			// simple string representation.
			preference.setSummary(stringValue);
		}
		// Returning true lets the new value be stored.
		return(true);
	}

	/**
	 * Needs onCreate to have run so mstrPackageName names the preferences file. The stored value
	 * must be a String, and a missing key shows an empty summary.
	 */
	protected void bindPreferenceSummaryToValue(Preference preference)
	{
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(this);

		// Trigger the listener immediately with the preference's
		// current value.
		onPreferenceChange(preference, preference.getContext().getSharedPreferences(mstrPackageName, Context.MODE_PRIVATE).getString(preference.getKey(), ""));
	}

	/**
	 * For preferences stored as int. A missing key shows 0.
	 */
	protected void bindPreferenceSummaryToValueInt(Preference preference)
	{
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(this);

		// Trigger the listener immediately with the preference's
		// current value.
		onPreferenceChange(preference, preference.getContext().getSharedPreferences(mstrPackageName, Context.MODE_PRIVATE).getInt(preference.getKey(), 0));
	}

	/**
	 * For preferences stored as boolean. A missing key shows false.
	 */
	protected void bindPreferenceSummaryToValueBoolean(Preference preference)
	{
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(this);

		// Trigger the listener immediately with the preference's
		// current value.
		onPreferenceChange(preference, preference.getContext().getSharedPreferences(mstrPackageName, Context.MODE_PRIVATE).getBoolean(preference.getKey(), false));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id=item.getItemId();
		if (id==android.R.id.home)
		{
			// The Up arrow behaves like Back.
			getActivity().onBackPressed();
			return(true);
		}

		return(super.onOptionsItemSelected(item));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The file name depends on the concrete subclass's package. Moving a subclass to another
		// package makes it read a different preferences file.
		mstrPackageName=getClass().getPackage().getName();

		getPreferenceManager().setSharedPreferencesName(mstrPackageName);
		mSharedPreferences=getPreferenceManager().getSharedPreferences();
		mSharedPreferencesEditor=mSharedPreferences.edit();

		setHasOptionsMenu(true);
	}
}
