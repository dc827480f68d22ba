/*
 * Coordinates the self-update download for the service. The package-private constructor wires an
 * HttpManager to a binder progress observer; its callbacks are reposted to a main-looper Handler,
 * which passes each progress or finish event to every DownloadListener registered by name. The
 * static helpers only send an Intent with one START_FLAG command to UpdateSelfService, some after
 * checking the saved DownloadInfo. Instance methods run the query and the download through
 * HttpManager, saving download state 2 before downloading, while a non-reference-counted Wi-Fi
 * lock covers the background download task.
 */
package com.tallalix.updateself.update;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.tallalix.updateself.app.UpdateSelfService;
import com.tallalix.updateself.download.DownloadInfo;
import com.tallalix.updateself.download.HttpManager;
import com.tallalix.updateself.helper.Logcat;
import com.tallalix.updateself.helper.Util;
import com.tallalix.updateself.util.CommonUtil;

import java.util.HashMap;

/**
 * 作用：主要是管理与下载相关的事务
 * 负责调度HttpManager，在下载过程前、中、后进行调用以及调度
 */

public class UpdateManager {

	/** 日志标签 */
	public static final String TAG = "DownManager";

	/** 日志用于标记Wifi锁的标签 */
	private static final String WIFI_LOG_TAG = "com.tallalix.updateself.wifi_lock";

	/**
	 * 查询返回的状态值
	 */
	public static class QueryRes {

		/** 未初始化查询 */
		public static final int UNINTIAL = -1;
		/** 下载包查询到可用更新 */
		public static final int FOUND_NEW = 0;
		/** 没有可用更新 */
		public static final int NO_NEW = 1;
		/** HTTP网络查询更新错误 */
		public static final int HTTP_ERROR = 2;
		/** 正在查询 */
		public static final int DO_QUERYING = 3;
	}

	/**
	 * 本地下载结果
	 */
	public static class DownloadRes {

		/** 其他HTTP网络错误 */
		public static final int HTTP_ERROR = 0;
		/** 下载完成 */
		public static final int DOWNLOAD_COMPLETE = 1;
		/** SD卡不可用 */
		public static final int SDCARD_LOST = 2;
		/** SD卡空间不够用 */
		public static final int NO_ENOUGH_SPACE = 3;
		/** HTTP网络超时 */
		public static final int HTTP_ERROR_TIMEOUT = 4;
		/** 下载失败 */
		public static final int DOWNLOAD_FAILED = 5;
		/** 下载连接错误 */
		public static final int CONNECT_ERROR = 6;
	}

	/**
	 * 下载进度消息
	 */
	private static final int MSG_PROGRESS_UPDATE = 0x65;
	/**
	 * Message codes for mMainHandler: progress messages carry progress and max in arg1 and arg2,
	 * and finish messages carry the result in arg1.
	 */
	private static final int MSG_PROGRESS_FINISH = 0x66;

	private HttpManager mHttpManager;

	/**
	 * 进度监听接口
	 */
	private final IProgressObserver mIProgressObserver = new IProgressObserver.Stub() {
		/** 更新进度 */
		@Override
		public void update(int progress, int max) throws RemoteException {
			// These callbacks may run off the main thread, so they only post a message, and
			// listeners are called later on the main thread.
			mMainHandler.obtainMessage(MSG_PROGRESS_UPDATE, progress, max)
					.sendToTarget();
		}

		/** 结束进度 */
		@Override
		public void finished(int res) throws RemoteException {
			// arg2 is unused for finish messages.
			mMainHandler.obtainMessage(MSG_PROGRESS_FINISH, res, 0)
					.sendToTarget();
		}
	};

	/**
	 * 下载进度通知事件
	 */
	public interface DownloadListener {
		/**
		 * 下载的进度更新
		 *
		 * @param progress
		 * @param max
		 */
		void onProgress(int progress, int max);
		/**
		 * 下载完毕
		 * @param res
		 */
		void onFinished(int res);
		/** 连接上服务 */
		void onConnected();
	}

	/** 已注册的下载监听 */
	private final HashMap<String, DownloadListener> mObservers = new HashMap<String, DownloadListener>();

	/**
	 * 订阅下载监听
	 * @param who
	 * @param listener
	 */
	public void registerObserver(String who, DownloadListener listener) {
		// Keyed by who, so registering the same name again replaces the earlier listener instead
		// of adding a second one.
		synchronized (mObservers) {
			Logcat.d(TAG, "registerObserver" + who);
			mObservers.put(who, listener);
		}
	}

	/**
	 * 取消订阅下载监听
	 * @param who
	 */
	public void unregisterObserver(String who) {
		synchronized (mObservers) {
			Logcat.d(TAG, "registerObserver" + who);
			// Removing an unknown name does nothing.
			mObservers.remove(who);
		}
	}

	/**
	 *
	 * 判断是否已注册相应的监听
	 *
	 */
	public boolean isRegistedObserver(String who) {
		synchronized (mObservers) {
			Logcat.d(TAG, "get registedObserver" + who);
			// A name mapped to a null listener counts as not registered.
			return (mObservers.get(who) != null);
		}
	}

	/*
	 * 在主线程上分发下载进度消息
	 */
	private Handler mMainHandler;

	/**
	 * Needs UpdateMonitor to supply a WifiManager for this context. The Handler is bound to the
	 * application's main looper, so listener callbacks run on the main thread whichever thread
	 * sent the message.
	 */
	UpdateManager(Context context) {
		mApp = context;
		mHttpManager = new HttpManager(mApp, TAG, mIProgressObserver);

		WifiManager wifiManager = UpdateMonitor.getInstance(mApp)
				.getWifiManager();
		mWifiLock = wifiManager.createWifiLock(WIFI_LOG_TAG);
		// With reference counting off, one release frees the lock however many acquires came
		// before it.
		mWifiLock.setReferenceCounted(false);


		mMainHandler = new Handler(context.getApplicationContext()
				.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				case MSG_PROGRESS_UPDATE:
					// Listeners are called in HashMap iteration order, which is not defined.
					for (DownloadListener ob : mObservers.values()) {
						ob.onProgress(msg.arg1, msg.arg2);
					}

					break;
				case MSG_PROGRESS_FINISH:

					for (DownloadListener ob : mObservers.values()) {
						ob.onFinished(msg.arg1);
					}

					break;
				}
			}
		};
	}

	private WifiManager.WifiLock mWifiLock;
	private Context mApp;

	/*开始下载*/
	public static void updateServiceStartDown(Context context) {
		Intent intent = new Intent(context, UpdateSelfService.class);
		intent.putExtra(UpdateSelfService.START_FLAG, UpdateSelfService.MSG_START_DOWNLOAD);
		// CommonUtil.startService delivers the Intent, and the START_FLAG value selects the
		// command in UpdateSelfService; the other plain helpers below differ only in that value.
		CommonUtil.startService(context,intent);
	}
	/*继续下载*/
	public static void updateServiceResumeDown(Context context) {
		Intent intent = new Intent(context, UpdateSelfService.class);
		intent.putExtra(UpdateSelfService.START_FLAG, UpdateSelfService.MSG_RESUME_DOWNLOAD);
		CommonUtil.startService(context,intent);
	}

	/*定时、后台查询新版本*/
	public static void updateServiceQueryNew(Context context) {

        // State 2 marks a download in progress, and while it holds, no query Intent is sent.
        if(Util.getDownloadInfo(context) != null){
            // 2: 正在下载
            if (Util.getDownloadInfo(context).state == 2) {
                Log.i(TAG,
                    "Util.getDownloadInfo(context).state="+ Util.getDownloadInfo(context).state);
                return;
            }
        }

		Intent intent = new Intent(context, UpdateSelfService.class);
		intent.putExtra(UpdateSelfService.START_FLAG, UpdateSelfService.MSG_QUERY_UPDATE);
		CommonUtil.startService(context,intent);
		Logcat.v(TAG, "updateServiceQueryNew MSG_QUERY_UPDATE");
	}

	/*手动查询查询新版本*/
	private static long lastClickTime = 0;
    private static final int MIN_CLICK_DELAY_TIME = 3000;
	/**
	 * Calls within 3000 ms of the last accepted call are dropped and do not update lastClickTime.
	 * If a call is accepted at 10000, one at 12500 is ignored and one at 13001 goes through.
	 * Math.abs also drops calls up to 3000 ms earlier if the clock moves back.
	 */
	public static void updateServiceManualQueryNew(Context context) {
        long currentTime = System.currentTimeMillis();
        if( Math.abs(currentTime - lastClickTime)<= MIN_CLICK_DELAY_TIME){
            return;
        }
        lastClickTime = currentTime;

		if(Util.getDownloadInfo(context) != null){
            // 2: 正在下载
            if (Util.getDownloadInfo(context).state == 2) {
                // During a download, the query is dropped if the service's listener is still
                // registered; otherwise the saved info is told downloadPaused and the manual query
                // is sent.
                if(UpdateMonitor.getInstance(context).getUpdateManager().isRegistedObserver(UpdateSelfService.TAG)){
                    Logcat.i(TAG, "Util.getDownloadInfo(context).state="
                            + Util.getDownloadInfo(context).state);
                    return;
                }else{
                    Util.getDownloadInfo(context).downloadPaused();
                }
            }
        }

		Intent intent = new Intent(context, UpdateSelfService.class);
		intent.putExtra(UpdateSelfService.START_FLAG, UpdateSelfService.MSG_MANUAL_QUERY);
		CommonUtil.startService(context,intent);
		Logcat.v(TAG, "updateServiceQueryNew MSG_QUERY_UPDATE");
	}

	/*不能使用移动数据*/
	public static void updateServiceDataTraffic(Context context) {
		Intent intent = new Intent(context, UpdateSelfService.class);
		intent.putExtra(UpdateSelfService.START_FLAG, UpdateSelfService.MSG_IGNORE_DATA_TRAFFIC);
		CommonUtil.startService(context,intent);
	}
	
	/*忽略移动数据*/
	public static void updateServiceIgnoreMobile(Context context) {
		Intent intent = new Intent(context, UpdateSelfService.class);
		intent.putExtra(UpdateSelfService.START_FLAG, UpdateSelfService.MSG_IGNORE_MOBILE_DOWNLOAD);
		CommonUtil.startService(context,intent);
	}
	
	/*立即安装*/
	public static void updateServiceInstallNow(Context context) {
        if(Util.getDownloadInfo(context) != null){
            // Sends the install command only when the recorded total size equals the size
            // downloaded so far; with no saved info, nothing is sent.
            if (Util.getDownloadInfo(context).totalSize == Util.getDownloadSize(context)) {
                Logcat.i(TAG, "Util.getDownloadInfo(context).totalSize ==" + Util.getDownloadSize(context));
                Intent intent = new Intent(context, UpdateSelfService.class);
                intent.putExtra(UpdateSelfService.START_FLAG, UpdateSelfService.MSG_INSTALL_NOW);
                CommonUtil.startService(context, intent);
            }
        }
	}
	
	/*显示进度条*/
	public static void updateServiceShowProgress(Context context) {
		Intent intent = new Intent(context, UpdateSelfService.class);
		intent.putExtra(UpdateSelfService.START_FLAG, UpdateSelfService.MSG_DOWNLOAD_RE_PROGRESS);
		CommonUtil.startService(context,intent);
	}
	
	/*停止下载*/
	public static void updateServiceStopNow(Context context) {
		Intent intent = new Intent(context, UpdateSelfService.class);
		intent.putExtra(UpdateSelfService.START_FLAG, UpdateSelfService.MSG_STOP_SELF);
		CommonUtil.startService(context,intent);
	}


	////////////////////////////////////////////////////////////////////////////////
    // 	信息查阅处理
	////////////////////////////////////////////////////////////////////////////////
    /*信息查阅*/
	public int queryUpdate() {
		return mHttpManager.queryUpdate();
	}

	/**
	 * 继续下载之后，重新下载
	 */
	public void downloadUpdate() {
		// Marks state 2, saves it and clears the timeout record before the download starts, so the
		// static helpers see a download in progress; with no saved info, nothing happens.
		DownloadInfo download = Util.getDownloadInfo(mApp);//获取下载信息
		if (download != null) {// 如果下载的信息不为空，首先设置成正在下载的状态
			download.state = 2;
			Util.saveDownloadInfo(mApp, download);// 保存下载状态
			Util.clearTimeout(mApp);//清除超时记录
			if (download != null) {//如果下载的信息不为空，就开始下载
				mHttpManager.downloadUpdate(download);
			}
		}
	}


	/**
	 * Runs the same state-setting download steps as downloadUpdate on a background thread while
	 * holding the Wi-Fi lock. The lock is acquired in onPreExecute on the main thread and released
	 * in onPostExecute after doInBackground returns.
	 */
	private class DownloadAsyncTask extends
			AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mWifiLock.acquire();

		}


		public void QueryAsyncTask() {

		}

		@Override
		protected Integer doInBackground(Void... params) {

			DownloadInfo download = Util.getDownloadInfo(mApp);
			if (download != null) {
				download.state = 2;
				Util.saveDownloadInfo(mApp, download);
				Util.clearTimeout(mApp);

				if (download != null) {
					mHttpManager.downloadUpdate(download);
				}
			}
			// The result is always null; onPostExecute only passes it on to super.
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			mWifiLock.release();

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}
	
	
}
