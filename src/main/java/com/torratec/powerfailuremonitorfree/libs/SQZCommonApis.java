package com.torratec.powerfailuremonitorfree.libs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.Camera;
import android.util.Base64;
import android.widget.Toast;

import com.torratec.powerfailuremonitorfree.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the app's screens and its service.
 */
public class SQZCommonApis
{
	/**
	 * Switches the context's resources to a locale such as "en" or "zh_CN".
	 */
	public static void setLocale(Context context, String strLocale)
	{
		String[] strarrayParts=strLocale.split("_");
		Locale locale=strarrayParts.length>1?new Locale(strarrayParts[0], strarrayParts[1]):new Locale(strarrayParts[0]);
		Locale.setDefault(locale);

		Resources resources=context.getResources();
		Configuration configuration=resources.getConfiguration();
		configuration.locale=locale;
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	public static void showDialog(Context context, String strMessage)
	{
		new AlertDialog.Builder(context).setMessage(strMessage).setPositiveButton(R.string.common_ok, null).show();
	}

	public static void showMessage(Context context, String strMessage)
	{
		Toast.makeText(context, strMessage, Toast.LENGTH_LONG).show();
	}

	/**
	 * Serializes an object into one line of text (Base64 without line breaks).
	 */
	public static String serializeObjectToString(Object object) throws IOException
	{
		ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
		ObjectOutputStream objectOutputStream=new ObjectOutputStream(byteArrayOutputStream);
		objectOutputStream.writeObject(object);
		objectOutputStream.close();
		return(Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP));
	}

	public static Object deserializeObjectFromString(String strObject) throws IOException, ClassNotFoundException
	{
		ObjectInputStream objectInputStream=new ObjectInputStream(new ByteArrayInputStream(Base64.decode(strObject, Base64.NO_WRAP)));
		try
		{
			return(objectInputStream.readObject());
		}
		finally
		{
			objectInputStream.close();
		}
	}

	public static <T> ArrayList<T> cloneFrom(ArrayList<T> arrayList)
	{
		return(new ArrayList<T>(arrayList));
	}

	/**
	 * Formats a time stamp. Format 8 is fit for a file name (20261217154800); any other format
	 * gives the readable form 2026-12-17 15:48:00.
	 */
	public static String formatDateTime(long lTime, int nFormat)
	{
		String strPattern=nFormat==8?"yyyyMMddHHmmss":"yyyy-MM-dd HH:mm:ss";
		return(new SimpleDateFormat(strPattern, Locale.US).format(new Date(lTime)));
	}

	/**
	 * Returns the index of the first camera facing back (true) or front (false), or -1 when there
	 * is none.
	 */
	public static int getCameraIndex(boolean bDirectionBack)
	{
		int nFacing=bDirectionBack?Camera.CameraInfo.CAMERA_FACING_BACK:Camera.CameraInfo.CAMERA_FACING_FRONT;
		Camera.CameraInfo cameraInfo=new Camera.CameraInfo();
		for(int i=0;i<Camera.getNumberOfCameras();i++)
		{
			Camera.getCameraInfo(i, cameraInfo);
			if(cameraInfo.facing==nFacing)
				return(i);
		}
		return(-1);
	}

	/**
	 * The picture sizes, or the video sizes, of an open camera. A camera without separate video
	 * sizes records at its preview sizes.
	 */
	public static List<Camera.Size> getCameraSupportedSizes(Camera camera, boolean bVideo)
	{
		Camera.Parameters parameters=camera.getParameters();
		if(!bVideo)
			return(parameters.getSupportedPictureSizes());
		List<Camera.Size> sizes=parameters.getSupportedVideoSizes();
		return(sizes!=null?sizes:parameters.getSupportedPreviewSizes());
	}

	/**
	 * Formats a byte count, e.g. 512 B, 1.5 KB, 3.2 GB.
	 */
	public static String bytesToString(long lBytes)
	{
		String[] strarrayUnits={"B", "KB", "MB", "GB", "TB"};
		double dValue=lBytes;
		int nUnit=0;
		while(dValue>=1024 && nUnit<strarrayUnits.length-1)
		{
			dValue/=1024;
			nUnit++;
		}
		return(nUnit==0?lBytes+" B":String.format(Locale.US, "%.1f %s", dValue, strarrayUnits[nUnit]));
	}
}
