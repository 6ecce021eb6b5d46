/*
 * Shows an outgoing call: it places the call through the application object, then polls the call's
 * state every three seconds until the server reports the call ended or the user hangs up. A daemon
 * Timer fires on its own thread and only posts runnableUi to a Handler made on the main thread, so
 * queryCallState and its view updates run on the UI thread. The session id from the call-out reply
 * links the polling and hang-up requests.
 */
package com.lannotix.cloudapps.view;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lannotix.cloudapps.R;
import com.lannotix.cloudapps.application.MyApplication;
import com.lannotix.cloudapps.uitl.CloudJsonObject;

import java.util.Timer;
import java.util.TimerTask;

public class CallActivity extends BaseActivity {
	ImageView btn_hangup;
	TextView call_state;
	TextView called_name;
	TextView called_num;
	Timer timer;
	String callsession;
	MyApplication app;
    /**
     * Created in onCreate on the main thread, so the runnables posted to it run there.
     */
    private Handler handler = null;
    Runnable runnableUi=new  Runnable(){         
        @Override 
        public void run() { 
        	queryCallState();
        };
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_call);
		app=(MyApplication)getApplicationContext();
		handler = new Handler();
		
		String key_name=getIntent().getStringExtra("key_name");
		String telephone=getIntent().getStringExtra("telephone");
		called_name=(TextView)findViewById(R.id.called_name);
		called_num=(TextView)findViewById(R.id.call_num);
		call_state=(TextView)findViewById(R.id.call_state);
		btn_hangup=(ImageView)findViewById(R.id.btn_hangup);
		
		called_name.setText(key_name);
		called_num.setText(app.getShowNumber(telephone));
		CloudJsonObject result=app.CallOut(this, telephone);
		// Polling starts only on id 200. Otherwise the remark is shown, callsession stays null and
		// no timer is created.
		if(result.getInt("id")==200){
			this.callsession=result.getJSONObject("params").getString("sessionid");
			call_state.setText("呼叫中...");
			timer=new Timer(true);
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					 handler.post(runnableUi);
				}
			}, 3000, 3000);
		}else{
			call_state.setText(result.getString("remark"));
		}
		
		btn_hangup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// timer is null when the call-out failed; cancel stops further firings of the
				// timer.
				if(timer!=null)
				   timer.cancel();		
				app.CallBreak(CallActivity.this, callsession);
				finish();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// 按返回键离开时也停止查询通话状态
		if(timer!=null)
			timer.cancel();
		// Removes a query that was posted but has not yet run, so no query runs after the activity
		// is destroyed.
		handler.removeCallbacks(runnableUi);
		super.onDestroy();
	}
	
	public void queryCallState(){
		CloudJsonObject result=app.CallState(CallActivity.this, callsession);
		if(result.getInt("id")==200){
			CloudJsonObject params=result.getJSONObject("params");
			Integer state=params.getInt("call_state");
			String remark=params.getString("remark");
			// States 2, 3 and 4 stop polling and close the screen, and state 4 also shows a toast.
			// Any other state leaves the timer running for the next poll.
			if(state==2){
				call_state.setText(remark);
				timer.cancel();
				finish();
			}else if(state==3){
				call_state.setText(remark);
				timer.cancel();
				finish();
			}else if(state==4){
				call_state.setText(remark);
				timer.cancel();
				Toast.makeText(CallActivity.this, remark, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
}
