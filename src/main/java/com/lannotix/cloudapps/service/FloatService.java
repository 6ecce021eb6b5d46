/*
 * Service that shows a draggable overlay window above other apps, holding a logo, a toolbar of
 * shortcut buttons and a tooltip for incoming-call details. onCreate builds the view and adds it
 * through WindowManager, and it wires the listeners. Dragging the logo moves the window, tapping
 * the logo toggles the panels, and each button opens an activity in a new task. onStartCommand
 * with action "callin" fills and shows the tooltip. show, hide and onDestroy act on the same
 * layout.
 */
package com.lannotix.cloudapps.service;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.view.MainActivity;
import com.lannotix.cloudapps.view.PageApprovalActivity;
import com.lannotix.cloudapps.view.PageListActivity;
import com.lannotix.cloudapps.view.SettingActivity;
import com.lannotix.cloudapps.view.SignInMapActivity;

public class FloatService extends Service {

   /**
    * The window manager and wmParams are shared by creation, dragging and the toggle handlers.
    * Every change to position or visibility is pushed with updateViewLayout using these same
    * params.
    */
   WindowManager mWindowManager;
   RelativeLayout mFloatLayout;
   ImageView mFloatView;
   RelativeLayout btn_bulletin;
   RelativeLayout btn_approval;
   RelativeLayout btn_chat;
   RelativeLayout xiaoxituisong;
   RelativeLayout btn_setting;
   LinearLayout toolbar;
   LinearLayout tooltip;
   RelativeLayout btn_signin;
   TextView title;
   TextView subtitle;
   WindowManager.LayoutParams wmParams;
   private final static String TAG = "FloatService";
   /**
    * 0 means the toolbar is hidden and 1 means it is shown; only taps on the logo change it.
    */
   private int flage = 0;
   private final IBinder mBinder = new LocalBinder();
   
   public class LocalBinder extends Binder {

       public FloatService getService() {

           return FloatService.this;// 返回该Service

       }

   }
   
   @Override

   public void onCreate() {

       super.onCreate();

       Log.i(TAG, "oncreat");

       // This must run before onStartCommand, because onStartCommand writes to title, subtitle,
       // toolbar and tooltip, which are only assigned here.
       createFloatView();

   }
   
   @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent !=null){
			String action = intent.getStringExtra("action");
			// Expects "phone", "title" and "subtitle" extras. The subtitle is shown as
			// "subtitle:phone", for example "Customer:123456". A missing subtitle or phone appears
			// as "null" through string concatenation.
			if("callin".equals(action)){
				
				String phone = intent.getStringExtra("phone");
				String t = intent.getStringExtra("title");
				String st = intent.getStringExtra("subtitle");
				title.setText( t) ;
				subtitle.setText(st+":"+ phone) ;
				// flage is left unchanged here. If it is 0, the next logo tap shows the toolbar
				// beside the tooltip; if it is 1, the next tap hides both.
				toolbar.setVisibility(View.GONE);
				tooltip.setVisibility(View.VISIBLE);
			}
		}
		return START_STICKY;
	}  
   
   

   @Override

   public IBinder onBind(Intent intent) {

       return new LocalBinder();
   }
 
   private void createFloatView() {
       wmParams = new WindowManager.LayoutParams();
        // 获取WindowManager
       mWindowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
       // TYPE_PHONE draws the overlay above applications. FLAG_NOT_FOCUSABLE leaves key input with
       // the windows beneath it.
       wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
       wmParams.format = PixelFormat.RGBA_8888;
       wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
       /*
         *  调整悬浮窗口至左上角，便于调整坐标
        */
       wmParams.gravity = Gravity.LEFT | Gravity.TOP;
       // 以屏幕左上角为原点，设置x、y初始值，相对于gravity
       wmParams.x = 0;
       // Because gravity is LEFT|TOP, x and y are offsets from the top-left corner of the screen.
       wmParams.y = 0;
       // 设置悬浮窗口长宽数据
       wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
       wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
       LayoutInflater inflater = LayoutInflater.from(getApplication());
        // 获取浮动窗口视图所在布局
       mFloatLayout = (RelativeLayout) inflater.inflate(R.layout.float_layout, null);
       toolbar = (LinearLayout) mFloatLayout.findViewById(R.id.toolbar);
       tooltip = (LinearLayout) mFloatLayout.findViewById(R.id.tooltip);
        
       // Both panels start hidden, so at first only the logo is visible.
       toolbar.setVisibility(View.GONE);
       tooltip.setVisibility(View.GONE);
       
       title = (TextView) mFloatLayout.findViewById(R.id.title);
       subtitle = (TextView) mFloatLayout.findViewById(R.id.subtitle);
       // 添加mFloatLayout
       mWindowManager.addView(mFloatLayout, wmParams);
       Log.i(TAG, "mFloatLayout-->left" + mFloatLayout.getLeft());
       Log.i(TAG, "mFloatLayout-->right" + mFloatLayout.getRight());
       Log.i(TAG, "mFloatLayout-->top" + mFloatLayout.getTop());
       Log.i(TAG, "mFloatLayout-->bottom" + mFloatLayout.getBottom());
       /**
         * 浮动窗口按钮
         */
       mFloatView = (ImageView) mFloatLayout.findViewById(R.id.logo);
       btn_bulletin = (RelativeLayout) mFloatLayout.findViewById(R.id.btn_bulletin);
       btn_approval = (RelativeLayout) mFloatLayout.findViewById(R.id.btn_approval);
       btn_chat = (RelativeLayout) mFloatLayout.findViewById(R.id.btn_chat);
       btn_setting = (RelativeLayout) mFloatLayout.findViewById(R.id.btn_setting);
       btn_signin = (RelativeLayout) mFloatLayout.findViewById(R.id.btn_signin);
       // The layout is measured with UNSPECIFIED specs so that the logo's measured size is
       // available to centre the window on the touch point during drags.
       mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
       Log.i(TAG, "Width/2--->" + mFloatView.getMeasuredWidth() / 2);
       Log.i(TAG, "Height/2--->" + mFloatView.getMeasuredHeight() / 2);
        // 设置监听浮动窗口的触摸移动
       mFloatView.setOnTouchListener(new OnTouchListener() {
           public boolean onTouch(View v, MotionEvent event) {
                // 以触摸点为中心移动悬浮窗口
               wmParams.x = (int) event.getRawX() - mFloatView.getMeasuredWidth() / 2;
               Log.i(TAG, "RawX" + event.getRawX());
               Log.i(TAG, "X" + event.getX());
                // 减25为状态栏的高度
               wmParams.y = (int) event.getRawY() - mFloatView.getMeasuredHeight() / 2 - 25;
               Log.i(TAG, "RawY" + event.getRawY());
               Log.i(TAG, "Y" + event.getY());
                // 刷新
               mWindowManager.updateViewLayout(mFloatLayout, wmParams);
               return false; // 此处必须返回false，否则OnClickListener获取不到监听
           }

         });
       btn_chat.setOnClickListener(new OnClickListener() {

           @Override
           public void onClick(View v) {
        	   Intent intent = new Intent(FloatService.this, MainActivity.class);
        	   // NEW_TASK is needed to start an activity from a service context, since the service
        	   // has no task of its own. The same flag is set for every shortcut.
        	   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	   startActivity(intent);

           }

         });
       btn_approval.setOnClickListener(new OnClickListener() {

           @Override
           public void onClick(View v) {
        	   Intent intent = new Intent(FloatService.this, PageApprovalActivity.class);
        	   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	   startActivity(intent);

           }

         });
       btn_signin.setOnClickListener(new OnClickListener() {

           @Override
           public void onClick(View v) {
        	   Intent intent = new Intent(FloatService.this, SignInMapActivity.class);
        	   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	   startActivity(intent);

           }

         });
       btn_setting.setOnClickListener(new OnClickListener() {

           @Override
           public void onClick(View v) {
        	   Intent intent = new Intent(FloatService.this, SettingActivity.class);
        	   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	   startActivity(intent);

           }

         });
       
       btn_bulletin.setOnClickListener(new OnClickListener() {

           @Override
           public void onClick(View v) {
        	   
               Intent intent = new Intent(FloatService.this, PageListActivity.class);
               // This is the only shortcut that passes an extra to the activity it opens.
               intent.putExtra("cloud", "bulletin[publish]");
        	   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	   startActivity(intent);

           }

         });
       
       mFloatView.setOnClickListener(new OnClickListener() {

           @Override
           public void onClick(View v) {
               // Example: the first tap sets flage to 1 and shows the toolbar; the second sets it
               // back to 0 and hides the toolbar and tooltip together.
               if (flage == 0) {
                   flage = 1;
                   toolbar.setVisibility(View.VISIBLE);

                   mWindowManager.updateViewLayout(mFloatLayout, wmParams);
               } else if (flage == 1) {

                   flage = 0;
                   toolbar.setVisibility(View.GONE);
                   tooltip.setVisibility(View.GONE);
                   mWindowManager.updateViewLayout(mFloatLayout, wmParams);
               }
           }

         });
     }

    
   @Override
   public void onDestroy() {
       super.onDestroy();
       // The null check skips removal if createFloatView never assigned the layout.
       if (mFloatLayout != null) {
           // 移除悬浮窗口
           mWindowManager.removeView(mFloatLayout);
       }
   }
   
   /**
    * These change only the view's visibility; the overlay window stays added until onDestroy
    * removes it, and INVISIBLE keeps its layout size.
    */
   public void show() {
	   mFloatLayout.setVisibility(View.VISIBLE);
   }
   public void hide() {
	   mFloatLayout.setVisibility(View.INVISIBLE);
   }
   
   
}
