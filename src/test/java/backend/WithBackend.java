package backend;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;

/** A test of the app's jobs: the backend stand-in runs for each test, and the app is pointed at it. */
public abstract class WithBackend {

	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		backend = new Backend();
		backend.start(0);
		backend.proxyHere();
	}

	@After
	public void stopBackend() {
		backend.stop();
		// requests still on their way fail now, and answer in this test rather than in the next
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
