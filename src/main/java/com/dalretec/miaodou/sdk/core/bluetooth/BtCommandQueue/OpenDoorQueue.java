/*
 * Runs door-open requests one at a time. A lazily created singleton starts a single background
 * thread, which takes each pair from a blocking queue and asks the Bluetooth service to connect.
 * The thread then blocks until notifyTakeNext is called. Each attempt must end with a
 * notifyTakeNext call, or the worker waits forever and every later request stays queued.
 */
package com.dalretec.miaodou.sdk.core.bluetooth.BtCommandQueue;

import com.dalretec.miaodou.sdk.common.util.Logger;
import com.dalretec.miaodou.sdk.core.bluetooth.MDBluetoothManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class OpenDoorQueue {

	private static final String tag = OpenDoorQueue.class.getName();
	private static OpenDoorQueue instance = null;
	
	OpenDoorThread openDoorThread = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance, and therefore only one
	 * worker thread.
	 */
	public static synchronized OpenDoorQueue getQueue() {
		if (instance == null) {
			instance = new OpenDoorQueue();
		}
		return instance;
	}

	private OpenDoorQueue() {
		initOpenDoorQueue();
	}
	
	private void initOpenDoorQueue(){
		openDoorThread = new OpenDoorThread();
		new Thread(openDoorThread, "OpenDoorQueue").start();
		Logger.LOGI(tag, "开门修改为单线程，启动完成...");
	}
	
	public void accept(OpenDoorPair pair){
		openDoorThread.accept(pair);
	}
	
	public void notifyTakeNext() {
		openDoorThread.notifyTakeNext();
	}
	
	private class OpenDoorThread implements Runnable {

		private volatile boolean connectDone = false;
		private BlockingQueue<OpenDoorPair> pendingPairs;
		private volatile boolean stopped = false;
		private String logTag;

		public void stop() {
			this.stopped = true;
		}

		public void accept(OpenDoorPair request) {
			// The LinkedBlockingQueue is unbounded, so add never blocks or fails for lack of
			// capacity.
			pendingPairs.add(request);
			Logger.LOGI(logTag, "Get new requirement and queue size is  ：" + pendingPairs.size());
		}

		public OpenDoorThread() {
			logTag = OpenDoorThread.class.getSimpleName();
			pendingPairs = new LinkedBlockingQueue<OpenDoorPair>();
			Logger.LOGI(logTag, "Open door thread inited...");
		}

		@Override
		public void run() {
			try {
				while (!stopped) {
					// Blocks while the queue is empty. Interrupting the thread here is the only
					// way out of the loop shown in this file.
					OpenDoorPair pair = pendingPairs.take();
					try {
						// An exception from one request is printed and the loop moves on to the
						// next pair, so a single failure does not stop the worker.
						connectAndAwait(pair);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (InterruptedException e1) {
				Logger.LOGI(logTag, "SMUpServer thread was interrupted.  This occurs when close() is called");
			}
			Logger.LOGI(logTag, "SMUpServer is exiting");
		}

		private void connectAndAwait(OpenDoorPair pair) {
			// The flag is reset before connect is called, so a notifyTakeNext that fires during or
			// right after connect is still seen by the wait below.
			connectDone = false;
			
			MDBluetoothManager.getInstance(null).getBluetoothService().connect(pair.getAddress(), pair);
			synchronized (this) {
				// The loop guards against spurious wakeups. Interrupts are caught and ignored, so
				// only notifyTakeNext releases this wait.
				while (!connectDone) {
					try {
						wait();
					} catch (InterruptedException e) {}
				}
			}
			Logger.LOGI(logTag, "Ready to get next request..");
		}

		public void notifyTakeNext() {
			synchronized (this) {
				// The flag is set under the same monitor the worker waits on, so the wakeup cannot
				// slip in between the worker's check and its wait.
				connectDone = true;
				notifyAll();
			}
		}

	}
}
