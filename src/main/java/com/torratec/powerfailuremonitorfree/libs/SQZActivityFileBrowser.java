package com.torratec.powerfailuremonitorfree.libs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torratec.powerfailuremonitorfree.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Lets the user walk the folder tree and choose a folder. Answers
 * com.torratec.apps.SELECT_DIRECTORY_ACTION and returns the chosen path under
 * INTENT_EXTRA_KEY_DIRECTORY_PATH_RET with RESULT_OK. Back and up return RESULT_CANCELED.
 */
public class SQZActivityFileBrowser extends AppCompatActivity
{
	public static final String INTENT_EXTRA_KEY_DIRECTORY_PATH="com.torratec.apps.directoryPath";
	public static final String INTENT_EXTRA_KEY_SHOW_CANNOT_READ="com.torratec.apps.showCannotRead";
	public static final String INTENT_EXTRA_KEY_DIRECTORY_PATH_RET="com.torratec.apps.directoryPathRet";

	private static final String PARENT_ENTRY="..";

	File mfileCurrent;
	boolean mbFlagShowCannotRead;
	/**
	 * Set while the list starts with the ".." entry, that is when the current folder has a parent.
	 */
	boolean mbFlagHaveParent;

	private TextView mTextViewPath;
	private ArrayAdapter<String> mArrayAdapterFolders;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sqz_activity_file_browser);

		ActionBar actionBar=getSupportActionBar();
		if(actionBar!=null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getString(R.string.common_select_directory));
		}

		Intent intent=getIntent();
		mbFlagShowCannotRead=intent.getBooleanExtra(INTENT_EXTRA_KEY_SHOW_CANNOT_READ, false);

		String strPath=intent.getStringExtra(INTENT_EXTRA_KEY_DIRECTORY_PATH);

		mTextViewPath=(TextView)findViewById(R.id.textViewPath);
		mArrayAdapterFolders=new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView listView=(ListView)findViewById(R.id.listViewFolders);
		listView.setAdapter(mArrayAdapterFolders);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if(mbFlagHaveParent && position==0)
					showFolder(mfileCurrent.getParentFile());
				else
					showFolder(new File(mfileCurrent, mArrayAdapterFolders.getItem(position)));
			}
		});

		// A missing path, or one that is not a readable folder, starts at the root.
		File file=(strPath!=null)?new File(strPath).getAbsoluteFile():null;
		if(file==null || !file.isDirectory() || !file.canRead())
			file=new File("/");
		showFolder(file);
	}

	/**
	 * Shows the folder's path and its sub-folders sorted by name, after ".." when it has a parent.
	 * Unreadable sub-folders are listed only when INTENT_EXTRA_KEY_SHOW_CANNOT_READ was true.
	 */
	private void showFolder(File file)
	{
		mfileCurrent=file;
		mbFlagHaveParent=(file.getParentFile()!=null);

		ArrayList<String> arrayListNames=new ArrayList<String>();
		// listFiles gives null for a folder that cannot be read; it is then shown empty.
		File[] arrayFiles=file.listFiles();
		if(arrayFiles!=null)
		{
			for(File fileChild : arrayFiles)
			{
				if(fileChild.isDirectory() && (mbFlagShowCannotRead || fileChild.canRead()))
					arrayListNames.add(fileChild.getName());
			}
		}
		Collections.sort(arrayListNames, String.CASE_INSENSITIVE_ORDER);
		if(mbFlagHaveParent)
			arrayListNames.add(0, PARENT_ENTRY);

		mTextViewPath.setText(file.getPath());
		mArrayAdapterFolders.clear();
		mArrayAdapterFolders.addAll(arrayListNames);
	}

	public void onClickSelect(View view)
	{
		Intent intentRet=new Intent();
		intentRet.putExtra(INTENT_EXTRA_KEY_DIRECTORY_PATH_RET, mfileCurrent.getPath());
		setResult(RESULT_OK, intentRet);

		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId()==android.R.id.home)
		{
			// Up cancels like back, without returning a path.
			setResult(RESULT_CANCELED);
			finish();
			return(true);
		}

		return(super.onOptionsItemSelected(item));
	}
}
