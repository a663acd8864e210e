/*
 * Tests JWWmi.runQuery with a recording NativeBridge, set into JWWmi's private static nativeBridge
 * field by reflection and restored after each test. It checks that empty or null queries never
 * reach the bridge and that repeated queries all succeed. A query that overruns its deadline must
 * return null, cancel the worker's native thread and refuse further queries while that worker is
 * stuck. A failed init must return null without a disconnect.
 */
package dortanix.jwutils;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import dortanix.jwutils.wmi.JWWmiQueryResult;

class JWWmiTest{
	/** Records each call; init answers initResult, query waits for release when blocking. */
	private static class RecordingBridge implements JWWmi.NativeBridge{
		/**
		 * A CopyOnWriteArrayList, because JWWmi's worker thread adds calls while the test thread
		 * reads them.
		 */
		final List<String> calls=new CopyOnWriteArrayList<>();
		final CountDownLatch release=new CountDownLatch(1);
		final CountDownLatch disconnected=new CountDownLatch(1);
		boolean initResult=true;
		boolean blocking;

		@Override
		public boolean init(String namespace) {
			calls.add("init");
			return initResult;
		}
		@Override
		public JWWmiQueryResult query(String namespace, String query, int timeoutMillis) {
			calls.add("query");
			// The 5-second cap ends the wait even if release is never counted down, so a blocked
			// worker cannot hang for ever.
			long end=System.nanoTime()+TimeUnit.SECONDS.toNanos(5);
			while(blocking&&release.getCount()>0&&System.nanoTime()<end) {
				try {
					release.await(50, TimeUnit.MILLISECONDS);
				} catch (InterruptedException ignored) {
					// native code does not see interrupts
				}
			}
			return new JWWmiQueryResult(new Properties[0]);
		}
		@Override
		public void disconnect() {
			calls.add("disconnect");
			disconnected.countDown();
		}
		@Override
		public long getCurrentNativeThreadId() {
			// A fixed id lets the test look for the exact entry cancel 42.
			return 42L;
		}
		@Override
		public boolean cancel(long nativeThreadId) {
			calls.add("cancel "+nativeThreadId);
			return true;
		}
	}

	private Field bridgeField;
	private Object originalBridge;
	private final RecordingBridge bridge=new RecordingBridge();

	@BeforeEach
	void installBridge() throws Exception {
		bridgeField=JWWmi.class.getDeclaredField("nativeBridge");
		bridgeField.setAccessible(true);
		originalBridge=bridgeField.get(null);
		// The field is static, so setting it with a null target replaces the bridge for every
		// runQuery call.
		bridgeField.set(null, bridge);
	}

	@AfterEach
	void restoreBridge() throws Exception {
		bridgeField.set(null, originalBridge);
	}

	@Test
	void emptyQueryAnswersNullWithoutBridge() {
		assertNull(JWWmi.runQuery("root\\cimv2", "", 1000, 1000));
		assertNull(JWWmi.runQuery("root\\cimv2", null, 1000, 1000));
		assertTrue(bridge.calls.isEmpty());
	}

	@Test
	void queriesInARowAllRun() {
		for(int i=0;i<20;i++) {
			assertNotNull(JWWmi.runQuery("root\\cimv2", "SELECT * FROM Win32_Process", 1000, 1000));
		}
	}

	@Test
	void queryPastDeadlineCancelsWorkerThreadAndStuckWorkerRefuses() throws Exception {
		bridge.blocking=true;
		// Only the third argument drops to 200 here; the bridge keeps blocking, so runQuery gives
		// up and returns null.
		assertNull(JWWmi.runQuery("root\\cimv2", "SELECT * FROM Win32_Process", 200, 1000));
		long end=System.currentTimeMillis()+5000;
		// Cancellation can arrive on another thread after runQuery has returned, so the test polls
		// for up to 5 seconds.
		while(!bridge.calls.contains("cancel 42")&&System.currentTimeMillis()<end) {
			Thread.sleep(10);
		}
		assertTrue(bridge.calls.contains("cancel 42"));

		// The first worker is still inside query, so this call also returns null, and init is
		// counted only once across both calls.
		assertNull(JWWmi.runQuery("root\\cimv2", "SELECT * FROM Win32_Process", 200, 1000));
		assertEquals(1, bridge.calls.stream().filter("init"::equals).count());

		// Releasing the blocked query lets the worker finish and disconnect, which the latch
		// confirms.
		bridge.release.countDown();
		assertTrue(bridge.disconnected.await(5, TimeUnit.SECONDS));
	}

	@Test
	void failedInitAnswersNullWithoutDisconnect() {
		bridge.initResult=false;
		assertNull(JWWmi.runQuery("root\\cimv2", "SELECT * FROM Win32_Process", 1000, 1000));
		// Only init was called: no query follows a failed init, and no disconnect either.
		assertEquals(List.of("init"), bridge.calls);
	}
}
