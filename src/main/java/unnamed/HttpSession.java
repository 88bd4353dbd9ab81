package unnamed;

public final class HttpSession extends AbstractConnection implements Connection {

	// bitmask of the states that may follow each state
	private static final int[] transitions = {
		powersOfTwo[1] | powersOfTwo[5],
		powersOfTwo[2] | powersOfTwo[0] | powersOfTwo[5],
		powersOfTwo[4] | powersOfTwo[5] | powersOfTwo[3],
		powersOfTwo[1],
		powersOfTwo[1] | powersOfTwo[5],
		powersOfTwo[6],
		0
	};
	
	ReaderThread2 reader = null; 
	StreamWriterThread writer = null; 

	private final Object timeoutLock = new Object();
	private int timeoutMillis = -1;
	private long timeoutTime = 0;
	
	private final Object connectLock = new Object();
	private int connId = -1;
	private ConnectThread connectThread = null;
	
	private long timeoutTimerNextTime = Long.MAX_VALUE;
	private int timeoutTimerId;

	private final String url;
	private final int port;
	
	private boolean closing = false;
	
	private boolean firstRun = true;

	public HttpSession(Connection sink, Connection logger, Connection scheduler, Connection allocator, Connection packetBuilder, SocketFactory config, String url, int port, ConnectionListener listener){

		super(logger, allocator, packetBuilder, sink, config, scheduler, listener);

		this.url = url;
		this.port = port;
	}

	public final void connect(){
		setState(1);
	}

	public final void closeSession(){
		closing = true;
		synchronized(connectLock){
			if (connectThread != null){
				connectThread.connectId = connectThread.owner.scheduler.scheduleEvent(connectThread, 10000L);
			}
		}
	}

	public final void setAddress(String address, int port) {
	}

	public final void onTimeout(int i) {
		synchronized(timeoutLock) {
			if(timeoutTimerId == i) {
				long now = System.currentTimeMillis();
				if((now + 500) < timeoutTime) {
					timeoutTimerId = scheduler.scheduleEvent(this, timeoutTime - now);
					timeoutTimerNextTime = timeoutTime;
				} else {
					Connection msg = new ByteStream(40);
					packetBuilder.writeHeader((byte) 66, msg);
					msg.writeInt(0);
					sendPacket(msg); 
					timeoutTimerId = scheduler.scheduleEvent(this, timeoutMillis);
					timeoutTimerNextTime = now + timeoutMillis;
					timeoutTime = timeoutTimerNextTime;
				}
			}
		}
	}

	public final void setTimeoutSeconds(short seconds){
		synchronized(timeoutLock) {
			if (seconds < 0){
				timeoutTimerId = -1;
				timeoutTime = Long.MAX_VALUE;
				timeoutMillis = -1;
				timeoutTimerNextTime = Long.MAX_VALUE;
			} else if (seconds * 1000 != timeoutMillis ){
				timeoutMillis = seconds * 1000;

				long now = System.currentTimeMillis();
				
				timeoutTime = now + timeoutMillis;

				if (timeoutTime < timeoutTimerNextTime) {
					timeoutTimerId = scheduler.scheduleEvent(this, timeoutMillis);
					timeoutTimerNextTime = now + timeoutMillis;
				}
			}
		}
	}

	public final void cancelConnect() {
		closing = true;
		synchronized(connectLock) {
			if(connectThread!=null)
				connectThread.connectId = -1;
		}
	}
	
	protected final boolean setState(int state) {
		synchronized(stateLock) {
			if (state == this.state){
				return false;
			}

			if (state < 0 || state >= HttpSession.powersOfTwo.length || (HttpSession.powersOfTwo[state] & transitions[this.state]) == 0){
				return false;
			}
			
			int ps = this.state;
			this.state = state;
			
			switch (state){
			case 1:{
				if(ps != 3){
					sink.showConnectingScreen();
				}
				Thread t = new ConnectThread(this);
				t.start();
				break;
			}
			case 2:{
				sink.onSessionStart();
				break;
			}
			case 0:
			case 3:
			case 4:
			case 6: { 
				writer = null;
				reader = null;
				
				config.closeConnection(connId);
				scheduler.cancelById(timeoutTimerId);
				setTimeoutSeconds((short)-1);
				
				synchronized(queueLock){
					queueLock.notifyAll();
				}
				break;
			}
			case 5:
				connectThread = null;
				reader = null;
				break;
			default:
				return false;
			}

			return true;
		}
	}

	protected final long getWaitTimeout(){
		return 1000;
	}

	protected final boolean isOwnerThread(Thread thread){
		synchronized (stateLock){
			return writer == thread && (state == 2 || state == 5);
		}
	}

	static Object getConnectLock(HttpSession session){
		return session.connectLock;
	}

	static ConnectThread getConnectThread(HttpSession session){
		return session.connectThread;
	}

	static ConnectThread setConnectThread(HttpSession session, ConnectThread thread){
		session.connectThread = thread;
		return thread;
	}

	static int setConnId(HttpSession session, int connId){
		session.connId = connId;
		return connId;
	}

	static String getUrl(HttpSession session){
		return session.url;
	}

	static int getPort(HttpSession session){
		return session.port;
	}

	static boolean isClosing(HttpSession session){
		return session.closing;
	}

	static int getConnId(HttpSession session){
		return session.connId;
	}

	static boolean isFirstRun(HttpSession session){
		return session.firstRun;
	}

	static boolean clearFirstRun(HttpSession session){
		session.firstRun = false;
		return false;
	}

	static Object getTimeoutLock(HttpSession session){
		return session.timeoutLock;
	}

	static long setTimeoutTime(HttpSession session, long time){
		session.timeoutTime = time;
		return time;
	}

	static int getTimeoutMillis(HttpSession session){
		return session.timeoutMillis;
	}

	// called when the reader or writer thread of this session fails
	static void onStreamFailure(HttpSession session, Thread thread){
		boolean failed = false;
		synchronized (session.stateLock){
			if (session.writer == thread || session.reader == thread){
				session.setState(4);
				failed = true;
			}
		}
		if (failed){
			session.signalRetry();
			session.sink.onConnectionClosed(!session.hasWindowSlot(), session.isReady());
		}
	}
}
