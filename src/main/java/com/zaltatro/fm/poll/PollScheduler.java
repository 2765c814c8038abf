/*
 * Drives periodic polling with a delayed message on the main looper; each time it fires it starts
 * PollService and then re-posts itself after the same interval. postPoll starts or restarts that
 * chain with an interval given in seconds, and cancelPoll removes the pending message and drops
 * the shared static handler.
 */
package com.zaltatro.fm.poll;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.module.fm.poll.PollService;

/**
 * 轮询激发器
 */
public class PollScheduler {

	/**
	 * Shared by all calls and by the handler itself; created lazily on the main looper and set to
	 * null by cancelPoll.
	 */
	private static PollHandler handler;
	
  /**
   * 发送轮询
   */
	public static void postPoll(Context context, int interval, boolean immediately) {
		if (handler == null) {
			handler = new PollHandler(context.getMainLooper());
		}
		Message msg = Message.obtain();
		msg.what = 0;
		msg.arg1 = interval;
		// Polls now only when immediately is set, else after the interval; a chain already
		// pending is replaced, so repeated calls keep one self-repeating chain.
		handler.removeMessages(0);
		// The interval is in seconds: 30 gives a 30000 ms delay.
		handler.sendMessageDelayed(msg, immediately ? 0 : interval * 1000);
	}
	/**
	 * 取消轮询
	 */
	public static void cancelPoll(Context context) {
		if (handler != null) {
			// Removes only a message still waiting in the queue.
			handler.removeMessages(0);
			handler = null;
		}
	}
	
  /**
   * 轮询handler
   */
	static class PollHandler extends Handler {
		
		public PollHandler(Looper mainLooper) {
			super(mainLooper);
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					Context context = KGCommonApplication.getContext();
					int pollInterval = msg.arg1;
					Intent intent = new Intent(context, PollService.class);
					intent.setAction("com.zaltatro.common.module.fm.poll.PollingService");
					// Started each time the message fires; the poll work itself is done by the
					// service.
					context.startService(intent);
					
					//继续循环轮询
					if (handler == null) {
						// Recreated here when the static handler has been cleared, so the next
						// message still has a handler to go to.
						handler = new PollHandler(context.getMainLooper());
					}
					Message m = Message.obtain();
					m.what = 0;
					m.arg1 = pollInterval;
					// The same interval is carried forward in arg1, so one postPoll keeps firing
					// at that interval until it is cancelled or replaced.
					handler.sendMessageDelayed(m, pollInterval * 1000);
					break;
			}
		}
	}
}
