/*
 * Keeps one process-wide list of open activities, added and removed by the screens themselves, so
 * exit can finish them all at once and then empty the list.
 */
package com.tool;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class ExitApplication {

	private static ExitApplication instance;
	private List<Activity> activityList = new ArrayList<Activity>();
	
	private ExitApplication()
	{}
	
	public static synchronized ExitApplication getInstance() {
		if(instance == null){
			instance = new ExitApplication();
		}
		return instance;
	}
	
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}
	
	public void removeActivity(Activity activity) {
		activityList.remove(activity);
	}
	
	// 关闭所有已打开的界面
	public void exit() {
		// A copy is iterated so a removeActivity call made while screens finish cannot disturb the
		// loop.
		for(Activity activity : new ArrayList<Activity>(activityList)){
			activity.finish();
		}
		activityList.clear();
	}
}
