/*
 * Static helpers shared across the app, grouped around an app folder named cloudapps on external
 * storage, a lazily opened database, network and location checks, photo capture and processing,
 * version checks and small text and random-string tools. Shared state is limited to the cached
 * database fields and the "userpwd" preferences, which several methods read for camera_select,
 * new_version, need_update and attendance_type. CallCamera returns a file path that the caller
 * keeps until the camera result arrives and then passes to AddWaterMark. Both methods read
 * camera_select with the same default of true, so the processing matches the capture path that
 * wrote the file.
 */
package com.lannotix.cloudapps.uitl;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.amap.api.services.core.LatLonPoint;
import com.lannotix.cloudapps.service.TaskBroadcastReceiver;
import com.lannotix.cloudapps.view.CaptureActivity;
import com.lannotix.cloudapps.view.UpdateActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class SystemUtil {
	
	/**
	 * Lower numbers mean more severe levels; PrintLog(Exception) always logs at the critical
	 * level, 1.
	 */
	public static Integer LOG_LEVEL_DEBUG = 4;
	public static Integer LOG_LEVEL_WARNING = 3;
	public static Integer LOG_LEVEL_ERROR = 2;
	public static Integer LOG_LEVEL_CRITICAL = 1;
	
	/**
	 * Helper and handle are created together on the first SqlDb call and then reused for the life
	 * of the process.
	 */
	private static DbHelperUtil dbOpenHelper;
	private static SQLiteDatabase db;

	/**
	 * The returned path ends with a slash, so callers that append "/temp/" or "/cache/" get a
	 * doubled separator, which the file system accepts.
	 */
	public static String BaseDir() {
		
		String dir = Environment.getExternalStorageDirectory()
				.getAbsolutePath()		
				+ "/cloudapps/";
		
		return dir;
	}
	
	/**
	 * 数据库
	 * @param ctx
	 * @return
	 */
	public static SQLiteDatabase SqlDb(Context ctx) {
		// Returns the cached handle; the context only matters on the first call, when it builds
		// the helper and opens or creates the database.
		if (db != null) {
			return db;
		}
		dbOpenHelper = new DbHelperUtil(ctx);
		db = dbOpenHelper.getWritableDatabase();/* 打开或创建数据库 */
		return db;
	}

	public static String GetSdkVersion() {
		String ver = android.os.Build.VERSION.RELEASE;
		return ver;
	}

	public static String GetAppVersion(Context ctx){
		String verName = "";
		try {

			// Looks up the app's own package by a fixed name. If that lookup fails, the empty
			// string is returned, and CheckUpdate then compares "" against the stored version.
			verName = ctx.getPackageManager().getPackageInfo(
					"com.lannotix.cloudapps",
					0).versionName;

		} catch (PackageManager.NameNotFoundException e) {
		}
		return verName;
	}

	// 逐段比较版本号，数字段按数值比较（1.10 比 1.9 新）：v1 较旧时为负数，相同为 0，较新为正数
	public static int CompareVersion(String v1, String v2) {
		// Missing trailing parts count as "0", so "1.0" equals "1". Parts with 1 to 18 digits
		// compare as numbers, which keeps parseLong within long range. Any other part compares as
		// text, so "" against "1" gives a negative result. The result is only meaningful by its
		// sign, not its size.
		String[] a = v1.split("\\."), b = v2.split("\\.");
		for (int i = 0; i < a.length || i < b.length; i++) {
			String x = i < a.length ? a[i] : "0", y = i < b.length ? b[i] : "0";
			int c = x.matches("\\d{1,18}") && y.matches("\\d{1,18}") ? Long.compare(Long.parseLong(x), Long.parseLong(y)) : x.compareTo(y);
			if (c != 0)
				return c;
		}
		return 0;
	}
	
	// 角度转弧度
	private static double rad(double d)
	{
		return d * Math.PI / 180.0;
	}
	
	
	
	//地理位置，两点间距离(单位:M)
	public static Double Distance(LatLonPoint point1,LatLonPoint point2)
	{
		// Returns null when either point is missing, so callers that unbox the result must check
		// for null first.
		if(point1!=null&&point2!=null)
		{
		return Distance(point1.getLatitude(), point1.getLongitude(), point2.getLatitude(), point2.getLongitude());
		}
		else
		{
			return null;
		}
	}
	
	//地理位置，两点间距离(单位:M)
	public static Double Distance(Double lat1, Double lng1, Double lat2,
			Double lng2) {
		// Haversine formula on a sphere with a radius of 6378137 m. Example: two points on the
		// equator one degree of longitude apart give a = 0 and b ≈ 0.017453 rad, so s ≈ 0.017453 ×
		// 6378137 ≈ 111,319 m. Null arguments fail when unboxed.
		double EARTH_RADIUS = 6378137;
		double radLat1 = rad(lat1);
		double radLat2 = rad(lat2);
		double a = radLat1 - radLat2;
		double b = rad(lng1) - rad(lng2);

		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2)
				* Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		return s;
	}

	/**
	 * Any failure while querying the connectivity service is reported as "no internet" rather than
	 * thrown.
	 */
	public static boolean IsHaveInternet(Context ctx) {
		boolean netSataus = false;
		try {
			ConnectivityManager cwjManager = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cwjManager.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				netSataus = true;
			}
		} catch (Exception e) {
			netSataus = false;
		}
		return netSataus;
	}

	public static boolean isWifiConnect(Context ctx) {
		// NetworkType yields null when no network is active or the query failed, and both cases
		// give false here.
		NetworkInfo info = SystemUtil.NetworkType(ctx);
		if (info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		} else {
			return false;
		}
	}

	public static NetworkInfo NetworkType(Context ctx) {
		NetworkInfo info = null;
		try {
			ConnectivityManager cwjManager = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			info = cwjManager.getActiveNetworkInfo();
		} catch (Exception e) {

		}
		return info;
	}

	/**
	 * Either provider counts, so this also returns true when only network-based location is on.
	 */
	public static boolean isGpsOPen(Context ctx) {
		LocationManager locationManager = (LocationManager) ctx
				.getSystemService(Context.LOCATION_SERVICE);
		boolean gps = locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		return gps || network;

	}

	public static void CheckRunEnv(Context ctx,Boolean test) {
	}

	public static void ClearTempFile(boolean isUpload) {
		String dir = BaseDir() + "/temp/";
		File file = new File(dir);

		if (file.exists()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (isUpload) {
				}
			}
		} else {
			file.mkdirs();
		}
	}
	
	/**
	 * 检查写入权限
	 * @return
	 */
	public static boolean CheckStorage(){
		String dir = Environment
				.getExternalStorageDirectory().getAbsolutePath();
		
		File file = new File(dir);
		return file.canWrite();
	}

	public static void OpenGPS(Context ctx) {
		LocationManager locationManager = (LocationManager) ctx
				.getSystemService(Context.LOCATION_SERVICE);
		// Only acts while the GPS provider is off. It sends an explicit broadcast to the system
		// settings widget provider through a PendingIntent, and a cancelled send is only printed.
		if (!locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Intent gpsIntent = new Intent();
			gpsIntent.setClassName("com.android.settings",
					"com.android.settings.widget.SettingsAppWidgetProvider");
			gpsIntent.addCategory("android.intent.category.ALTERNATIVE");
			gpsIntent.setData(Uri.parse("custom:3"));
			try {
				PendingIntent.getBroadcast(ctx, 0, gpsIntent, 0).send();
			} catch (PendingIntent.CanceledException e) {
				e.printStackTrace();
			}
		}
	}

	public static void OpenWifi(Context ctx) {
		WifiManager wifiManager = (WifiManager) ctx
				.getSystemService(Context.WIFI_SERVICE);
		// Only switches Wi-Fi on and never turns it off.
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
	}

	public static void OpenMobileData(Context ctx) {
		ConnectivityManager iConnMgr = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo gprs = iConnMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		NetworkInfo wifi = iConnMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		// 没有移动网络的设备（如只有 Wi-Fi 的平板）取不到 gprs
		if ((gprs == null || !gprs.isConnected()) && !wifi.isConnected()) {
			SystemUtil.setMobileNetEnable(ctx);
		}
	}

	public static void setMobileNetEnable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			// A null argument array makes invokeMethod look up and call the no-argument form of
			// the method.
			Object[] arg = null;
			// Reads the current mobile-data state through a hidden ConnectivityManager method and
			// only calls the setter when data is off. Any reflection failure is caught here and
			// printed.
			boolean isMobileDataEnable = invokeMethod(ctx,
					"getMobileDataEnabled", arg);

			if (!isMobileDataEnable) {
				invokeBooleanArgMethod(ctx, "setMobileDataEnabled", true);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("rawtypes")
	public static boolean invokeMethod(Context ctx, String methodName,
			Object[] arg) throws Exception {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		@SuppressWarnings("unchecked")
		Class ownerClass = mConnectivityManager.getClass();

		// When arguments are given, the single parameter type used is the class of the array
		// itself, not the classes of its elements.
		Class[] argsClass = null;
		if (arg != null) {
			argsClass = new Class[1];
			argsClass[0] = arg.getClass();
		}

		Method method = ownerClass.getMethod(methodName, argsClass);

		// The reflective result is cast to Boolean and unboxed, so a method that returns anything
		// else, or null, throws to the caller.
		Boolean isOpen = (Boolean) method.invoke(mConnectivityManager, arg);

		return isOpen;
	}

	@SuppressWarnings("rawtypes")
	public static Object invokeBooleanArgMethod(Context ctx, String methodName,
			boolean value) throws Exception {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		@SuppressWarnings("unchecked")
		Class ownerClass = mConnectivityManager.getClass();

		// Looks for an overload that takes a primitive boolean, and the value is boxed when passed
		// to invoke.
		Class[] argsClass = new Class[1];
		argsClass[0] = boolean.class;

		Method method = ownerClass.getMethod(methodName, argsClass);
		return method.invoke(mConnectivityManager, value);
	}

	public static String TextVertical(String text) {
		StringBuffer newtext = new StringBuffer();
		// Puts each UTF-16 char on its own line with no trailing newline. For example, "abc"
		// becomes "a\nb\nc", and an empty string stays empty.
		for (int i = 0; i < text.length(); i++) {
			newtext.append(text.substring(i, i + 1));
			if (i < text.length() - 1) {
				newtext.append("\n");
			}
		}

		return newtext.toString();
	}

	public static String _FUNC_() {
		// Frame 0 is this method, where the Exception was created, so frame 1 is the method that
		// called _FUNC_.
		StackTraceElement traceElement = new Exception().getStackTrace()[1];
		return traceElement.getMethodName();
	}
	
	public static void PrintLog(Exception ex)
	{
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));	
		
		PrintLog(LOG_LEVEL_CRITICAL, sw.toString());
	}
	
	
	public static void PrintLog(Integer level, String log) {
		// The Func column comes from a fixed stack frame index, so the method it names depends on
		// how many frames lie between here and the original call. Going through
		// PrintLog(Exception) adds one more frame.
		String text = String.format("Time:\t%s\t Level:\t%s Func:\t%s\t Log:\t%s\r\n",
				ConvertUtil.DataToString(new Date(), "yyyy-MM-dd HH:mm:ss"),
				level,
				Thread.currentThread().getStackTrace()[3].getMethodName(),
				log);
		// One file per calendar day, named with the yyyyMMdd pattern. Each call appends one
		// tab-separated line, and write failures are only printed.
		String filename = Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ "/cloudapps/temp/"
				+ ConvertUtil.DataToString(new Date(), "yyyyMMdd")
				+ ".txt";

		try {
			FileUtil.AppendFile(filename, text);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean ExistSDCard() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		} else
			return false;
	}

	public static long getSDFreeSize() {
		// 取得SD卡文件路径
		File path = Environment.getExternalStorageDirectory();
		// Blocks and block size are multiplied as longs and then cut down to whole megabytes. For
		// example, 2,560 free blocks of 4096 bytes is 10,485,760 bytes, or 10 MB, which is exactly
		// createTempFileName's lower limit.
		StatFs sf = new StatFs(path.getPath());
		// 获取单个数据块的大小(Byte)
		long blockSize = sf.getBlockSize();
		// 空闲的数据块的数量
		long freeBlocks = sf.getAvailableBlocks();
		// 返回SD卡空闲大小
		return (freeBlocks * blockSize) / 1024 / 1024; // 单位MB
	}

	/**
	 * Replaces the photo file in place. It decodes the image, rotates it by its recorded
	 * orientation and shrinks it toward 800 pixels, draws the marks, and writes it back as JPEG at
	 * quality 80. Success is judged by whether the file still exists and is non-empty.
	 */
	public static boolean AddWaterMark(Context ctx, File file, String[] marks) {
		if (file == null || !file.exists() || file.length() == 0) {
			return false;
		}

		Bitmap picture = null;
		SharedPreferences userinfo = ctx.getSharedPreferences("userpwd",
				Context.MODE_PRIVATE);
		boolean camera_select = userinfo.getBoolean("camera_select", true); // 与 CallCamera 相同的默认值

		if (!camera_select) {
			picture = BitmapFactory.decodeFile(file.getAbsolutePath());
		} else { // 压缩对象
			BitmapFactory.Options options = new BitmapFactory.Options();
			// 缩放的比例
			options.inSampleSize = 20;
			picture = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			if (picture == null) { // 不能解码（损坏或不完整的文件）
				return false;
			}
			System.out.println(String.format("图片 %dX%d", picture.getWidth(),
					picture.getHeight()));
			// 图片的宽高
			int length = picture.getHeight();
			if ( picture.getWidth() > picture.getHeight()) {
				length = picture.getWidth();
			}
			// 计算压缩比例

			int smaple = (length * 20) / 800;
			// 获取真实图片
			options.inSampleSize = smaple;
			picture = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			System.out.println(String.format("图片 %dX%d", picture.getWidth(),
					picture.getHeight()));
		}

		if (picture == null) {
			return false;
		}
		
		Matrix matrix = new Matrix();
		
		float scale = 0;
		// With a recorded rotation the width is scaled to 800 pixels, otherwise the height is. For
		// example, a height of 1000 gives a scale of 0.8.
		int degree = ImageUtil.ReadImageDegree(file.getAbsolutePath());
		if(degree != 0)
		{
			scale = (float) (800.0 / picture.getWidth());
			matrix.setRotate(degree);
		}else{
			scale = (float) (800.0 / picture.getHeight());
		}
		
		Bitmap new_picture = picture;
		// Scaling only happens when the target side is above about 889 pixels. The matrix,
		// including any rotation, is only applied inside this branch.
		if(scale<0.9){ 			
			// 取得想要缩放的matrix参数
					
			matrix.postScale(scale, scale);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.outHeight = (int) (picture.getHeight()*scale);
			opts.outWidth = (int) (picture.getWidth()*scale);
			System.out.println();
			try {
			// If the scaled copy cannot be allocated, the errors are swallowed and the unscaled
			// bitmap is kept.
			new_picture = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
			} catch(OutOfMemoryError error) {
			} catch(Exception ex) {
			}
			if(new_picture == null){
				new_picture = picture;
			}
		}		

		// 水印
		Bitmap final_picture = AddWaterMark(new_picture, marks);
		
		if(final_picture == null){
			return false;
		}
		FileOutputStream out = null;
		try {
			// Opening the original path truncates the file before compress writes the new JPEG
			// into it.
			out = new FileOutputStream(file.getAbsolutePath());
			if (final_picture.compress(Bitmap.CompressFormat.JPEG, 80, out)) {
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}finally {
			 try {
				if (out != null) {
					out.flush();
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		

		if (new_picture != null) {
			new_picture.recycle();
		}
		if (picture != null) {
			picture.recycle();
		}

		if (final_picture != null) {
			final_picture.recycle();
		}
		System.gc();

		File imageFile = new File(file.getAbsolutePath());
		// The result depends on the file on disk, not on compress's return value, so a failed
		// compress that still leaves old or partial bytes counts as success.
		return imageFile.exists() && imageFile.length() > 0;
		
	}

	public static Bitmap AddWaterMark(Bitmap picture, String[] marks) {
		
        //Build the final bitmap image with the user picture and the watermark text
        // 为水印创建一个自定义的Bitmap对象
        Bitmap final_picture = null;
        try {
        	
        	// Draws onto a new ARGB_8888 copy and leaves the input bitmap unrecycled, so the
        	// caller still owns it.
        	final_picture = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
        	
		} catch (OutOfMemoryError error) {
		} catch (Exception e) {
		}
 
        if (final_picture == null) {
			return picture;
		}
        // 为水印添加文字的paint对象
        Paint p = new Paint();
        Typeface font = Typeface.create("宋体", Typeface.NORMAL);
        p.setColor(Color.RED);
        p.setTypeface(font);
        p.setTextSize(18);
 
        //Copy the original image into the final_picture
        Canvas final_canvas = new Canvas(final_picture);
        final_canvas.drawBitmap(picture, 0,0, null);
 
		// Line i is drawn in red 18-pixel text at x = 10 with its baseline at y = 30 + 20·i, so
		// marks[2] sits at y = 70. Null entries are skipped but still take up their row.
		for (int i = 0; i < marks.length; i++) {
			if (marks[i] != null) {
				final_canvas.drawText(marks[i], 10, i * 20 + 30, p);
			}
		}
 
        // save all clip
        final_canvas.save(Canvas.ALL_SAVE_FLAG);
        final_canvas.restore();
        picture = final_picture;
        
        return picture;
	}

	public static String CallCamera(Activity ctx, int REQUEST_CAMERA) {

		// The name is made of BaseDir, "/temp/", the month-to-second timestamp, six random digits
		// and ".jpg", so two captures in the same second only clash if their random digits also
		// match. The directory is not created here.
		String filename = String.format("%s/temp/%s%s.jpg", BaseDir(),
				ConvertUtil.DataToString(new Date(), "MMddHHmmss"),
				SystemUtil.RandomNumber(6));
		
		SharedPreferences userinfo = ctx.getSharedPreferences("userpwd",
				Context.MODE_PRIVATE);
		boolean camera_select = userinfo.getBoolean("camera_select", true);

		// When camera_select is false, the in-app CaptureActivity gets the path as a plain string.
		// Otherwise the system camera gets a file Uri. In both cases the caller reads the file at
		// the returned path once the request code comes back.
		if (camera_select == false) {
			Intent intent = new Intent(ctx, CaptureActivity.class);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, filename);
			ctx.startActivityForResult(intent, REQUEST_CAMERA);
		} else {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(filename)));
			ctx.startActivityForResult(intent, REQUEST_CAMERA);
		}

		return filename;
	}
	
	public static String createTempFileName(Context ctx) {

		Date date = new Date();
		String dir;
		String fileName = "";
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		// Returns null after a toast when less than 10 MB is free, so callers must handle null.
		// Names have one-second resolution, so two calls within the same second return the same
		// path.
		if (SystemUtil.ExistSDCard()) {//判断SD卡是否存在
			//检查SD卡剩余空间
			if (getSDFreeSize() < 10) {
				Toast.makeText(ctx, "SD存储空间低于10M，请先清理", Toast.LENGTH_SHORT)
						.show();
				return null;
			}

			dir = Environment.getExternalStorageDirectory() + "/cloudapps/";
		} else {
			// Without a mounted card, the app's private files directory is used instead.
			dir = ctx.getFilesDir() + "/cloudapps/"; // 没有SD卡时用应用自己的目录（系统分区只读）
		}

		File fileFolder = new File(dir);// 创建文件夹目录
		if (!fileFolder.exists()) {
			fileFolder.mkdir();// 本来是mkdir,创建一次文件夹;mkdirs创建多个文件夹
		}
		fileName = dir + formatter.format(date) + ".jpg";// 取当前时
		return fileName;
	}

	private static String Seed(Context ctx) {
		
		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		if(tm!=null)
		{
		String DEVICE_ID = tm.getDeviceId();
		if(DEVICE_ID!=null&&DEVICE_ID.length()>8)
		{
		// Takes the last eight characters of the device id, but only when it is longer than eight
		// characters, then falls back to the MAC address. Each branch appends a fixed
		// eight-character suffix, giving 16 characters.
		return DEVICE_ID.substring(DEVICE_ID.length() - 8) + "12345678";
		}
		
		}
		String mac = NetUtil.GetMacAddress(ctx);
		System.out.println("mac="+mac);
		if (mac != null && mac.length() >= 8) {
			return mac.substring(mac.length() - 8) + "12345678";
		} else {
			return "12345678" + "12345678";
		}

	}

	private static String KeygenFile() {
		String dir = Environment
				.getExternalStorageDirectory().getAbsolutePath()
				+ "/cloudapps/";
		File fileFolder = new File(dir);// 创建文件夹目录
		// mkdir creates only the final level, so this relies on the external storage root already
		// existing.
		if (!fileFolder.exists()) {
			Boolean ret = fileFolder.mkdir();// 本来是mkdir,创建一次文件夹;mkdirs创建多个文件夹
			System.out.println("ret=" + ret);
		}
		String file_name = dir + "cloudapps.id";
		return file_name;
	}

	public static String ReadKeygen(Context ctx) {
			String file_name = KeygenFile();
			String text = FileUtil.ReadFromTextFile(file_name);

			// Surrounding whitespace, such as a trailing newline, is dropped from the stored text.
			return text.trim();
	}

	public static void SaveKeygen(Context ctx, String keygen) {
		// The seed is only printed, and the text written to the file is exactly the keygen passed
		// in.
		System.out.println("save key=" + Seed(ctx));
		String file_name = KeygenFile();
		FileUtil.SaveToTextFile(file_name, keygen);
	}

	public static List<FormFile> CacheFileList() {

		List<FormFile> attachList = new ArrayList<FormFile>();

		String dir = SystemUtil.BaseDir() + "/cache/";
		File fdir = new File(dir);

		// Returns an empty list when the folder is missing or empty. Every entry is wrapped as it
		// is listed, including any subfolders.
		if (fdir.exists() && fdir.listFiles().length > 0) {

			for (File file : fdir.listFiles()) {
				FormFile attach = new FormFile(file);
				attachList.add(attach);
			}
			return attachList;
		} else {
			return attachList;
		}
	}

	public static void RegisterBroadcast(Context ctx) {
		
		SharedPreferences userinfo = ctx.getSharedPreferences("userpwd",
				Context.MODE_PRIVATE);
		Integer attendance_type = userinfo.getInt(
				"attendance_type", 0);
		// Only attendance_type 2 schedules location broadcasts. The wake-up alarm fires
		// immediately on the elapsed-time clock and then every 300000 ms, which is five minutes.
		// Repeated calls build an identical PendingIntent with request code 0, so each call
		// replaces the earlier alarm instead of adding another.
		if(attendance_type == 2)
		{
			Intent intent = new Intent(ctx, TaskBroadcastReceiver.class);
			intent.setAction("location");
			PendingIntent sender = PendingIntent
			.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			long firstime=SystemClock.elapsedRealtime();
			AlarmManager am=(AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, 300000, sender);
		}
	}

	public static boolean transImage(Bitmap bitmap, String toFile, int width,
			int height, int quality) {
		try {
			FileOutputStream out;
			System.out.println(String.format("默认分辨率：%dX%d",
					bitmap.getWidth(), bitmap.getHeight()));
			int bitmapWidth = bitmap.getWidth();
			int bitmapHeight = bitmap.getHeight();
			// 缩放图片的尺寸
			float scaleWidth = (float) width / bitmapWidth;
			// A height of 0 makes scaleHeight 0, which then takes scaleWidth and keeps the aspect
			// ratio. For example, 2000×1500 with width 800 and height 0 scales both sides by 0.4,
			// giving 800×600.
			float scaleHeight = (float) height / bitmapHeight;
			if (scaleHeight == 0) {
				scaleHeight = scaleWidth;
			}
			Matrix matrix = new Matrix();
			matrix.postScale(scaleWidth, scaleHeight); // 产生缩放后的Bitmap对象
			Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);// false保留原色
			File myCaptureFile = new File(toFile); // 保存到指定路径

			out = new FileOutputStream(myCaptureFile);
			try {
				if (resizeBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
					out.flush();
				}
			} finally {
				out.close();
			}
			// The input bitmap is recycled too, so callers must not draw it after this returns
			// true.
			if (!bitmap.isRecycled()) {
				// 回收资源占用的内存
				bitmap.recycle();
			}

			if (!resizeBitmap.isRecycled()) {
				// 回收资源占用的内存
				resizeBitmap.recycle();
			}

			File imageFile = new File(toFile);
			return imageFile.exists() && imageFile.length() > 0;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException ex) {
			ex.printStackTrace();
			return false;
		}
	}
	

	/**
	 * Character pools for the random-string helpers. Each character is drawn uniformly from its
	 * pool with java.util.Random, and a length of 0 gives an empty string.
	 */
	public static final String allChar = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	public static final String hexChar = "0123456789ABCDEF";
	public static final String letterChar = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	public static final String numberChar = "0123456789";

	/**
	 * 返回一个定长的随机字符串(可包含大小写字母、数字)
	 * 
	 * @param length
	 *            随机字符串长度
	 * @return 随机字符串
	 */
	public static String RandomString(int length) {
		StringBuffer sb = new StringBuffer();
		Random random = new Random();
		for (int i = 0; i < length; i++) {
			sb.append(allChar
					.charAt(random.nextInt(allChar.length())));
		}
		return sb.toString();
	}

	/**
	 * 返回一个定长的随机大写十六进制字符串(可包含数字、A、B、C、D、E、F)
	 * 
	 * @param length
	 *            随机字符串长度
	 * @return 随机字符串
	 */
	public static String RandomHex(int length) {
		StringBuffer sb = new StringBuffer();
		Random random = new Random();
		for (int i = 0; i < length; i++) {
			sb.append(hexChar.charAt(random.nextInt(hexChar.length())));
		}
		return sb.toString();
	}

	/**
	 * 返回一个定长的随机数字字符串
	 * 
	 * @param length
	 * @return
	 */
	public static String RandomNumber(int length) {

		StringBuffer sb = new StringBuffer();
		Random random = new Random();

		// Leading zeros are allowed, so a length of 6 covers every value from 000000 to 999999.
		for (int i = 0; i < length; i++) {
			sb.append(numberChar.charAt(random.nextInt(numberChar.length())));
		}
		return sb.toString();
	}

	public static void CloseBoard(Activity ctx) {
		InputMethodManager im = (InputMethodManager) ctx
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Does nothing when no view has focus, because the window token comes from the focused
		// view.
		if(im != null && ctx.getCurrentFocus() != null) {
			im.hideSoftInputFromWindow(ctx.getCurrentFocus()
	                .getApplicationWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public static void CloseBoard(Activity ctx, EditText edit)
	{
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the given field's token, so the keyboard is hidden even when that field is not the
		// focused view.
		imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	}
	
	public static boolean CheckUpdate(Context ctx)
	{
		boolean need_update = false;
		String verName = GetAppVersion(ctx);
    	
    	SharedPreferences userinfo = ctx.getSharedPreferences("userpwd",
				Context.MODE_PRIVATE);
    	
    	// When new_version was never stored it defaults to the installed version, so the
    	// comparison is equal and no update is offered.
    	String newVersion = userinfo.getString("new_version", verName);
    	
    	if(newVersion!=null&&!newVersion.equals(""))
    	{
    	    System.out.println("verName:"+verName+" newVerison:"+newVersion);
    		// Opens UpdateActivity and returns true only when the stored version is newer and
    		// need_update is also set. Every other path returns false.
    		if(CompareVersion(verName, newVersion)>=0)
    		{
    			System.out.println("已是最新版本");
    		}else{
    			need_update = userinfo.getBoolean("need_update", false);
    			 if(need_update)
    			 {
    				 	Intent intent = new Intent(ctx, UpdateActivity.class);
    				 	ctx.startActivity(intent);
    				 	return true;
    			 }
    			 
    		}
    	}
    	else
    	{
    		System.out.println("未找到版本文件");
    	}
    	
		return false;
	}
	/**
	 * 设置圆角半径
	 * @param bitmap
	 *            内容
	 * @param round
	 *            半径
	 * @return 返回处理完的图片
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int round) {
		// 设置 图片大小
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		final RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		// The output starts fully transparent. SRC_IN then keeps the source pixels only where the
		// opaque rounded rectangle was painted, so the corners stay clear and the paint colour
		// itself never shows.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);// * 通过背景色改变进行修改
		canvas.drawRoundRect(rectF, round, round, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}
	
	public static void PlaySound(Context ctx,int rawId)
	{
		// Creates a new pool on each call with up to 10 streams. Loading is asynchronous, so
		// playback waits for the completion callback, which plays the sample once at full volume
		// without looping.
		final SoundPool spool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		final int sourceid = spool.load(ctx, rawId, 0); 
		spool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
		    @Override
		    public void onLoadComplete(SoundPool soundPool, int sampleId,
		                               int status) {
		        spool.play(sourceid,1, 1, 0, 0, 1);
		    }
		});
	}
		
}
