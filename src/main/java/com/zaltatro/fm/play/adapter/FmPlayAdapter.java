/*
 * Turns playback error callbacks into short toast messages on the activity's main thread. register
 * creates one PlayListener and hands it to AppStatistics. That listener's onError forwards the
 * extra code to ErrorHandler, which picks a text and posts a toast through showToast. The other
 * playback callbacks do nothing. unregister hands back the same listener and clears the flag so a
 * later register builds a new one.
 */
package com.zaltatro.fm.play.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.module.fm.api.FmModuleAdapter;
import com.zaltatro.common.player.callback.RemoteCallbackStub;
import com.zaltatro.common.toast.ToastUtil;
import com.zaltatro.fm.app.AppStatistics;
import com.zaltatro.fm.play.playback.RadioListManager;

public class FmPlayAdapter implements FmModuleAdapter {
	private Handler handler;
	private Activity activity = null;
	private ViewGroup container = null;
	private PlayListener listener;
	private boolean registered = false;

	public FmPlayAdapter(Activity activity, ViewGroup container) {
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
		this.activity = activity;
		this.container = container;
		// Bound to the activity's main looper, so handleMessage and the posted toasts run on the
		// UI thread whatever thread the remote callback arrives on.
		handler = new ErrorHandler(activity.getMainLooper());
	}

	public void register() {
		if (registered)
			return;
		// The flag is checked outside and again inside the lock. Locking on the class object makes
		// registration one-at-a-time across all instances, so two racing calls cannot both add a
		// listener.
		synchronized (FmPlayAdapter.class) {
			if (registered)
				return;
			listener = new PlayListener();
			AppStatistics.registerCallback(listener);
			registered = true;
		}
	}

	public void unregister() {
		AppStatistics.unregisterCallback(listener);
		registered = false;
	}

	private void showToast(final String text) {
		handler.post(new Runnable() {
			{
				if (DebugFlags.enabled) {
					System.out.println(Hack.class);
				}
			}

			public void run() {
				ToastUtil.show(activity, -1, text, Toast.LENGTH_SHORT);
			}
		});
	}

	class ErrorHandler extends Handler {
		public ErrorHandler(Looper looper) {
			super(looper);
		}

		/**
		 * msg.what is the extra code from onError. Codes 1 to 4 share one invalid-station text, 5
		 * gets a network text, and 7 an unknown-error text. Code 6 and any unlisted value fall
		 * back to the cannot-play text; for example extra 3 shows the same toast as extra 1.
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
			case 2:
			case 3:
			case 4:
				showToast("该电台无效，试试其它电台");
				break;
			case 5:
				showToast("网络连接不可用，请检查网络设置");
				break;
			case 6:
				if (RadioListManager.getInstance().getCurrentEntryWithUrl() != null) {
				}
				showToast("该电台播放不了，请试试其他电台");
				break;
			case 7:
				showToast("未知错误，试试其它电台");
				break;
			default:
				showToast("该电台播放不了，请试试其他电台");
				break;
			}
		}
	}

	private class PlayListener extends RemoteCallbackStub {
		private PlayListener() {
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
		}

		public void onBuffering() throws RemoteException {

		}

		public void onBufferingEnd() throws RemoteException {

		}

		public void onPlay() throws RemoteException {

		}

		public void onPause() throws RemoteException {

		}

		public void onCompletion() throws RemoteException {

		}

		public void onError(int what, int extra)
				throws RemoteException {
			// Only extra is used, as the message code, so the what argument has no effect on which
			// toast appears.
			handler.sendEmptyMessage(extra);
		}

	}
}
