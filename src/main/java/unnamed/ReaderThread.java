package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

final class ReaderThread extends Thread {

	boolean running;
	private final HttpConnection owner;
	private long requestStartTime;
	private long idleSince;

	ReaderThread(HttpConnection owner){
		this.owner = owner;
		running = true;
		requestStartTime = 0;
		idleSince = 0;
	}

	public final boolean isStalled() {
		synchronized (this) {
			return requestStartTime != 0 && requestStartTime + 45000 < System.currentTimeMillis();
		}
	}

	public final void run(){
		ObjectList batch = new ObjectList();

		outer:
		while (HttpConnection.isOpenOrClosing(owner) && running){
			synchronized (owner.queueLock){
				if (owner.isQueueEmpty()){
					try { 
						if(HttpConnection.isSecondWorkerDone(owner)){
							owner.queueLock.wait(HttpConnection.getTimeoutMillis(owner)); 
						} else if(HttpConnection.getAttempts(owner) != 0 || !owner.isWritable()){ 
							owner.queueLock.wait(); 
						} 
					} catch (InterruptedException ignore) {
						continue outer;
					}

					if (owner.isWritable()){
						owner.setPaused(true);
					}
				}
				HttpConnection.incrementAttempts(owner);
			}

			if (!owner.isConnected()){
				owner.setPaused(false);
			}

			boolean textResponseCheck = false;
			int requestSize = 0;

			synchronized (HttpConnection.getTimeoutLock(owner)) {
				if (HttpConnection.isRetryPending(owner)) {
					try {
						HttpConnection.clearRetryPending(owner);
						long delay = HttpConnection.getNextRetryTime(owner) - System.currentTimeMillis();

						if (delay > 0) {
							Thread.sleep(delay);
						}

					} catch (InterruptedException ignore) {
						continue outer;
					}
				}

                    batch.clear();

                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException e) {
                    }
                    
                    int bytesRead = 0;
                    Thread thread = Thread.currentThread();
                    final int MAX_PACKET_SIZE = 65000;
                    Connection packet = owner.takeNextPacket(MAX_PACKET_SIZE, thread);

                    while (packet != null) {
                        bytesRead += packet.remaining();
                        batch.add(packet);
                        packet = owner.takeNextPacket(MAX_PACKET_SIZE - bytesRead, thread);
                    }

					if (batch.isEmpty() && owner.isPaused()){
						packet = owner.createPacket((byte) 32);
						bytesRead += packet.remaining();
						batch.add(packet);
						owner.setPaused(false);
					}

                if (owner.isQueueEmpty()) 
                {
					textResponseCheck = true;
				}

				requestSize = bytesRead;
			}

			int requestNo = 0;
			
			if (requestSize > 0){
				boolean failed = true;
				
				try {
					boolean retry = false;
					if(HttpConnection.isSecondWorkerDone(owner)){
						Connection firstMessage = (Connection) batch.get(0);
						if(batch.size != 1 || firstMessage.getArray()[firstMessage.getPosition()+2] != 32){
							retry = true;
						}
					}

					if (!HttpConnection.isFlagged(owner) && !HttpConnection.isSecondWorkerDone(owner)){
						synchronized(HttpConnection.getStatusLock(owner)){
							idleSince = System.currentTimeMillis();			
						}
					}

					requestNo = HttpConnection.nextRequest(owner);

                    int con = sendRequest(batch, requestSize, HttpConnection.getBaseUrl(owner), requestNo);

                    if (!HttpConnection.isFlagged(owner) && !HttpConnection.isSecondWorkerDone(owner)) {
						synchronized(HttpConnection.getStatusLock(owner)){
							idleSince = 0;
							boolean colaIsIdle = false;
							synchronized(HttpConnection.getWorkerLock(owner)) {
								colaIsIdle = (HttpConnection.getWorkerA(owner) != null && (HttpConnection.getWorkerA(owner).idleSince != 0 && (System.currentTimeMillis() - HttpConnection.getWorkerA(owner).idleSince) > 15000 ) || 
										(HttpConnection.getWorkerB(owner) != null && HttpConnection.getWorkerB(owner).idleSince != 0 && (System.currentTimeMillis() - HttpConnection.getWorkerB(owner).idleSince) > 15000 ));
							}
							if(colaIsIdle){
								HttpConnection.releaseSecondWorker(owner);
								owner.logger.logError((short) 5, (short) 88);
							}
						}
					}

					failed = false;
									
					boolean gotData = readResponse(con);
					
					if(HttpConnection.isSecondWorkerDone(owner)) {
						HttpConnection.setFastTimeout(owner, gotData || retry);
					}

					synchronized(HttpConnection.getTimeoutLock(owner)) {
						HttpConnection.markRequestSucceeded(owner);
						HttpConnection.resetRetryCount(owner);
					}
				}

				catch (SecurityException e){
					owner.setState(0);
					owner.sink.showErrorDialog();
				}

				catch (Throwable e){
					synchronized (HttpConnection.getTimeoutLock(owner)) {
						try{owner.logger.logMessage((short) 5, (short) 97, (new StringBuffer()).append(requestNo).append(",").append(HttpConnection.getRetryCount(owner)).append(",").append(e.getMessage()).append(",T:").append(e).append(",everOpend:").append(owner.isReady()).toString());}catch(Throwable ignore){};
						HttpConnection.retryOrFallback(owner);
						failed = true;
					}
				}

				synchronized(HttpConnection.getTimeoutLock(owner)) {
					if (failed) {
						owner.signalRetry();
						textResponseCheck = false;
					}
				}
			}

			HttpConnection.decrementAttempts(owner);

			if (textResponseCheck){
				synchronized (owner.waitLock){
					owner.waitLock.notifyAll();
				}
			}
		}
	}

	private boolean readResponse (int con) throws java.io.IOException {
		DataInputStream inputStream = null;
		long length;
		long remaining;
		
		try{
			int responseCode = owner.config.getHttpConnection(con).getResponseCode();
			switch(responseCode){ 
				case 200:
					break;
				case 404:
					owner.clearFlags();

					owner.sink.resendHandshake();
					return false;
				default:
					throw new java.io.IOException("ECODE: " + responseCode);
			}
			
			inputStream = owner.config.openInputStream(con); 

			remaining = length = owner.config.getHttpConnection(con).getLength(); 

			while (remaining >= 2){
				short packetLength = inputStream.readShort();
				byte[] packetBuffer = owner.allocator.allocateBuffer(packetLength);

				if (packetLength > remaining || packetBuffer == null){ 
					throw new java.io.IOException("E202");
				}
				
				inputStream.readFully(packetBuffer);

				Connection packet = new ByteStream(packetBuffer);

				int offset = packet.getPosition();
				byte messageType = packet.readByte();

				// status packet: its flag byte drives worker, flag and state changes
				if (messageType == 28){
					packet.readInt();
					byte status = packet.readByte();
					if ((status & 8) != 0 && !HttpConnection.isSecondWorkerDone(owner)){
						HttpConnection.releaseSecondWorker(owner);
					}
					if ((status & 4) != 0) {
                        HttpConnection.markFlagged(owner);
                    }
					if ((status & 2) != 0 && owner.setState(0)){
						owner.sink.onConnectionClosed(!owner.hasWindowSlot(), owner.isReady());
					}
				}

				packet.setPosition(offset);
				owner.dispatchPacket(packet);
				remaining -= (2 + packetLength);
			}

			inputStream.close();
			if (remaining != 0){
				throw new java.io.IOException("E201");
			}
		} catch (Throwable e){
			if (inputStream != null){
				try{inputStream.close();}catch(Throwable ignore){}
			}
			throw new java.io.IOException((new StringBuffer()).append("E204").append(e).toString());
		} finally {
			owner.config.closeConnection(con);
		}

		return length != 0;
	}

	private int sendRequest(ObjectList packets, int size, String baseUrl, int requestNo) throws IOException { 
		int connection = -1;
		OutputStream outputStream = null;

		try{
			synchronized (this){
				requestStartTime = System.currentTimeMillis();
			}

			owner.sink.checkPermissionPrompt(); 

			connection = owner.config.openHttp(baseUrl + (HttpConnection.isSecondWorkerDone(owner) ? "p/":"") + requestNo, owner.getListener().path);
			
			owner.markReady();
			
			synchronized (this) {
				requestStartTime = 0;
			}

			owner.config.getHttpConnection(connection).setRequestMethod("POST");
			owner.config.setHeader(connection, "Content-Type", owner.getListener().contentType);
			owner.config.setHeader(connection, "Connection", "keep-alive");
			owner.config.setHeader(connection, "Content-Length", String.valueOf(size));
			outputStream = owner.config.openOutputStream(connection);

			if (packets != null){
				for (int i = 0; i < packets.size; i++){
					Connection packet = (Connection) packets.get(i);
					outputStream.write(packet.getArray(), packet.getPosition(), packet.remaining());
				}
			}

			outputStream.close();

			return connection;
		} catch (SecurityException e) {
			throw e;
		} catch (Throwable e){
			if (outputStream != null){
				try{outputStream.close();}catch(Throwable ignore){} 
			}

			if (connection != -1){
				try{owner.config.closeConnection(connection);}catch(Throwable ignore){}
			}

			throw new java.io.IOException((new StringBuffer()).append("E203").append(e).toString());
		}
	}

}
