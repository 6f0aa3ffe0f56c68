package jes.subsystem.s;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jes.pub.runtime.LoginManager;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

/**
 * Runs long jobs in the background on a small pool.
 */
@Component
public class AsynRunner implements DisposableBean {

	private static final Logger logger = Logger.getLogger(AsynRunner.class);

	private final ExecutorService executor = Executors.newFixedThreadPool(4);

	/** Tasks set the login they need; it is cleared after each so a pool thread keeps none. */
	public void run(final Runnable task) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				} catch (RuntimeException e) {
					logger.error("background task failed", e);
				} finally {
					LoginManager.setLogin(null);
				}
			}
		});
	}

	@Override
	public void destroy() {
		executor.shutdown();
	}
}
