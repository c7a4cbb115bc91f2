/*
 * The Unity host activity: on creation it keeps the screen on, stores itself as the static
 * instance used by the static dialogs and the toast handler, and either initializes the pay SDK
 * or, offline, shows a blocking dialog that exits. It also runs in-app APK updates: UpdateAPK
 * stores the URL, and initDownManager cancels this app's earlier downloads, clears the download
 * directory, enqueues the new file and registers a completion receiver plus a progress observer.
 * The observer feeds getDownPercent, and the receiver installs the finished APK after checking its
 * package name and signatures. Lifecycle callbacks are forwarded to analytics and the pay SDK, and
 * the public methods serve as entry points for Unity.
 */
package com.calmedor.mj;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;
import com.calmedor.mj.utils.Utils;
import com.calmedor.xmthirdpay.ThirdPay;
import com.calmedor.xmthirdpay.ThirdPayConfig;
import com.calmedor.xmthirdpay.ThridPayToast;

import java.io.File;
import java.util.Arrays;

import org.acra.ACRA;
import org.acra.sender.HttpSender;

@SuppressLint("NewApi")
public class MJActivity extends UnityPlayerNativeActivity {

	public static boolean isLoginXimi = false;
	// 更新APK的代码
	private long lastDownloadId = 0;
	/**
	 * Created together with downloadObserver in initDownManager; a non-null receiver means both
	 * are registered, so the next update unregisters the pair before making new ones.
	 */
	DownloadCompleteReceiver receiver;
	/**
	 * Set by initDownManager on the first update and null before it; the observer and receiver use
	 * it without a check because they exist only after it is set.
	 */
	DownloadManager manager;
	/**
	 * Codes for handler messages; only MSG_SHOW_TOAST is acted on, and any other what, including
	 * MSG_ON_AUTH_RETURN, falls to default and is dropped.
	 */
	public static final int MSG_SHOW_TOAST = 1;
	public static final int MSG_ON_AUTH_RETURN = 2;
	/**
	 * Static so getDownPercent reads the latest progress written by the observer from any
	 * instance; volatile, as the observer writes them on a binder thread.
	 */
	public static volatile long filesize;
	public static volatile long bytesDL;

	private DownloadChangeObserver downloadObserver;
	/**
	 * Observed with descendants included, so a change to any download row reaches onChange, which
	 * then narrows its query to lastDownloadId.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://downloads/my_downloads");

    /**
     * Set in onCreate; the static dialogs, the toast handler and getInstance all rely on it, so
     * they need onCreate to have run first.
     */
    private static MJActivity instince;

    /**
     * Written by UpdateAPK just before initDownManager builds the download request from it.
     */
    public static String apkUrl = "";

    /**
     * The no-argument Handler binds to the looper of the thread that first initializes this class;
     * senders pass what=MSG_SHOW_TOAST with the text as obj.
     */
    @SuppressLint("HandlerLeak")
    public static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_TOAST:
                    // obj must be a String, or this cast throws.
                    String errorStr = (String) msg.obj;
                    Log.d(ThridPayToast.LOG_TAG, "handle message. obj=" + msg.obj);
                    Toast.makeText(instince, errorStr, Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.d("OverrideActivity", "MJActivity onCreate called!");
        // Stored before the network check, so the dialogs and the toast handler have a context
        // from here on.
        instince = this;
		//初始化友盟的更新，并从客户端获取设定列表
		MobclickAgent.updateOnlineConfig(this);
        // Checked once, at creation: online, the pay SDK is initialized; offline, it never is, and
        // a non-cancelable dialog leaves exiting as the only choice.
        if(isNetworkConnected(this)){
            ThirdPay.activityInit();
        }else{
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle("网络连接错误")
                    .setMessage("无法连接到网络，请检查网络后重试！")
                    .setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The home screen is launched before the process is killed, so the
                            // task is no longer in front when the game ends.
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_HOME);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }).show();
        }

	}

    /**
     * Returns null until the first onCreate; UmengCount passes this to its analytics calls.
     */
    public static MJActivity getInstance(){
        return instince;
    }

	/**
	 * Order matters: manager must be assigned before cancelAllXimiDownloads, which does nothing
	 * while it is null, and clearing the directory comes before the new file is enqueued into it,
	 * so only the new file remains there.
	 */
	private void initDownManager() {
		Log.d("hejiang", "+++++++++++++++++DownNewApk+++++++++++++++");
		manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		cancelAllXimiDownloads();
		File downdir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if(downdir != null){
			deleteDir(downdir);	 		
		}
		Log.d("hejiang", "cancel previous download task.");
		if (manager == null) {
			Log.d("hejiang", "manager");
		}
		// 先注销上一次更新留下的receiver和observer
		if (receiver != null) {
			unregisterReceiver(receiver);
			getContentResolver().unregisterContentObserver(downloadObserver);
		}
		receiver = new DownloadCompleteReceiver();

		if (receiver == null) {
			Log.d("hejiang", "receiver");
		}
		// DownloadManager.Request accepts only http and https URIs and throws
		// IllegalArgumentException otherwise; UpdateAPK catches that, and the update simply does
		// not start.
		DownloadManager.Request down = new DownloadManager.Request(
				Uri.parse(apkUrl));
		if (down == null) {
			Log.d("hejiang", "down");
		}
		down.setVisibleInDownloadsUi(true);
		// Saved as newMJGame.apk in the app's own external downloads directory, the one deleteDir
		// has just cleared.
		down.setDestinationInExternalFilesDir(MJActivity.this,
				Environment.DIRECTORY_DOWNLOADS, "newMJGame.apk");
		// The observer queries this id and the receiver compares broadcasts against it; a later
		// update overwrites it.
		lastDownloadId = manager.enqueue(down);
		IntentFilter filter = new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		if (filter == null) {
			Log.d("hejiang", "filter");
		}
		// Registered once for this update and kept while the activity is paused or stopped, so a
		// download that completes while the player is away is still installed; the next update or
		// onDestroy unregisters it.
		registerReceiver(receiver, filter);
		// With a null handler, onChange runs on a binder thread rather than the main thread.
		downloadObserver = new DownloadChangeObserver(null);
		if (downloadObserver == null) {
			Log.d("hejiang", "downloadObserver");
		}
		getContentResolver().registerContentObserver(CONTENT_URI, true,
				downloadObserver);
		Log.d("hejiang", "InitDownManager over");
	}

	// 取消本应用之前的下载任务
	void cancelAllXimiDownloads() {
		// The status constants are bit flags, so OR-ing them makes one query match failed, running
		// and pending downloads; paused and successful ones are not cancelled.
		DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
		myDownloadQuery.setFilterByStatus(DownloadManager.STATUS_FAILED
				| DownloadManager.STATUS_RUNNING
				| DownloadManager.STATUS_PENDING);

		if (manager != null) {
			Cursor myDownload = manager.query(myDownloadQuery);

			if (myDownload == null) {
				Log.d("hejiang", "query downloads null");
			} else {
				int idindex = myDownload
						.getColumnIndex(DownloadManager.COLUMN_ID);
				int fileNameIdx = myDownload
						.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);

				Log.d("hejiang", "id:" + idindex + " filenameidx: "
						+ fileNameIdx);
				while (myDownload.moveToNext()) {
					String packageName = getPackageName();
					Log.d("hejiang", packageName);
					String fileName = myDownload.getString(fileNameIdx);
					// A download not yet given a local file has a null URI, so it is skipped and
					// not cancelled.
					if (fileName == null) {
						Log.d("hejiang",
								"file name is null for:" + fileNameIdx);
						continue;
					}
					// A file saved under getExternalFilesDir has the package name in its path, as
					// in .../Android/data/<package>/files/..., so this check limits removal to
					// this app's downloads.
					if (fileName.contains(packageName)) {
						long id = myDownload.getLong(idindex);
						Log.d("hejiang", fileName + "--" + packageName + "id:"
								+ id);
						manager.remove(id);
					}
				}
				myDownload.close();
			}
		}
	}

	class DownloadChangeObserver extends ContentObserver {

		/**
		 * Creates a content observer.
		 * 
		 * @param handler
		 *            The handler to run {@link #onChange} on, or null if none.
		 */
		public DownloadChangeObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// manager is set here, since the observer is registered only after initDownManager
			// assigns it.
			Log.d("hejiang", "xxx On Receive APK!" + lastDownloadId);
			DownloadManager.Query myDownloadQuery = new DownloadManager.Query();
			myDownloadQuery.setFilterById(lastDownloadId);
			Cursor myDownload = manager.query(myDownloadQuery);
			// If the row is gone, e.g. because it was removed, nothing is read, and filesize and
			// bytesDL keep their previous values.
			if (myDownload.moveToFirst()) {
				int fileSizeIdx = myDownload
						.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
				int bytesDLIdx = myDownload
						.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
				int fileUriIdx = myDownload
						.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
				String fileUri = myDownload.getString(fileUriIdx);
				Log.d("hejiang", fileUri);
				Log.d("hejiang", "xxx get indexs!" + fileSizeIdx + " "
						+ bytesDLIdx);

				// DownloadManager reports the total size as -1 until the server has given it.
				filesize = myDownload.getLong(fileSizeIdx);
				bytesDL = myDownload.getLong(bytesDLIdx);
				Log.d("hejiang", "xxx Progresss!" + filesize + " " + bytesDL);
			}
			myDownload.close();
		}
	}

	/**
	 * Progress from the latest onChange as a fraction computed in double: 3000000 of 6000000 bytes
	 * gives 0.5; with filesize 0 the result stays 0, and any value above 1 is clamped to 1.
	 */
	public float getDownPercent() {
		float p = 0;
		if (filesize != 0)
			p = (float) ((double) bytesDL / filesize);
		if (p > 1)
			p = 1;
		return p;
	}

	/**
	 * Deletes only the plain files directly inside dir; subdirectories and dir itself are kept,
	 * and the result is always true whatever the deletes return.
	 */
	private static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				Log.d("hejiang", "delete " + children[i]);
				File f = new File(dir, children[i]);
				if (f.isFile()) {
					f.delete();
				}
			}
		}
		return true;
	}

	class DownloadCompleteReceiver extends BroadcastReceiver {
		@Override
		@SuppressLint("NewApi")
		public void onReceive(Context context, Intent intent) {
			// Every completed download of the app triggers this broadcast, not only ours, and a
			// failed one has no file: only our download, once successful, is installed.
			if (intent.getAction().equals(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				// -1 is the default when the extra is missing, and no enqueued download has that
				// id.
				long downId = intent.getLongExtra(
						DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				Log.d("hejiang", "+++++++++++++++++apk is downloaded+++++++++++++++");
				// The local URI is the file itself; getUriForDownloadedFile gives a content URI.
				Cursor download = manager.query(new DownloadManager.Query().setFilterById(downId));
				// The && chain reads the status column only after moveToFirst has found the row.
				if (downId == lastDownloadId && download.moveToFirst()
						&& download.getInt(download.getColumnIndex(DownloadManager.COLUMN_STATUS))
								== DownloadManager.STATUS_SUCCESSFUL) {
					installAPK(Uri.parse(download.getString(download
							.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))));
				}
				download.close();
			}
		}

		private void installAPK(Uri apk) {
			Log.d("hejiang", "++installAPK++" + apk.getPath());
			// Rewrites the first /storage/emulated/0/ to /sdcard/, so
			// /storage/emulated/0/Android/data/x/files/Download/newMJGame.apk becomes
			// /sdcard/Android/data/x/files/Download/newMJGame.apk; other paths pass through
			// unchanged.
			String fileName = apk.getPath().replaceFirst("/storage/emulated/0/", "/sdcard/");
			Log.d("hejiang", "++installAPK++" + fileName);
			File apkFile = new File(fileName);

			// If the file is missing, nothing happens and the game keeps running.
			if (apkFile.exists()) {
				// The installer is launched only for a file that passes the package and signature
				// check.
				if (!isSignedLikeThisApp(apkFile)) {
					Log.d("hejiang", "++installAPK++ signature mismatch: " + fileName);
					return;
				}
				Uri uri = Uri.fromFile(apkFile);
				Log.d("hejiang", "++installAPK2222++" + uri.getPath());
				// 通过Intent安装APK文件 
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setDataAndType(uri,
						"application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				// The game process ends right after it asks the system to show the installer.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}

		/**
		 * True only if the archive parses, carries at least one signature, names this app's
		 * package and has signatures equal, in order, to the installed app's; any exception counts
		 * as a mismatch.
		 */
		private boolean isSignedLikeThisApp(File apkFile) {
			try {
				PackageManager pm = getPackageManager();
				PackageInfo archive = pm.getPackageArchiveInfo(
						apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
				PackageInfo self = pm.getPackageInfo(getPackageName(),
						PackageManager.GET_SIGNATURES);
				return archive != null && archive.signatures != null
						&& archive.signatures.length > 0
						&& getPackageName().equals(archive.packageName)
						&& Arrays.equals(archive.signatures, self.signatures);
			} catch (Exception e) {
				Log.d("hejiang", e.toString());
				return false;
			}
		}
	}

	// 开始新版本下载
	public void UpdateAPK(String url) {
		apkUrl = url;
		Log.d("hejiang", "new url" + url);
		try {
			// 初始化下载管理器
			initDownManager();
		} catch (Exception e) {
			Log.d("hejiang", e.toString());
			e.printStackTrace();
		}
	}

	//获取当前设备的mac地址,Unity3D调用该方法会返回mac地址
	public String getMac() {
		return Utils.getDeviceInfo(2); //获取mac
	}

	/***************************************************************************************
	 * 第三方SDK登录，该函数供Unity3D调用
	 ***************************************************************************************/
	public void LoginThirdSDK() {
        ThirdPay.thirdLogin();
	}

	/**
	 * 提供接口给Unity3D调用，返回第三方登录后的用户id
	 */
	public String getDeviceID() {
		Log.i("ximi_weixin_pay","getDeviceID");
        String uid = ThirdPayConfig.getUserid();
		Log.i("ximi_weixin_pay","uid=" + uid);
		return uid;
	}

	public String getNickName() {
		return ThirdPayConfig.getUserNickName();
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// Resume and pause are forwarded to analytics and the pay SDK in matching pairs.
		MobclickAgent.onResume(this);
        ThirdPay.OnResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		ThirdPay.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregistration sits in a try, so a failure there still lets super.onDestroy and
		// ThirdPay.exit run; the observer is unregistered even when no receiver was ever made.
		try {
			if (receiver != null) {
				unregisterReceiver(receiver);
			}
			getContentResolver().unregisterContentObserver(downloadObserver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
        ThirdPay.exit();
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////
	//抛出闪退问题到serverAddr所指定的服务中
	public void throwCrashException(String serverAddr, String msg) {
		// Each call replaces ACRA's report sender with a form POST to serverAddr, which later
		// reports, crashes included, then use, and then files a synthetic Exception carrying msg.
		ACRA.getErrorReporter().setReportSender(
				new HttpSender(HttpSender.Method.POST, HttpSender.Type.FORM, serverAddr, null));
		ACRA.getErrorReporter().handleException(new Exception(msg));
	}

	/**
	 * Like the other static dialogs, it needs instince set; the builder is cancelable by default,
	 * so the back key dismisses it without exiting.
	 */
	public static void AlertErrorExit(String msg) {
		
		new AlertDialog.Builder(instince).setTitle("错误").setMessage(msg)
		.setPositiveButton("退出", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
                android.os.Process.killProcess(android.os.Process.myPid());

			}
		}).show();
	}

	/**
	 * A null listener means the button only dismisses the dialog.
	 */
	public static void AlertOK(String msg) {
		new AlertDialog.Builder(instince).setTitle("提示").setMessage(msg)
		.setPositiveButton("确定", null)
		.show();
	}

	// 更新APK
	public static void AlertUpdateApk(String msg, final String url) {
		// "Update" starts the download through the stored instance, and "cancel" kills the
		// process, so declining the update ends the game.
		new AlertDialog.Builder(instince).setTitle("提示").setMessage(msg)
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
                        instince.UpdateAPK(url);

					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}).show();
	}

	/**
	 * The choice goes to Unity as alertBtn_confirm or alertBtn_cancel, sent to JavaMessage on
	 * NGUI_Camera; dismissing with the back key sends nothing.
	 */
	public static void CommonAlert(String msg) {
		new AlertDialog.Builder(instince)
				.setTitle("提示")
				.setMessage(msg)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								UnityPlayer.UnitySendMessage("NGUI_Camera",
										"JavaMessage", "alertBtn_confirm");
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								UnityPlayer.UnitySendMessage("NGUI_Camera",
										"JavaMessage", "alertBtn_cancel");
							}
						}).show();
	}

	/**
	 * False for a null context or when there is no active network; otherwise the active network's
	 * isAvailable decides.
	 */
	public boolean isNetworkConnected(Context context) {  
    	if (context != null) {  
    		ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
    		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();  
    		if (mNetworkInfo != null) {
    			return mNetworkInfo.isAvailable();  
    		}  
        }
        return false;
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 with RESULT_OK is handled, and its back and Out_trade_no extras are
        // only logged.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            int back = bundle.getInt("back");
            String Out_trade_no = bundle.getString("Out_trade_no");
            ThridPayToast.LogInfo("back===" + back + "  Out_trade_no==" + Out_trade_no);
        }
    }
    
}
