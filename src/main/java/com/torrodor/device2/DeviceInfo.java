/*
 * Collects build, graphics, camera and CPU details of the running device and writes them as plain
 * text to device.txt in a TorroDor folder under the storage directory. collectDeviceInfo first
 * builds a summary and replaces the file with it through overwriteDeviceFile, then appends camera
 * and /proc/cpuinfo text through writeDeviceFile. Appending works by reading the whole file back
 * with readFile and rewriting it with the new text at the end, so it relies on the folder and file
 * having been created by the earlier overwrite. File and read failures are logged or printed,
 * never thrown to the caller.
 */
package com.torrodor.device2;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.torrodor.camera.CameraHelper;
import com.torrodor.device3.StoragePaths;
import com.torrodor.lib.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.NumberFormat;

public class DeviceInfo 
{
	/**
	 * Build properties of this device
	 */
	public static final String BOARD = Build.BOARD;//The name of the underlying board, like "goldfish".
	public static final String BRAND = Build.BRAND;//The consumer-visible brand with which the product/hardware will be associated, if any.
	public static final String CPU_ABI = Build.CPU_ABI;//The name of the instruction set (CPU type + ABI convention) of native code.
	public static final String DEVICE = Build.DEVICE;//The name of the industrial design.
	public static final String DISPLAY = Build.DISPLAY;//A build ID string meant for displaying to the user
	public static final String FINGERPRINT = Build.FINGERPRINT;//A string that uniquely identifies this build.// Do not attempt to parse this value.
	public static final String HOST = Build.HOST;//The host which was used build the software.
	public static final String ID = Build.ID;//Either a changelist number, or a label like "M4-rc20".
	public static final String MANUFACTURER = Build.MANUFACTURER;//The manufacturer of the product/hardware.
	public static final String MODEL = Build.MODEL;//The end-user-visible name for the end product.
	public static final String PRODUCT = Build.PRODUCT;//The name of the overall product.
	public static final String TAGS = Build.TAGS;//Comma-separated tags describing the build, like "unsigned,debug".
	public static final String TYPE = Build.TYPE;//The type of build, like "user" or "eng".
	public static final String USER = Build.USER;//The user (non-Google) who built the software.
	public static final String ANDROID_VERSION = Build.VERSION.RELEASE;//The user-visible version string.
	
	private static final File STORAGE_DIRECTORY = StoragePaths.externalStorageDir();

    /**
     * The format puts a slash before the directory's path and appends the folder name, so a
     * directory of "/storage/emulated/0" gives "//storage/emulated/0/TorroDor".
     */
    private static final String DEFAULT_APP_DIRECTORY_PATH = String.format("/%s/%s",STORAGE_DIRECTORY,"TorroDor");
    
    private final static String DEVICE_FILE_PATH = DEFAULT_APP_DIRECTORY_PATH+File.separator+ "device.txt";

	/**
	 * Returns the whole of /proc/cpuinfo with every line ending in "\n", or an empty string when
	 * the file is absent; if reading fails partway, the lines read before the failure are still
	 * returned.
	 */
	private static String readCpuInfo()
	{
	 	StringBuffer sb=new StringBuffer();  
        if (new File("/proc/cpuinfo").exists())  
        {  
        	try
        	{  
	            BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));  
	            String aLine;  
	            while ((aLine = br.readLine()) != null)   
	            {  
	                sb.append(aLine + "\n");  
	            }  
	            br.close();
        	}catch(IOException e){  
        		e.printStackTrace();  
        	}  
        }  
        return sb.toString(); 
	}
	
	/**
	 * Uses the default-locale format with no minimum fraction digits, so 13.0f gives "13" and
	 * 1234.5f gives "1,234.5" in an English locale.
	 */
	public static String formatNumber(float value)
	{
		NumberFormat format= NumberFormat.getInstance();
		format.setMaximumFractionDigits(2);
		return format.format(value);
	} 
	
	/**
	 * Reads the file as UTF-8 and joins its lines with "\n"; any failure is logged and whatever
	 * was read so far is returned, so a file that does not exist yields an empty string.
	 */
	private static String readFile(File targetFile)
	{
    	StringBuilder builder = new StringBuilder();
    	
        BufferedReader reader=null;  
        try
        {
        	reader = new BufferedReader(new InputStreamReader(new FileInputStream(targetFile),"utf-8"));  
            String aLine;  
            while((aLine = reader.readLine()) != null)   
            {  
            	builder.append(aLine + "\n");
            }  
        }catch(Exception e){ 
        	Log.e("TorroDor", "File read failed: " + e.toString()); 
        }finally{  
        	// Closing is wrapped separately so an exception here is logged instead of discarding
        	// the text already collected.
        	try 
        	{  
                reader.close();  
            }catch (Exception e) {  
            	Log.e("TorroDor", "File read failed: " + e.toString());
            }  
        }
        
        return builder.toString();  
	}

	public static void collectDeviceInfo(Activity activity)
	{   
		
		try 
		{
			logMessage("\u54c1\u724c\u540d\u7a31(brand):"+BRAND);
			logMessage("\u578b\u865f(model):"+MODEL);
			logMessage("\u88fd\u9020\u5546(manufacturer):"+MANUFACTURER);
			
			ActivityManager activityManager=(ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
			
			// reqGlEsVersion keeps the major version in the upper 16 bits and the minor in the
			// lower 16, so OpenGL ES 3.2 is 0x30002 and is logged in hex as "30002".
			ConfigurationInfo info=activityManager.getDeviceConfigurationInfo();
			logMessage("open gl es :"+info.reqGlEsVersion);
			
			String hexGLESStr = Integer.toHexString(info.reqGlEsVersion);
			logMessage("open gl es hexstr:"+hexGLESStr);
			
			StringBuilder stringBuilder=new StringBuilder();
			stringBuilder.append("Brand:")
					.append(DeviceInfo.BRAND)
					.append("\n");
			stringBuilder.append("Model:")
					.append(DeviceInfo.MODEL)
					.append("\n");
			stringBuilder.append("Manufacturer:")
					.append(DeviceInfo.MANUFACTURER)
					.append("\n");
			stringBuilder.append("OpenGL ES :")
					.append(hexGLESStr)
					.append("\n");
			stringBuilder.append("Android Version :")
					.append(DeviceInfo.ANDROID_VERSION)
					.append("\n");
			stringBuilder.append("CPU ABI :")
					.append(DeviceInfo.CPU_ABI)
					.append("\n");
			// The asset text already ends in "\n", but the package-version fallback does not, so
			// the next appended text may continue on the same line.
			stringBuilder.append("Library Version :")
					.append(readLibraryVersion(activity));
			// The summary replaces any earlier file first, so the appends below build on this
			// run's output only.
			overwriteDeviceFile(stringBuilder.toString());


			// Camera megapixels are written only on API 18 and later.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				writeDeviceFile("Front Camera :"+formatNumber(CameraHelper.getFrontCameraMegapixels())+" (Megapixel)");
				writeDeviceFile("Back Camera :"+formatNumber(CameraHelper.getBackCameraMegapixels())+" (Megapixel)");
			}
		} catch (RuntimeException e){
			e.printStackTrace();
		}

		writeDeviceFile(readCpuInfo());

	}
	
	/**
	 * Appends content with no separator added, so callers must supply their own line breaks.
	 */
	public static void writeDeviceFile(String content)
    {  
		try 
		{
			File targetFile=new File(DEVICE_FILE_PATH);
			
			String previousContent=readFile(targetFile);
			
			// Opening the stream without the append flag truncates the file, which is why the old
			// content is read into memory first and written back ahead of the new text.
			try (FileOutputStream fileOutputStream=new FileOutputStream(targetFile);
					OutputStreamWriter outputStreamWriter=new OutputStreamWriter(fileOutputStream))
			{
				outputStreamWriter.append(previousContent+content);
			}
	        
		} catch (Exception e) {
			Log.e("TorroDor", "File write failed: " + e.toString());
		} 
		 
    }  

	/**
	 * Returns the asset file's lines joined with "\n" and with every occurrence of "library"
	 * removed. If the asset cannot be opened, it falls back to the app's versionName, and to "0"
	 * when the package lookup fails.
	 */
	public static String readLibraryVersion(Activity activity)
	{
		AssetManager assetManager=activity.getAssets();

		StringBuffer sb = null;

		try {
			InputStream input = assetManager.open("GW_Ver.txt");

			BufferedReader br = new BufferedReader(new InputStreamReader(input));
			String line;

			// The buffer is created only after the asset opened, so a null buffer is what selects
			// the package-version fallback below.
			sb=new StringBuffer();

			while ((line = br.readLine()) != null)
			{
				sb.append(line + "\n");
			}
			br.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		String version = null;
		if(sb!=null)
		{
			version = sb.toString().replace("library","");
		}else {
			try {
				version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				version="0";
			}
		}
		return version;
	}

	private static void overwriteDeviceFile(String content)
	{
		StringBuilder stringBuilder=null;
    	try 
    	{
    		File targetFile=new File(DEVICE_FILE_PATH);
			// An existing file is deleted and recreated by the stream below; otherwise the parent
			// folders are created so the stream can open the path.
			if(targetFile.exists())
			{
				targetFile.delete();
			}else
			{
				targetFile.getParentFile().mkdirs();
				targetFile.createNewFile();
			}

			try (FileOutputStream fileOutputStream=new FileOutputStream(targetFile);
					OutputStreamWriter outputStreamWriter=new OutputStreamWriter(fileOutputStream))
			{
				outputStreamWriter.append(content);
			}
		} catch (IOException e) {
			stringBuilder=new StringBuilder();
			stringBuilder.append("File write failed: ")
					.append(e.toString());
			Log.e("TorroDor", stringBuilder.toString());
		}catch (Exception e){
			stringBuilder=new StringBuilder();
			stringBuilder.append("File write failed: ")
					.append(e.toString());
			Log.e("TorroDor", stringBuilder.toString());
		}
         
	}
	
	private static void logMessage(String message)
	{
		Logger.logDebug(message);
	}

}
