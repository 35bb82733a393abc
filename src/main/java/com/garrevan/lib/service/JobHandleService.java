package com.garrevan.lib.service;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.garrevan.base.util.Log;
import com.garrevan.process.CloudService;

import java.util.List;

/**
 * 在LOLLIPOP以上版本使用，通过job定时检查app服务是否在运行，并在
 * 未运行的情况下开启。
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobHandleService extends JobService{
	/**
	 * Scheduling again with the same id replaces the pending job instead of adding a second one.
	 */
	private int jobId = 0x08;//JobHandler ID
	
	private JobInfo buildJobInfo(){
		JobInfo.Builder jobBuilder = new JobInfo.Builder(jobId,new ComponentName(this,JobHandleService.class));
		
		// 设备重启以后，job是否继续
		jobBuilder.setPersisted(true);
		// 设置时间间隔，单位为ms
		jobBuilder.setPeriodic(100);
		// 网络环境
		jobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

		return jobBuilder.build();
	}
	
	private void scheduleJob(JobInfo jobInfo){
		Log.i("JobHandleService", "JobHandle Service start");
		
		JobScheduler jobScheduler = (JobScheduler)getSystemService(Context.JOB_SCHEDULER_SERVICE);
		jobScheduler.schedule(jobInfo);
	}
	
	private boolean isServiceRunning(String className) {
		boolean isServiceRunning = false;
	    ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    // Only the first 128 running services are checked. A CloudService beyond that would be
	    // missed and started again.
	    List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(128);
	    
	    for(int serviceIdx = 0; serviceIdx < serviceList.size(); serviceIdx++){
	    	if(serviceList.get(serviceIdx).service.getClassName().equals(className)){
	    		isServiceRunning = true;
	    	}
	    }
	    return isServiceRunning;
	}
	
	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// The job is only scheduled when this service is started explicitly.
		scheduleJob(buildJobInfo());
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onStartJob(JobParameters params) {
		
		if(!isServiceRunning("com.garrevan.process.CloudService")){
			Log.i("JobHandleService", "JobHandle restart app Service");
			Intent intent = new Intent(this, CloudService.class);
			startService(intent);
		}

		// The check runs synchronously, so false means the job is already finished and jobFinished
		// is not needed.
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		// Returning true asks the scheduler to run the job again if it gets stopped.
		return true;
	}

}
