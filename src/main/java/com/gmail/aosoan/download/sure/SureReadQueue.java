/*
 * Runs read requests for cached threads on one worker thread and reports them through a Handler,
 * which calls the listeners on the thread that built the queue. enqueue appends to pending. The
 * worker reads the head request through DataCache, moves it to completed and posts messages.
 * CallbackHandler passes results to the ResultListener and active or idle changes to the
 * StateListener. The pending list is also the lock and wait object shared by enqueue, the worker
 * and stop, and the worker loops until stop is called.
 */
package com.gmail.aosoan.download.sure;

import android.os.Handler;
import android.os.Message;

import app.cache.DataCache;
import app.cache.ReadResult;
import com.gmail.aosoan.util.AoLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

class SureReadQueue {
	private StateListener stateListener;
	private ResultListener resultListener;
	private final ArrayList pending = new ArrayList();
	private final ArrayList completed = new ArrayList();
	private final CallbackHandler handler = new CallbackHandler(this);
	private final AtomicBoolean stopped = new AtomicBoolean(false);
	private final Thread thread = new Thread() {
		@Override
		public void run() {
			runQueue(SureReadQueue.this);
		}
	};

	static class ReadRequest {
		ReadResult result;
		final ThreadItem item;
		final int first;
		final int last;
		final boolean reload;
		ReadRequest(ThreadItem item, int first, int last, boolean reload) {
			this.item = item;
			this.first = first;
			this.last = last;
			this.reload = reload;
		}
	}

	interface StateListener {
		void onStateChanged(boolean hasData);
	}

	interface ResultListener {
		void onResult(ReadRequest req);
	}

	SureReadQueue() {
		// start runs while this thread holds the worker's lock, so the worker's notify cannot
		// happen before wait releases it. The constructor returns only once the worker is running.
		synchronized (thread) {
			thread.start();
			try {
				thread.wait();
			} catch (InterruptedException e) {
				AoLog.logError(e.toString());
			}
		}
	}

	static AtomicBoolean isStopped(SureReadQueue thiz) {
		return thiz.stopped;
	}

	static void runQueue(SureReadQueue thiz) {
		thiz.processQueue();
	}

	static void dispatchCompleted(SureReadQueue thiz) {
		thiz.flushCompleted();
	}

	static void notifyListener(SureReadQueue thiz, boolean active) {
		thiz.notifyStateListener(active);
	}

	private void processQueue() {
		try {
			boolean notify = true;
			loop:
			do {
				boolean notifyActive = false;
				ReadRequest req = null;
				// The request stays at the head of pending while it is read and is removed only
				// afterwards. So hasPending stays true during a read, and enqueue skips notify
				// while the worker is busy.
				synchronized (pending) {
					if (notify) {
						// let the constructor return once the worker is running
						synchronized (thread) {
							thread.notify();
						}
						notify = false;
					}
					if (pending.isEmpty()) {
						if (stopped.get()) {
							break loop;
						}
						do {
							pending.wait();
							if (stopped.get()) {
								break loop;
							}
						} while (pending.isEmpty());
						// Active is signalled only when the worker had to wait, which is for the
						// first request after the list drained.
						notifyActive = true;
					}
					req = (ReadRequest)pending.get(0);
				}
				if (notifyActive) {
					handler.sendEmptyMessage(CallbackHandler.NOTIFY_STATE_ACTIVE);
				}
				readRequest(req);
				// After stop, the result is dropped and the request is left in pending.
				if (stopped.get()) {
					break;
				}
				synchronized (completed) {
					completed.add(req);
					handler.sendEmptyMessage(CallbackHandler.NOTIFY_RESULT);
				}
				synchronized (pending) {
					pending.remove(0);
					if (pending.isEmpty()) {
						handler.sendEmptyMessage(CallbackHandler.NOTIFY_STATE_IDLE);
					}
				}
			} while (!stopped.get());
		} catch (InterruptedException e) {
			AoLog.logError(e.toString());
		}
		synchronized (pending) {
			pending.notify();
		}
		AoLog.logDebug(getClass().getSimpleName() + " terminated");
	}

	private void readRequest(ReadRequest req) {
		final ThreadItem thread = req.item;
		// A request with no item is delivered with a null result.
		if (thread == null) return;
		req.result = DataCache.getCacheForThread(thread).readResponse(thread, req.first);
		AoLog.logDebug((req.result == null) ? "sureReadResult == null": "sureReadResult.code: " + req.result.status);
	}

	private void flushCompleted() {
		if (resultListener == null) return;
		// Results are copied out under the lock and delivered outside it, so listener code never
		// blocks the worker's add. Without a listener they stay queued until setResultListener
		// flushes them.
		final ArrayList requests = new ArrayList();
		synchronized (completed) {
			requests.addAll(completed);
			completed.clear();
		}
		ReadRequest req;
		while (requests.size() > 0) {
			req = (ReadRequest)requests.remove(0);
			resultListener.onResult(req);
		}
	}

	private void notifyStateListener(boolean active) {
		if (stateListener == null) return;
		stateListener.onStateChanged(active);
	}

	boolean hasPending() {
		synchronized (pending) {
			return pending.size() > 0;
		}
	}

	void enqueue(ThreadItem thread, int first, int last, boolean reload) {
		synchronized (pending) {
			boolean idle = pending.size() == 0;
			ReadRequest req = new ReadRequest(thread, first, last, reload);
			pending.add(req);
			if (idle) {
				pending.notify();
			}
		}
	}

	/**
	 * Reads on the caller's thread, bypassing pending and the worker, and delivers the result
	 * immediately.
	 */
	void readNow(ThreadItem thread, int first, int last, boolean reload) {
		ReadRequest req = new ReadRequest(thread, first, last, reload);
		readRequest(req);
		if (resultListener != null) {
			resultListener.onResult(req);
		}
	}

	void setResultListener(ResultListener resultListener) {
		if (resultListener == this.resultListener) return;
		this.resultListener = resultListener;
		if (resultListener == null) return;
		flushCompleted();
	}

	void setStateListener(StateListener stateListener) {
		if (stateListener == this.stateListener) return;
		this.stateListener = stateListener;
		if (stateListener == null) return;
		// A new listener is told the current state immediately: active if anything is pending.
		synchronized (pending) {
			this.stateListener.onStateChanged(pending.size() > 0);
		}
	}

	void stop() {
		if (stopped.get()) return;
		synchronized (pending) {
			stopped.set(true);
			pending.notify();
			try {
				// Waits for the worker's final notify on pending. Queued messages are then
				// removed, so none reach listeners after stop.
				pending.wait();
			} catch (InterruptedException e) {
				AoLog.logError(e.toString());
			}
		}
		handler.cancelMessages();
	}

	private static class CallbackHandler extends Handler {
		private static final int NOTIFY_STATE_ACTIVE = 1;
		private static final int NOTIFY_STATE_IDLE   = 2;
		private static final int NOTIFY_RESULT       = 3;
		/**
		 * Held weakly so that queued messages do not keep the queue reachable; messages for a
		 * collected or stopped queue are ignored.
		 */
		private final WeakReference owner;

		CallbackHandler(SureReadQueue owner) {
			this.owner = new WeakReference(owner);
		}

		void cancelMessages() {
			removeMessages(NOTIFY_STATE_ACTIVE);
			removeMessages(NOTIFY_STATE_IDLE);
			removeMessages(NOTIFY_RESULT);
		}

		@Override
		public void handleMessage(Message message) {
			final SureReadQueue queue = (SureReadQueue)owner.get();
			if (queue == null) return;
			if (isStopped(queue).get()) return;

			switch (message.what) {
			case NOTIFY_STATE_ACTIVE:
				notifyListener(queue, true);
				break;
			case NOTIFY_STATE_IDLE:
				notifyListener(queue, false);
				break;
			case NOTIFY_RESULT:
				dispatchCompleted(queue);
				break;
			}
		}
	}
}
