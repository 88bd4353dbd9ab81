package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

final class ConnectThread extends Thread implements Connection {

	int connectId;
	final HttpSession owner;

	ConnectThread(HttpSession owner){
		this.owner = owner;
	}

	public final void run(){
		int con = -1;
		
		synchronized (HttpSession.getConnectLock(owner)){
			if(HttpSession.getConnectThread(owner) != null) {
				return;
			}
			HttpSession.setConnectThread(owner, this);
			connectId = owner.scheduler.scheduleEvent(this, 40000L);
		}

		try {
			con = openSocket();
			owner.scheduler.cancelById(connectId);
		} catch (Exception ignore){}

		synchronized (HttpSession.getConnectLock(owner)){
			if (isCurrent()){
				if (con == -1){
					boolean notify = false;
					
					synchronized (owner.stateLock){
						if (isCurrent()){
							owner.setState(0);
							notify = true;
						}
					}
					
					if (notify){
						owner.sink.onConnectionClosed(!owner.hasWindowSlot(), owner.isReady());
					}
				}else{					
					HttpSession.setConnId(owner, con);
					ConnectThread out = this;
					DataInputStream inputStream = null;
					OutputStream outputStream = null;
					
					try{
						inputStream = out.owner.config.openInputStream(HttpSession.getConnId(out.owner));
						outputStream = out.owner.config.openOutputStream(HttpSession.getConnId(out.owner));
						out.owner.reader = new ReaderThread2(out.owner, inputStream);
						out.owner.writer = new StreamWriterThread(out.owner, outputStream);
						out.owner.setState(2);
						out.owner.reader.start();
						out.owner.writer.start();
					} catch (IOException e){
						if (inputStream != null){
							try{inputStream.close();}catch(IOException ignore){}
						}
						out.owner.logger.logException((short) 41, null, e); 
						out.owner.setState(0);
						out.owner.sink.onConnectionClosed(!out.owner.hasWindowSlot(), out.owner.isReady());
					}
					
				}
				
				HttpSession.setConnectThread(owner, null);
			} else if (con != -1){
				// opened after the timeout or a close: nobody reads it, so it must not stay open
				owner.config.closeConnection(con);
			}
		}
	}

	public final void onTimeout(int i){
		synchronized (HttpSession.getConnectLock(owner)){
			if (HttpSession.getConnectThread(owner) == this && i == connectId){
				HttpSession.setConnectThread(owner, null);
				owner.setState(0);
				owner.sink.onConnectionClosed(!owner.hasWindowSlot(), owner.isReady());
			}
		}
	}

	private boolean isCurrent(){
		return HttpSession.getConnectThread(owner) == this && owner.getState() == 1;
	}

	private int openSocket() throws IOException {
		owner.sink.checkPermissionPrompt(); 
		int connection = -1;
		
		try{
			connection = owner.config.openSocket(HttpSession.getUrl(owner), HttpSession.getPort(owner), owner.getListener().path);
			owner.markReady();
			
		} catch (SecurityException e){
			owner.logger.logMessage((short) 5, (short) 129, e.getMessage());
			synchronized (HttpSession.getConnectLock(owner)){
				if(isCurrent()) {
					HttpSession.setConnectThread(owner, null);
					owner.setState(0);
					if(HttpSession.isClosing(owner))
						owner.sink.showErrorDialog();
					else
						owner.sink.onConnectionClosed(false, owner.isReady());
				}
				
			}
			
		}
		
		return connection; 
	}
}
