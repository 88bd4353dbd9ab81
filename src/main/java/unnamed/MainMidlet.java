/*
 * Entry point that supplies the platform services the rest of the program uses: app properties,
 * bundled resources, a single-record persistent store, phone calls and URL requests through
 * platformRequest, and factories for sockets, a storage worker and the screen. startApp builds a
 * GameCanvas on first start, passing this object three times, and initializes it on every start.
 * The factories hand out whatever logger and listener setHandlers last stored, which are null
 * until it runs.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class MainMidlet extends MIDlet implements Connection {
	private static final Class runtimeClass;
	private GameCanvas controller;
	private Connection logger;
	private Connection listener;

	public MainMidlet() {
		controller = null;
		logger = null;
		listener = null;
	}

	public final boolean removeRecord(String s) {
		return PlatformSupport.deleteStore(s);
	}

	public final String readAppProperty(String s) {
		String value = getAppProperty(s);
		// Falls back to a system property when the descriptor and manifest lack the key.
		if(value == null) value = System.getProperty(s);
		return value;
	}

	public final String getVersion() {
		return readAppProperty("MIDlet-Version");
	}

	public final InputStream[] getFontStreams() {
		return new InputStream[] {
				runtimeClass.getResourceAsStream("/r.mf"),
				runtimeClass.getResourceAsStream("/rb.mf") };
	}

	public final int getKeyboardType() {
		// Only the exact value "HalfKeyboard" yields 2; any other value, or none, yields 0.
		if("HalfKeyboard".equals(readAppProperty("com.nokia.keyboard.type")))
			return 2;
		else
			return 0;
	}

	public final InputStream getLogoStream() {
		return runtimeClass.getResourceAsStream("/l.jpg");
	}

	public final InputStream getDataStream() {
		return runtimeClass.getResourceAsStream("/p");
	}

	public final void setHandlers(Connection logger, Connection listener) {
		this.logger = logger;
		this.listener = listener;
	}

	public final void callNumber(String number, Connection connection) {
		boolean called;
		try {
			called = platformRequest("tel:" + number);
			// The same success flag fills both of the first two arguments.
			connection.onCallResult(called, called, null);
			return;
		}catch(ConnectionNotFoundException e) {
			connection.onCallResult(false, false, e);
		}
	}

	@Override
	public final SocketFactory createSocketFactory() {
		return new SocketFactory(logger);
	}

	@Override
	public final Connection createStorageWorker(Connection connection, DisplayController displayController, Connection connection1) {
		PlatformSupport support = new PlatformSupport(logger);
		if(support.isAvailable())
			return new WorkQueueThread(logger, connection, support, displayController, connection1);
		return null;
	}

	@Override
	public final Connection createScreen(Connection connection, Connection connection1) {
		return new ScreenView(listener, logger, connection,
				Display.getDisplay(this), connection1);
	}

	public final void openUrl(String s, boolean flag, Connection connection) {
		boolean opened;
		try {
			opened = platformRequest(s);
			// The second argument is true if the request succeeded or if flag is set, so a failed
			// request with flag true reports (false, true).
			connection.onUrlResult(opened, opened || flag, null);
			return;
		}catch(ConnectionNotFoundException e) {
			connection.onUrlResult(false, false, e);
		}
	}

	public final byte[] loadRecord(String s) {
		byte data[] = null;
		try {
			RecordStore store = RecordStore.openRecordStore(s, false);
			try {
				// Only record 1 is read; an empty store leaves data null.
				if(store.getNumRecords() > 0)
					data = store.getRecord(1);
			}catch(RecordStoreException e) {
				logger.logException((short)38, null, e);
			}
			PlatformSupport.closeStore(logger, store);
			// A store that opened but gave no data, whether empty or failing to read, is deleted,
			// so the next load finds no store.
			if(data != null)
				return data;
			PlatformSupport.deleteStore(s);
			return null;
		}catch(RecordStoreNotFoundException e) {
			// A missing store is the normal "nothing saved" case and is not logged.
			return null;
		}catch(RecordStoreException e) {
			logger.logException((short)38, null, e);
			return null;
		}
	}

	public final void quit() {
		notifyDestroyed();
	}

	public final boolean saveRecord(String s, Connection connection) {
		boolean saved;
		RecordStore store;
		try {
			store = RecordStore.openRecordStore(s, true);
		}catch(RecordStoreException e) {
			logger.logException((short)75, null, e);
			return false;
		}
		byte data[] = connection.getArray();
		// Saves only the bytes from the buffer's current position up to position plus remaining.
		int offset = connection.getPosition(), length = connection.remaining();
		saved = false;
		try {
			// The first save adds a record and later saves overwrite record 1, so the store keeps
			// one saved value.
			if(store.getNumRecords() == 0)
				store.addRecord(data, offset, length);
			else store.setRecord(1, data, offset, length);
			saved = true;
		}catch(RecordStoreException e) {
			logger.logException((short)75, null, e);
		}
		PlatformSupport.closeStore(logger, store);
		// On a failed write the whole store is removed, so the next loadRecord returns null.
		if(!saved) PlatformSupport.deleteStore(s);
		return saved;
	}

	protected void destroyApp(boolean flag) {
		// controller is still null if startApp never ran.
		if(controller != null)
			controller.onClose();
	}

	protected void pauseApp() {
	}

	protected void startApp() {
		// The canvas is kept across pause and resume, but initialize runs on each start.
		if(controller == null)
			controller = new GameCanvas(this, this, this);
		controller.initialize();
	}

	static {
		// Class used to load bundled files; the leading slash makes resource paths absolute to the
		// archive root.
		runtimeClass = MainMidlet.class;
	}
}
