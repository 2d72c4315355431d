/*
 * Integer preference edited in a dialog holding a message, a value label and a SeekBar from 0 to
 * the max. The current value lives in mValue: onGetDefaultValue and onSetInitialValue seed it from
 * the default or the persisted int, the dialog views read it when created and bound, dragging
 * updates it and the label, and a positive close persists it and passes it to the change listener.
 * getProgress exposes it, which SQZPreferenceFragment uses for the summary.
 */
package com.torratec.powerfailuremonitorfree.libs;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torratec.powerfailuremonitorfree.R;

public class SQZSeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener
{
	private static final String androidns="http://schemas.android.com/apk/res/android";

	private SeekBar mSeekBar;
	private TextView mSplashText,mValueText;
	private Context mContext;

	/**
	 * Read in the constructor from the android attributes dialogMessage, text and max; the suffix
	 * follows the shown number, e.g. 30 with suffix "%" shows "30%".
	 */
	private String mDialogMessage, mSuffix;
	private int mDefault, mMax, mValue=0;

	public SQZSeekBarPreference(Context context, AttributeSet attrs)
	{
		super(context,attrs);

		Log.d("***",">SQZSeekBarPreference");

		mContext=context;

		mDialogMessage = attrs.getAttributeValue(androidns,"dialogMessage");
		mSuffix = attrs.getAttributeValue(androidns,"text");
		// A missing max attribute leaves the maximum at 0 until setMax is called.
		mMax = attrs.getAttributeIntValue(androidns,"max",0);

		TypedArray sqzSeekBarPreference=context.obtainStyledAttributes(attrs, R.styleable.SQZSeekBarPreference);
		sqzSeekBarPreference.recycle();

		Log.d("***","<SQZSeekBarPreference");
	}

	@Override
	protected View onCreateDialogView()
	{
		Log.d("***", ">onCreateDialogView");

		LinearLayout.LayoutParams params;
		LinearLayout layout=new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(8,8,8,8);

		mSplashText=new TextView(mContext);
		if(mDialogMessage!=null)
		mSplashText.setText(mDialogMessage);
		layout.addView(mSplashText);

		mValueText=new TextView(mContext);
		mValueText.setGravity(Gravity.CENTER_HORIZONTAL);
		params=new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(mValueText,params);

		mSeekBar=new SeekBar(mContext);
		layout.addView(mSeekBar,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// Reloads the persisted value, falling back to mDefault, whenever the dialog view is
		// built.
		if(shouldPersist())
			mValue=getPersistedInt(mDefault);

		mSeekBar.setMax(mMax);
		mSeekBar.setProgress(mValue);
		mSeekBar.setOnSeekBarChangeListener(this);
		Log.d("***", "mValue="+String.valueOf(mValue));
		Log.d("***", "<onCreateDialogView");
		return layout;
	}

	@Override
	protected void onBindDialogView(View v)
	{
		super.onBindDialogView(v);
		Log.d("***", ">onBindDialogView");

		mSeekBar.setMax(mMax);
		Log.d("***", "mValue="+String.valueOf(mValue));
		mSeekBar.setProgress(mValue);

		String t=String.valueOf(mValue);
		mValueText.setText(mSuffix==null?t:t.concat(mSuffix));

		Log.d("***", "<onBindDialogView");
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		Log.d("***", ">onGetDefaultValue");

		mDefault= a.getInt(index, 0);
		mValue=mDefault;

		Log.d("***", "<onGetDefaultValue");
		// mDefault and the returned default both come from the same attribute, defaulting to 0.
		return a.getInt(index, mDefault);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue)
	{
		Log.d("***", ">onSetInitialValue");
		super.onSetInitialValue(restore, defaultValue);

		// Restoring reads the persisted int; otherwise the unboxing relies on defaultValue being
		// the Integer returned by onGetDefaultValue.
		if(restore)
			mValue=shouldPersist()? getPersistedInt(mDefault):mDefault;
		else
			mValue=(Integer)defaultValue;

		Log.d("***", "<onSetInitialValue");
	}

	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch)
	{
		Log.d("***", ">onProgressChanged");

		String t=String.valueOf(value);
		mValueText.setText(mSuffix==null?t:t.concat(mSuffix));
		mValue=value;

		Log.d("***", "<onProgressChanged");
	}

	public void onStartTrackingTouch(SeekBar seek)
	{
	}

	public void onStopTrackingTouch(SeekBar seek)
	{
	}

	/**
	 * Takes effect when the dialog view is next built or bound, where the max is applied to the
	 * bar.
	 */
	public void setMax(int max)
	{
		mMax=max;
	}
	public int getMax()
	{
		return mMax;
	}

	/**
	 * Updates the held value and, once the dialog view exists, the bar; it neither persists nor
	 * calls the change listener.
	 */
	public void setProgress(int progress)
	{
		Log.d("***", ">setProgress");

		mValue=progress;
		if(mSeekBar!=null)
			mSeekBar.setProgress(progress);

		Log.d("***", "<setProgress");
	}
	public int getProgress()
	{
		return mValue;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		Log.d("***", ">onDialogClosed");

		// A negative close neither persists nor reports the value.
		if (positiveResult)
		{
			if(shouldPersist())
				persistInt(mValue);
			callChangeListener(mValue);
		}

		Log.d("***", "<onDialogClosed");
	}
}
