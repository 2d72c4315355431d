/*
 * Keeps a bounded list of log strings in memory and persists it to a file in the app's private
 * files directory. The constructor loads the list from the file's first line through SQZCommonApis
 * deserialization and falls back to an empty list on any failure. addLog and clearAllLogs mark the
 * list changed, and saveLogs writes it only when changed. The public methods synchronize on the
 * instance.
 */
package com.torratec.powerfailuremonitorfree.libs;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class SQZLogger
{
	Context mContext;
	String mstrLogFile;
	ArrayList<String> mArrayListLogs;
	/**
	 * Set by any change and cleared only after a successful write, so a failed saveLogs leaves it
	 * set and a later call retries.
	 */
	boolean mbLogChanged;

	static final int DEFAULT_MAX_LOGS=500;

	public SQZLogger(Context context, String strLogFileName)
	{
		mContext=context;
		mstrLogFile=mContext.getFilesDir().toString()+"/"+strLogFileName;
		mArrayListLogs=new ArrayList<String>();
		mbLogChanged=false;

		mArrayListLogs.clear();
		FileReader fileReader=null;
		try
		{
			fileReader=new FileReader(mstrLogFile);
			BufferedReader bufferedReader=new BufferedReader(fileReader);
			String strLine;

			strLine=bufferedReader.readLine();
			if(strLine!=null)
				mArrayListLogs=(ArrayList<String>)SQZCommonApis.deserializeObjectFromString(strLine);
		}
		catch(Exception e)
		{
			mArrayListLogs=new ArrayList<String>();
		}
		finally
		{
			try
			{
				if(fileReader!=null)
					fileReader.close();
			}
			catch(Exception e)
			{
			}
		}
	}

	/**
	 * Returns true without writing when nothing changed, and false on IOException.
	 */
	public synchronized boolean saveLogs()
	{
		if(mbLogChanged==false)
			return(true);

		FileWriter fileWriter=null;
		BufferedWriter bufferedWriter=null;

		try
		{
			fileWriter=new FileWriter(mstrLogFile);
			bufferedWriter=new BufferedWriter(fileWriter);
			bufferedWriter.write(SQZCommonApis.serializeObjectToString(mArrayListLogs));
			bufferedWriter.flush();
		}
		catch(IOException e)
		{
			return(false);
		}
		finally
		{
			try
			{
				bufferedWriter.close();
			}
			catch(Exception e)
			{
			}

			try
			{
				if(fileWriter!=null)
					fileWriter.close();
			}
			catch(Exception e)
			{
			}
		}

		mbLogChanged=false;
		return(true);
	}

	public synchronized boolean clearAllLogs()
	{
		mArrayListLogs.clear();
		mbLogChanged=true;

		return(saveLogs());
	}

	public synchronized ArrayList<String> getLogs()
	{
		return(SQZCommonApis.cloneFrom(mArrayListLogs));
	}

	/**
	 * Keeps at most DEFAULT_MAX_LOGS entries by dropping the oldest: the 501st add removes index
	 * 0, leaving 500. Nothing reaches the file until saveLogs.
	 */
	public synchronized boolean addLog(String strLog)
	{
		mArrayListLogs.add(strLog);
		if(mArrayListLogs.size()>DEFAULT_MAX_LOGS)
			mArrayListLogs.remove(0);

		mbLogChanged=true;

		return(true);
	}
}
