/*
 * Keeps one app-wide static list of activities, adding each activity only once, in the order first
 * pushed.
 */
package com.zalletia.belnenex;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

public class ActivityStack {
	public static List<Activity> activities = new LinkedList<Activity>() ;
	
	public static void push(Activity activity){
		if(!activities.contains(activity))
			activities.add(activity);
	}
}
