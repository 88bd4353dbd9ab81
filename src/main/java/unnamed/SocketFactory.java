package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public final class SocketFactory {

	private StreamConnection[] connections = new StreamConnection[5];
	private Object lock = new Object();
	private boolean[] inUse = new boolean[connections.length];
	private Connection logger = null;

	public final void closeConnection(int index){
		if (isOpen(index)){
			try{
				connections[index].close();
			} catch (IOException ignore){
			} finally {
				releaseSlot(index);
			}
		}
	}

	public final DataInputStream openInputStream(int index) throws IOException {
		if (isOpen(index)){
			return connections[index].openDataInputStream();
		}
		throw new IOException((new StringBuffer()).append("CONN_MAN").toString());
	}

	public final OutputStream openOutputStream(int index) throws IOException {
		if (isOpen(index)){
			return connections[index].openOutputStream();
		}
		throw new IOException((new StringBuffer()).append("CONN_MAN").toString());
	}

	public final int openHttp(String baseUrl, String path) throws IOException {
		int index = allocateSlot();
		if (index < 0){
			throw new IOException((new StringBuffer()).append("CONN_MAN").toString());
		}

		try{
			connections[index] = (HttpConnection) Connector.open((new StringBuffer()).append(baseUrl).append(path).toString(), Connector.READ_WRITE);
		} catch (IOException e){
			releaseSlot(index);
			throw e;
		} catch (SecurityException e){
			releaseSlot(index);
			throw e;
		}

		return index;
	}

	public final int openSocket(String url, int port, String query) throws IOException {
		int index = allocateSlot();
		if (index < 0){
			throw new IOException((new StringBuffer()).append("CONN_MAN").toString());
		}

		StreamConnection connection = null;
		try{
			if((connection = (StreamConnection) Connector.open((new StringBuffer()).append("socket://").append(url).append(":").append(port).append(query).toString(), Connector.READ_WRITE, true)) == null){
				releaseSlot(index);
				throw new IOException((new StringBuffer()).append("NULL").toString());
			}
		} catch (IllegalArgumentException e){
			releaseSlot(index);
			logger.logMessage((short) 5, (short) 127, e.getMessage());
			throw e;
		} catch (InterruptedIOException e){
			releaseSlot(index);
			logger.logMessage((short) 4, (short) 128, e.getMessage());
			throw e;
		} catch (IOException e){
			releaseSlot(index);
			logger.logMessage((short) 5, (short) 40, e.getMessage());
			throw e;
		} catch (SecurityException e){
			releaseSlot(index);
			throw e;
		}

		connections[index] = connection;
		return index;
	}

	public final void setHeader(int index, String key, String value) throws IOException {
		getHttpConnection(index).setRequestProperty(key, value);
	}

	public SocketFactory(Connection logger){
		this.logger = logger;
	}

	public final HttpConnection getHttpConnection(int index) throws IOException {
		if (isOpen(index) && (connections[index] instanceof HttpConnection)){
			return (HttpConnection)connections[index];
		}

		throw new IOException((new StringBuffer()).append("CONN_MAN").toString());
	}

	private void releaseSlot(int index){
		synchronized (lock){
			connections[index] = null;
			inUse[index] = false;
		}
	}

	private int allocateSlot(){
		synchronized(lock){
			int index = -1;
			for (int i = 0; i < inUse.length && index < 0; i++){
				if (!inUse[i]){
					inUse[i] = true;
					index = i;
				}
			}

			return index;
		}
	}

	private boolean isOpen(int index){
		return index >= 0 && index < connections.length && connections[index] != null;
	}

}
