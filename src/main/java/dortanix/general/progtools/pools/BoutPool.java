package dortanix.general.progtools.pools;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;

/**
 * A thread-safe pool of ByteArrayOutputStreams.
 */
public class BoutPool{
	private final int maxPooled;
	private final int initialSize;
	private final ArrayDeque<ByteArrayOutputStream> pool=new ArrayDeque<>();

	public BoutPool(int maxPooled, int initialSize) {
		this.maxPooled=maxPooled;
		this.initialSize=initialSize;
	}
	/**
	 * Gives an empty stream: a pooled one when there is one, else a new one.
	 */
	public synchronized ByteArrayOutputStream getBout() {
		ByteArrayOutputStream bout=pool.poll();
		return bout!=null ? bout : new ByteArrayOutputStream(initialSize);
	}
	/**
	 * Resets the stream and keeps it while fewer than maxPooled are pooled.
	 */
	public synchronized void done(ByteArrayOutputStream bout) {
		bout.reset();
		if(pool.size()<maxPooled) {
			pool.push(bout);
		}
	}
}
