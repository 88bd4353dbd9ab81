/*
 * Background writer that drains an HttpSession's outgoing packet queue to an output stream for as
 * long as the session names this thread its owner. When the queue is empty it waits on queueLock.
 * Each drained batch wakes waiters on waitLock and pushes the session's timeout deadline forward.
 * Once ownership passes elsewhere the loop ends and the stream is closed.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

final class StreamWriterThread extends Thread {

	private final HttpSession channel;
	private final OutputStream output;

	private Thread worker;

	public StreamWriterThread(HttpSession channel, OutputStream output) {
		worker = null;
		this.channel = channel;
		this.output = output;
	}

	@Override
	public final void run() {
		worker = Thread.currentThread();
		// Ends as soon as the session stops treating this thread as owner.
		while(channel.isOwnerThread(worker)) {
			synchronized(channel.queueLock) {
				if(channel.isQueueEmpty())
					try {
						// An interrupt is ignored here; the loop re-checks ownership instead.
						channel.queueLock.wait();
					}catch(InterruptedException _ex) { }
			}
			// Checked again because the wake-up may come from an ownership change rather than new
			// data.
			if(channel.isOwnerThread(worker) && !channel.isQueueEmpty()) {
				sendData();
				resetDeadline();
			}
		}

		try {
			output.close();
			return;
		}catch(IOException e) {
			return;
		}
	}

	private void sendData() {
		Connection connection;
		// Writes packets one by one until the session returns null.
		for(; (connection = channel.takeNextPacket(0x7fffffff, worker)) != null;)
			try {
				output.write(connection.getArray(), connection.getPosition(), connection.remaining());
				output.flush();
			}catch(IOException e) {
				// Failures are reported only while still owner; after a hand-off the error is
				// dropped.
				if(channel.isOwnerThread(worker)) {
					HttpSession.onStreamFailure(channel, worker);
					String s;
					if(e instanceof InterruptedIOException)
						s = "INTERRUPTED";
					else s = "";
					channel.logger.logException((short)65, s, e);
				}
				// a failed write ends this pass without signalling the drain
				return;
			}catch(Throwable t) {
				return;
			}

		synchronized(channel.waitLock) {
			channel.waitLock.notifyAll();
		}
	}

	private void resetDeadline() {
		synchronized(HttpSession.getTimeoutLock(channel)) {
			// The new deadline is now plus the timeout, so a 30000 ms timeout at time T gives T +
			// 30000.
			HttpSession.setTimeoutTime(channel, System.currentTimeMillis() + HttpSession.getTimeoutMillis(channel));
		}
	}
}
