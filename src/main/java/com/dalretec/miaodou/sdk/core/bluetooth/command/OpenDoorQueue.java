/*
 * Serializes open-door requests so only one runs at a time. A lazily created singleton starts one
 * background thread that takes OpenDoorPair items from an unbounded blocking queue and hands each
 * to the Bluetooth connection's openDoor. The thread then waits until acknowledge is called before
 * taking the next item. Callers may enqueue from any thread, but whoever finishes a door operation
 * must call acknowledge, or the worker stays blocked and later requests pile up.
 */
package com.dalretec.miaodou.sdk.core.bluetooth.command;

import com.dalretec.miaodou.sdk.common.util.MDLog;
import com.dalretec.miaodou.sdk.core.bluetooth.MDBluetoothManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class OpenDoorQueue {
	private static final String TAG = OpenDoorQueue.class.getName();

	private static OpenDoorQueue instance = null;
	QueueWorker worker = null;

	/**
	 * Synchronized so concurrent first calls create only one instance and therefore only one
	 * worker thread.
	 */
	public static synchronized OpenDoorQueue getInstance() {
		if (instance == null) {
			instance = new OpenDoorQueue();
		}
		return instance;
	}

	private OpenDoorQueue() {

		startWorker();
	}

	private void startWorker() {
		this.worker = new QueueWorker();
		new Thread(worker, "OpenDoorQueue").start();
		MDLog.info(TAG, "OpenDoor Queue excute...");
	}

	public void enqueue(OpenDoorPair pair) {
		this.worker.enqueue(pair);
	}

	public void acknowledge() {
		this.worker.acknowledge();
	}

	private class QueueWorker implements Runnable {
		private volatile boolean ready = false;
		private BlockingQueue<OpenDoorPair> queue;
		private volatile boolean stopped = false;

		private String logTag;

		public void enqueue(OpenDoorPair pair) {
			this.queue.add(pair);
			MDLog.info(logTag,"Get new requirement and queue size is  ：" + this.queue.size());
		}

		public QueueWorker() {
			logTag = QueueWorker.class.getSimpleName();
			this.queue = new LinkedBlockingQueue<OpenDoorPair>();
			MDLog.info(logTag,"Open door thread inited...");
		}

		@Override
		public void run() {
			try {
				while (!this.stopped) {
					// take blocks while the queue is empty; an interrupt here is the only way out
					// of the loop, since nothing shown sets stopped.
					OpenDoorPair pair = this.queue.take();
					// A failure in one request is printed and the loop moves on, so one bad pair
					// does not stop the worker.
					try{
						process(pair);
					}catch(Exception e){
						e.printStackTrace();
					}
					
				}
			} catch (InterruptedException e) {
				MDLog.info(logTag,
						"SMUpServer thread was interrupted.  This occurs when close() is called");
			}
			MDLog.info(logTag,"SMUpServer is exiting");
		}

		private void process(OpenDoorPair pair) {
			// Cleared before openDoor rather than after, so an acknowledge that arrives while
			// openDoor is still running is not lost and the wait below ends at once.
			this.ready = false;
			MDBluetoothManager.getInstance(null).getConnection().openDoor(pair.getDevice(), pair);
			// block until acknowledge() signals the current request is done
			synchronized (this) {

				// The loop guards against spurious wakeups; interrupts are swallowed, so the only
				// exit is ready becoming true.
				while (!this.ready) {
					try {
						this.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			MDLog.info(logTag,"Ready to get next request..");
		}

		public void acknowledge() {
			// Sets the flag under the same monitor the worker waits on, so the wakeup cannot slip
			// between its check and its wait.
			synchronized (this) {
				this.ready = true;
				this.notifyAll();
			}
		}

	}

}
