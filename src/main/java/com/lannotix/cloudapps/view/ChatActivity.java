/*
 * Shows one conversation with another user: the chat is loaded on a worker thread, then shown in a
 * list, and the user can send text and page back through older messages. Worker threads never
 * touch views or the adapter's list; they post to `handler`, which runs on the main thread. The
 * `what` codes are 0 for the initial load, 1 for a newly received message and 2 for an older page.
 * The activity registers itself with the application in `onCreate` and unregisters in `onDestroy`,
 * and `adapter` stays null until the initial load has been applied.
 */
package com.lannotix.cloudapps.view;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.bean.ChatEntity;
import com.lannotix.cloudapps.bean.MessageEntity;
import com.lannotix.cloudapps.uitl.CloudJsonObject;
import com.lannotix.cloudapps.uitl.CloudUtil;
import com.lannotix.cloudapps.uitl.ConvertUtil;
import com.lannotix.cloudapps.uitl.MessageUtil;
import com.lannotix.cloudapps.uitl.SystemUtil;
import com.lannotix.cloudapps.view.adapter.ChatAdapter;

import java.util.Date;

public class ChatActivity extends BaseActivity {
	private MyApplication app;
	private ListView talkView;
	private Button fasong;
	private EditText neirong; // 要发送的内容
	private RelativeLayout bottombar;
	private ChatAdapter adapter;
	private ChatEntity chat; //当前聊天
	/**
	 * Id of the other party, read from the intent extra "id" (0 when absent); it is passed to the
	 * load, send and mark-read calls.
	 */
	public Integer fromid;//发送给谁
	private Integer myid;
	public Handler handler;
	/**
	 * Set by the scroll listener and cleared only in the `what == 2` branch, so a new `LoadThread`
	 * cannot start until the previous page has been merged.
	 */
	private boolean loading = false; // 正在加载更早的记录

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_chat);
		app = (MyApplication) getApplicationContext();
	    app.setChat(this);
		fasong = (Button) findViewById(R.id.btn_send);
		neirong = (EditText) findViewById(R.id.txt_message);
		bottombar = (RelativeLayout) findViewById(R.id.bottombar);
		TextView tv = (TextView) findViewById(R.id.topbar_title);
		tv.setText(getIntent().getStringExtra("title"));
		fromid = getIntent().getIntExtra("id", 0);
		talkView = (ListView) findViewById(R.id.listview);
		fasong.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SendMsg();
			}
		});
	    // 判断消息是否允许收发
		SharedPreferences userpwd = getSharedPreferences("userpwd", MODE_PRIVATE);
	    Boolean im_enable = userpwd.getBoolean("im_enable", false);
	    myid = ConvertUtil.StringToInteger(userpwd.getString("userid", "0"));

	    ImageView btnBack = (ImageView) findViewById(R.id.btn_back);	
	    btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		neirong.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            if (actionId == EditorInfo.IME_NULL ||actionId == EditorInfo.IME_ACTION_NEXT){
	            	SendMsg();	
	            }            
	            return true;
	        }
	    });

		// Must be assigned before `InitThread` starts at the end of `onCreate`, because that
		// thread posts to it.
		handler = new Handler() {// 创建消息处理器对象
			public void handleMessage(Message msg) {// 处理消息
				if (msg.what == 0) {
					InitChat();
				} else if (msg.what == 1 && adapter != null) { // 会话加载完之前收到的消息，InitChat 会一起显示
					RecvMsg();
				} else if (msg.what == 2) {
					// 更早的记录在主线程放到列表前面，适配器随之得到通知
					ChatEntity older = (ChatEntity) msg.obj;
					// Inserting at index 0 keeps the older page ahead of existing messages, and
					// copying `historyId` lets the next page continue from where this one stopped.
					chat.getMessageList().addAll(0, older.getMessageList());
					chat.historyId = older.historyId;
					chat.setLoadAll(older.isLoadAll());
					loading = false;
					adapter.notifyDataSetChanged();
				}
			}
		};

		// Started last, so `handler` and every view exist before the loaded chat is posted back.
		new InitThread().start();
	}
	
 	@Override
    protected void onDestroy() {
    	app.setChat(null);
	    super.onDestroy();
    }
        
	public void InitChat(){
		// The adapter wraps the chat's own message list, so appends and prepends show up after
		// `notifyDataSetChanged` without a new adapter.
		adapter = new ChatAdapter(this,chat.getMessageList(), chat, app.getLoginUser());
		talkView.setAdapter(adapter);
		talkView.setDivider(null);
		// The scroll listener is attached only here, after `chat` is set, so `onScroll` never sees
		// a null chat.
		talkView.setOnScrollListener(talkViewScroll);
        // Selecting the position equal to the list size jumps to the newest message; with 20
        // messages, position 20 ends on the last row.
        talkView.setSelection(chat.getMessageList().size());
        // 如果是未读 开始设置已读
        if (chat.getUnread()>0){
        	RecvMsg();
        }
	}
	public void SendMsg() {
		String message = neirong.getText().toString();
		// A null adapter means `InitChat` has not run yet.
		if (!message.equals("") && adapter != null) { // 会话还没加载完时不发送
			CloudJsonObject ret = CloudUtil.SendMsg(this,fromid, message);
			MessageEntity msg = new MessageEntity();
			msg.setFrom(myid);
			msg.setTo(fromid);
			msg.setContent(message.trim());
			msg.setCreateTime(ConvertUtil.DataToString(new Date(),"yyyy-MM-dd HH:mm:ss"));
			// The message is appended locally only when the reply's "id" is 200; otherwise the
			// typed text stays in the box.
			if (ret.getInt("id") == 200){
				chat.addMessage(this, msg);
				adapter.notifyDataSetChanged();
				neirong.setText("");
				talkView.setSelection(talkView.getCount() - 1);
			}
			// The keyboard is closed whether or not the send succeeded.
			SystemUtil.CloseBoard(this);
		}
	}
	public void RecvMsg() {
		adapter.notifyDataSetChanged();
		talkView.setSelection(talkView.getCount() - 1);
        if (chat.getUnread()>0){
        	// Unread is zeroed on the main thread before the worker starts, so a second call while
        	// it runs does not start another mark-read thread.
        	chat.setUnread(0);
    	    app.notifyBadge();	
			// The server and local-store updates run off the main thread.
			new Thread(){
				public void run(){
			        CloudUtil.ReadMsg(ChatActivity.this, fromid);	
			        MessageUtil.ReadMessage(ChatActivity.this, chat);
				}
    		}.start();
        }		
	}
	
	public class InitThread extends Thread {
		public void run() {
			// `chat` is written here and read on the main thread only after message 0 is handled.
			chat = MessageUtil.LoadChat(ChatActivity.this, fromid);	
			Message msg = new Message();
			msg.what = 0;
			handler.sendMessage(msg);
		}
	}
	public class LoadThread extends Thread {
		public void run() {
			if (!chat.isLoadAll()){
				// 在副本里读出更早的一页，不在后台线程改动适配器的列表
				ChatEntity older = new ChatEntity();
				older.setFromId(chat.getFromId());
				older.historyId = chat.historyId;
				older.loadMessage(ChatActivity.this);
				Message msg = new Message();
				msg.what = 2;
				msg.obj = older;
				handler.sendMessage(msg);
			}
		}
	}
	
	AbsListView.OnScrollListener talkViewScroll = new AbsListView.OnScrollListener() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		public void onScroll(AbsListView view, int firstVisibleItem,
		            int visibleItemCount, int totalItemCount) {
			// Item 0 being visible means the user has scrolled to the top of what is loaded.
			if (firstVisibleItem == 0 && !loading && !chat.isLoadAll())
			{
				loading = true; // 一次只有一个线程加载
				new LoadThread().start();//异步线层加载数据
			}
		}
	};
}
