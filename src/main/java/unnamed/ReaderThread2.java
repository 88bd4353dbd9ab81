package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

final class ReaderThread2 extends Thread {

	private final HttpSession owner;
	private final DataInputStream input;

	ReaderThread2(HttpSession owner, DataInputStream input){
		this.owner = owner;
		this.input = input;
	}

	public final void run(){
		try {
			while (owner.reader == this){
				short packetLength = input.readShort();
				byte[] packetBuffer = owner.allocator.allocateBuffer(packetLength);

				if (packetBuffer == null){
					throw new IOException("E202");
				}

				input.readFully(packetBuffer);
				owner.dispatchPacket(new ByteStream(packetBuffer));
			}
		} catch (Throwable e){
			if (owner.reader == this){
				HttpSession.onStreamFailure(owner, this);
				owner.logger.logException((short) 65, e instanceof InterruptedIOException ? "INTERRUPTED" : "", e);
			}
		}
		// the input is left to the connection's close (states 0, 3, 4, 6): under MicroEmulator closing it
		// closes the socket, and in state 5 the writer still has the CLOSE to send
	}
}
