/*
 * Application object that holds the session state shared across the app: the logged-in user,
 * cookie, user id, screen and offline flags, unread badge counts and references to the activities
 * currently registered. Badge counts arrive as URI query parameters through setMainBadge, or are
 * pulled from the registered views by notifyBadge, and reach the screens as handler messages
 * rather than direct calls. onCreate sets up the map SDK, a screen-off receiver and the writable
 * offline database before any other code can use getDb. StartService and StopService start and
 * stop the core, attendance and message services, and views only get notices after registering
 * through their setters.
 */
package com.lannotix.cloudapps.application;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Message;

import com.baidu.mapapi.SDKInitializer;
import com.lannotix.cloudapps.bean.ChatEntity;
import com.lannotix.cloudapps.service.AttendanceService;
import com.lannotix.cloudapps.service.CoreService;
import com.lannotix.cloudapps.service.MessageService;
import com.lannotix.cloudapps.service.TaskBroadcastReceiver;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.uitl.ConvertUtil;
import com.lannotix.cloudapps.uitl.DbHelperUtil;
import com.lannotix.cloudapps.uitl.MessageUtil;
import com.lannotix.cloudapps.uitl.SystemUtil;
import com.lannotix.cloudapps.view.ChatActivity;
import com.lannotix.cloudapps.view.HomeActivity;
import com.lannotix.cloudapps.view.MainActivity;
import com.lannotix.cloudapps.view.MessageActivity;
import com.lannotix.cloudapps.view.PageApprovalActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MyApplication extends Application
{
	/**
	 * Set after login and read through getLoginUser; null until setUser is called.
	 */
	private CloudJsonObject user;// 用户数据
	public String cookie;// Cookie
	private String userId; // userId
	/**
	 * Starts true and is set to false by the screen-off receiver below.
	 */
	private Boolean actived = true;// 当前屏幕是否激活
	private boolean imActive = false;
	private Boolean uploadNotice = false;// 是否要提交新信息提示
	private Boolean offLine = false;// 当前是否要使用离线存储
	public Date sessionTime; // 登录Session

	private ChatActivity chatView;
	private HomeActivity homeView;
	private PageApprovalActivity approvalView;
	public MainActivity mainView;
	private MessageActivity messageView;
	
	// 离线存储数据库对象
	private DbHelperUtil dbOpenHelper;
	private SQLiteDatabase db;

	//Map<Type,GroupId>选择的话题
	private Map<Integer,Integer> groupSelectMap = new HashMap<Integer,Integer>();
	
	/**
	 * Overall badge from the last BADGE parameter, kept apart from the three per-category counts.
	 */
	private Integer badge = 0;
	private Integer badgeHome = 0;
	private Integer badgeTask = 0;
	private Integer badgeChat = 0;
	
	/**
	 * Refreshes each category count from its view's own badge; a view that is not registered keeps
	 * its previous count, and the main view is notified in every case.
	 */
	public void notifyBadge(){
		if(messageView!=null)
			badgeChat = messageView.getBadge();
		if(approvalView!=null)
			badgeTask = approvalView.getBadge();
		if(homeView!=null)
			badgeHome = homeView.getBadge();
		notifyMainView();
	}
	
	/**
	 * A URI such as ?TYPE=CHAT&BADGE=5&TOTAL=3 sets badge to 5 and badgeChat to 3; an unknown or
	 * missing TYPE updates only badge but still notifies the main view.
	 */
	public void setMainBadge(MessageService ctx,Uri uri){
		String type = uri.getQueryParameter("TYPE");
		badge = ConvertUtil.StringToInteger(uri.getQueryParameter("BADGE"));
		Integer total = ConvertUtil.StringToInteger(uri.getQueryParameter("TOTAL"));
		if("HOME".equals(type)){
			badgeHome = total;
		}
		else if("CHAT".equals(type)){
			badgeChat = total;	
			// Loads unread chat messages before the message view is told to refresh with code 2.
			MessageUtil.LoadUnreadMsg(ctx);
			if(messageView!=null){
				Message msg = new Message();
				msg.what = 2;
				messageView.handler.sendMessage(msg);
			}
		}
		else if("TASK".equals(type)){
			badgeTask = total;
		}
		
		notifyMainView();
	}
	
	/**
	 * Sends code 1 through the main view's handler instead of touching the activity directly; does
	 * nothing until setMainView has been called.
	 */
	public void notifyMainView(){
		if(mainView!=null)
		{
			// 通知显示
			Message msg = new Message();
			msg.what = 1;
			mainView.handler.sendMessage(msg);
		}
	}

	
    public Integer getBadgeHome() {
		return badgeHome;
	}



	public void setBadgeHome(Integer badgeHome) {
		this.badgeHome = badgeHome;
	}



	public Integer getBadgeTask() {
		return badgeTask;
	}



	public void setBadgeTask(Integer badgeTask) {
		this.badgeTask = badgeTask;
	}



	public Integer getBadgeChat() {
		return badgeChat;
	}



	public void setBadgeChat(Integer badgeChat) {
		this.badgeChat = badgeChat;
	}



	public void setUser(CloudJsonObject user) {
          this.user = user;
     }
	
     public CloudJsonObject getLoginUser() {
          return this.user;
     }
     
     public Boolean getActived() {
		return actived;
	}

	public void setActived(Boolean actived) {
		this.actived = actived;
	}
	

		public boolean isImActive() {
			return imActive;
		}

		public void setImActive(boolean imActive) {
			this.imActive = imActive;
		}

	public void setHomeView(HomeActivity homeView) {
		this.homeView = homeView;
	}

	public void setMainView(MainActivity mainView) {
		this.mainView = mainView;
	}

	public void setMessageView(MessageActivity messageView) {
		this.messageView = messageView;
	}
	
	public void setApprovalView(PageApprovalActivity approvalView) {
		this.approvalView = approvalView;
	}

	/**
	 * Only the open chat window whose fromid matches the entity's sender is refreshed; messages
	 * from other senders are ignored here.
	 */
	public void noticeChat(ChatEntity c){
		// 查看是否是当前显示的聊天窗口
		if(chatView!=null&&chatView.fromid.equals(c.getFromId()))
		{
			// 通知聊天窗口更新
			Message msg = new Message();
			msg.what = 1;
			chatView.handler.sendMessage(msg);
		}
	}
	
	public void setChat(ChatActivity chat)
	{
		this.chatView = chat;	
	}

	public Boolean getOffLine() {
		return offLine;
	}

	public void setOffLine(Boolean offLine) {
		this.offLine = offLine;
	}

	public Boolean getUploadNotice() {
		return uploadNotice;
	}

	public void setUploadNotice(Boolean uploadNotice) {
		this.uploadNotice = uploadNotice;
	}

	public Map<Integer, Integer> getGroupSelectMap() {
		return groupSelectMap;
	}

	public void setGroupSelectMap(Map<Integer, Integer> groupSelectMap) {
		this.groupSelectMap = groupSelectMap;
	}


	/**
	 * Fixed at true.
	 */
	public Boolean getCallUnlimit(){
		return true;
	}
	
	/**
	 * Fixed at true, so getShowNumber returns the number unchanged.
	 */
	public Boolean getTelephoneShow(){
		return true;
	}
	
	public CloudJsonObject CallOut(Context ctx, String telephone){
		// Uri.encode keeps characters in the number from breaking the query string.
		return CloudUtil.getJSONObject(ctx, "op=CallOut&_type=json&telephone=" + Uri.encode(telephone));
	}
	
	public CloudJsonObject CallBreak(Context ctx, String sessionid){
		return CloudUtil.getJSONObject(ctx, "op=CallBreak&_type=json&sessionid=" + Uri.encode(sessionid));
	}
	
	public CloudJsonObject CallState(Context ctx, String sessionid){
		return CloudUtil.getJSONObject(ctx, "op=CallState&_type=json&sessionid=" + Uri.encode(sessionid));
	}
	
	/**
	 * When masking applies, fewer than four characters become ****, and 13812345678 becomes
	 * 1381234***8 by dropping the last four characters and keeping only the final one.
	 */
	public String getShowNumber(String telephone){
		if(!this.getTelephoneShow())
		{
			if(telephone==null||telephone.length()<4)
				telephone = "****";
			else
			{
				String left = telephone.substring(0,telephone.length()-4);
				String right = telephone.substring(telephone.length()-1);
				telephone = left+"***"+right;
			}
		}
		return telephone;
	}
	
	/**
	 * Order matters: the map SDK is initialized first, then the screen-off receiver is registered,
	 * and the writable database is opened last so getDb returns it from then on.
	 */
	@Override
	public void onCreate() 
     {         
          // 百度地图
          SDKInitializer.initialize(this);
          registerScreenActionReceiver();
		// 初始化数据库
	     dbOpenHelper = new DbHelperUtil(this);
	     this.db = dbOpenHelper.getWritableDatabase();
     }

	public SQLiteDatabase getDb() {
		return db;
	}

	/**
	 * Receives the system context and casts the application context back to this class to clear
	 * the active flag.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            MyApplication app = (MyApplication) context.getApplicationContext();
            app.setActived(false);               
       }
    };

	private void registerScreenActionReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        this.registerReceiver(receiver, filter);
    }
	
	Intent coreService;
	Intent locationService;
	Intent messageService;
	Intent fxService;
     /**
      * Registers a battery-change receiver and the system power broadcasts, then starts the three
      * services, keeping their intents so StopService can stop the same ones.
      */
     public void StartService()
     {
    	 SharedPreferences settings = getSharedPreferences("userpwd", MODE_PRIVATE);
    	 Integer attendanceType = settings.getInt("attendance_type", 0);
          
          IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
          TaskBroadcastReceiver batteryReceiver = new TaskBroadcastReceiver();
          this.registerReceiver(batteryReceiver, intentFilter);
          
          // 启动系统电源事件系统
          SystemUtil.RegisterBroadcast(this);			
          
          // 核心服务
          coreService = new Intent(this, CoreService.class);
          this.startService(coreService);
          
          // 启动定位服务
          locationService = new Intent(this, AttendanceService.class);
          this.startService(locationService);
          
          // 启动消息服务
          messageService = new Intent(this, MessageService.class);
          this.startService(messageService);
     }

     /**
      * Each null check skips a service that StartService never started, so calling this first does
      * nothing.
      */
     public void StopService()
     {
          if(coreService!=null)          	
          	this.stopService(coreService);
          if(locationService!=null)
          	this.stopService(locationService);
          if(messageService!=null)
          	this.stopService(messageService);
     }

		public String getLoginUserId() {
			return userId;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}

}
