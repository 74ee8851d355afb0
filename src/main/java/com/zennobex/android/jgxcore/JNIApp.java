/*
 * Bridges an Android activity and a native game engine through one shared instance. The activity
 * forwards its lifecycle, input and dialog callbacks here, and native code calls back through the
 * public methods, most of which hand off to helper objects. onCreate must run first: it builds the
 * view tree and most helpers and reads OBB_URL from manifest metadata. initApp then pushes device
 * and config properties to native code and calls downloadFile, which may fetch an archive on a
 * worker thread before cache.zip is unpacked and nativeInit runs. Worker progress reaches the UI
 * only through the downloadfile and extractfile handlers.
 */
package com.zennobex.android.jgxcore;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class JNIApp {
	/**
	 * Created when the class loads, so the no-argument Handler fields further down bind to the
	 * looper of the thread that first loads JNIApp; sharedInstance returns this same object every
	 * time.
	 */
	private static JNIApp mInstance = new JNIApp();

	/**
	 * Apart from mAudio and mMusicPlayer, these helpers stay null until onCreate or initApp
	 * creates them, so the methods that forward to them must not be called earlier.
	 */
	public Activity	mMainActivity = null;				//主Activity对象
	public AssetManager mAssetManager = null;			//资源管理器
	public JNIAdSystem	mAdSystem = null;				//广告系统接口
	public JNIEvent	mEvent = null;						//App事件处理模块
	public JNIAudio mAudio = new JNIAudio();			//Audio硬件播放管理器
	public JNIMusicPlayer mMusicPlayer = new JNIMusicPlayer(this);		//背景音乐播放器
	public JNIDialog mDialog = null;					//对话框系统
	public JNIGraphUtils mGraphUtils = null;			//图形处理接口
	public JNIHttpHub mHttpHub = null;					//Http下载器
	public JNIFileLoader mFileLoader = null;			//文件加载管理器
	public KZPurchase mKZPurchase = null; 				//快钻支付
	public LocalPushNotification mLocalPushNotification = null; //本地通知
	private	PowerManager mPowerManager = null;			//电源管理器
	private PowerManager.WakeLock mWakeLock = null;		//用来防止屏幕锁屏

	public RelativeLayout mMainLayout = null;			//主界面框架Layout
	public FrameLayout	mGameFrame = null;				//主游戏Layout
	public ImageView mBackGround = null;				// 背景图片的ImgView
	public HyperView mGLView = null;					//OpenGLES渲染view

	public boolean bInited = false;						//是否初始化完成
	public boolean	bExtractingFiles = false;			//解压文件中...
	public boolean bQuit = false;						//退出App中断

	public int mVersionCode = 0;						//文件版本号
	/**
	 * Java-side property table read by getString and by the download handlers (keys such as
	 * DownloadError and Downloading). It is separate from the values sent to native code with
	 * nativeAddProperty, and as a Hashtable it rejects null keys and values.
	 */
	private Hashtable<String, String> mProperties = new Hashtable<String, String>();
	private String mFilePath = "";						//打开或拍照文件路径
	/**
	 * Set by onOpenOrTakeDone and consumed once by the next update, which passes mFilePath to
	 * native code.
	 */
	private boolean mReceiveFileOpened = false;			//文件打开完成
	private int mWidth = 0;								//Screen宽度
	private int mHeight = 0;							//Screen高度

	// 外部文件的状态：
	private String	mOBBURL = "";						//外部文件的URL地址
	/**
	 * Holds level divided by scale from the battery broadcast, so 0.0 to 1.0; it only changes
	 * while the receiver is registered between onResume and onPause, and stays 0 until the first
	 * broadcast arrives.
	 */
	private float	mBatteryLevel = 0;					// 当前电池电量，0-1

	public static JNIApp sharedInstance() {
		return mInstance;
	}

	/**
	 * Returns null when the name was never set through setProperty.
	 */
	public String getProperty(String name) {
		return mProperties.get(name);
	}

	public void setProperty(String name, String value) {
		mProperties.put(name, value);
	}

	/**
	 * Looks up the Java property first, then a string resource with the same name in the
	 * activity's package, and finally falls back to def. getIdentifier returns 0 when no resource
	 * matches, which skips the resource read. Example: getString("ExtractError", msg) returns msg
	 * when neither a property nor a string resource named ExtractError exists.
	 */
	public String getString(String name, String def) {
		String value = getProperty(name);
		if (value == null) {
			int nId = 0;
			// Any failure here, including a missing activity, leaves nId at 0, so the default is
			// used.
			try {
				nId = mMainActivity.getResources().getIdentifier(name,
					"string", mMainActivity.getPackageName());
			}
			catch (Exception e) {
			}
			if (nId != 0) {
				value = mMainActivity.getResources().getString(nId);
			}
		}
		return value != null ? value : def;
	}

	/**
	 * Runs only once because of the bInited guard. It needs onCreate to have run, since it uses
	 * mMainActivity and mKZPurchase. mFileLoader is created here before anything reads its
	 * directories.
	 */
	public void initApp(int width, int height) {
		if (bInited) {
			return;
		}
		mHttpHub = new JNIHttpHub(this);
		mHttpHub.initThread(3);
		mGraphUtils = new JNIGraphUtils();
		mFileLoader = new JNIFileLoader(this);
		mKZPurchase.initPurchase(); // 快钻支付系统
		//Initialize font from property.
		String fontname = getProperty("FontName");
		// The font name is an asset path; if loading fails the stack trace is printed and the
		// graphics utility keeps its current font.
		if (!TextUtils.isEmpty(fontname)) {
			try {
				mGraphUtils.setFontFace(Typeface.createFromAsset(
					mMainActivity.getAssets(), fontname));
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		//Initialize fontsize scale from property.
		String fontScale = getProperty("FontSizeScale");
		// Float.valueOf throws on non-numeric text, and the catch leaves the scale unchanged.
		if (!TextUtils.isEmpty(fontScale)) {
			try {
				mGraphUtils.setFontSizeScale(Float.valueOf(fontScale));
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		//Check SDK version.
		int nSdkVersion = Integer.parseInt(Build.VERSION.SDK);
		if (nSdkVersion < Build.VERSION_CODES.M) {
			// Check mac address
			WifiManager wm = (WifiManager)mMainActivity.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wi = wm != null ? wm.getConnectionInfo() : null;
			String macaddr = wi != null ? wi.getMacAddress() : null;
			if (!TextUtils.isEmpty(macaddr)) {
				nativeAddProperty("MACADDR", macaddr); //Mac Address
			}
			// Check IMEI
			String IMEI = null;
			try {
				TelephonyManager telephonyManager = (TelephonyManager)
					mMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
				if (telephonyManager != null) {
					IMEI = telephonyManager.getDeviceId();
				}
			}
			catch (Exception ignored) {
			}
			// When the telephony ID is empty, the MAC address is sent under the IMEI key, so
			// native code still gets a value on devices without telephony.
			if (!TextUtils.isEmpty(IMEI)) {
				nativeAddProperty("IMEI", IMEI);
			}
			else if (!TextUtils.isEmpty(macaddr)) { //Ported devices
				nativeAddProperty("IMEI", macaddr);
			}
			OpenUDID.syncContext(mMainActivity.getApplicationContext());
			nativeAddProperty("OpenUDID", OpenUDID.getOpenUDIDInContext());
		}
		else {
			//Don't support IMEI & Mac Address later.
			nativeAddProperty("IMEI", "");
			nativeAddProperty("MACADDR", "");
			//Generate a new OpenUDID or Get OpenUDID from local.
			String szUDID = getSecurity("udid");
			if (szUDID == null) {
				szUDID = OpenUDID.generateOpenUDID();
				setSecurity("udid", szUDID);
			}
			nativeAddProperty("OpenUDID", szUDID);
		}
		//Convert to DeviceID
		nativeAddProperty("DeviceID", String.format("%d", nSdkVersion));
		//Tell native code the package name
		String PACKAGE_NAME = mMainActivity.getPackageName();
		nativeAddProperty("Identifier", PACKAGE_NAME);
		// If the package lookup fails, AppVersion is reported as "0".
		try {
			PackageInfo pi = mMainActivity.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
			nativeAddProperty("AppVersion", pi.versionName);
		}
		catch (Exception ignored) {
			nativeAddProperty("AppVersion", "0");
		}
		// Tell native code the path for temp.
		nativeAddProperty("TempPath", mFileLoader.mTempDir.getAbsolutePath());
		// Tell native code, hasCamera or not.
		nativeAddProperty("HasCamera", "yes");
		// Tell native code, device model.
		nativeAddProperty("DeviceModel", Build.MODEL);
		// Read Version Code
		try {
			// mVersionCode must be known before readConfig and downloadFile run, because both
			// build the v<versionCode>.dat marker name from it. On failure it stays 0, so the
			// marker checked becomes v0.dat.
			PackageInfo pi = mMainActivity.getPackageManager().getPackageInfo(PACKAGE_NAME, 0);
			mVersionCode = pi.versionCode;
		}
		catch (Exception ignored) {
		}
		//Read asset configurations
		readConfig("config.xml");
		// Stored for onExtractCacheFileDone, which passes them to nativeInit only after the cache
		// is ready.
		mWidth = width;
		mHeight = height;
		bInited = true;
		// Either starts a background download of the configured archive or extracts right away on
		// this thread.
		downloadFile();//检测是否下载外部cache.obb文件
	}

	//解压文件完成
	public void onExtractCacheFileDone() {
		//Init native codes
		if (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == mMainActivity.getRequestedOrientation() ||
			ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT == mMainActivity.getRequestedOrientation() ||
			ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT == mMainActivity.getRequestedOrientation() ||
			ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT == mMainActivity.getRequestedOrientation()) {
			// Code 1 stands for any portrait-family orientation and 2 for any landscape family,
			// the same codes setOrientation uses. A requested orientation outside both groups,
			// such as unspecified, matches neither branch, and then nativeInit is not called.
			nativeInit(mWidth, mHeight, 1);
		}
		else if (mMainActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
			ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE == mMainActivity.getRequestedOrientation() ||
			ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE == mMainActivity.getRequestedOrientation() ||
			ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE == mMainActivity.getRequestedOrientation()) {
			nativeInit(mWidth, mHeight, 2);
		}
		bInited = true;
	}

	/**
	 * Frees native state first, then the HTTP threads, and resets both flags so update and draw
	 * stop forwarding. The posted message then finishes the activity and ends the process on the
	 * exit handler's thread.
	 */
	public void freeApp() {
		nativeFree();
		mHttpHub.freeThreads();
		bQuit = false;
		bInited = false;
		mExitHandler.sendEmptyMessage(0);
	}

	/**
	 * Per-frame tick. The Java-side queues (events, purchases, HTTP, file loader, music
	 * completion) are pumped before nativeUpdate, so native code sees their results in the same
	 * frame.
	 */
	public void update() {
		if (!bInited) {
			return;
		}
		mEvent.DispatchEvent();
		mKZPurchase.update();
		mHttpHub.Update();
		mFileLoader.update();
		mMusicPlayer.checkDone();
		//Post file opened event.
		if (mReceiveFileOpened) {
			mReceiveFileOpened = false;
			try {
				File fileObj = new File(mFilePath);
				nativeOnFileOpened(mFilePath, (int)fileObj.length());
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		//Update game loop
		nativeUpdate();
		//Exit app from native
		if (bQuit) {
			freeApp();
		}
	}

	/**
	 * Skipped until initApp has set bInited.
	 */
	public void draw() {
		if (!bInited) {
			return;
		}
		//Render game
		nativeDraw();
	}

	/**
	 * This and the pen and accelerometer forwarders below drop events until initApp has set
	 * bInited.
	 */
	public void onKeyEvent(int keyCode, int action) {
		if (!bInited) {
			return;
		}
		nativeKeyEvent(keyCode, action);
	}

	public void onPenEvent(int tool, int action, int id, int x, int y) {
		if (!bInited) {
			return;
		}
		nativePenEvent(tool, action, id, x, y);
	}

	public void onAccEvent(double x, double y, double z) {
		if (!bInited) {
			return;
		}
		nativeAccEvent(x, y, z);
	}

	/**
	 * Unlike input, EGL resume and pause reach native code whether or not bInited is set.
	 */
	public void onEGLResume() {
		nativeOnResume();
	}

	public void onEGLPause() {
		nativeOnPause();
	}

	public void onLineInput(int id, String text) {
		nativeOnLineInput(id, text);
	}

	/**
	 * May be called from a dialog callback; the path is only recorded here and delivered to native
	 * code by update.
	 */
	public void onOpenOrTakeDone(String sFilePath) {
		mReceiveFileOpened = true;
		mFilePath = sFilePath;
	}


	/**
	 * Builds the view tree: a RelativeLayout root holding a FrameLayout, with the GL view at index
	 * 0 so that later children such as the movie container are drawn above it. It also creates the
	 * event, ad, dialog, purchase and notification helpers. It must run before initApp.
	 */
	public void onCreate(Activity parent) {
		mMainActivity = parent;
		mAssetManager = mMainActivity.getAssets();
		//Create main layout objects
		mMainLayout = new RelativeLayout(mMainActivity);
		mMainLayout.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mMainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		mGameFrame = new FrameLayout(mMainActivity);
		mGameFrame.setLayoutParams(new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.FILL_PARENT,
			RelativeLayout.LayoutParams.FILL_PARENT));
		// HyperView receives this object, so it can call back into update and draw.
		mGLView = new HyperView(this);
		mGLView.setLayoutParams(new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT));
		mGameFrame.addView(mGLView, 0);
		mMainLayout.addView(mGameFrame);
		//创建事件处理模块
		mEvent = new JNIEvent(this);
		//创建广告系统接口
		mAdSystem = new JNIAdSystem(this);
		//创建对话框系统
		mDialog = new JNIDialog(this);
		//设置Content view
		mMainActivity.setContentView(mMainLayout);
		//创建快钻支付
		mKZPurchase = new KZPurchase(this);
		//创建本地通知
		mLocalPushNotification = new LocalPushNotification(mMainActivity);
		//隐藏导航按钮
		int nSdkVersion = Integer.parseInt(Build.VERSION.SDK);
		// Hides the navigation and status bars on API 19 and later; onWindowFocusChanged applies
		// the same flags again each time focus returns.
		if (nSdkVersion >= Build.VERSION_CODES.KITKAT) {
			mMainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
		//获取OBB URL location
		try {
			// metaData.getString returns null when OBB_URL is missing; the later TextUtils.isEmpty
			// checks treat null and "" alike, so either disables the download path.
			ApplicationInfo ai = mMainActivity.getPackageManager().getApplicationInfo(
				mMainActivity.getPackageName(), PackageManager.GET_META_DATA);
			if (ai != null && ai.metaData != null) {
				mOBBURL = ai.metaData.getString("OBB_URL");
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Stops the purchase, ad and notification helpers, pauses audio, and releases the wake lock so
	 * the screen can sleep after the activity is gone.
	 */
	public void onDestroy() {
		mKZPurchase.freePurchase();
		mAdSystem.freeAd();
		mLocalPushNotification.free();
		if (mAudio != null) {
			mAudio.onPause();
		}
		if (mMusicPlayer != null) {
			mMusicPlayer.onPause();
		}
		disableDimWakeLock();
		AlarmReceiver.mAppRunning = false;
	}

	public void onStart() {
	}

	/**
	 * Registers the battery receiver; onPause unregisters it, so each onPause must follow a
	 * matching onResume or unregisterReceiver throws IllegalArgumentException.
	 */
	public void onResume() {
		mDialog.onResume();
		mGLView.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		this.mMainActivity.registerReceiver(mBatteryInfoRecver, filter);
	}

	public void onPause() {
		mDialog.onPause();
		mGLView.onPause();
		this.mMainActivity.unregisterReceiver(mBatteryInfoRecver);
	}

	public void onStop() {
	}

	/**
	 * Both dialog callbacks are passed straight to the dialog helper, which owns the dialog ids.
	 */
	public Dialog onCreateDialog(int nId) {
		return mDialog.onCreateDialog(nId);
	}

	public void onPrepareDialog(int nId, Dialog dialog) {
		mDialog.onPrepareDialog(nId, dialog);
	}

	/**
	 * Gaining focus resumes audio, takes the dim wake lock and marks the app running for
	 * AlarmReceiver. Losing focus pauses audio. The wake lock and the running flag are kept while
	 * mDialog reports an open dialog, because such a dialog also takes window focus.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			if (mAudio != null) {
				mAudio.onResume();
			}
			if (mMusicPlayer != null) {
				mMusicPlayer.onResume();
			}
			enableDimWakeLock();
			AlarmReceiver.mAppRunning = true;
			int nSdkVersion = Integer.parseInt(Build.VERSION.SDK);
			if (nSdkVersion >= Build.VERSION_CODES.KITKAT) {
				mMainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}
		}
		else {
			if (mAudio != null) {
				mAudio.onPause();
			}
			if (mMusicPlayer != null) {
				mMusicPlayer.onPause();
			}
			//Disable wake lock and mark app is not running.
			if (!mDialog.mShowDialog) {
				disableDimWakeLock();
				AlarmReceiver.mAppRunning = false;
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mDialog.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The purchase module sees keys first; if it consumes one, the event module never receives it.
	 * onKeyUp follows the same order.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(mKZPurchase.onKeyDown(keyCode, event)) {
			return true;
		} else 	{
			return mEvent.onKeyDown(keyCode, event);
		}
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(mKZPurchase.onKeyUp(keyCode, event)) {
			return true;
		} else 	{
			return mEvent.onKeyUp(keyCode, event);
		}
	}

	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return mEvent.onKeyLongPress(keyCode, event);
	}

	public boolean onTouchEvent(MotionEvent event) {
		return mEvent.onTouchEvent(event);
	}

	/**
	 * Only sets flags; the actual teardown happens in the next update, which calls freeApp.
	 */
	public void exitApp() {
		AlarmReceiver.mAppRunning = false;
		bQuit = true;
	}

	public void shellExec(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			if (url.startsWith("market://")) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			this.mMainActivity.startActivity(intent);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Ignored before onCreate has created the GL view.
	 */
	public void setUpdateSpeed(int nUpdateSpeed) {
		if (mGLView != null) {
			mGLView.setUpdateSpeed(nUpdateSpeed);
		}
	}

	/**
	 * 1 asks for sensor portrait and 2 for sensor landscape. The request is dropped when the
	 * activity is already in that group; for example, USER_PORTRAIT with nOrientation 1 returns
	 * early, while nOrientation 2 posts message 2. Any other value is still posted, but
	 * mOrientationHandler ignores it.
	 */
	public void setOrientation(int nOrientation) {
		//No change for orientation if same orientation group.
		if (1 == nOrientation &&
			(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == mMainActivity.getRequestedOrientation() ||
			ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT == mMainActivity.getRequestedOrientation() ||
			ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT == mMainActivity.getRequestedOrientation() ||
			ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT == mMainActivity.getRequestedOrientation())) {
			return;
		}
		if (2 == nOrientation &&
			(mMainActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
			ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE == mMainActivity.getRequestedOrientation() ||
			ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE == mMainActivity.getRequestedOrientation() ||
			ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE == mMainActivity.getRequestedOrientation())) {
			return;
		}
		// setRequestedOrientation runs on the handler's looper thread, not on the caller's thread.
		// Motion state in the GL view is cleared right away.
		mOrientationHandler.sendEmptyMessage(nOrientation);
		mGLView.onOrientationChanged(); //Clear motion state.
	}

	/**
	 * This and the following file, cache and code-segment methods forward to mFileLoader, which
	 * exists only after initApp.
	 */
	public Object loadFile(String url, int nFlags, int nSource, int nProxy, int nWeight, long lParam) {
		return mFileLoader.loadFile(url, nFlags, nSource, nProxy, nWeight, lParam);
	}

	public Object loadFileWithPost(String url, int nFlags, int nSource, int nProxy, int nWeight, long lParam, byte[] post) {
		return mFileLoader.loadFileWithPost(url, nFlags, nSource, nProxy, nWeight, lParam, post);
	}

	public void cancelFile(Object obj) {
		mFileLoader.cancel(obj);
	}

	public void setHttpBatch(String mask, String urls) {
		mFileLoader.setHttpBatch(mask, urls);
	}

	public void setAppCache(String mask) {
		mFileLoader.setmAppCache(mask);
	}

	public void closeAppCache() {
		mFileLoader.closemAppCache();
	}

	public void clearAppCache(String mask) {
		mFileLoader.clearmAppCache(mask);
	}

	public void clearSystemCache(String mask) {
		mFileLoader.clearSystemCache(mask);
	}

	public byte[] loadCodeSeg(String pack) {
		return mFileLoader.loadCodeSeg(pack);
	}

	public void saveCodeSeg(String pack, byte[] data) {
		mFileLoader.saveCodeSeg(pack, data);
	}

	public void clearCodeSegCache() {
		mFileLoader.clearCodeSegCache();
	}

	/**
	 * mode is not used. Returns null when the stream cannot be opened, so callers must check for
	 * null.
	 */
	public Object openFileStream(String path, int mode) {
		JNIStream stream = new JNIStream();
		if (!stream.open(this, path)) {
			stream = null;
		}
		return stream;
	}

	public Object getGraphUtils() {
		return mGraphUtils;
	}

	public Object getFaceBook() {
		return null;
	}

	public void startAudioDevice() {
		mAudio.startDevice();
	}

	public void stopAudioDevice() {
		mAudio.stopDevice();
	}

	public void resetAudioDevice(int samples, int channels, int bits) {
		mAudio.reset(samples, channels, bits);
	}

	/**
	 * Returns whatever the music player's play returns.
	 */
	public int playMusic(String url, int loop) {
		return mMusicPlayer.play(url, loop);
	}

	public void pauseMusic() {
		mMusicPlayer.pause();
	}

	public void resumeMusic() {
		mMusicPlayer.resume();
	}

	public void stopMusic() {
		mMusicPlayer.stop();
	}

	public void setMusicVolume(int volume) {
		mMusicPlayer.setVolume(volume);
	}

	/**
	 * Each host gets a cookie file in the cookie directory, named by TextKit.urlToPath. If that
	 * call throws, the domain is built with a null file. Domains stay referenced in mDomains until
	 * releaseDomain is called.
	 */
	public Object createDomain(String host) {
		File file = null;
		JNIDomain domain;
		try {
			file = new File(mFileLoader.mCookieDir, TextKit.urlToPath(host));
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		domain = new JNIDomain(file);
		mDomains.addElement(domain);
		return domain;
	}

	/**
	 * Removes only the reference; the cookie file on disk stays.
	 */
	public void releaseDomain(Object domain) {
		mDomains.removeElement(domain);
	}

	/**
	 * Deletes the cookie files on disk but leaves mDomains untouched. listFiles returns null when
	 * the directory is missing, which the null check covers.
	 */
	public void deleteDomains() {
		File[] cookies = mFileLoader.mCookieDir.listFiles();
		if (cookies != null) {
			for (File cookieFile : cookies) {
				cookieFile.delete();
			}
		}
	}

	/**
	 * Forwards to the HTTP hub created in initApp.
	 */
	public Object httpRequest(String url, long obj, int nFlag, int nSize, int nOffset) {
		return mHttpHub.request(url, obj, nFlag, nSize, nOffset);
	}

	public void setHttpProxy(String proxy) {
		mHttpHub.setProxy(proxy);
	}

	public void startAcc() {
		mEvent.startAcc();
	}

	public void stopAcc() {
		mEvent.stopAcc();
	}

	public float getBatteryLevel() {
		return mBatteryLevel;
	}

	/**
	 * Returns 2 whenever the Wi-Fi radio is enabled, even if it is not connected, and 1 otherwise.
	 */
	public int getNetworkType() {
		int nwtype = 1; //1 - 3G
		WifiManager wm = (WifiManager) this.mMainActivity.getSystemService(Context.WIFI_SERVICE);
		if (wm != null && wm.isWifiEnabled()) {
			nwtype = 2; //2 - WIFI
		}
		return nwtype;
	}

	// Set persistence value
	public int setSecurity(String key, String value) {
		try {
			File file = null;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) &&
				(this.mMainActivity.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") ==
				PackageManager.PERMISSION_GRANTED)) {
				file = new File(Environment.getExternalStorageDirectory(), "com.zennobex.android1.dat");
			}
			else {
				file = new File(mFileLoader.mCacheDir, "com.zennobex.android1.dat");
			}
			JNIDomain domain = new JNIDomain(file);
			domain.setCookie(key, value, 0, false);
		}
		catch (Exception ignored) {
		}
		return 0;
	}

	// Get persistence value
	public String getSecurity(String key) {
		String value = null;
		try {
			File file = null;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) &&
				(this.mMainActivity.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") ==
				PackageManager.PERMISSION_GRANTED)) {
				file = new File(Environment.getExternalStorageDirectory(), "com.zennobex.android1.dat");
			}
			else {
				file = new File(mFileLoader.mCacheDir, "com.zennobex.android1.dat");
			}
			JNIDomain domain = new JNIDomain(file);
			value = domain.getCookie(key);
		}
		catch (Exception ignored) {
		}
		return value;
	}

	/**
	 * The ad methods forward to the ad helper created in onCreate.
	 */
	public void initAd() {
		mAdSystem.initAd();
	}

	public void freeAd() {
		mAdSystem.freeAd();
	}

	public void showAd(int type) {
		mAdSystem.showAd(type);
	}

	public void hideAd() {
		mAdSystem.hideAd();
	}

	public void setAdType(int adType) {
		mAdSystem.setAdType(adType);
	}

	/**
	 * The dialog methods forward to the dialog helper; for the text and password prompts, the
	 * result comes from that helper.
	 */
	public void startLineInput(int id, String szTitle, String szDefault, String szAcceptFilter) {
		mDialog.startLineInput(id, szTitle, szDefault, szAcceptFilter);
	}

	public void stopLineInput() {
		mDialog.stopLineInput();
	}

	public void showAlertDialog(String sMsg) {
		mDialog.alert(sMsg);
	}

	public int showPromptDialog(String sMsg) {
		return mDialog.prompt(sMsg);
	}

	public String showGetTextDialog(String szMsg, int nMin, int nMax, String szDefault) {
		return mDialog.getText(szMsg, nMin, nMax, szDefault);
	}

	public String showGetPasswordDialog(String sMsg, int nMaxLength) {
		return mDialog.getPassword(sMsg, nMaxLength);
	}

	/**
	 * Returns 0 whether or not the message was sent; exceptions such as a missing SMS permission
	 * are swallowed.
	 */
	public int sendSMS(String phoneNumber, String szSMS) {
		try {
			SmsManager.getDefault().sendTextMessage(phoneNumber, null, szSMS, null, null);
		}
		catch (Exception ignored) {
		}
		return 0;
	}

	public void takePhoto() {
		mDialog.takePhoto();
	}

	public void openFile() {
		mDialog.openFile();
	}

	public int login(String appkey, String cpid, String userId, Object[] result) {
		return mDialog.login(appkey, cpid, userId, result);
	}

	public void openWebDialog(String szUrl) {
		mDialog.openWebDialog(szUrl);
	}

	/**
	 * Each call builds a new channel for the native context value; nothing here keeps a reference
	 * to it.
	 */
	public Object createDataChannel(long context) {
		return new JNIDataChannel(context);
	}

	//初始化快钻支付
	public void KZStartPurchase(int nRMB, int nDiamond) {
		mKZPurchase.startPurchase(nRMB, nDiamond);
	}

	//快钻支付
	public void KZPayPurchase(String szOrderID, String szProcductID, String szProductIdx,
							  String szRMB, String szDiamond, String szServerID, String szRoleID, String szPayImei,
							  String szProductName, String szPlatform, String szUserData) {
		mKZPurchase
				.payPurchase(szOrderID, szProcductID, szProductIdx, szRMB, szDiamond,
						szServerID, szRoleID, szPayImei, szProductName, szPlatform, szUserData);
	}

	//获取快钻订单商品信息
	public void KZFinishPurchase(String szOrderID) {
		mKZPurchase.finishPurchase(szOrderID);
	}

	//释放快钻相关资源
	public void KZStopPurchase() {
		mKZPurchase.stopPurchase();
	}

	// DES解密
	public byte[] decryptFile(byte[] data, byte[] key, byte[] iv) {
		try {
			DESKeySpec desKey = new DESKeySpec(key);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(desKey);
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			IvParameterSpec param = new IvParameterSpec(iv);
			cipher.init(Cipher.DECRYPT_MODE, securekey, param);
			return cipher.doFinal(data);
		}
		catch (Exception ignored) {
		}
		return null;
	}

	//Schedule local message by date time
	public void scheduleLocalByDate(int year, int month, int day, int hour, int minute,
									int second, String message, String data, String pic, String title, String subtitle) {
		// Passes data before message, so the callee's argument order differs from this method's
		// own; the interval variant does the same.
		mLocalPushNotification.scheduleLocal(year, month, day, hour, minute, second,
				data, message, pic, title, subtitle);
	}

	//Schedule local message by time interval
	public void scheduleLocalByInterval(int interval, String message, String data,
										String pic, String title, String subtitle) {
		mLocalPushNotification.scheduleLocal(interval, data, message, pic, title, subtitle);
	}

	//Cancel local message
	public void cancelLocal(String data) {
		// Forwards the data string that identifies which scheduled notification to cancel.
		mLocalPushNotification.cancelLocal(data);
	}

	//Cancel all local message
	public void cancelAllLocal() {
		mLocalPushNotification.cancelAllLocal();
	}

	//播放影片
	public void playMovie(String url, int x, int y, int w, int h, int loop) {
		// Only stores the request and posts a message; the views are built later on the handler's
		// thread.
		mMoviePlayerHandler.play(url, x, y, w, h, loop);
	}

	//停止影片播放
	public void stopMovie() {
		mMoviePlayerHandler.stop();
	}

	//下载文件包
	public int downloadPackage(String host, String path, String cache, String name, String oldName) {
		// Returns whatever the file loader's downloadPackage returns.
		return mFileLoader.downloadPackage(host, path, cache, name, oldName);
	}

	//获取系统当前语言环境
	public String getLanguage() {
		// Locale.toString gives values such as "en_US", or just "en" when no country is set.
		return Locale.getDefault().toString();
	}

	//根据资源文件设置字体
	public void setFontFile(String sFontFile) {
		// An empty name, or an asset that fails to load, resets the font face to null.
		if (TextUtils.isEmpty(sFontFile)) {
			mGraphUtils.setFontFace(null);
		}
		else {
			try {
				mGraphUtils.setFontFace(Typeface.createFromAsset(mMainActivity.getAssets(), sFontFile));
			}
			catch (Exception ex) {
				mGraphUtils.setFontFace(null);
			}
		}
	}

	//设置字体缩放比例
	public void setFontSizeScale(float scale) {
		// Forwards the scale to the graphics utility, as initApp does for the FontSizeScale
		// property.
		mGraphUtils.setFontSizeScale(scale);
	}


	/**
	 * Converts the broadcast to a fraction; for example, level 45 with scale 100 gives 0.45. A
	 * scale of 0 (extra missing) keeps the previous value.
	 */
	private BroadcastReceiver mBatteryInfoRecver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 0);
				if (scale != 0) {
					mBatteryLevel = (float) level / scale;
				}
			}
		}
	};

	//Setup the background image for loconding.
	private void setupBackGround() {
		// Runs at most once until extractfile message 4 removes the image. It tries asset bg.png,
		// then res/logo/bg.png, and adds the image to the root layout after the game frame, so it
		// covers the game while files are prepared.
		if (mBackGround != null) {
			return;
		}
		AssetManager ast = mMainActivity.getAssets();
		InputStream is = null;
		Drawable bg = null;
		//Load bg.png
		try {
			is = ast.open("bg.png");
			// A missing asset makes open throw, and bg stays null, so the second path is tried.
			bg = Drawable.createFromStream(is, null);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			if (is != null) {
				try {
					is.close();
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		//Load res/logo/bg.png
		if (bg == null) {
			try {
				is = ast.open("res/logo/bg.png");
				bg = Drawable.createFromStream(is, null);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			finally {
				if (is != null) {
					try {
						is.close();
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		//Create background ImageView and add it to the main layout.
		if (bg != null) {
			mBackGround = new ImageView(mMainActivity);
			mBackGround.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
			mBackGround.setImageDrawable(bg);
			mBackGround.setScaleType(ImageView.ScaleType.CENTER_CROP);
			mMainLayout.addView(mBackGround);
		}
	}

	//打开屏幕防锁定
	private void enableDimWakeLock() {
		// Releases any existing lock first, so repeated focus gains never stack acquisitions.
		// Failures such as a missing WAKE_LOCK permission are swallowed and leave no lock held.
		disableDimWakeLock();
		try {
			this.mPowerManager = (PowerManager)
				this.mMainActivity.getSystemService(Context.POWER_SERVICE);
			this.mWakeLock = this.mPowerManager.
				newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, this.mMainActivity.getPackageName());
			this.mWakeLock.acquire();
		}
		catch (Exception ignored) {
		}
	}

	//关闭屏幕防锁定
	private void disableDimWakeLock() {
		// The field is cleared only after a successful release.
		if (this.mWakeLock != null) {
			try {
				this.mWakeLock.release();
				this.mWakeLock = null;
			}
			catch (Exception ignored) {
			}
		}
	}

	//Read configurations
	private void readConfig(String sCfgFile) {
		//Open asset configurations
		AssetManager ast = mMainActivity.getAssets();
		// Parses config.xml from assets. Every attribute of <properties> goes to native code;
		// <httpbatches> children set file-loader batches; <hosts> children fill the HTTP
		// host-to-IP table; <cookies> seed cookie domains. Any parse or IO error silently stops
		// the whole read, so entries after the failure point are not applied.
		try (InputStream os = ast.open(sCfgFile)) {
			if (os != null) {
				//Parse the config.xml.
				XMLElement osElement = XMLElement.parseStream(os, "UTF-8");
				XMLElement properties = osElement.findNode("properties");
				if (properties != null) {
					for(Enumeration<String> propNames = properties.enumerateAttributeNames();
						propNames.hasMoreElements();) {
						String propName = propNames.nextElement();
						String propValue = properties.getStringAttribute(propName);
						nativeAddProperty(propName, propValue);
						//Initialize DKT path
						if (propName.compareTo("dktpath") == 0) {
							mFileLoader.mDKTPath = propValue;
						}
					}
				}
				//Read HttpBatches
				XMLElement batches = osElement.findNode("httpbatches");
				if (batches != null) {
					for (Enumeration<XMLElement> children = batches.enumerateChildren();
						 children.hasMoreElements();) {
						XMLElement node = children.nextElement();
						String mask = node.getStringAttribute("mask");
						String url = node.getStringAttribute("url");
						mFileLoader.setHttpBatch(mask, url);
					}
				}
				//Read DNS hosts
				XMLElement hosts = osElement.findNode("hosts");
				if (hosts != null) {
					for (Enumeration<XMLElement> children = hosts.enumerateChildren();
						 children.hasMoreElements();) {
						XMLElement node = children.nextElement();
						String url = node.getStringAttribute("url");
						String ip = node.getStringAttribute("ip");
						mHttpHub.htHostTable.put(url, ip);
					}
				}
				//Read Cookies if the cache.zip has not been extracted.
				File cacheEntryFile = new File(mFileLoader.mCacheDir,
					String.format("v%d.dat", mVersionCode));
				// The cookies are applied only while the cache for this version has not been
				// extracted yet, so later launches do not overwrite cookies that changed at
				// runtime. Example: versionCode 12 checks v12.dat.
				if (!cacheEntryFile.exists()) {
					XMLElement cookies = osElement.findNode("cookies");
					if (cookies != null) {
						for (Enumeration<XMLElement> children = cookies.enumerateChildren();
							 children.hasMoreElements();) {
							XMLElement cookieObj = children.nextElement();
							// createDomain also adds each domain to mDomains.
							JNIDomain cookieDomain = (JNIDomain)createDomain(cookieObj.getName());
							for (Enumeration<String> cookiePairs = cookieObj.enumerateAttributeNames();
								 cookiePairs.hasMoreElements();) {
								String cookieName = cookiePairs.nextElement();
								String cookieValue = cookieObj.getStringAttribute(cookieName);
								cookieDomain.setCookie(cookieName, cookieValue, 0, false);
							}
						}
					}
				}
			}
		}
		catch (Exception ignored) {
		}
	}

	//检测外部文件，然后决定是否下载和解压
	private void downloadFile() {
		// Downloads only when the v<versionCode>.dat marker is missing and an OBB URL is
		// configured; otherwise it extracts at once. The worker thread resumes or restarts the
		// download into the cache directory and reports through downloadfile: -1 shows the
		// background, 3 opens the progress dialog, 1 updates it, then either 0 (extract on the GL
		// thread) or 2 (alert and exit).
		File file = new File(mFileLoader.mCacheDir, String.format("v%d.dat", mVersionCode));
		if(!file.exists() && !TextUtils.isEmpty(mOBBURL)) {
			this.downloadfile.sendEmptyMessage(-1);
			new Thread(new Runnable() {
				public void run() {
					boolean bRetry = false;
					bExtractingFiles = true;
					RandomAccessFile randomFile = null;
					HttpURLConnection conn = null;
					try {
						//New connection
						String szURLNoHttp = mOBBURL;
						int nHostLen = szURLNoHttp.indexOf("/", 7);
						if (nHostLen < 0) {
							nHostLen = szURLNoHttp.length();
						}
						String szHost = szURLNoHttp.substring(7, nHostLen);
						String proxyHost = null;
						WifiManager wm = (WifiManager)mMainActivity.getSystemService(Context.WIFI_SERVICE);
						WifiInfo wi = wm != null && wm.isWifiEnabled() ? wm.getConnectionInfo() : null;
						if ((wi == null || wi.getIpAddress() == 0) && android.net.Proxy.getDefaultPort() > 0) {
							proxyHost = android.net.Proxy.getDefaultHost();
							if (80 != android.net.Proxy.getDefaultPort()) {
								proxyHost += ":" + android.net.Proxy.getDefaultPort();
							}
						}
						if (proxyHost != null && proxyHost.length() > 0) {
							szURLNoHttp = "http://" + proxyHost + szURLNoHttp.substring(nHostLen);
						}
						URL url = new URL(szURLNoHttp);
						conn = (HttpURLConnection)url.openConnection();
						conn.setDoInput(true);
						conn.setUseCaches(false);
						if (proxyHost != null) {
							// The request now goes to the proxy, so the real host travels in
							// X-Online-Host.
							conn.setRequestProperty("X-Online-Host", szHost);
							conn.setRequestProperty("Accept", "*/*");
						}
						conn.setRequestProperty("Content-type", "application/octet-stream");
						conn.setRequestProperty("Cache-Control", "no-cache");
						conn.setRequestProperty("Pragma", "no-cache");
						//Set old for cache.obb
						URL urlfile = new URL(mOBBURL);
						// The local name is the URL path with each '/' replaced by '_', for
						// example "/files/main.obb" becomes "_files_main.obb". doExtractCacheFile
						// builds the same name to find the archive.
						File file = new File(mFileLoader.mCacheDir, urlfile.getFile().replace('/', '_'));
						//Set user define http range.
						int oldn = 0;
						if (file.exists()) {
							FileInputStream readfile = null;
							try {
								readfile = new FileInputStream(file);
								// The size of the partial file becomes the resume offset; for
								// example, 5000000 bytes already on disk send "Range:
								// bytes=5000000-". If the file cannot be read, it is deleted and
								// the download starts from 0.
								oldn = readfile.available();
								conn.setRequestProperty("Range", String.format("bytes=%d-", oldn));
							}
							catch (Exception ex) {
								file.delete();
								oldn = 0;
							}
							finally {
								if (readfile != null) {
									try {
										readfile.close();
									}
									catch (Exception ignored) {
									}
								}
							}
						}
						// Length of the body being sent now, which for a resumed request is only
						// the remaining part.
						int nl = conn.getContentLength();
						int nResponseCode = conn.getResponseCode();
						// 416 means the range starts at or past the end, so the partial file is
						// treated as complete and extraction follows through message 0.
						if (nResponseCode == 416) { //Requested Range Not Satisfiable
							bRetry = false;
						}
						else if (nResponseCode >= 300) {
							bRetry = true;
						}
						else {
							// 200 means the server ignored the Range header and sent the whole
							// file, so the partial copy is discarded and writing starts at offset
							// 0. A 206 keeps the oldn offset.
							if (nResponseCode == 200) { //The server sent the whole file, not the range.
								file.delete();
								oldn = 0;
							}
							InputStream is = conn.getInputStream();
							// Reads in 1 MiB chunks.
							byte[] buf = new byte[1048576];
							int n = oldn;
							int count = 0;
							randomFile = new RandomAccessFile(file, "rw");
							// Writing continues at the resume offset, after the bytes already on
							// disk.
							randomFile.seek(n);
							{
								// arg2 is the expected total in bytes, and the handler converts it
								// to whole MiB. Example: 30 MiB remaining plus a 5 MiB partial
								// gives a dialog maximum of 35.
								Message msg = new Message();
								msg.what = 3;
								msg.arg1 = count + n;
								msg.arg2 = nl + n;
								downloadfile.sendMessage(msg);
							}
							while ((count = is.read(buf)) != -1)
							{
								randomFile.write(buf, 0, count);
								n += count;
								{
									// arg1 is the absolute byte count written so far; the handler
									// shows it in whole MiB.
									Message msg = new Message();
									msg.what = 1;
									msg.arg1 = n;
									msg.arg2 = nl + oldn;
									downloadfile.sendMessage(msg);
								}
							}
						}
					}
					catch (Exception e) {
						// Any IO failure reports message 2 (alert and exit). The partial file
						// stays, so the next launch resumes it with a Range request.
						bRetry = true;
					}
					finally {
						if (randomFile != null) {
							try {
								randomFile.close();
							}
							catch (Exception ignored) {
							}
						}
						if (conn != null) {
							conn.disconnect();
						}
					}

					if (bRetry) {
						downloadfile.sendEmptyMessage(2);
					}
					else {
						downloadfile.sendEmptyMessage(0);
					}
					// The flag is cleared here, before extraction starts; extraction later runs on
					// the GL thread and sets the flag again.
					bExtractingFiles = false;
				}
			}).start();
		}
		else {
			extractCacheFile();
		}
	}

	//解压缩文件包(避免多线程阻塞), 转发Event给GL PumpEvent
	private void extractCacheFile() {
		// Runs on the calling thread: the initApp thread when no download was needed, or the GL
		// thread when reached through downloadfile message 0. The flag brackets the work, and
		// onExtractCacheFileDone then calls nativeInit.
		bExtractingFiles = true;
		doExtractCacheFile();
		bExtractingFiles = false;
		onExtractCacheFileDone();
	}

	/**
	 * Does nothing when the version marker exists. Otherwise it clears cached code segments and
	 * temp files, then looks for cache.zip in this order: inside the platform OBB file, inside the
	 * downloaded archive, as an asset, as the raw resource "cache". It counts entries in one pass,
	 * then reopens the archive for extraction, because a ZipInputStream cannot rewind. The marker
	 * is created only after everything is written, so a failed run is retried next launch.
	 */
	private void doExtractCacheFile() {
		boolean bExtractError = false;
		File versionFile = new File(mFileLoader.mCacheDir,
			String.format("v%d.dat", mVersionCode));
		if (!versionFile.exists()) {
			File outerFile = null;
			try {
				//Try extract asset cache file.
				{
					//Reset code file cache from temp
					mFileLoader.clearCodeSegCache();
					//Clear All cached web files
					mFileLoader.clearTemp();
					//Try load the OBB expansion file.
					ZipResourceFile zipFile = null;
					InputStream os = null;
					// on the sdcard, the OBB has a name that depends on the
					// version code and the package name.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						// Example path for versionCode 12 and package com.example.game:
						// <external>/Android/obb/com.example.game/main.12.com.example.game.obb.
						String obbPath = Environment.getExternalStorageDirectory().toString() +
							"/Android/obb/" + mMainActivity.getPackageName();
						File obbDir = new File(obbPath);
						if (obbDir.exists()) {
							// build the name of our obb file based on available info
							obbPath = String.format("%s/main.%d.%s.obb", obbDir.getAbsolutePath(),
								mVersionCode, mMainActivity.getPackageName());
							File obbFile = new File(obbPath);
							if (obbFile.isFile()) {
								zipFile = new ZipResourceFile(obbFile.getAbsolutePath());
								os = zipFile.getInputStream("cache.zip");
							}
						}
					}
					//Retry with location URL.
					if (os == null && !TextUtils.isEmpty(mOBBURL)) {
						// Uses the same naming rule as the download thread, so this finds the file
						// that thread wrote.
						outerFile = new File(mFileLoader.mCacheDir,
							new URL(mOBBURL).getFile().replace('/', '_'));
						if (outerFile != null && outerFile.exists()) {
							zipFile = new ZipResourceFile(outerFile.getAbsolutePath());
							os = zipFile.getInputStream("cache.zip");
						}
					}
					//If not http extracted cache.zip, use cache.zip from assets.
					if (os == null) {
						try {
							os = mMainActivity.getAssets().open("cache.zip");
						}
						catch (Exception ex) {
							os = null;
						}
					}
					//If not asset cache.zip, use raw cache.zip resource
					if (os == null) {
						try {
							int nRawCacheId = mMainActivity.getResources().getIdentifier(
								"cache", "raw", mMainActivity.getPackageName());
							if (nRawCacheId != 0) {
								os = mMainActivity.getResources().openRawResource(nRawCacheId);
							}
						}
						catch (Exception ex) {
							ex.printStackTrace();
							os = null;
						}
					}
					//Send preparing extract cache files.
					extractfile.sendEmptyMessage(0);
					//Get max files number
					int nMaxFilesNum = 0;
					// Counting pass. Directories are not counted because extraction reports
					// progress only for files.
					if (os != null) {
						ZipInputStream zipstream = new ZipInputStream(os);
						ZipEntry zipEntry = null;
						while ((zipEntry = zipstream.getNextEntry()) != null) {
							if (!zipEntry.isDirectory()) {
								++nMaxFilesNum;
							}
						}
						zipstream.close();
						os.close();
					}
					//Startup progress dialog for extracting files.
					extractfile.sendEmptyMessage(3);
					// Message 3 first closes the preparing dialog, then message 1 reopens it as a
					// counted dialog whose maximum is the file count.
					if (true) {
						Message msg = new Message();
						msg.what = 1;
						msg.arg1 = nMaxFilesNum;
						extractfile.sendMessage(msg);
					}
					//Extracting code segments and read cookies
					{
						InputStream cos = null;
						//Open cache.zip
						if (zipFile != null) {
							// Cookies in the archive's own config.xml are applied on every
							// extraction, unlike the asset config.xml, which readConfig applies
							// only before the marker exists.
							cos = zipFile.getInputStream("cache.zip");
							//Read cookies && configurations from config.xml
							InputStream cfg = null;
							try {
								cfg = zipFile.getInputStream("config.xml");
								if (cfg != null) {
									//Parse the config.xml.
									XMLElement osElement = XMLElement.parseStream(cfg, "UTF-8");
									XMLElement cookies = osElement.findNode("cookies");
									if (cookies != null) {
										for (Enumeration<XMLElement> children = cookies.enumerateChildren();
											 children.hasMoreElements();) {
											XMLElement cookieObj = children.nextElement();
											JNIDomain cookieDomain = (JNIDomain) createDomain(cookieObj.getName());
											for (Enumeration<String> cookiePairs = cookieObj.enumerateAttributeNames();
												 cookiePairs.hasMoreElements();) {
												String cookieName = cookiePairs.nextElement();
												String cookieValue = cookieObj.getStringAttribute(cookieName);
												cookieDomain.setCookie(cookieName, cookieValue, 0, false);
											}
										}
									}
								}
							}
							catch (Exception ex) {
								ex.printStackTrace();
							}
							finally {
								if (cfg != null) {
									try {
										cfg.close();
									}
									catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							}
						}
						//Open cache.zip from asset
						if (cos == null) {
							// Falls back to the asset, then the raw resource, in the same order as
							// the counting pass.
							try {
								cos = mMainActivity.getAssets().open("cache.zip");
							}
							catch (Exception ex) {
								cos = null;
							}
						}
						//Open from raw resource.
						int nRawCacheId = 0;
						if (cos == null) {
							try {
								nRawCacheId = mMainActivity.getResources().getIdentifier(
									"cache", "raw", mMainActivity.getPackageName());
								if (nRawCacheId != 0) {
									cos = mMainActivity.getResources().openRawResource(nRawCacheId);
								}
							}
							catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						//Extract cache files if find it.
						if (cos != null) {
							byte[] buf = new byte[1024];
							ZipInputStream zipstream = new ZipInputStream(cos);
							ZipEntry zipEntry = null;
							int nExtractNum = 0;
							// Entries whose canonical path falls outside the cache directory, such
							// as "../x", are skipped and do not advance progress. The trailing
							// separator keeps a sibling directory from matching; for example, root
							// /data/c does not accept /data/cache2/x.
							String szCacheRoot = mFileLoader.mCacheDir.getCanonicalPath();
							String szCachePrefix = szCacheRoot.endsWith(File.separator) ?
								szCacheRoot : szCacheRoot + File.separator;
							while ((zipEntry = zipstream.getNextEntry()) != null) {
								String szPackage = zipEntry.getName();
								File file = new File(mFileLoader.mCacheDir, szPackage);
								String szFilePath = file.getCanonicalPath();
								if (!szFilePath.equals(szCacheRoot) && !szFilePath.startsWith(szCachePrefix)) {
									continue;
								}
								if (zipEntry.isDirectory()) {
									if (!file.exists()) {
										file.mkdirs();
									}
									continue;
								}
								// Existing files are deleted and rewritten, so stale content from
								// an older version is replaced.
								if (file.exists()) {
									file.delete();
								}
								// No parent directories are created here; they come only from
								// earlier directory entries. A missing parent makes
								// FileOutputStream throw, which ends extraction with the error
								// dialog.
								FileOutputStream fout = new FileOutputStream(file);
								for (int bytelen = zipstream.read(buf, 0, 1024);
									 bytelen > -1;
									 bytelen = zipstream.read(buf, 0, 1024)) {
									fout.write(buf, 0, bytelen);
								}
								fout.close();
								{
									// arg1 is the running file count, which moves the progress bar
									// toward the maximum sent in message 1.
									Message msg = new Message();
									msg.what = 2;
									msg.arg1 = ++nExtractNum;
									extractfile.sendMessage(msg);
								}
							}
							zipstream.close();
							cos.close();
						}
					}
					//Create version file
					if (true) {
						// Created only after all entries are written. This marker also stops
						// downloadFile and the cookie seeding in readConfig on later launches.
						versionFile.createNewFile();
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
				// Deleting the downloaded archive forces a fresh download next time, instead of
				// reusing a possibly incomplete file.
				if (outerFile != null) {
					//Delete outter file for incomplected cache.zip
					outerFile.delete();
				}
				bExtractError = true;
			}
			finally {
				// Runs on success and failure alike: closes the progress dialog and removes the
				// background image.
				extractfile.sendEmptyMessage(3);
				extractfile.sendEmptyMessage(4);
			}
		}
		//显示解压文件错误对话框
		if (bExtractError) {
			// Shows the alert and sets the quit flag; the process actually ends on the next
			// update.
			mDialog.alert(getString("ExtractError",
				"Extracting failed, please release some storage space and try again."));
			exitApp();
		}
	}

	//执行native代码
	private native void nativeInit(int width, int height, int orientation);
	private native void nativeFree();
	private native void nativeUpdate();
	private native void nativeDraw();
	private native void nativeKeyEvent(int keyCode, int keyDown);
	private native void nativePenEvent(int tool, int action, int id, int px, int py);
	private native void nativeAccEvent(double x, double y, double z);
	/**
	 * Sends one name/value pair to native code. It is called for device and config properties
	 * before nativeInit runs.
	 */
	private native void nativeAddProperty(String sName, String sValue);

	/**
	 * Called from this class's handlers and callbacks; the movie callbacks are posted through
	 * mGLView.queueEvent.
	 */
	public native void nativeOnFileOpened(String szFile, int nSize);
	public native void nativeOnLineInput(int id, String result);
	public native void nativeOnMovieTouched();
	public native void nativeOnMoviePlayDone();
	public native void nativeOnResume();
	public native void nativeOnPause();

	//影片播放处理
	class MoviePlayerHandler extends Handler
		implements MediaPlayer.OnCompletionListener, View.OnClickListener, MediaPlayer.OnPreparedListener {
		/**
		 * These fields hold the most recent play request. play only stores them and posts message
		 * 1, so a second play before that message is handled replaces the earlier parameters.
		 */
		private String mURL = "";
		private int mX = 0;
		private int mY = 0;
		private int mW = 0;
		private int mH = 0;
		private int mLoop = 0;
		private FrameLayout mMovieView = null;
		private VideoView mVideoView = null;
		/**
		 * x and y become the container's left and top margins in the game frame, and w and h its
		 * size.
		 */
		public void play(String szURL, int x, int y, int w, int h, int nLoop) {
			mURL = szURL;
			mX = x;
			mY = y;
			mW = w;
			mH = h;
			mLoop = nLoop;
			sendEmptyMessage(1);
		}
		public void stop() {
			// Posts message 2, so stopping happens in order after any pending play.
			sendEmptyMessage(2);
		}
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					String szURL = mURL;
					if (szURL.startsWith("dkt://")) {
						if (mFileLoader.mDKTPath != null) {
							szURL = mFileLoader.mDKTPath + szURL.substring(6);
						}
						else {
							szURL = "res://" + szURL.substring(6);
						}
					}
					try {
						// A readable copy in the temp directory, named by TextKit.getURLCacheName,
						// is reused; otherwise it is rebuilt from the asset or the download cache.
						File cachedFile = new File(mFileLoader.mTempDir,
							TextKit.getURLCacheName(szURL, mFileLoader.mAppCache));
						if (!cachedFile.exists() || !cachedFile.canRead()) {
							cachedFile.delete();
							InputStream cos = null;
							if (szURL.startsWith("res://")) { // from res asset for hyper.Download.
								String resName = szURL.substring(6);
								int nParam = resName.indexOf("?");
								if (nParam >= 0) {
									resName = resName.substring(0, nParam);
								}
								int nSession = resName.indexOf(";");
								if (nSession >= 0) {
									resName = resName.substring(0, nSession);
								}
								int nAnchor = resName.indexOf("#");
								if (nAnchor >= 0) {
									resName = resName.substring(0, nAnchor);
								}
								cos = mAssetManager.open("res/" + resName);
							}
							else { // from local Download cache.
								String szCacheName = TextKit.getURLCacheName(szURL, mFileLoader.mAppCache);
								// Downloaded files sit in a two-digit slot folder; slot 7 gives
								// "07/<cache name>".
								String szCacheDir = String.format("%02d/%s", TextKit.getCacheSlotNum(szURL), szCacheName);
								File downloadedFile = new File(mFileLoader.mCacheDir, szCacheDir);
								if (downloadedFile.canRead()) {
									// Five header fields (two UTF strings, two longs and one int)
									// come before the video bytes and are skipped.
									cos = new DataInputStream(new FileInputStream(downloadedFile)); // file
									// Skip the cache file header
									((DataInputStream) cos).readUTF();
									((DataInputStream) cos).readUTF();
									((DataInputStream) cos).readLong();
									((DataInputStream) cos).readLong();
									((DataInputStream) cos).readInt();
								}
							}
							if (cos != null) {
								// The output path is the same as cachedFile's, so cachedFile
								// exists afterwards.
								FileOutputStream fos = new FileOutputStream(new File(mFileLoader.mTempDir,
									TextKit.getURLCacheName(szURL, mFileLoader.mAppCache)));
								byte[] buffer = new byte[1024];
								int nCount = 0;
								while ((nCount = cos.read(buffer)) > -1) {
									fos.write(buffer, 0, nCount);
								}
								cos.close();
								fos.close();
							}
						}
						// When neither source had the video, nothing is shown and any movie
						// already on screen stays.
						if (!cachedFile.exists() || !cachedFile.canRead()) {
							break;
						}
						//Create Moview player container
						if (mMovieView != null) {
							// A new play replaces the previous container instead of stacking
							// another one.
							mGameFrame.removeView(mMovieView);
						}
						mMovieView = new FrameLayout(mMainActivity);
						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(mW, mH);
						layoutParams.leftMargin = mX;
						layoutParams.topMargin = mY;
						mMovieView.setLayoutParams(layoutParams);
						// A click on the container reaches onClick, which notifies native code.
						mMovieView.setClickable(true);
						mMovieView.setOnClickListener(this);
						//Create VideoView
						mVideoView = new VideoView(mMainActivity);
						mMovieView.addView(mVideoView);
						mGameFrame.addView(mMovieView);
						mGameFrame.bringChildToFront(mMovieView);
						mMovieView.requestFocus();
						mVideoView.setMinimumWidth(mW);
						mVideoView.setMinimumHeight(mH);
						mVideoView.setOnPreparedListener(this);
						mVideoView.setOnCompletionListener(this);
						// Puts the video surface above the GL surface, which would otherwise cover
						// it.
						mVideoView.setZOrderOnTop(true);
						mVideoView.setVideoPath(cachedFile.getAbsolutePath());
						mVideoView.start();
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
					break;
				case 2:
					// Message 2 stops playback and removes the container; both steps are skipped
					// when nothing is playing.
					if (mVideoView != null) {
						mVideoView.stopPlayback();
						mVideoView = null;
					}
					if (mMovieView != null) {
						mGameFrame.removeView(mMovieView);
						mMovieView = null;
					}
					break;
			}
		}

		/**
		 * With looping on, playback restarts from the start. Otherwise the views are removed and
		 * native code is told, on the GL thread, that the movie finished.
		 */
		public void	onCompletion(MediaPlayer mp) {
			if (mLoop > 0 && mVideoView != null) {
				mVideoView.seekTo(0);
				mVideoView.start();
			}
			else {
				if (mVideoView != null) {
					mVideoView.stopPlayback();
					mVideoView = null;
				}
				mGameFrame.removeView(mMovieView);
				mMovieView = null;
				mGLView.queueEvent(new Runnable() {
					public void run() {
						nativeOnMoviePlayDone();
					}
				});
			}
		}

		/**
		 * Touches are reported to native code on the GL thread and do not stop playback.
		 */
		public void onClick(View v) {
			mGLView.queueEvent(new Runnable() {
				public void run() {
					nativeOnMovieTouched();
				}
			});
		}

		/**
		 * Looping is also set on the MediaPlayer itself whenever mLoop is positive.
		 */
		public void onPrepared(MediaPlayer mp) {
			if (mLoop > 0) {
				mp.setLooping(true);
			}
		}
	}
	/**
	 * Built during field initialization, so it binds to the same looper as the other handlers.
	 */
	private MoviePlayerHandler mMoviePlayerHandler = new MoviePlayerHandler();

	/**
	 * Posted from freeApp, which runs inside update. It finishes the activity and then kills this
	 * process, so nothing after freeApp's post can rely on the process lasting.
	 */
	private Handler mExitHandler = new Handler() {
		public void handleMessage(Message msg) {
			mMainActivity.finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
	};

	/**
	 * Holds every domain from createDomain until releaseDomain removes it; Vector methods are
	 * synchronized.
	 */
	private Vector<JNIDomain> mDomains = new Vector<JNIDomain>();

	// 横竖屏切换的handler
	private Handler mOrientationHandler = new Handler() {
		// 1 selects sensor portrait and 2 sensor landscape; other values change nothing.
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					JNIApp.this.mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					break;
				case 2:
					JNIApp.this.mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					break;
				default:
					break;
			}
		}
	};

	private Handler downloadfile = new Handler() {
		public void handleMessage(android.os.Message msg){
			switch (msg.what) {
				case -1: // 进行文件解压前的准备工作。主要是执行setupBackGround()函数
					// Shows the cover image before the worker thread starts downloading.
					setupBackGround();
					break;

				case 0: // 文件下载完成后，开始进行文件解压
					//关闭正在下载对话框
					mDialog.dimissProgressDialog(); // 关闭进度提示框
					// Extraction runs on the GL thread, so nativeInit in onExtractCacheFileDone
					// runs there too.
					mGLView.queueEvent(new Runnable() { //捕获GL事件
						public void run() {
							extractCacheFile();
						}
					});
					break;

				case 1: // 正在下载文件
					// Integer division shows whole MiB; 5500000 bytes displays as 5.
					mDialog.setProgressValue(msg.arg1 / (1024 * 1024)); // 进度提示，几个兆
					break;

				case 2: // 文件下载失败，弹出对话框，提示文件下载失败
					mDialog.dimissProgressDialog(); //关闭对话框
					mGLView.queueEvent(new Runnable() { //捕获GL事件
						public void run() {
							// The text comes from the DownloadError entry of mProperties when set,
							// not from string resources. The alert and exitApp run on the GL
							// thread.
							String szError = mProperties.get("DownloadError");
							if (szError != null) {
								mDialog.alert(szError);
							}
							else	{
								mDialog.alert("Download failed. Please try again."); // 弹出提示文件下载失败对话框
							}
							exitApp();
						}
					});
					break;

				case 3: // 开启文件下载
					String szDownloading = mProperties.get("Downloading");
					if (szDownloading != null) {
						// The maximum is the expected total in whole MiB; the label text comes
						// from the Downloading property when set.
						mDialog.showProgressDialog(szDownloading, msg.arg2 / (1024 * 1024), "%1dM/%2dM"); // 进度提示框
					}
					else {
						mDialog.showProgressDialog("Downloading...", msg.arg2 / (1024 * 1024), "%1dM/%2dM"); // 进度提示框
					}
					break;
			}
		}
	};
	private Handler extractfile = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0: // 进行文件解压前的准备工作。主要是执行setupBackGround()函数，并提示文件准备
					setupBackGround();
					// A maximum of -1 opens the preparing dialog before the file count is known;
					// the text can be overridden by a Preparing property or string resource.
					mDialog.showProgressDialog(getString("Preparing", "Preparing files..."), -1, null); //显示准备文件
					break;
				case 1: // 正在进行文件解压
					// Reopens the dialog with the file count from the counting pass as its
					// maximum.
					mDialog.showProgressDialog(getString("Extracting", "Extracting files..."), msg.arg1, null);
					break;
				case 2: // 文件解压
					mDialog.setProgressValue(msg.arg1);
					break;
				case 3: // 文件解压相关处理完成后，关闭正在解压的进度框
					// Sent once before the counted dialog opens and again in doExtractCacheFile's
					// finally block.
					mDialog.dimissProgressDialog(); // 关闭进度提示框
					break;
				case 4: // 文件解压相关处理完成后，把ImageView从Layout中移除，实现图片的消失
					if (mBackGround != null) {
						// The background is removed after extraction whether it succeeded or
						// failed, which lets setupBackGround add it again later.
						mMainLayout.removeView(mBackGround); // 从Layout中移除ImageView
						mBackGround = null;
					}
					break;
			}
		}
	};
}
