package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

final class StreamWriterThread extends Thread {

	private final MessageChannel channel;
	private final OutputStream output;

	private Thread worker;

	public StreamWriterThread(MessageChannel channel, OutputStream output) {
		worker = null;
		this.channel = channel;
		this.output = output;
	}

	@Override
	public final void run() {
		worker = Thread.currentThread();
		while(channel.isWorker(worker)) {
			synchronized(channel.queueLock) {
				if(channel.isQueueEmpty())
					try {
						channel.queueLock.wait();
					}catch(InterruptedException _ex) { }
			}
			if(channel.isWorker(worker) && !channel.isQueueEmpty()) {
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
		for(; (connection = channel.nextMessage(0x7fffffff, worker)) != null;)
			try {
				output.write(connection.getData(), connection.getOffset(), connection.getLength());
				output.flush();
			}catch(IOException e) {
				if(channel.isWorker(worker)) {
					MessageChannel.releaseWorker(channel, worker);
					String s;
					if(e instanceof InterruptedIOException)
						s = "INTERRUPTED";
					else s = "";
					channel.logger.log((short)65, s, e);
				}
				// a failed write ends this pass without signalling the drain
				return;
			}catch(Throwable t) {
				return;
			}

		synchronized(channel.drainLock) {
			channel.drainLock.notifyAll();
		}
	}

	private void resetDeadline() {
		synchronized(MessageChannel.getTimerLock(channel)) {
			MessageChannel.setDeadline(channel, System.currentTimeMillis() + MessageChannel.getInterval(channel));
		}
	}
}
