/*
 * Lets the user choose a storage directory and returns it to the calling activity as the
 * output_path extra. onCreate reads the input path and optional suffix, finds the app's primary
 * and, when present, secondary external files directories, measures them with StatFs, then builds
 * the screen. Choosing internal or external returns at once, while the customized option opens
 * SQZActivityFileBrowser and forwards its result through onActivityResult. Below KitKat, or when
 * no directory list comes back, the browser opens directly and no screen is built.
 */
package com.torratec.powerfailuremonitorfree.libs;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Space;
import android.widget.TableRow;
import android.widget.TextView;

import com.torratec.powerfailuremonitorfree.R;

import java.io.File;

public class SQZActivityStorageDirectoryPicker extends AppCompatActivity
{
	/**
	 * Built from the unsuffixed directories; mStatFsExternal stays null without secondary storage,
	 * and the space helpers absorb that in their catch blocks.
	 */
	StatFs mStatFsInternal;
	StatFs mStatFsExternal;

	/**
	 * Shown and returned paths, with the input suffix appended when one was given.
	 */
	String mstrInternalStoragePath;
	String mstrExternalStoragePath;

	boolean mbFlagHaveExternalStorage;
	/**
	 * Set when the file browser was opened straight from onCreate, so cancelling the browser must
	 * also cancel this activity, which then has no screen to fall back on.
	 */
	boolean mbFlagDirectReturn;

	String mstrInputPath;
	String mstrInputPathSuffix;

	public static final String INTENT_EXTRA_KEY_INPUT_PATH="input_path";
	public static final String INTENT_EXTRA_KEY_INPUT_PATH_SUFFIX="input_path_suffix";
	public static final String INTENT_EXTRA_KEY_OUPUT_PATH="output_path";

	private TextView mTextViewInternal;
	private TextView mTextViewInternalPath;
	private ProgressBar mProgressBarInternal;
	private RadioButton mRadioButtonInternal;

	private Space mSpaceExternal;
	private TableRow mtableRowExternal;
	private TextView mTextViewExternal;
	private TextView mTextViewExternalPath;
	private ProgressBar mProgressBarExternal;
	private RadioButton mRadioButtonExternal;

	private TextView mTextViewCustomized;
	private TextView mTextViewCustomizedPath;
	private RadioButton mRadioButtonCustomized;

	private File[] marrayFilesExternalDirs;

	public static final int REQUEST_PICK_SAVE_FILE_PATH=100;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sqz_activity_storage_directory_picker);

		ActionBar actionBar=getSupportActionBar();
		if(actionBar!=null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getString(R.string.common_select_directory));
		}

		Intent intent=getIntent();
		mstrInputPath=intent.getStringExtra(INTENT_EXTRA_KEY_INPUT_PATH);
		mstrInputPathSuffix=intent.getStringExtra(INTENT_EXTRA_KEY_INPUT_PATH_SUFFIX);

		// getExternalFilesDirs needs KitKat; earlier versions go straight to the file browser.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
		{
			marrayFilesExternalDirs=getExternalFilesDirs(null);
			if(marrayFilesExternalDirs!=null)
			{
				// Element 0 is the primary directory; StatFs is built before the suffix is added,
				// so it measures that directory and the suffix only affects the shown and returned
				// path.
				mstrInternalStoragePath=marrayFilesExternalDirs[0].toString();
				mStatFsInternal=new StatFs(mstrInternalStoragePath);
				if(mstrInputPathSuffix!=null)
					mstrInternalStoragePath+="/"+mstrInputPathSuffix;

				// A second element means secondary storage; it can be null when that volume is
				// unavailable, and then the external row is hidden.
				if(marrayFilesExternalDirs.length>1)
				{
					if(marrayFilesExternalDirs[1]!=null)
					{
						mbFlagHaveExternalStorage=true;
						mstrExternalStoragePath=marrayFilesExternalDirs[1].toString();
						mStatFsExternal=new StatFs(mstrExternalStoragePath);
						if(mstrInputPathSuffix!=null)
							mstrExternalStoragePath+="/"+mstrInputPathSuffix;
					}
					else
					{
						mbFlagHaveExternalStorage=false;
					}
				}
				else
				{
					mbFlagHaveExternalStorage=false;
				}
				getUIControls();
				initUIControls();
			}
			else
			{
				mbFlagDirectReturn=true;
				manuallyPick();
			}
		}
		else
		{
			mbFlagDirectReturn=true;
			manuallyPick();
		}
	}

	/**
	 * Formats "(available/total)" through SQZCommonApis.bytesToString; if reading the StatFs
	 * throws, including on a null StatFs, both values stay 0.
	 */
	private String buildStatFstring(StatFs statfs)
	{
		long lngAvailableBytes=0;
		long lngTotalBytes=0;

		try
		{
			// The byte getters exist from JELLY_BEAN_MR2; before that, block counts are multiplied
			// by block size as longs so large volumes do not overflow int.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				lngAvailableBytes=statfs.getAvailableBytes();
				lngTotalBytes=statfs.getTotalBytes();
			}
			else
			{
				lngAvailableBytes=((long)statfs.getAvailableBlocks()*(long)statfs.getBlockSize());
				lngTotalBytes=((long)statfs.getBlockCount()*(long)statfs.getBlockSize());
			}
		}
		catch (Exception e)
		{
		}

		return(String.format("(%s/%s)", SQZCommonApis.bytesToString(lngAvailableBytes), SQZCommonApis.bytesToString(lngTotalBytes)));
	}

	/**
	 * Used share is 100 minus the truncated free percentage, e.g. 333 of 1000 bytes free gives
	 * 33300/1000 = 33 and so 67. A zero total, including after a failed read, yields 100.
	 */
	private int getStorageUsedPercentage(StatFs statfs)
	{
		long lngAvailableBytes=0;
		long lngTotalBytes=0;

		try
		{
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				lngAvailableBytes=statfs.getAvailableBytes();
				lngTotalBytes=statfs.getTotalBytes();
			}
			else
			{
				lngAvailableBytes=((long)statfs.getAvailableBlocks()*(long)statfs.getBlockSize());
				lngTotalBytes=((long)statfs.getBlockCount()*(long)statfs.getBlockSize());
			}
		}
		catch (Exception e)
		{
		}

		if(lngTotalBytes==0)
			return(100);
		else
			return(100-(int)(lngAvailableBytes*100/lngTotalBytes));
	}

	private void getUIControls()
	{
		mTextViewInternal=(TextView)findViewById(R.id.textViewInternal);
		mTextViewInternalPath=(TextView)findViewById(R.id.textViewInternalPath);
		mProgressBarInternal=(ProgressBar)findViewById(R.id.progressBarInternal);
		mRadioButtonInternal=(RadioButton)findViewById(R.id.radioButtonInternal);

		mSpaceExternal=(Space)findViewById(R.id.spaceExternal);
		mtableRowExternal=(TableRow)findViewById(R.id.tableRowExternal);
		mTextViewExternal=(TextView)findViewById(R.id.textViewExternal);
		mTextViewExternalPath=(TextView)findViewById(R.id.textViewExternalPath);
		mProgressBarExternal=(ProgressBar)findViewById(R.id.progressBarExternal);
		mRadioButtonExternal=(RadioButton)findViewById(R.id.radioButtonExternal);

		mTextViewCustomized=(TextView)findViewById(R.id.textViewCustomized);
		mTextViewCustomizedPath=(TextView)findViewById(R.id.textViewCustomizedPath);
		mRadioButtonCustomized=(RadioButton)findViewById(R.id.radioButtonCustomized);
	}

	private void initUIControls()
	{
		// The external text and bar are filled even without secondary storage; the helpers then
		// fall back to zero bytes and 100 percent, but that row is hidden below.
		mTextViewInternal.setText(getString(R.string.common_internal_storage)+" "+buildStatFstring(mStatFsInternal));
		mTextViewExternal.setText(getString(R.string.common_external_storage)+" "+buildStatFstring(mStatFsExternal));
		mProgressBarInternal.setProgress(getStorageUsedPercentage(mStatFsInternal));
		mProgressBarExternal.setProgress(getStorageUsedPercentage(mStatFsExternal));

		mTextViewInternalPath.setText(mstrInternalStoragePath);
		if(mbFlagHaveExternalStorage)
			mTextViewExternalPath.setText(mstrExternalStoragePath);
		else
		{
			mtableRowExternal.setVisibility(View.GONE);
			mSpaceExternal.setVisibility(View.GONE);
		}

		// An empty input path defaults to internal storage, so the internal option starts checked.
		if(TextUtils.isEmpty(mstrInputPath))
			mstrInputPath=mstrInternalStoragePath;

		// Comparison is against the suffixed paths, so only an input built with the same suffix
		// preselects internal or external; any other path is shown as customized.
		if(mstrInputPath.equals(mstrInternalStoragePath))
		{
			mRadioButtonInternal.setChecked(true);
			mRadioButtonExternal.setChecked(false);
			mRadioButtonCustomized.setChecked(false);
		}
		else
		{
			if(mstrExternalStoragePath!=null)
			{
				if(mstrInputPath.equals(mstrExternalStoragePath))
				{
					mRadioButtonInternal.setChecked(false);
					mRadioButtonExternal.setChecked(true);
					mRadioButtonCustomized.setChecked(false);
				}
				else
				{
					mRadioButtonInternal.setChecked(false);
					mRadioButtonExternal.setChecked(false);
					mRadioButtonCustomized.setChecked(true);
					mTextViewCustomizedPath.setText(mstrInputPath);
				}
			}
			else
			{
				mRadioButtonInternal.setChecked(false);
				mRadioButtonExternal.setChecked(false);
				mRadioButtonCustomized.setChecked(true);
				mTextViewCustomizedPath.setText(mstrInputPath);
			}
		}
	}

	public void onClickInternal(View view)
	{
		Intent intentRet=new Intent();
		intentRet.putExtra(INTENT_EXTRA_KEY_OUPUT_PATH, mstrInternalStoragePath);
		setResult(RESULT_OK, intentRet);

		finish();
	}

	public void onClickExternal(View view)
	{
		Intent intentRet=new Intent();
		intentRet.putExtra(INTENT_EXTRA_KEY_OUPUT_PATH, mstrExternalStoragePath);
		setResult(RESULT_OK, intentRet);

		finish();
	}

	public void onClickCustomized(View view)
	{
		manuallyPick();
	}

	/**
	 * Opens SQZActivityFileBrowser by explicit class, starting at the input path or at "/" when
	 * none was given; the result arrives in onActivityResult under REQUEST_PICK_SAVE_FILE_PATH.
	 */
	private void manuallyPick()
	{
		Intent intent=new Intent();
		String strDirectoryPath;
		if(TextUtils.isEmpty(mstrInputPath)==true)
			strDirectoryPath="/";
		else
			strDirectoryPath=mstrInputPath;

		intent.setAction("com.torratec.apps.SELECT_DIRECTORY_ACTION");
		intent.putExtra("com.torratec.apps.directoryPath", strDirectoryPath);
		intent.putExtra("com.torratec.apps.showCannotRead", true);
		intent.setClass(this, SQZActivityFileBrowser.class);
		startActivityForResult(intent, REQUEST_PICK_SAVE_FILE_PATH);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case REQUEST_PICK_SAVE_FILE_PATH:
				switch(resultCode)
				{
					// Forwards the browser's chosen directory unchanged as this activity's output
					// path.
					case RESULT_OK:
						Intent intentRet=new Intent();
						intentRet.putExtra(INTENT_EXTRA_KEY_OUPUT_PATH, data.getStringExtra("com.torratec.apps.directoryPathRet"));
						setResult(RESULT_OK, intentRet);
						finish();
						break;
					// Any other result unchecks the customized option, since nothing was picked.
					default:
						// UI controls are not created when the picker was opened directly
						if(mRadioButtonCustomized!=null)
							mRadioButtonCustomized.setChecked(false);
						// Opened directly there is no screen to stay on, so the cancel is passed
						// back to the caller; otherwise the picker stays open.
						if(mbFlagDirectReturn)
						{
							setResult(RESULT_CANCELED);
							finish();
						}
						break;
				}
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id=item.getItemId();

		switch(id)
		{
			// The up arrow cancels the pick; super is still called after finish.
			case android.R.id.home:
				setResult(RESULT_CANCELED);
				finish();
				break;
		}

		return(super.onOptionsItemSelected(item));
	}
}
