/*
 * reset runs under the object lock and starts a thread only when none is alive, so overlapping
 * calls never run two downloads from here; start is simply the first reset.
 */
package com.talbemex.dms.imported.camerasettings;

/**
 * Runs the KB download on a thread of its own: once when started, and again on each reset while no
 * download runs.
 */
public class KBScheduler {
	private Thread mThread;

	public void start() {
		reset();
	}

	public synchronized void reset() {
		if (mThread == null || !mThread.isAlive()) {
			mThread = new Thread(new Runnable() {
				@Override
				public void run() {
					KBDownload.getInstance().download();
				}
			}, "KBScheduler");
			mThread.start();
		}
	}
}
