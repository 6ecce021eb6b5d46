/*
 * Runs the given activity's queryCallState each time its timer fires, on the timer's own thread.
 */
package com.tool;

import com.lannotix.cloudapps.view.CallActivity;

import java.util.TimerTask;

public class CallStateTimerTask extends TimerTask{
	
	CallActivity activity;
	public CallStateTimerTask(CallActivity activity){
		this.activity=activity;
	}
	
	@Override
	public void run() {
		activity.queryCallState();
	}

}
