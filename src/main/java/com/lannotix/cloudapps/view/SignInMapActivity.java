/*
 * Shows a check-in screen that locates the device with either the AMap or the Baidu location SDK,
 * can draw the fix on a map, turns it into a street address, and then either submits attendance
 * check-ins or hands the chosen address back to the caller. Preferences in "userpwd" choose the
 * map SDK, map or text display, the sign button layout and how a failed check-in is handled;
 * changing the SDK or the display saves the choice and restarts the screen. onResume starts
 * location and onPause and onDestroy stop it. Fixes from either SDK go through LocationCompleted,
 * which stores amaploc and handle_loc, shows the sign buttons and asks for a reverse geocode once
 * the device has moved far enough. Network work runs on worker threads that write submit_result
 * and post a code to handler, whose handleMessage updates the UI on the main thread.
 */
package com.lannotix.cloudapps.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.GeofenceClient;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.bean.EventBean;
import com.lannotix.cloudapps.bean.TableEntity;
import com.lannotix.cloudapps.uitl.AttachUtil;
import com.lannotix.cloudapps.uitl.CacheUtil;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.uitl.ConvertUtil;
import com.lannotix.cloudapps.uitl.FormFile;
import com.lannotix.cloudapps.uitl.LocaleUtil;
import com.lannotix.cloudapps.uitl.MapUtil;
import com.lannotix.cloudapps.uitl.NoticeUtil;
import com.lannotix.cloudapps.uitl.SystemUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements the AMap callbacks itself, so `this` is passed straight to requestLocationUpdates and
 * to GeocodeSearch as the listener for AMap fixes and reverse-geocode results.
 */
public class SignInMapActivity extends BaseActivity implements AMap.OnMarkerClickListener, LocationSource,
		AMapLocationListener, GeocodeSearch.OnGeocodeSearchListener, AMap.OnInfoWindowClickListener,
		AMap.OnMarkerDragListener, AMap.OnMapLoadedListener, View.OnClickListener, AMap.InfoWindowAdapter {
	private Button btnArriveSignature;
	private Button btnLeaveSignature;
	private ImageView btnRefresh;
	private ImageView btnBack;
	private ImageView btnSetting;
	private ImageView btnChangeMode;
	private RelativeLayout mapLayout;
	/**
	 * Preference file read in onCreate and written by the display-mode and map-choice dialogs;
	 * Signature and NoticeToPhoto open the same file again.
	 */
	SharedPreferences userpwd;
	private LinearLayout bottombar;
	private ProgressBar pgWaiting;
	private TextView txtAddress;
	private TextView labTitle;

	private GeocodeSearch geocoderSearch;
	/**
	 * After onCreate, the what codes are: 1 for a check-in result, 2 for a photo upload result, 3
	 * when watermarking failed, 4 when there is no fix yet, and 0 only to hide the spinner.
	 */
	private Handler handler; // 提交结果消息回调
	/**
	 * MAP_BAIDU (0) or MAP_AMAP (1). The value also serves as the checked index in the map choice
	 * dialog, whose items are listed Baidu first and AMap second.
	 */
	private Integer map_type;
	final int MAP_BAIDU = 0;
	final int MAP_AMAP = 1;
	private LocationManager lm;

	/**
	 * Values for sign_show_mode. In text mode no map view is created, so only the address text
	 * shows the fix.
	 */
	final int MAP_SHOW_MAP = 1;
	final int MAP_SHOW_TEXT = 2;
	/**
	 * Request code passed to SystemUtil.CallCamera and matched again in onActivityResult.
	 */
	final int DIALOG_PHOTO = 1;

	final int locationInteral = 30; // 定位间隔
	/**
	 * Latest fix. Baidu fixes and platform fixes are wrapped into this type as well, so
	 * LocationThread and onRegeocodeSearched read accuracy and provider from one place whichever
	 * SDK is active.
	 */
	private AMapLocation amaploc; // 高德定位
	private com.amap.api.maps.MapView mapView;

	private AMap aMap;
	private MapView bMapView;
	private Marker locMarker;
	private BaiduMap mBaiduMap;
	/**
	 * Becomes true once an address is known, either from an AMap reverse geocode or from the Baidu
	 * fix itself. While it is false, StartAMapLocation hides the buttons and LocationCompleted
	 * shows a "resolving address" message.
	 */
	private boolean GeocodeSearched = false;
	/**
	 * Replaced on every fix in LocationCompleted. It is both the previous point for the 50 m move
	 * check and the coordinates sent with check-ins, remarks and photos.
	 */
	private LatLonPoint handle_loc; // 签到地点
	private String mode; // select 表示选择地址模式

	/**
	 * Stays null until the first address arrives; the single sign button refuses to act while it
	 * is null.
	 */
	private String address; // 签到地点文字描述
	private Boolean gps_enable = false;
	private Integer location_accuracy = 1; // 定位精度
	private Integer signMode;
	private Integer sign_show_mode = MAP_SHOW_MAP; // 1 地图显示，2 只显示文字
	private Integer attendance_tag = 0;
	private String file_name; // 本地图片文件名
	/**
	 * When true, StartAMapLocation switches on Wi-Fi, mobile data and GPS itself instead of asking
	 * the user.
	 */
	private Boolean need_run;
	/**
	 * Written by LocationThread and PostImages on worker threads, and read in handleMessage only
	 * after the thread has posted its message.
	 */
	private CloudJsonObject submit_result = null;
	private MyApplication app;
	private LocationManagerProxy mAMapLocationManager;
	private Button btnSignature;

	/**
	 * Posts the check-in with the current attendance_tag and reads amaploc. The arrive and leave
	 * buttons only become visible in LocationCompleted, after amaploc has been set, so a fix
	 * always exists by the time this thread starts.
	 */
	public class LocationThread extends Thread {
		@Override
		public void run() {
			submit_result = CloudUtil.CheckIn(SignInMapActivity.this, 1, handle_loc, attendance_tag, address,
					amaploc.getAccuracy(), amaploc.getProvider());
			// what 1 tells handleMessage to read submit_result as a check-in answer.
			Message msg = new Message();
			msg.what = 1;
			handler.sendMessage(msg);
		}
	};

	public class LoadThread extends Thread {
		@Override
		public void run() {
			// Runs CloudUtil.LoadTable for the sign form away from the main thread at startup; the
			// result is not kept here.
			CloudUtil.LoadTable(SignInMapActivity.this, "follow_up[sign]");
		}
	};

	public class PhotoThread extends Thread {
		@Override
		public void run() {
			// PostImages watermarks the photo and performs the uploads, so it runs on this thread
			// rather than on the main thread.
			PostImages();
		}
	};

	/**
	 * Adapts each Baidu fix to the shape the AMap path uses: a platform Location wrapped in an
	 * AMapLocation, followed by LocationCompleted.
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// The provider defaults to the GPS label. Network fixes are relabelled "wifi" below,
			// and every other location type keeps the GPS label.
			Location loc = new Location(LocationManager.GPS_PROVIDER);
			StringBuffer sb = new StringBuffer(256);
			sb.append("time : ");
			sb.append(location.getTime());
			sb.append("\nerror code : ");
			sb.append(location.getLocType());
			loc.setLatitude(location.getLatitude());
			sb.append(location.getLatitude());
			loc.setLongitude(location.getLongitude());
			sb.append(location.getLongitude());
			loc.setAccuracy(location.getRadius());
			sb.append(location.getRadius());
			// Baidu delivers the address together with the fix, so this path needs no separate
			// reverse geocode. Unlike the AMap path, the address gets no accuracy suffix.
			if (location.getAddrStr() != null) {
				txtAddress.setText(location.getAddrStr());
				address = location.getAddrStr();
			}

			if (location.getLocType() == BDLocation.TypeGpsLocation) {
				sb.append("\nspeed : ");
				sb.append(location.getSpeed());
				sb.append("\nsatellite : ");
				sb.append(location.getSatelliteNumber());
				sb.append("\ndirection : ");
				sb.append("\naddr : ");
				sb.append(location.getAddrStr());
				sb.append(location.getDirection());
			} else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
				loc.setProvider("wifi");
				sb.append("\naddr : ");
				sb.append(location.getAddrStr());
				// 运营商信息
				sb.append("\noperationers : ");
				sb.append(location.getOperators());
			}
			// This is set before LocationCompleted so that LocationCompleted does not overwrite
			// the address just shown with the "resolving address" text.
			GeocodeSearched = true;
			amaploc = new AMapLocation(loc);
			LocationCompleted(location.getLatitude(), location.getLongitude());
		}
	}

	public LocationClient mLocationClient;
	public MyLocationListener mMyLocationListener;
	public Vibrator mVibrator;
	public GeofenceClient mGeofenceClient;
	private TextView markerText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in_map);
		// Kept so onKeyDown can reach app.mainView.
		app = (MyApplication) getApplicationContext();

		// The value "select" turns the screen into an address picker. RestartActivity and
		// onKeyDown react to any non-null mode.
		mode = getIntent().getStringExtra("mode");
		// Placeholder that is replaced later in onCreate by the result handler. LoadThread never
		// posts to it, and no other thread starts before the replacement.
		handler = new Handler();
		txtAddress = (TextView) findViewById(R.id.txt_address);
		labTitle = (TextView) findViewById(R.id.lab_title);
		btnBack = (ImageView) findViewById(R.id.btn_back);
		mapLayout = (RelativeLayout) findViewById(R.id.map_layout);

		userpwd = getSharedPreferences("userpwd", MODE_PRIVATE);
		// Defaults: sign mode 1, no automatic radio switching, map display, and AMap as the SDK.
		signMode = userpwd.getInt("sign_mode", 1);
		need_run = userpwd.getBoolean("need_run", false);
		location_accuracy = userpwd.getInt("location_accuracy", 1);
		sign_show_mode = userpwd.getInt("sign_show_mode", MAP_SHOW_MAP);

		btnChangeMode = (ImageView) findViewById(R.id.btn_change_mode); // 切换显示模式
		map_type = userpwd.getInt("map_type", MAP_AMAP);
		LinearLayout map_view = (LinearLayout) this.findViewById(R.id.map_view);

		// In text mode neither map view is created, so mapView and bMapView stay null and the map
		// steps in addMarkersToMap and the lifecycle methods are skipped.
		if (sign_show_mode == MAP_SHOW_MAP) {
			if (map_type == MAP_AMAP) {
				mapView = new com.amap.api.maps.MapView(this);// 创建地图对象
				mapView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				map_view.addView(mapView);
				// The AMap view must get the saved state here; onResume, onPause,
				// onSaveInstanceState and onDestroy forward to it in the same way.
				mapView.onCreate(savedInstanceState);// 创建地图

				if (aMap == null) {
					aMap = mapView.getMap();
				}
			} else if (map_type == MAP_BAIDU) {
				bMapView = new MapView(this);// 创建地图对象
				bMapView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
				map_view.addView(bMapView);
				mBaiduMap = bMapView.getMap();
				mBaiduMap.setMyLocationEnabled(true);
			}
		}
		

		// Location setup depends only on map_type, not on the display mode, so locating also works
		// in text mode.
		if (map_type == MAP_AMAP) {
			lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			geocoderSearch = new GeocodeSearch(this);
			geocoderSearch.setOnGeocodeSearchListener(this);
			// Because the proxy is created here in AMap mode, activate later finds it non-null and
			// does nothing.
			mAMapLocationManager = LocationManagerProxy.getInstance(this);		
		} else if (map_type == MAP_BAIDU) {
			// 定位初始化
			mLocationClient = new LocationClient(getApplicationContext());
			mMyLocationListener = new MyLocationListener();
			mLocationClient.registerLocationListener(mMyLocationListener);
			mGeofenceClient = new GeofenceClient(getApplicationContext());
			mVibrator = (Vibrator) getApplicationContext().getSystemService(Service.VIBRATOR_SERVICE);
			// The Baidu client is configured here but not started; StartLocation calls start()
			// from onResume.
			MapUtil.InitBaiduLocation(mLocationClient);
		}

		// All sign buttons start hidden and are shown by LocationCompleted or onRegeocodeSearched
		// once a fix or an address exists.
		btnSignature = (Button) this.findViewById(R.id.btn_signin);
		btnSignature.setVisibility(View.INVISIBLE); 
		btnArriveSignature = (Button) this.findViewById(R.id.btn_arrive_signature);
		btnArriveSignature.setVisibility(View.INVISIBLE);
		btnLeaveSignature = (Button) this.findViewById(R.id.btn_leave_signature);
		btnLeaveSignature.setVisibility(View.INVISIBLE);
		bottombar = (LinearLayout) this.findViewById(R.id.bottombar);
		pgWaiting = (ProgressBar) this.findViewById(R.id.pg_waiting);

		btnChangeMode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String message = "";
				// The message describes the mode being switched to, not the current one.
				if (sign_show_mode == MAP_SHOW_MAP) {
					message = "文本模式，能够提高定位速度，不用加载地图减少流量消耗";
				} else {
					message = "地图模式，定位过程显示直观，加载地图消耗更多流量";
				}

				new AlertDialog.Builder(SignInMapActivity.this).setTitle("切换显示模式").setMessage(message)
						.setPositiveButton("确认", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (sign_show_mode == MAP_SHOW_MAP) {
									sign_show_mode = MAP_SHOW_TEXT;
								} else {
									sign_show_mode = MAP_SHOW_MAP;
								}
								// The value is committed before the restart so that the new
								// instance reads it in onCreate.
								userpwd.edit().putInt("sign_show_mode", sign_show_mode).commit();
								RestartActivity();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							}
						}).show();
			}
		});

		btnSignature.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blocks both select and sign use until the first address has been resolved.
				if (address == null) {
					Toast.makeText(SignInMapActivity.this, "地址解析中，请稍后", Toast.LENGTH_LONG).show();
					return;
				}

				if (mode != null && mode.equals("select")) { // 选择地址模式返回地址信息
					// The longitude comes before the latitude. For example, a longitude of
					// 116.397128 and a latitude of 39.916527 give
					// "?gps=116.397128,39.916527&address=" followed by the URL-encoded address.
					String uri_str = String.format("?gps=%f,%f&address=%s", handle_loc.getLongitude(),
							handle_loc.getLatitude(), URLEncoder.encode(address));
					Uri uri = Uri.parse(uri_str);
					Intent data = new Intent(null, uri);
					setResult(RESULT_OK, data);
					finish();
				} else {
					// In sign mode, the single button opens the follow_up[sign] add form instead
					// of checking in directly.
					Intent add_sign = new Intent(
							SignInMapActivity.this,
							PageFormActivity.class);
					add_sign.putExtra("cloud", "follow_up[sign]");
					add_sign.putExtra("op", "Add");
					startActivity(add_sign);
				}
			}
		});

		btnArriveSignature.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tag 1 marks an arrival check-in and tag 2 a departure; it is stored in
				// attendance_tag for the upload.
				Signature(1);
			}
		});

		btnLeaveSignature.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Signature(2);
			}
		});

		btnRefresh = (ImageView) this.findViewById(R.id.btn_fresh);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pgWaiting.setVisibility(View.VISIBLE);
				// A manual refresh runs the same StartLocation path as onResume, including the
				// mock-location check.
				StartLocation();
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		btnSetting = (ImageView) this.findViewById(R.id.btn_setting);
		btnSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The items are in MAP_BAIDU/MAP_AMAP order, so `which` and map_type mean the same
				// number.
				new AlertDialog.Builder(SignInMapActivity.this).setTitle("切换地图")
						.setIcon(android.R.drawable.ic_dialog_info).setSingleChoiceItems(new String[] { "百度地图", "高德地图" }, map_type,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										if (which == 0) {
											userpwd.edit().putInt("map_type", MAP_BAIDU).commit();
										} else if (which == 1) {
											userpwd.edit().putInt("map_type", MAP_AMAP).commit();
										}
										RestartActivity();
									}
								}).setNegativeButton("取消", null).show();
			}
		});

		// Select mode keeps only the single button, relabelled as the address picker. Sign mode
		// trims the bar according to sign_mode.
		if (mode != null && mode.equals("select")) { // 选择地址模式
			bottombar.removeView(btnArriveSignature);
			bottombar.removeView(btnLeaveSignature);
			btnSignature.setText("选择地址");
			labTitle.setText("选择地址");
		} else { // 签到模式
			// With signMode 2 only the arrive and leave buttons remain, with 3 only the single
			// button remains, and any other value keeps all three.
			if (signMode == 2) {
				bottombar.removeView(btnSignature);
			} else if (signMode == 3) {
				bottombar.removeView(btnArriveSignature);
				bottombar.removeView(btnLeaveSignature);
			}
			// In sign mode the on-screen back button is hidden; the hardware back key is handled
			// in onKeyDown.
			btnBack.setVisibility(View.INVISIBLE);
		}

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Every message hides the spinner first, which is why what 0 from PostImages needs
				// no branch of its own.
				pgWaiting.setVisibility(View.INVISIBLE);
				if (msg.what == 1) {
					// An id of 200 means success and the server remark is shown. Any other id is
					// treated as a failure, and the remark becomes the title of the alternatives
					// dialog.
					if (submit_result.getInt("id") == 200) {
						Toast.makeText(SignInMapActivity.this, submit_result.getString("remark"), Toast.LENGTH_LONG)
								.show();
					} else {
						NoticeToPhoto(submit_result.getString("remark")); // 提示转拍照模式
					}
				} else if (msg.what == 2) { // 图片上传
					if (submit_result != null) {
						Toast.makeText(SignInMapActivity.this, submit_result.getString("remark"), Toast.LENGTH_LONG).show();
						if (submit_result.getInt("id") == 200) {
						}
					}
				} else if (msg.what == 3) {
					Toast.makeText(SignInMapActivity.this, "内存不足，图片处理失败", Toast.LENGTH_SHORT).show();
				} else if (msg.what == 4) {
					Toast.makeText(SignInMapActivity.this, "位置定位失败，请重新定位", Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Replaces the three sign button labels through LocaleUtil.
		this.InitLocale();

		LoadThread load = new LoadThread();
		load.start();
	}

	@Override
	protected void onStop() {
		// mLocationClient exists only in Baidu mode.
		if (mLocationClient != null)
			mLocationClient.stop();
		super.onStop();
	}

	private void Signature(Integer tag) {
		
		// Kept for LocationThread and for PostImages if the user falls back to a photo check-in.
		this.attendance_tag = tag;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The pending attendance reminder is cleared and the time of this attempt is recorded
		// before the check-in is tried.
		mNotificationManager.cancel(NoticeUtil.NOTICE_ATTENDANCE);
		SharedPreferences userpwd = this.getSharedPreferences("userpwd", MODE_PRIVATE);
		userpwd.edit().putLong("attendance_notice_time", new Date().getTime()).commit();

		Integer attendance_type = userpwd.getInt("attendance_type", 0);
		// Attendance type 3 goes straight to a photo check-in; every other type sends a location
		// check-in on LocationThread.
		if (attendance_type == 3) {
			this.OpenCamera();
		} else {
			pgWaiting.setVisibility(View.VISIBLE);
			LocationThread thread = new LocationThread();
			thread.start();
		}		
	}

	private void InputRemark() {
		// Shows a text input dialog; the OK handler reads the text but does not store it anywhere.
		final EditText inputServer = new EditText(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Server").setIcon(android.R.drawable.ic_dialog_info).setView(inputServer)
				.setNegativeButton("Cancel", null);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				inputServer.getText().toString();
			}
		});
		builder.show();
	}

	private void OpenCamera() {
		// file_name is read by PostImages after the camera returns and is kept across recreation
		// by onSaveInstanceState.
		file_name = SystemUtil.CallCamera(this, DIALOG_PHOTO); // 调用相机
		Toast.makeText(SignInMapActivity.this, "照片需包含本人头像和现场标志", Toast.LENGTH_LONG).show();
	}

	private void RestartActivity() {
		// Any non-null mode just closes the screen, so the caller must open it again. Otherwise a
		// fresh instance is started so that onCreate reads the new preferences.
		if (mode != null) {
			Toast.makeText(SignInMapActivity.this, "请重新选择地址", Toast.LENGTH_LONG).show();
			this.finish();
		} else {
			Intent intent = new Intent(
					SignInMapActivity.this,
					SignInMapActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Lists the offered alternatives under the failure cause. REMARK opens a punch_record form
	 * prefilled with handle_loc and address, and PHOTO starts the camera.
	 */
	private void showSignFailDialog(final List<EventBean> eventList, String cause) {
		new AlertDialog.Builder(this)
				.setTitle(cause)
				.setItems(EventBean.getTitles(eventList), new DialogInterface.OnClickListener() {
					MyApplication app = (MyApplication) getApplicationContext();

					public void onClick(DialogInterface dialog, int which) {
						EventBean action = eventList.get(which);
						if (action.getType() == EventBean.REMARK) {
							// 发布异常
							Intent add_event = new Intent(
									SignInMapActivity.this,
									PageFormActivity.class);
							add_event.putExtra("cloud", "punch_record[add]");
							add_event.putExtra("gps_params", String.format("%f,%f", handle_loc.getLongitude(),
									handle_loc.getLatitude()));
							add_event.putExtra("address", address);
							add_event.putExtra("op", "Add");
							startActivity(add_event);
						} else if (action.getType() == EventBean.PHOTO) {
							// 拍照签到
							OpenCamera();
						}
					}
				}).show();
	}

	private void NoticeToPhoto(String cause) {
		List<EventBean> eventList = new ArrayList<EventBean>();
		// abnormal_handle 0 offers both remark and photo, 1 only photo, and 2 only remark. Any
		// other value builds an empty list, which leaves a dialog with a title only.
		Integer abnormal_handle = getSharedPreferences("userpwd", MODE_PRIVATE).getInt("abnormal_handle", 0);
		if (abnormal_handle == 0) {
			eventList.add(new EventBean(EventBean.REMARK));
			eventList.add(new EventBean(EventBean.PHOTO));
		} else if (abnormal_handle == 1) {
			eventList.add(new EventBean(EventBean.PHOTO));
		} else if (abnormal_handle == 2) {
			eventList.add(new EventBean(EventBean.REMARK));
		}
		showSignFailDialog(eventList, cause);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case DIALOG_PHOTO: // 拍摄照片
			// A cancelled capture leaves nothing to upload. Request code 0 from the developer
			// settings screen matches no case and is ignored.
			if (resultCode != RESULT_OK)
				break;
			pgWaiting.setVisibility(View.VISIBLE); // 提交数据
			PhotoThread photo = new PhotoThread();
			photo.start();
			break;
		}
	}

	/**
	 * Runs on PhotoThread. Without a fix there are no coordinates to attach, so it posts what 4
	 * and stops.
	 */
	private void PostImages() { 
		System.out.println("image_file:" + file_name);
		if (handle_loc == null) {
			Message msg = new Message();
			msg.what = 4;
			handler.sendMessage(msg);
			return;
		}
		Map<String, String> entity = new HashMap<String, String>();
		// The form marks the record as a photo punch (punch_type 3) with review_state 4, the state
		// the code labels as an abnormal punch. The coordinates are written longitude first, as in
		// the select-mode URI.
		String requestUrl = "op=Add&_type=json&cloud=punch_record";
		entity.put("remark", "地址：" + address);
		entity.put("punch_type", "3");
		entity.put("attendance_type", "1");
		entity.put("attendance_tag", attendance_tag.toString());
		entity.put("review_state", "4"); // 异常打卡
		entity.put("gps_params", String.format("%f,%f", handle_loc.getLongitude(), handle_loc.getLatitude()));

		TableEntity table = CloudUtil.LoadTable(this, "punch_record");
		File imageFile = new File(file_name);
		if (imageFile != null && imageFile.exists()) { // 发送照片文件
			// The photo is stamped with two lines: the current time as yyyy-MM-dd HH:mm and the
			// "address:" remark.
			String watermark = ConvertUtil.DataToString(new Date(), "yyyy-MM-dd HH:mm");
			boolean success = SystemUtil.AddWaterMark(this, imageFile, new String[] { watermark, entity.get("remark") });
			if (success == false){
				Message msg = new Message();
				msg.what = 3;
				handler.sendMessage(msg);
			} else {
				FormFile attachFile = new FormFile(imageFile);
				// The attachment record is created first, and only on id 200 is its key_name added
				// as the form's images field. The punch record is posted either way.
				this.submit_result = AttachUtil.AddAttachmentRecord(this, table, attachFile.getFile());
				if (this.submit_result.getInt("id") == 200) {
					entity.put("images", submit_result.getJSONObject("params").getString("key_name"));
				}
				this.submit_result = CloudUtil.PostFile(this, requestUrl, entity, null);
				// On a successful post, the file is queued in CacheUtil and the cached upload is
				// started.
				if (submit_result.getInt("id") == 200 && attachFile != null) {
					CacheUtil.addCacheFile(this, attachFile);
					CacheUtil.startUploadCache(this);
				}
				Message msg = new Message();
				msg.what = 2;
				handler.sendMessage(msg);
			}
		} else { // 照片文件不在：收起等待提示
			// A missing photo file posts code 0, which only hides the spinner.
			handler.sendEmptyMessage(0);
		}
	}

	private void StartLocation() {
		try {
			// If mock locations are allowed, the user is sent to the developer settings and no
			// location is started. If the setting does not exist, the exception is logged and
			// locating goes ahead.
			int isLocations = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
			System.out.println("允许模拟定位==" + isLocations);
			if (isLocations == 1) {
				AlertDialog.Builder exitDialog = new AlertDialog.Builder(this)
						.setTitle("定位失败")
						.setMessage("您已开启模拟定位功能，请到“设置->程序->开发”页面关闭“允许模拟地点”")
						.setPositiveButton("马上设置", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent("/");
								ComponentName cm = new ComponentName("com.android.settings",
										"com.android.settings.DevelopmentSettings");
								intent.setComponent(cm);
								intent.setAction(Intent.ACTION_VIEW);
								startActivityForResult(intent, 0);
							}
						});
				exitDialog.show();
				return;// 停止定位
			}
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		// Cleared on each start; the field is not read anywhere else in this class.
		this.gps_enable = false;
		if (map_type == MAP_AMAP) {
			// 启动定位
			StartAMapLocation(); // 如果没有 GPS 要获得打开 GPS 入口
		} else if (map_type == MAP_BAIDU) {
			mLocationClient.start();
		}
	}

	/**
	 * The geocode listener is removed so that a late reverse-geocode result does not update the
	 * screen after pausing; StartAMapLocation registers it again.
	 */
	private void StopLocation() {
		if(map_type == MAP_AMAP){
			if (mAMapLocationManager != null) {
				mAMapLocationManager.removeGpsStatusListener(listener);
				mAMapLocationManager.removeUpdates(this);
			}
			if (geocoderSearch != null) {
				geocoderSearch.setOnGeocodeSearchListener(null);
			}
		} else if(map_type == MAP_BAIDU){
			// mLocationClient is always set in Baidu mode because onCreate creates it whenever
			// map_type is MAP_BAIDU.
			mLocationClient.stop();
		}
	}

	private void StartAMapLocation() {				
		// With need_run, all radios are switched on automatically. Without it, missing GPS only
		// produces a dialog, and network-based locating still starts below.
		if(need_run){
			SystemUtil.OpenWifi(this);
			SystemUtil.OpenMobileData(this);	
		}
		if (!lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
			if (need_run) {
				SystemUtil.OpenGPS(this);
			} else {
				new AlertDialog.Builder(this).setTitle("未开启GPS定位功能").setMessage("无法获取精确的地址信息")
						.setPositiveButton("马上设置", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(intent); // 设置GPS
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).show();
			}
		}
		geocoderSearch.setOnGeocodeSearchListener(this); // StopLocation 移除了监听
		// Requests AMap updates at most every 3000 ms or every 10 m of movement, delivered to
		// onLocationChanged(AMapLocation).
		mAMapLocationManager.requestLocationUpdates("lbs", 3000, 10,
				this);
		mAMapLocationManager.addGpsStatusListener(listener);
		// Before the first address, the buttons are hidden and the "locating" state is shown.
		// After it, a restart keeps the existing address and buttons.
		if (!GeocodeSearched) {
			btnArriveSignature.setVisibility(View.INVISIBLE);
			btnSignature.setVisibility(View.INVISIBLE);
			btnLeaveSignature.setVisibility(View.INVISIBLE);
			txtAddress.setText("定位中...");
			pgWaiting.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setUpMap() {
		// Registers this activity for marker drag, load, click and info-window events and as the
		// info-window adapter.
		aMap.setOnMarkerDragListener(this);// 设置marker可拖拽事件监听器
		aMap.setOnMapLoadedListener(this);// 设置amap加载成功事件监听器
		aMap.setOnMarkerClickListener(this);// 设置点击marker事件监听器
		aMap.setOnInfoWindowClickListener(this);// 设置点击infoWindow事件监听器
		aMap.setInfoWindowAdapter(this);// 设置自定义InfoWindow样式
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mapView != null)
			mapView.onResume();
		// Without a connection, only a notice is shown and locating does not start until a later
		// resume or a manual refresh.
		if (!SystemUtil.IsHaveInternet(this)) {
			Dialog alertDialog = new AlertDialog.Builder(this).setTitle("系统提醒")
					.setMessage("无法连接网络，请设置网络连接").setPositiveButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create();
			alertDialog.show();
		} else {
			StartLocation();
		}
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mapView != null) {
			mapView.onPause();
		}
		// Updates stop whenever the screen leaves the foreground; onResume starts them again.
		StopLocation();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		System.out.println("onSaveInstanceState");
		if (mapView != null) {
			mapView.onSaveInstanceState(outState);
		}
		outState.putString("file_name", file_name); // 相机打开时界面可能被系统重建，拍照的文件名要留下
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		System.out.println("onRestoreInstanceState");
		// Restores the photo path so that onActivityResult can still find the picture after the
		// activity was recreated while the camera was open.
		file_name = savedInstanceState.getString("file_name");
	}

	/**
	 * 方法必须重写
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		StopLocation();
		if (mapView != null)
			mapView.onDestroy();
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean re = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In sign mode opened from the main screen, back moves the whole task to the
			// background instead of closing. In select mode, or with no main screen, it closes
			// this screen.
			if (mode == null && app.mainView != null)
				app.mainView.moveTaskToBack(true);
			else
				finish(); // 选择地址，或不是从主界面打开
		} else {
			re = super.onKeyDown(keyCode, event);
		}
		return re;
	}

	private void addMarkersToMap() {
		if(sign_show_mode == MAP_SHOW_MAP){
			if(map_type == MAP_AMAP){
				if(amaploc != null && aMap != null){
					LatLng pos =new LatLng(amaploc.getLatitude(), amaploc.getLongitude());
					// The camera moves to the fix at zoom 17. The map is then cleared so that only
					// one draggable marker, titled with the address, is shown.
					CameraUpdate update = CameraUpdateFactory.newLatLngZoom(pos,17);
					aMap.moveCamera(update);         
					aMap.clear();		
					MarkerOptions markerOption = new MarkerOptions();
					markerOption.position(pos);
					markerOption.title("签到地址").snippet(address);
					markerOption.perspective(true);
					markerOption.draggable(true);
					markerOption.icon(BitmapDescriptorFactory
							.defaultMarker(210.0F));			
					locMarker = aMap.addMarker(markerOption);
				}
			} else if(map_type == MAP_BAIDU) {
				// On the Baidu map, only the first fix is drawn because isFirstLoc is cleared
				// here; later fixes do not move the marker or the camera.
				if(amaploc != null && bMapView != null && isFirstLoc){  
					isFirstLoc = false;
				   if (mBaiduMap != null) {    
					   
					   com.baidu.mapapi.model.LatLng sourceLatLng = new com.baidu.mapapi.model.LatLng(amaploc.getLatitude(),amaploc.getLongitude());
					   CoordinateConverter converter  = new CoordinateConverter();
					   // The stored fix is in the common coordinate type and is converted to Baidu
					   // coordinates before being placed on the Baidu map.
					   converter.from(CoordinateConverter.CoordType.COMMON);
					   converter.coord(sourceLatLng);
					   com.baidu.mapapi.model.LatLng desLatLng = converter.convert();
					   
					    BitmapDescriptor bdA = com.baidu.mapapi.map.BitmapDescriptorFactory
							    .fromResource(R.drawable.icon_marka);
					    OverlayOptions ooA = new com.baidu.mapapi.map.MarkerOptions().position(desLatLng).icon(bdA).zIndex(9); 
					    mBaiduMap.addOverlay(ooA);
					    MapStatus ms;    
					    // The map is centred on the converted point at zoom 16 with no tilt.
					    ms = new MapStatus.Builder()
					    	.overlook(0)
					    	.target(desLatLng)
					    	.zoom(16)
					    	.build();
					    MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(ms);
					    mBaiduMap.setMapStatus(msu);					    
				    }
					
				   
				}
			}
		}
	}
	
	public View getView(String title,String text) {
	    // Inflates the marker layout and fills its title and text.
	    View view = getLayoutInflater().inflate(R.layout.marker, null);
	    TextView text_title = (TextView)view.findViewById(R.id.marker_title); 
	    TextView text_text = (TextView)view.findViewById(R.id.marker_text); 
	    text_title.setText(title);
	    text_text.setText(text);	    
	    return view;
	}

	@Override
	public void onInfoWindowClick(Marker arg0) {
	}

	/**
	 * 监听amap地图加载成功事件回调
	 */
	@Override
	public void onMapLoaded() {
	}

	/**
	 * marker拖动过程中回调此方法，显示当前位置
	 */
	@Override
	public void onMarkerDrag(Marker arg0) {
		String curDes = arg0.getTitle() + "拖动时当前位置:(lat,lng)\n" + "(" + arg0.getPosition().latitude + ","
				+ arg0.getPosition().longitude + ")";
		markerText.setText(curDes);
	}

	/**
	 * 当marker停止拖动时回调此方法
	 */
	@Override
	public void onMarkerDragEnd(Marker arg0) {
		markerText.setText(arg0.getTitle() + "停止拖动");
	}

	/**
	 * 当marker开始被拖动时回调此方法
	 */
	@Override
	public void onMarkerDragStart(Marker arg0) {
		markerText.setText(arg0.getTitle() + "开始拖动");
	}

	/**
	 * 监听点击marker事件回调
	 */
	@Override
	public boolean onMarkerClick(final Marker marker) {
		if (marker.equals(locMarker)) {
		}
		markerText.setText("你点击的是" + marker.getTitle());
		return false;
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * 监听定位事件
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	/**
	 * 给Activity设置一个监听器
	 */
	@Override
	public void activate(com.amap.api.maps.LocationSource.OnLocationChangedListener listener) {
		if (mAMapLocationManager == null) {
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			mAMapLocationManager.requestLocationUpdates("lbs", 5000, 10, this);
		}
	}

	/**
	 * 方法必须重写
	 */
	@Override
	public void deactivate() {
		StopLocation();
	}

	@Override
	public void onProviderDisabled(String arg0) {
	}

	@Override
	public void onProviderEnabled(String arg0) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle arg2) {
	}

	GpsStatus.Listener listener = new GpsStatus.Listener() {

		@Override
		public void onGpsStatusChanged(int event) {
			switch (event) {
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				// Counts the reported satellites, stopping once the count passes getMaxSatellites,
				// and only logs the number.
				GpsStatus gpsStatus = lm.getGpsStatus(null);
				int maxSatellites = gpsStatus.getMaxSatellites();
				Iterator<GpsSatellite> iters = gpsStatus.getSatellites().iterator();
				int count = 0;
				while (iters.hasNext() && count <= maxSatellites) {
					GpsSatellite s = iters.next();
					count++;
				}
				System.out.println("搜索到：" + count + "颗卫星");
				break;
			case GpsStatus.GPS_EVENT_STARTED:
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				break;
			}

		}
	};

	@Override
	public void onGeocodeSearched(GeocodeResult arg0, int arg1) {
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		// Only rCode 0 with a formatted address is handled; any other result leaves the address
		// and buttons unchanged.
		if (rCode == 0) {
			if (result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
				String addressName = result.getRegeocodeAddress().getFormatAddress();
				Double accuracy = Double.valueOf(amaploc.getAccuracy());
				// The accuracy is truncated to whole metres; for example, 35.7 becomes "(精度：35米)",
				// and this suffix becomes part of the stored address.
				String accuracyName = String.format("(精度：%d米)", accuracy.intValue());
				txtAddress.setText(addressName + accuracyName);
				address = addressName + accuracyName;
				GeocodeSearched = true;
				if (mode != null && mode.equals("select")) { // 选择地址模式返回地址信息
					// In select mode, the button appears only after an address exists. In sign
					// mode, LocationCompleted reveals it.
					btnSignature.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location != null) {		
			// A network ("lbs") fix is relabelled "wifi" when Wi-Fi is connected. The provider is
			// sent with the check-in by LocationThread.
			if (location.getProvider().equals("lbs")) {
				if (SystemUtil.isWifiConnect(this)) {
					location.setProvider("wifi");
				} else
					location.setProvider("lbs");
			}				
			amaploc = location;
			LocationCompleted(location.getLatitude(), location.getLongitude());
		}
	}

	// 位置更新之后的处理
	public void LocationCompleted(double lat, double lng) {
		// Shared handler for every fix from AMap, Baidu or the platform listener. It must be
		// called after amaploc has been updated, because addMarkersToMap and onRegeocodeSearched
		// read amaploc.
		mapLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.map_bg));
		addMarkersToMap();
		LocationTimes++;
		LatLonPoint NewLocation = new LatLonPoint(lat, lng);
		// PreLocation and LocationTimes are reset at the end of every call, so each call compares
		// the new point with itself and LocationTimes is 1 at the check below.
		if (PreLocation == null) {
			PreLocation = NewLocation;
		}
		Double distance = SystemUtil.Distance(PreLocation, NewLocation);
		if (distance != null && distance < 100 || LocationTimes > 10) {
			LocationValid = true;
		}
		LocationTimes = 0;
		PreLocation = null;
		// Once LocationValid is true in sign mode, all three buttons are shown, although onCreate
		// may already have removed some of them from the bar.
		if (mode == null && LocationValid) { // 非选择地址模式
			btnArriveSignature.setVisibility(View.VISIBLE);
			btnLeaveSignature.setVisibility(View.VISIBLE);
			btnSignature.setVisibility(View.VISIBLE); // 默认用此按钮
		}

		if (!GeocodeSearched) {
			txtAddress.setText("地址解析中...");			
		}
		
		pgWaiting.setVisibility(View.INVISIBLE);
		LatLonPoint new_loc = new LatLonPoint(lat, lng);
		System.out.println("正在解析地址");
		// The move is measured from the previous handle_loc, and handle_loc is replaced on every
		// fix whether or not a lookup follows.
		Double move = SystemUtil.Distance(handle_loc, new_loc);
		handle_loc = new_loc; // 每次都更新位置
		// A null distance or a move over 50 m triggers a new AMap reverse geocode; for example, a
		// move of 30 m keeps the old address and 80 m looks up a new one. Baidu already has an
		// address, so it only reveals the button.
		if (move == null || move > 50) {
			if (map_type == MAP_AMAP) {
				getAddress(handle_loc); // 移动距离大于一定限度才解析新地址
			}
			if (map_type == MAP_BAIDU) {
				btnSignature.setVisibility(View.VISIBLE);
			}
		} else {
			System.out.println("移动距离小于20米，不用地址解析");
		}
	}

	Runnable locationTimeout = new Runnable() {
		@Override
		public void run() {
			// Restarts locating through StartLocation, including the mock-location check.
			StartLocation(); // 定位超时自动再定位
		}
	};

	// 地址解析
	public void getAddress(final LatLonPoint latLonPoint) {
		// Searches within 200 m of the point, in the AMap coordinate system that AMap fixes use.
		// The answer arrives later in onRegeocodeSearched.
		RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200,
				GeocodeSearch.AMAP);// 第一个参数表示一个Gps点,第二个参数表示范围多少米
									// 第三个参数表示是火系坐标系还是GPS原生坐标系
		geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
	}

	private Criteria getCriteria() {
		// Asks for fine accuracy at low power, with no cost allowed and without speed, bearing or
		// altitude.
		Criteria criteria = new Criteria();
		criteria.setAccuracy( Criteria.ACCURACY_FINE);
		criteria.setSpeedRequired(false);
		criteria.setCostAllowed(false);
		criteria.setBearingRequired(false);
		criteria.setAltitudeRequired(false);
		criteria.setPowerRequirement(Criteria.POWER_LOW);// 低功耗
		return criteria;
	}

	public void InitLocale() {
		LocaleUtil.TransButton(this, R.id.btn_arrive_signature, "ARRIVE_SIGN");
		LocaleUtil.TransButton(this, R.id.btn_leave_signature, "LEAVE_SIGN");
		LocaleUtil.TransButton(this, R.id.btn_signin, "ADDRESS_SIGN");
	}
 
	/**
	 * 系统定位监听
	 */
	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// A platform fix is wrapped in the same AMapLocation type before taking the shared
			// LocationCompleted path.
			amaploc = new AMapLocation(location);
			LocationCompleted(location.getLatitude(), location.getLongitude());
		}

		/**
		 * Provider被disable时触发此函数，比如GPS被关闭
		 */
		@Override
		public void onProviderDisabled(String provider) {

		}

		/**
		 * Provider被enable时触发此函数，比如GPS被打开
		 */
		@Override
		public void onProviderEnabled(String provider) {
			lm.getLastKnownLocation(provider);
		}

		/**
		 * Provider的转态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
		 */
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
			default:
				break;
			}
		}
	};

	/**
	 * Becomes true in LocationCompleted and is never reset, so once shown, the buttons stay
	 * available on later fixes.
	 */
	Boolean LocationValid = false; // 是否已经有可用的地址，有才不会提示无法定位
	LatLonPoint PreLocation; // 上次定位地址
	Integer LocationTimes = 0; // 位置相同的连续次数
	public TextView LocationResult;

	@Override
	public View getInfoContents(Marker arg0) {
		return null;
	}

	@Override
	public View getInfoWindow(Marker arg0) {
		return null;
	}
	
	/**
	 * Only the Baidu branch of addMarkersToMap reads this flag; it is cleared after the first
	 * marker is drawn.
	 */
	private boolean isFirstLoc = true;
}
