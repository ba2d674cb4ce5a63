/*
 * Handles the push-arrival broadcast by lowering the stored badge count, recording numeric push
 * keys for statistics, and then opening a screen chosen from whichever app is in the foreground.
 * The push key is kept in a field so that the routing step can reuse it to report a click.
 * PushStatsTask reads a pending-log preference on the main thread in onPreExecute, posts in the
 * background, and clears that preference on success. Its setup must run before execute, because
 * onPreExecute needs the context.
 */
package com.quavalio.powerapp.smare8.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.quavalio.powerapp.smare8.IntroActivity;
import com.quavalio.powerapp.smare8.PushHistoryActivity;
import com.quavalio.powerapp.smare8.util.Constants;
import com.quavalio.powerapp.smare8.util.HttpHelper;
import com.quavalio.powerapp.smare8.util.JsonRequester;
import com.quavalio.powerapp.smare8.util.PrefManager;
import com.quavalio.powerapp.smare8.util.SessionHolder;
import com.quavalio.powerapp.smare8.util.WebUtils;
import com.push.stats.PushStatsTracker;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class NotificationReceiver extends BroadcastReceiver {
	
	/**
	 * Holds the push key of the latest broadcast with its suffix stripped; it is set once per
	 * broadcast and read again when a click is reported.
	 */
	private String pushKey = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		WebUtils.log(WebUtils.LogLevel.ERROR,"intent action : "+intent.getAction());
		// Intents with any other action are ignored.
		if (intent.getAction().equals("com.quavalio.powerapp.smare8.noti.RECEIVED")) {
			// Runs on every arrival of this action, before the push key is even read.
			decrementBadgeCount(context);
		
			String pushData = intent.getDataString();
			WebUtils.log(WebUtils.LogLevel.ERROR,"push : "+pushData);
		
			pushKey = intent.getStringExtra("push_key");
			// For example, "123|makepowerapp" becomes "123".
			pushKey = pushKey.replace("|makepowerapp", "");
			boolean isLocation = pushKey.equals("location");
		
			// Statistics are kept only for keys other than "00" and "location" that parse above
			// -2. Such keys are parsed as ints, so they must be numeric. For example, "-1" passes
			// and "-2" does not.
			if( !pushKey.equals("00") && !isLocation && (Integer.parseInt(pushKey) > -2) ){
				//푸시가 도착하면 우선 한번 통계를 잡아 둔다.
				PrefManager prefs = new PrefManager(context);
			
				prefs.put("PREF_ONETIME_RKEY_VALUE", pushKey);
				prefs.put("PREF__ONETIME__RKEY_INPUT_TIME", WebUtils.getCurrentTime("yyyy-MM-dd HH:mm:ss"));

				// The push key is handed over as the task's session key; setup has to come before
				// execute.
				PushStatsTask task = new PushStatsTask();
				task.setup(pushKey, context);
				task.execute("https://pushapp.example/api/daily_push_stats2.html");
			
				prefs.put("PREF_STATICINIT", true);
			}	
		
			///////////////////////
			// 푸시 적재 끝
			///////////////////////
			// 앱의 현재 상태를 확인를 위한 코드
			ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			final TopAppInfo topInfo;
			int buildVersion = android.os.Build.VERSION.SDK_INT;
			// Below Lollipop, the top task's activity is inspected; from Lollipop on, only the
			// first running process and its importance are checked.
			if (buildVersion < android.os.Build.VERSION_CODES.LOLLIPOP) 	topInfo = findTopTask(manager);
			else	 															topInfo = findTopProcess(manager);	
			// Null means no task or foreground process was found, so the app is started fresh
			// through IntroActivity with the direct-link flag and the click time.
			if (topInfo == null) {
				WebUtils.log(WebUtils.LogLevel.ERROR,"topActivity : null");
				
				Intent in = new Intent();
				in.setClass(context, IntroActivity.class);
				in.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				in.putExtra("direct_link", "Y"); // 푸시 클릭되어 앱 시작 유도에 따른 intent
				in.putExtra("noticlick", WebUtils.getCurrentTime("yyyyMMddHHmmss"));
				
				context.startActivity(in);
				return;
				
				
			} else {
				WebUtils.log(WebUtils.LogLevel.ERROR,"topActivity : "+topInfo.packageName);
				Intent in = null;
				// Routing depends on whether this app's own package is in front; any other package
				// falls through to the IntroActivity launch.
				if (topInfo.packageName.equals("com.quavalio.powerapp.smare8")) {
					
					if (topInfo.isPushHistory) {
						in = new Intent();
						
						if( !pushKey.equals("00") && !isLocation && (Integer.parseInt(pushKey) > -2) ){
							//푸시가 클릭되었을 경우 클릭되었다고 전송함
							String nowClickTime = WebUtils.getCurrentTime("yyyyMMddHHmmss");
							// The static flag makes the tracker initialise once per process,
							// before the first click is sent.
							if (!Constants.statsInitialized) {
								PushStatsTracker.getInstance().initialize(context,false,WebUtils.getDeviceId(context), WebUtils.getAppVersion(context), Constants.shopId, Constants.appKey,nowClickTime);
								Constants.statsInitialized = true;
							}
							PushStatsTracker.getInstance().sendClick(context, pushKey);
						}
						
					//push notifacation click으로 실행한 푸시섬네일 페이지가 실행된 상태에서 새로운 push notifacation이 실행되었을때, 열려있었던 푸시섬네일 페이지를 finish 시킴.
						PushHistoryActivity.instance.finish();
						// The history page shown before was finished just above, so this intent
						// opens a new one.
						in.setClass(context, PushHistoryActivity.class);
						in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					} else {
						in = new Intent();
						in.setClass(context, IntroActivity.class);
						in.setFlags(
								Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						in.putExtra("direct_link", "Y"); // 푸시 클릭되어 앱 시작 유도에 따른 intent
						in.putExtra("noticlick", WebUtils.getCurrentTime("yyyyMMddHHmmss"));
						
					}
				}else {
					WebUtils.log(WebUtils.LogLevel.ERROR,"ELSE!!");

					in = new Intent();
					in.setClass(context, IntroActivity.class);
					in.setFlags(
							Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					in.putExtra("direct_link", "Y"); // 푸시 클릭되어 앱 시작 유도에 따른 intent
					in.putExtra("noticlick", WebUtils.getCurrentTime("yyyyMMddHHmmss"));

				}
				
				
				// Starts whichever intent the branches above built.
				context.startActivity(in);
			}
		}
	}
	
	/**
	 * Carries the result of the foreground check: a package (or process) name and whether the push
	 * history page is showing.
	 */
	private class TopAppInfo {
		String packageName;
		boolean isPushHistory;
	}
	
	/**
	 * Looks only at the first entry of the process list and returns info only if that process is
	 * in the foreground. The process name is used as the package name, so it matches the app only
	 * when the two are equal. Visibility of the history page comes from SessionHolder, not from
	 * the process.
	 */
	private TopAppInfo findTopProcess(ActivityManager manager) {
		List<ActivityManager.RunningAppProcessInfo> topProcesses = manager.getRunningAppProcesses();
        if((topProcesses == null) || (topProcesses.size() == 0)) return null;
        
        ActivityManager.RunningAppProcessInfo topRunningProcessInfo = topProcesses.get(0);
        
        TopAppInfo topInfo = new TopAppInfo();
        if (topRunningProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
        	topInfo.packageName = topRunningProcessInfo.processName;
        	topInfo.isPushHistory = SessionHolder.getInstance().isPushHistoryVisible();

        	return topInfo;
        }
        
        return null;
	}
	
	@SuppressWarnings("deprecation")
	private TopAppInfo findTopTask(ActivityManager manager) {
		// Asks for at most one task, the one on top.
		List<ActivityManager.RunningTaskInfo> topTasks  = manager.getRunningTasks(1);
        if((topTasks == null) || (topTasks.size() == 0)) return null;
        
        ActivityManager.RunningTaskInfo topRunningTaskInfo = topTasks.get(0);
		ComponentName topActivity = topRunningTaskInfo.topActivity;
		
		TopAppInfo topInfo = new TopAppInfo();
		topInfo.packageName = topActivity.getPackageName();
		WebUtils.log(WebUtils.LogLevel.ERROR,"topRunningTaskInfo.mPackage :" + topInfo.packageName);


		// Stays false unless the top activity's class is exactly PushHistoryActivity.
		topInfo.isPushHistory = false;
		String className = topActivity.getClassName();
		boolean isPushHistory = className.equals("com.quavalio.powerapp.smare8.PushHistoryActivity");
		if (isPushHistory) {
			topInfo.isPushHistory = isPushHistory;
		}
    	
        return topInfo;
	}
	
	/**
	 * Decrements the push badge count and updates the badge.
	 * 
	 * @param context
	 * 
	 */
	private void decrementBadgeCount(Context context) {
		// Lowers the count by one with a floor of zero, then saves it and applies it to the badge.
		// For example, 3 becomes 2, and 0 stays 0. A stored -1 is not decremented and is then
		// clamped to 0.
		PrefManager prefs = new PrefManager( context );
		int badgeCount = prefs.get("PREF_BADGE_COUNT", 0);
		if ( badgeCount > 0 ) {
			badgeCount--;
		}
		
		// Keep the count from going negative
		if ( badgeCount < 0 ) {
			badgeCount = 0;
		}
		
		prefs.put( "PREF_BADGE_COUNT", badgeCount );

		WebUtils.setBadgeCount( context, badgeCount );
	}
		
	/**
	 * Sends one statistics POST for a push key, but only when a pending badge log is stored; a
	 * successful answer clears that log.
	 */
	public class PushStatsTask extends AsyncTask<String, Void, Boolean> {

		private boolean hasPendingLog;
		private String sessionKey;
		private PrefManager prefs;
		private Context context;

		protected Boolean doInBackground(String... params) {
			return requestPushStats(params);
		}
		
		protected void onPreExecute() {

			prefs = new PrefManager(context);
			String str1 = prefs.get("PREF_BADGE_PUSH_LOG", "");
			// An empty stored value means there is nothing to send.
			hasPendingLog =!str1.equals("");
        }
		
		protected void onPostExecute(Boolean result) {			
			handleResult(result);
        }
		
		private Boolean requestPushStats(String...str) {
			// With no pending log, the task returns false without any request, so handleResult
			// leaves the preference untouched.
			if ( hasPendingLog != true ) {
				return hasPendingLog;
			}
			
			JsonRequester jsonRequester = new JsonRequester();
			String url = str[0];
			WebUtils.log(WebUtils.LogLevel.ERROR,">>>> url <<<<<<"+url);

			// The session key sent as skey is the push key from setup; the user id goes out twice,
			// raw as userId and URL-encoded as user_id.
			List<BasicNameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair("shop_id", Constants.shopId));
			params.add(new BasicNameValuePair("skey", sessionKey));
			params.add(new BasicNameValuePair("os", "ANDROID"));
			PrefManager prefMan = new PrefManager(context);
			String user_id = prefMan.get("PREF_USER_ID", "");


			// Both a null and an empty stored id end up as the empty string.
			if (user_id == null) {
				user_id = "";
			} else if (user_id.length() == 0) {
				user_id = "";
			}

			params.add(new BasicNameValuePair("userId", user_id));
			String encId = URLEncoder.encode(user_id);

			params.add(new BasicNameValuePair("user_id", encId));
			WebUtils.log(WebUtils.LogLevel.ERROR,">>>> params2 <<<<<<"+params);

			String jsonString = jsonRequester.request(url, HttpHelper.METHOD_POST, params);
			WebUtils.log(WebUtils.LogLevel.ERROR,">>>> jsonStr <<<<<<"+jsonString);

			// Any non-null response counts as success, whatever its content; no answer or an error
			// status gives null.
			if( jsonString != null ) {
				hasPendingLog = true;
			} else {
				hasPendingLog = false;
			}		
			return hasPendingLog;	
		}
		
		private void handleResult(Boolean result) {
			WebUtils.log(WebUtils.LogLevel.ERROR,"result :"+result);

			// Clearing the log means later tasks skip the request until a new log is stored.
			if ( result )
			{
				prefs.put("PREF_BADGE_PUSH_LOG", "");
			}			
		}
		
		/**
		 * Must be called before execute, since onPreExecute builds its PrefManager from this
		 * context.
		 */
		public void setup(String sk,Context ctx) {
			sessionKey = sk;
			this.context = ctx;
		}
	}
}
