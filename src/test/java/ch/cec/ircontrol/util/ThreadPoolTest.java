package ch.cec.ircontrol.util;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's thread pool, which every background job of the app runs on. */
@RunWith(RobolectricTestRunner.class)
public class ThreadPoolTest {

	/**
	 * A minimum-priority task (the picture list loader's) that finds every thread busy waits, and runs as soon as one
	 * thread of the small pool is done, though the others stay busy.
	 */
	@Test
	public void waitingLowPriorityTaskRunsWhenAThreadOfASmallPoolIsDone() throws Exception {
		final CountDownLatch first = new CountDownLatch(1);
		final CountDownLatch others = new CountDownLatch(1);
		final CountDownLatch ran = new CountDownLatch(1);
		int busy = ThreadPool.getFreeThreadCount() + 2; // every free thread, and new ones
		for (int i = 0; i < busy; i++) {
			final CountDownLatch release = i == 0 ? first : others;
			ThreadPool.execute(new TaskBase() {
				@Override
				public void execute() throws InterruptedException {
					release.await();
				}
			}, "Busy");
		}
		ThreadPool.executeWithPriority(new TaskBase() {
			@Override
			public void execute() {
				ran.countDown();
			}
		}, "Picture List Loader", Thread.MIN_PRIORITY);
		assertTrue(ThreadPool.getWaitingCount() > 0);

		first.countDown();
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		others.countDown();
	}
}
