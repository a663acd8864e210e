/*
 * Runs WMI queries through native COM with bounded waiting: a fair lock admits one caller at a
 * time, the query runs on a single daemon worker, and the caller waits on its future only until a
 * deadline. Because a call may hang inside native code, the worker publishes its native thread id
 * as the active call, and a scheduled timer or a timed-out or interrupted caller can ask the
 * bridge to cancel that id. Each failure becomes a rate-limited warning and a null result.
 */
package dortanix.jwutils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import dortanix.hidden.JWWindowsNativeAPI;
import dortanix.jwutils.wmi.JWWmiQueryResult;

public class JWWmi {

    /**
     * Fair, so waiting callers are admitted in arrival order; it is released when the caller stops
     * waiting, even if the worker is still stuck.
     */
    private static final ReentrantLock QUERY_LOCK = new ReentrantLock(true);
    private static final AtomicLong LAST_WARNING = new AtomicLong();
    private static final Object ACTIVE_CALL_LOCK = new Object();
    /**
     * Read and written only under ACTIVE_CALL_LOCK; cancellation compares against it by identity.
     */
    private static ActiveCall activeCall = null;
    /**
     * One worker with a zero-capacity queue. A worker that has just finished a query gets a short
     * while to come back for the next one; while it is still stuck in a native call, submit throws
     * RejectedExecutionException instead of queueing behind it.
     */
    private static final ThreadPoolExecutor QUERY_EXECUTOR =
            new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                    new SynchronousQueue<Runnable>(),
                    new DaemonThreadFactory("JWWmi"),
                    (task, executor) -> {
                        try{
                            if(executor.getQueue().offer(task, 100L, TimeUnit.MILLISECONDS)){
                                return;
                            }
                        }catch(InterruptedException ex){
                            // Restores the interrupt status, then falls through to the rejection
                            // so the task is not silently dropped.
                            Thread.currentThread().interrupt();
                        }
                        throw new RejectedExecutionException("The WMI worker is busy");
                    });
    private static final ScheduledExecutorService CANCELLATION_EXECUTOR = createCancellationExecutor();

    private static final NativeBridge DEFAULT_NATIVE_BRIDGE = new NativeBridge() {
        @Override
        public boolean init(String namespace) {
            return JWWindowsNativeAPI.getInstance().initJWCom(namespace);
        }

        @Override
        public JWWmiQueryResult query(String namespace, String query, int timeoutMillis) {
            try {
                return JWWindowsNativeAPI.getInstance().queryJWComWithTimeout(namespace, query, timeoutMillis);
            } catch (UnsatisfiedLinkError ignored) {
                // older native libraries lack the timeout variant
                return JWWindowsNativeAPI.getInstance().queryJWCom(namespace, query);
            }
        }

        @Override
        public void disconnect() {
            JWWindowsNativeAPI.getInstance().disconnectJWCom();
        }

        // A zero id marks cancellation as unavailable; cancel and requestCancellation then do
        // nothing for that call.
        @Override
        public long getCurrentNativeThreadId() {
            try {
                return JWWindowsNativeAPI.getInstance().getCurrentNativeThreadId();
            } catch (UnsatisfiedLinkError ignored) {
                return 0L;
            }
        }

        @Override
        public boolean cancel(long nativeThreadId) {
            try {
                return JWWindowsNativeAPI.getInstance().cancelJWComCall(nativeThreadId);
            } catch (UnsatisfiedLinkError ignored) {
                return false;
            }
        }
    };

    private static volatile NativeBridge nativeBridge = DEFAULT_NATIVE_BRIDGE;

    public static JWWmiQueryResult runQuery(final String namespace, final String query){
        // Both limits are read from system properties on every call and clamped: the query
        // deadline to 100..Integer.MAX_VALUE (default 30000), the lock wait to 0..60000 (default
        // 1000); a setting of 50 gives 100.
        return runQuery(namespace, query,
                longProperty("dortanix.wmi.queryTimeoutMillis", 30_000L, 100L, Integer.MAX_VALUE),
                longProperty("dortanix.wmi.lockTimeoutMillis", 1_000L, 0L, 60_000L));
    }

    static JWWmiQueryResult runQuery(final String namespace, final String query,
                                     final long queryTimeoutMillis, final long lockTimeoutMillis){
        if(query == null || query.length() == 0){
            return null;
        }

        boolean locked = false;
        Future<JWWmiQueryResult> future = null;
        try{
            // Waiting here can be interrupted; that path leaves future null, so no cancellation is
            // requested.
            locked = QUERY_LOCK.tryLock(lockTimeoutMillis, TimeUnit.MILLISECONDS);
            if(!locked){
                warn("Another WMI query is still active; skipping this query");
                return null;
            }

            final NativeBridge bridge = nativeBridge;
            // This overload accepts any long, so the value is capped before the narrowing cast;
            // 5000000000 becomes 2147483647.
            final int nativeTimeoutMillis =
                    (int) Math.min(queryTimeoutMillis, Integer.MAX_VALUE);
            future = QUERY_EXECUTOR.submit(new Callable<JWWmiQueryResult>(){
                @Override
                public JWWmiQueryResult call(){
                    return runNativeQuery(bridge, namespace, query, nativeTimeoutMillis);
                }
            });
            // The same deadline also bounds the native query and the worker's own cancellation
            // timer, so the call is limited even after this wait gives up.
            return future.get(queryTimeoutMillis, TimeUnit.MILLISECONDS);
        }catch(InterruptedException ex){
            if(future != null){
                // Interrupting the worker cannot stop native code, so native cancellation is also
                // requested. A caller interrupted while waiting for the lock has no query to cancel.
                future.cancel(true);
                requestCancellation();
            }
            Thread.currentThread().interrupt();
        }catch(TimeoutException ex){
            if(future != null){
                future.cancel(true);
            }
            // The lock is still released in finally, so the next caller can proceed; while this
            // worker stays stuck, that caller's submit is rejected.
            requestCancellation();
            warn("WMI query exceeded its " + queryTimeoutMillis + "ms deadline; cancelling it");
        }catch(RejectedExecutionException ex){
            // Thrown by submit when the previous query still occupies the worker; nothing was
            // started for this query.
            warn("The WMI worker is occupied by an unresponsive query; skipping this query");
        }catch(ExecutionException ex){
            // Exceptions and errors raised in the worker, including UnsatisfiedLinkError from the
            // bridge, arrive wrapped; the cause is reported when present.
            Throwable cause = ex.getCause() == null ? ex : ex.getCause();
            warn("WMI query failed: " + cause);
        }finally{
            if(locked){
                QUERY_LOCK.unlock();
            }
        }
        return null;
    }

    private static JWWmiQueryResult runNativeQuery(final NativeBridge bridge, final String namespace,
                                                   final String query, final int timeoutMillis){
        ActiveCall call = null;
        ScheduledFuture<?> cancellation = null;
        boolean initialised = false;
        try{
            // The worker thread is reused across queries, so one native thread id can belong to
            // several calls; cancellation therefore matches the ActiveCall instance, not the id.
            call = new ActiveCall(bridge, bridge.getCurrentNativeThreadId());
            synchronized(ACTIVE_CALL_LOCK){
                activeCall = call;
            }
            final ActiveCall cancellationTarget = call;
            // Cancels the native call once it outlives its deadline, even if no caller is still
            // waiting.
            cancellation = CANCELLATION_EXECUTOR.schedule(new Runnable(){
                @Override
                public void run(){
                    cancel(cancellationTarget);
                }
            }, timeoutMillis, TimeUnit.MILLISECONDS);

            initialised = bridge.init(namespace);
            if(!initialised){
                warn("Unable to initialise COM for WMI");
                return null;
            }

            return bridge.query(namespace, query, timeoutMillis);
        }finally{
            if(cancellation != null){
                // cancel(false) drops a pending timer without interrupting one that is already
                // running.
                cancellation.cancel(false);
            }
            // Deactivating before disconnect means a later cancellation finds no matching active
            // call and leaves the connection alone.
            deactivate(call);

            // Disconnect follows only a successful init, and its failures are logged so they never
            // replace the query's result.
            if(initialised){
                try{
                    bridge.disconnect();
                }catch(Throwable ex){
                    warn("Unable to disconnect WMI cleanly: " + ex);
                }
            }
        }
    }

    private static void requestCancellation(){
        final ActiveCall cancellationTarget;
        synchronized(ACTIVE_CALL_LOCK){
            // The target is captured under the lock, but the native cancel runs on the
            // cancellation thread so the caller does not wait for it.
            cancellationTarget = activeCall;
        }
        if(cancellationTarget == null || cancellationTarget.nativeThreadId == 0L){
            return;
        }

        try{
            CANCELLATION_EXECUTOR.execute(new Runnable(){
                @Override
                public void run(){
                    cancel(cancellationTarget);
                }
            });
        }catch(RejectedExecutionException ignored){
        }
    }

    private static void cancel(ActiveCall cancellationTarget){
        if(cancellationTarget == null || cancellationTarget.nativeThreadId == 0L){
            return;
        }

        synchronized(ACTIVE_CALL_LOCK){
            // Skips a target that has already finished; holding the lock while cancelling also
            // makes deactivate wait until the native cancel returns.
            if(activeCall != cancellationTarget){
                return;
            }
            try{
                cancellationTarget.bridge.cancel(cancellationTarget.nativeThreadId);
            }catch(Throwable ex){
                warn("Unable to cancel WMI call: " + ex);
            }
        }
    }

    private static void deactivate(ActiveCall call){
        if(call == null){
            return;
        }
        synchronized(ACTIVE_CALL_LOCK){
            if(activeCall == call){
                activeCall = null;
            }
        }
    }

    private static ScheduledExecutorService createCancellationExecutor(){
        ScheduledThreadPoolExecutor executor =
                new ScheduledThreadPoolExecutor(1, new DaemonThreadFactory("JWWmi-Cancel"));
        // Each query schedules a timer that is usually cancelled; this policy removes those from
        // the queue instead of keeping them until their delay, 30 seconds by default.
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    private static long longProperty(String name, long defaultValue, long minimum, long maximum){
        try{
            // Catching Throwable covers an unparsable value and a SecurityException from
            // getProperty; either yields the default, so "abc" gives 30000 for the query deadline.
            long value = Long.parseLong(System.getProperty(name, Long.toString(defaultValue)));
            return Math.max(minimum, Math.min(maximum, value));
        }catch(Throwable ignored){
            return defaultValue;
        }
    }

    private static void warn(String message){
        long now = System.currentTimeMillis();
        long previous = LAST_WARNING.get();
        // At most one warning per 60 seconds across all threads; compareAndSet lets only one
        // racing caller print, and other messages in that window are dropped.
        if(now - previous >= 60_000L && LAST_WARNING.compareAndSet(previous, now)){
            System.out.println("[JWWmi] [WARNING] " + message);
        }
    }

    interface NativeBridge{
        boolean init(String namespace);
        JWWmiQueryResult query(String namespace, String query, int timeoutMillis);
        void disconnect();
        long getCurrentNativeThreadId();
        boolean cancel(long nativeThreadId);
    }

    /**
     * Pairs a bridge with the native thread id of the worker running one query.
     */
    private static final class ActiveCall{
        private final NativeBridge bridge;
        private final long nativeThreadId;

        private ActiveCall(NativeBridge bridge, long nativeThreadId){
            this.bridge = bridge;
            this.nativeThreadId = nativeThreadId;
        }
    }

    private static final class DaemonThreadFactory implements ThreadFactory{
        private final String name;
        private final AtomicInteger sequence = new AtomicInteger();

        private DaemonThreadFactory(String name){
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable runnable){
            Thread thread = new Thread(runnable, name + "-" + sequence.incrementAndGet());
            // Daemon threads keep a worker stuck in native code from holding the JVM open; names
            // run JWWmi-1, JWWmi-2 and so on.
            thread.setDaemon(true);
            return thread;
        }
    }
}
