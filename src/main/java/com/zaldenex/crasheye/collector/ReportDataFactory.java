/*
 * Builds the ReportData for a crash. The constructor fills app, device and network fields from the
 * CrasheyeCore singleton and Android services. The instance also keeps an in-memory key/value map
 * and a breadcrumb list. InitCrashDataInfo merges both with the ExtraData.txt and
 * BreadcrumbData.txt files, deleting each file once it has been read to the end, and adds crash
 * time, dump type and an error-level logcat dump. The getCrashDataInfo overloads put a "crash"
 * entry of name=value lines. All of these methods write into the one map that getReportData
 * returns.
 */
package com.zaldenex.crasheye.collector;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import com.zaldenex.Crasheye;
import com.zaldenex.CrasheyeCore;
import com.zaldenex.ReportField;
import com.zaldenex.crasheye.log.Logger;
import com.zaldenex.crasheye.util.PackageManagerWrapper;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ReportDataFactory {

	 /**
	  * Returned as-is by getReportData, so later puts here are visible to anyone already holding
	  * it.
	  */
	 private final ReportData reportData = new ReportData();
	 /**
	  * Merged with lines read from ExtraData.txt when InitCrashDataInfo runs; entries read from
	  * the file replace in-memory values under the same key.
	  */
	 private final Map<String, String> extraDatas = new HashMap<String, String>();
	 private final List<String> breadcrumbList = new ArrayList<String>();
	 
	public ReportDataFactory(){
		InitInfo();
	}

    /**
     * put returns the value previously held under an equal key, or null if there was none.
     */
    public String putExtraData(String key, String value) {
    	for (Map.Entry<String, String> entry : extraDatas.entrySet())
    	{
    	    if(entry.getKey() == key) {
    	    	removeExtraData(entry.getKey());
    	    	break;
    	    }
    	}
    	return extraDatas.put(key, value);
    }

    public String removeExtraData(String key) {
        return extraDatas.remove(key);
    }

    public void cleanExtraData(){
        extraDatas.clear();
    }

    public String getExtraData(String key) {
        return extraDatas.get(key);
    }
    
    /**
     * Null or empty names are ignored. Each entry is stored as "name=millis", using the current
     * wall-clock time in milliseconds.
     */
    public void leaveBreadcrumb(String breadcrumb){
		if(breadcrumb == null || breadcrumb.length() <= 0)
			return ;
		if(breadcrumbList == null)
			return ;
    	// Caps the in-memory list at 10 by dropping the oldest entry before the new one is added.
    	if (breadcrumbList.size() >= 10)
    		breadcrumbList.remove(0);
    	
    	long timeStamp = Calendar.getInstance().getTimeInMillis();
    	String breadcrumbValue = breadcrumb + "=" + timeStamp;
    	
		breadcrumbList.add(breadcrumbValue);
		
	}
    
    /**
     * Runs every step inside one try block: if any step throws, for example a null PackageInfo on
     * the pi.versionName read, every field after it stays absent from reportData and the error is
     * only logged.
     */
    public void InitInfo() {
	    	try{
	    		reportData.put(ReportField.appstarttime, String.valueOf(CrasheyeCore.getInstance().getAppStartTime()));
	        	reportData.put(ReportField.channel, String.valueOf(CrasheyeCore.getInstance().getChannelID()));
	        	//App信息
	        	PackageInfo pi = getPackageInfo();
	        	// A null versionName is stored as the text "not set" so the field is never null.
	        	reportData.put(ReportField.appversionname, (pi.versionName != null) ? pi.versionName : "not set");
	        	reportData.put(ReportField.appversioncode,String.valueOf(pi.versionCode));
	        	reportData.put(ReportField.packagename, CrasheyeCore.getInstance().getContext().getPackageName());
	        	reportData.put(ReportField.appname, pi.applicationInfo.loadLabel(CrasheyeCore.getInstance().getContext().getPackageManager()).toString());
	        	reportData.put(ReportField.netstatus, getNetStatus(CrasheyeCore.getInstance().getContext()));
	        	reportData.put(ReportField.connection, String.valueOf(isNetworkConnected(CrasheyeCore.getInstance().getContext())));
	        	//设备信息
	        	reportData.put(ReportField.device, Build.MODEL);
	        	reportData.put(ReportField.devicename, Build.BRAND);
	        	reportData.put(ReportField.osversion, Build.VERSION.RELEASE);
	        	reportData.put(ReportField.rooted, String.valueOf(isRooted()));
	        	// ANDROID_ID can be null; String.valueOf then stores the four-character text
	        	// "null".
	        	String androidId = Settings.Secure.getString(CrasheyeCore.getInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	        	reportData.put(ReportField.uuid, String.valueOf(androidId));
	        	String outSize =getScreenSize();
	        	reportData.put(ReportField.screensize, outSize);
	        	// useridentifier and handled start empty, and sessionid is fixed at "1".
	        	reportData.put(ReportField.useridentifier, "");
	        	reportData.put(ReportField.platform, "android");
	        	reportData.put(ReportField.locale, Locale.getDefault().getLanguage());
	        	reportData.put(ReportField.handled, "");
	        	reportData.put(ReportField.sdkversion, CrasheyeCore.getInstance().versionForSDK());
	        	reportData.put(ReportField.sessionid, "1");
	        	
	    	}
	        catch(Exception ex){
	        	Logger.logError(Crasheye.LOG_TAG,"Init info Error:", ex);
	        }
	        
	}

	/**
	 * Reading the breadcrumb and extra-data files deletes them, so a second call no longer finds
	 * them; entries already merged into breadcrumbList and extraDatas stay in memory.
	 */
	public void InitCrashDataInfo() {
	    	reportData.put(ReportField.crashtime, String.valueOf(Calendar.getInstance().getTimeInMillis()));
	        reportData.put(ReportField.operator, createBreadCrumbList());
	        reportData.put(ReportField.extradata, createExtraDataString());
	        reportData.put(ReportField.dumptype, CrasheyeCore.getInstance().getDumpType());
	        reportData.put(ReportField.log, getLogcatInfo());
		}

	/**
	 * Stores "stack=<trace>\nfile=<dump>\n" under ReportField.crash. The dump is the Base64
	 * content of the configured crash dump file, or empty when that file does not exist.
	 */
	public void getCrashDataInfo(final Throwable th) {
			StringBuilder crash = new StringBuilder();
			
			// replaceAll turns each line break into a literal backslash followed by n, so a trace
			// "a\nb" becomes the single line a\nb and the value keeps its name=value line shape.
			crash.append(ReportField.stack).append("=").append(getStackTrace(th).replaceAll("\n", "\\\\n")).append("\n");
	    	
			// StreamDmpFile deletes the dump file after reading it.
			String streamDmpString = StreamDmpFile(CrasheyeCore.getInstance().getConfig().crashDumpFile());
			
			if(streamDmpString.equals(""))
			{
				crash.append(ReportField.file).append("=").append("").append("\n");
			}
			else
			{
				crash.append(ReportField.file).append("=").append(streamDmpString).append("\n");
			}
			// Replaces any crash entry written by an earlier call of either overload.
			reportData.put(ReportField.crash, crash.toString());
		}

	/**
	 * Same layout with "error=" and "stack=" lines and no file line. Neither argument may be null,
	 * because replaceAll is called on both.
	 */
	public void getCrashDataInfo(final String error,final String stacktrace) {
			StringBuilder crash = new StringBuilder();
			
			crash.append(ReportField.error).append("=").append(error.replaceAll("\n", "\\\\n")).append("\n");
			crash.append(ReportField.stack).append("=").append(stacktrace.replaceAll("\n", "\\\\n")).append("\n");
			
			reportData.put(ReportField.crash, crash.toString());
		}

	public ReportData getReportData(){
	        return reportData;
	}
	
    /**
     * Prints th and then each cause in turn into one buffer and returns the text; a null th gives
     * an empty string.
     */
    private String getStackTrace(Throwable th) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        Throwable cause = th;
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        final String stacktraceAsString = result.toString();
        printWriter.close();
        return stacktraceAsString;
    }
	private PackageInfo getPackageInfo() {

        PackageManagerWrapper pm = new PackageManagerWrapper(CrasheyeCore.getInstance().getContext());
        PackageInfo pi = pm.getPackageInfo();

        return pi;
    }
	/**
	 * Returns "width * height" in pixels from the default display, for example "1080 * 1920", or
	 * null if any step throws.
	 */
	@SuppressWarnings("deprecation")
	private String getScreenSize()
	{
		//Get screen size
		String strOutSize = null;

		try{
			WindowManager wm = (WindowManager)CrasheyeCore.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			strOutSize = String.format("%d * %d", display.getWidth(), display.getHeight());

		}
		catch(Exception ex){
		}
		
		return strOutSize;
	
	}
	
	/**
	 * Returns true when either /system/bin/su or /system/xbin/su exists, and false otherwise or on
	 * any exception.
	 */
	private static boolean isRooted(){
		boolean bResult = false;
		try{
			File file1 = new File("/system/bin/su");
            File file2 = new File("/system/xbin/su");
            
            if (!file1.exists() && !file2.exists())
                bResult = false;
            else
            	bResult = true;
		}
		catch(Exception ex){
		}
		
		return bResult;
	}

	/**
	 * Returns false both when there is no active network and when the lookup throws.
	 */
	private static boolean isNetworkConnected(Context mContext) {
        boolean connecteStatus = false;
        try {
            NetworkInfo ni = getNetworkInfo(mContext);
            connecteStatus = (ni != null && ni.isConnected());
        } catch (Exception e) {
        }
        return connecteStatus;
    }

    /**
     * Returns the active NetworkInfo, or null when the service call throws or no network is
     * active.
     */
    private static NetworkInfo getNetworkInfo(Context mContext) {
        NetworkInfo networkInfo = null;
        try {
            ConnectivityManager conMan = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            networkInfo = conMan.getActiveNetworkInfo();
        } catch (Exception e) {
        }
        return networkInfo;
    }

    /**
     * Returns "NoNetwork", "wifi", "3g", "2g" or "wap". Connected types other than WIFI and
     * MOBILE, and any exception, leave the default "NoNetwork".
     */
    private static String getNetStatus(Context mContext) {
    	String netStatus = "NoNetwork";
        
    	try {
            NetworkInfo ni = getNetworkInfo(mContext);
            if (ni != null && isNetworkConnected(CrasheyeCore.getInstance().getContext()))
            {
            	String type = ni.getTypeName();
                if (type.equalsIgnoreCase("WIFI"))
                {
                	netStatus = "wifi";
                }
                else if (type.equalsIgnoreCase("MOBILE"))
                {
                	// On mobile data, a non-empty default proxy host gives "wap"; without one, the
                	// radio type chooses "3g" or "2g".
                	String proxyHost = Proxy.getDefaultHost();
                	if (TextUtils.isEmpty(proxyHost))
                		if (isFastMobileNetwork(mContext)) // 3G
                			netStatus = "3g";
                		else
                			netStatus = "2g";
                	else
                	{
                		netStatus = "wap";
                	}
                }
            }
        } catch (Exception e) {
        }
    	
        return netStatus;
    }
    
    /**
     * Maps the telephony radio type to fast (true) or slow (false); for example NETWORK_TYPE_LTE
     * gives true and NETWORK_TYPE_EDGE gives false.
     */
    private static boolean isFastMobileNetwork(Context context) {
    	boolean isFast = false;
    	
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Unlisted values, including NETWORK_TYPE_UNKNOWN, fall through to break and leave isFast
        // false.
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            	isFast = false;
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
            	isFast = false;
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
            	isFast = false;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            	isFast = true;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            	isFast = true;
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            	isFast = false;
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            	isFast = true;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
            	isFast = true;
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            	isFast = true;
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            	isFast = true;
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
           		isFast = true;
               break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
   			 isFast = true;
   			 break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
           	isFast = true;
               break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
           	isFast = false;
               break;
            case TelephonyManager.NETWORK_TYPE_LTE:
            	isFast = true;
                break;
                // Unknown
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            
            break;
            default:
           
            break;
        }
        
        return isFast;
    }
 
    
    /**
     * Reads ExtraData.txt from app-private storage into extraDatas, then renders every entry as a
     * "key = value" line. A missing file is skipped silently, and other read errors are logged,
     * but in both cases the in-memory entries are still rendered.
     */
    private String createExtraDataString(){
        FileInputStream openIn;
        try {
            openIn = CrasheyeCore.getInstance().getContext().openFileInput("ExtraData.txt");
            InputStreamReader inputStreamReader = new InputStreamReader(openIn);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            
            //Read file info
            while (true) {
                String readString = reader.readLine();
                // The reader is closed and the file deleted only after the last line has been
                // read.
                if (readString == null){
                	inputStreamReader.close();
                	CrasheyeCore.getInstance().getContext().deleteFile("ExtraData.txt");
                    break;
                }
                
                // Element 0 of the split becomes the key and element 1 the value, so "level=3"
                // stores key "level" with value "3".
                String[] splitedString = readString.split("=");
                extraDatas.put(splitedString[0], splitedString[1]);
                 
            }
        }
        catch (FileNotFoundException e) {
        	
        }
        catch(IOException ex) {
        	Logger.logError(Crasheye.LOG_TAG,"Read ExtraData Info Error:", ex);
        } 
        
        StringBuilder customInfo = new StringBuilder();
        
        // HashMap iteration order is unspecified, so the line order may differ from insertion
        // order.
        for (String currentKey : extraDatas.keySet()) {
        	String currentVal = extraDatas.get(currentKey);
        	
            customInfo.append(currentKey).append(" = ");
            
            // Null values are appended as the text "null"; other values get their line breaks
            // escaped like the crash fields.
            if(currentVal != null)
              currentVal = currentVal.replaceAll("\n", "\\\\n");
            
            customInfo.append(currentVal).append("\n");
        }
        
        return customInfo.toString();
    }
    
    /**
     * Appends the lines of BreadcrumbData.txt after the in-memory breadcrumbs, without the
     * 10-entry cap, deletes the file once fully read, and joins all entries with "\n".
     */
    private String createBreadCrumbList(){
    	FileInputStream openIn;
        try {
            openIn = CrasheyeCore.getInstance().getContext().openFileInput("BreadcrumbData.txt");
            InputStreamReader inputStreamReader = new InputStreamReader(openIn);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            
           //Read file info
            while (true) {
                String readString = reader.readLine();
                if (readString == null) {
                    inputStreamReader.close();
                    CrasheyeCore.getInstance().getContext().deleteFile("BreadcrumbData.txt");
                    break;
                }
                
                breadcrumbList.add(readString);
	             
	        }
        }
        catch (FileNotFoundException e) {
        	
        }
        catch(IOException ex) {
        	Logger.logError(Crasheye.LOG_TAG,"Read BreadCrumb Info Error:", ex);
        } 
        
        StringBuilder breadCrumbInfo = new StringBuilder();
        
        for (String breadcrumb : breadcrumbList) {
        	if(breadcrumb != null)
        		breadcrumb = breadcrumb.replaceAll("\n", "\\\\n");
        
        	breadCrumbInfo.append(breadcrumb).append("\n");
        
        }
        
        return breadCrumbInfo.toString();
    }
    
    /**
     * Returns the whole file Base64-encoded and deletes it afterwards. It returns "" when the file
     * is missing or reading fails; a failed delete is only logged.
     */
    public static String StreamDmpFile(String filePath)
    {
    	File f = new File(filePath);
   	
    	if(!f.exists()){
            Logger.logError(Crasheye.LOG_TAG,"File Not Exists!");
            return "";
        }
    	
    	String strDMPInfo = "";
    	 
        try {
            FileInputStream in = new FileInputStream(f);
            DataInputStream dis = new DataInputStream(in);
            String data;
            try {
            	// The buffer size comes from available(), the byte count the stream reports it can
            	// read without blocking, and the file is read with one read call.
            	byte[] itemBuf = new byte[in.available()];
                //读入流,保存在byte数组
            	dis.read(itemBuf);
            	dis.close();
                
            	// NO_WRAP keeps the Base64 output on one line, so it fits the single "file=" line.
            	data=  Base64.encodeToString(itemBuf, Base64.NO_WRAP);
            	
            	if(!f.delete()){
    	            Logger.logError(Crasheye.LOG_TAG,"Could not delete report : " + f.getName());
            	}
            	
            	strDMPInfo = data;

			} catch (IOException ex) {
				ex.printStackTrace();
				Logger.logError(Crasheye.LOG_TAG,"Byte encode to string error");
			}
           
        } catch (FileNotFoundException e) {
			e.printStackTrace();
		}
        
        return strDMPInfo;
    }
    
    /**
     * Runs "logcat -d -v time *:E", which dumps buffered entries of error priority and above with
     * timestamps and then exits. It returns the collected lines, or whatever was collected before
     * an exception.
     */
    private static String getLogcatInfo()
    {
    	String strLogcatInfo = "";
    	BufferedReader reader = null;
    	String line;
    	
    	try {
    		
    		ArrayList<String> comandLine = new ArrayList<String>();
			comandLine.add("logcat");
			comandLine.add("-d");
			comandLine.add("-v");
			comandLine.add("time");
			comandLine.add("*:E");
			
			//Clear log info
			ArrayList<String> clearLog = new ArrayList<String>();
			clearLog.add("logcat");
			clearLog.add("-c");
	
	    	
	    	Process pro = Runtime.getRuntime().exec(comandLine.toArray(new String[comandLine.size()]));
	    	
    		reader = new BufferedReader(new InputStreamReader(pro.getInputStream()));
    		// Each line read also starts "logcat -c", which clears the device log buffer.
    		while (true) {
                line = reader.readLine();
                if (line == null) {
                	reader.close();
                	break;
                }

                //Clear log info
                Runtime.getRuntime().exec(clearLog.toArray(new String[clearLog.size()]));
                
                // Each line is stored with a trailing "\n", so an empty dump yields "".
                strLogcatInfo += line + "\n";
            }
    		
    	
		} catch (Exception ex) {
			Logger.logError(Crasheye.LOG_TAG,"Get process logcat info err:" + ex.getMessage());
		}
    	
    	return strLogcatInfo;
    }
}
