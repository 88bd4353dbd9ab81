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
				byte[] packetBuffer = owner.stopPacket.allocateBuffer(packetLength);

				if (packetBuffer == null){
					throw new IOException("E202");
				}

				input.readFully(packetBuffer);
				owner.dispatchPacket(new ByteStream(packetBuffer));
			}
		} catch (Throwable e){
			if (owner.reader == this){
				HttpSession.onStreamFailure(owner, this);
				owner.startPacket.logError((short) 65, e instanceof InterruptedIOException ? "INTERRUPTED" : "", e);
			}
		}

		try {
			input.close();
		} catch (IOException ignore){}
	}
}
