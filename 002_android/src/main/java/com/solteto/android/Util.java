/*
 * Static helpers that check on or end another app's process through ActivityManager. KillProcess
 * brings up the home screen. On a background thread, it then waits the given milliseconds and
 * kills each running process whose name matches the package name, ignoring case. Both checks scan
 * up to maxTasks running tasks for one whose top activity belongs to the package.
 * isForegroundProcess also requires a matching process at foreground importance.
 */
package com.solteto.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import java.util.List;

public class Util {

	/**
	 * Kill application.
	 */
	public static void KillProcess(final Context context, final String packageName, final int killInterval) {
		try {
			// 1. Move to home
			Intent startMain = new Intent(Intent.ACTION_MAIN);
			startMain.addCategory(Intent.CATEGORY_HOME);
			startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(startMain);

			// 2. Kill process
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// With 5000 from the shutdown receiver, the kill happens five seconds
						// after the home screen is started; an interrupt ends the wait early and
						// the kill still runs.
						Thread.sleep(killInterval);
					} catch (Exception e) {
					}

					try {
						ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
						List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
						for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
							// The match is on the whole process name, so a process named with the
							// package plus a suffix after a colon is not matched.
							if (processInfo.processName.equalsIgnoreCase(packageName)) {
								try {
									Process.killProcess(processInfo.pid);
								} catch (Exception e) {
									e.printStackTrace();
								}

								try {
									// This runs once for each matching process, as a second way to
									// end the same package.
									activityManager.killBackgroundProcesses(packageName);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Is running process
	 */
	public static boolean isRunningProcess(final Context context, final String packageName, final int maxTasks) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		boolean isRunningTask = false;
		List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(maxTasks);
		for (ActivityManager.RunningTaskInfo taskInfo : taskInfos) {
			// Only the task's top activity is checked, so a task whose top activity comes from
			// another package does not count.
			if (taskInfo.topActivity.getPackageName().equalsIgnoreCase(packageName)) {
				isRunningTask = true;
				break;
			}
		}

		return isRunningTask;
	}

	/**
	 * Is foreground process
	 * 
	 * Must have android.permission.GET_TASKS to AndroidManifest.xml
	 * 
	 */
	public static boolean isForegroundProcess(final Context context, final String packageName, final int maxTasks) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		// check task
		boolean isRunningTask = false;
		List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(maxTasks);
		for (ActivityManager.RunningTaskInfo taskInfo : taskInfos) {
			if (taskInfo.topActivity.getPackageName().equalsIgnoreCase(packageName)) {
				isRunningTask = true;
				break;
			}
		}

		// check process
		boolean isRunningForegroundProcess = false;
		// The process list is read only when a task matched; otherwise the result is false.
		if (isRunningTask) {
			List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
				if (processInfo.processName.equalsIgnoreCase(packageName) && processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					isRunningForegroundProcess = true;
				}
			}
		}

		return isRunningForegroundProcess;
	}

}
