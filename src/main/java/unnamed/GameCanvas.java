/*
 * Runs the client's session lifecycle. The constructor builds and cross-links the event pump,
 * resource cache, display controller, storage worker and channel router. initialize restores
 * persisted state, grows the heap and starts the pump. The pump then calls run, which maps message
 * types to handlers and begins connecting. Connection candidates are queued in pendingRequests and
 * tried in order through sequence; when a connection closes, onConnectionClosed picks the next
 * URL, content type or server, or schedules a backoff retry. Server commands arrive through
 * dispatchMessage and handleCommand, client requests through handleRequest, and outgoing packets
 * except the handshake begin with writeHeader. Log messages are merged when they repeat and held
 * in a ten-slot queue while holdLogs is set or the connection is inactive.
 */
package unnamed;

import java.util.Random;

/**
 * This object is passed to the pump, cache, display controller and router in several callback
 * roles, and the pump runs it as a Runnable once after initialize.
 */
public final class GameCanvas implements Connection, Runnable {

   /**
    * One shared generator serves both the session nonce and the retry jitter. Its seed adds the
    * runtime's hash code to the clock.
    */
   private static final Random random = new Random(System.currentTimeMillis() + Runtime.getRuntime().hashCode());
   /**
    * These are backoff delays in milliseconds for retries after a failed connection while logged
    * in. retryStep indexes the array and stops at the last entry, so successive waits are 30 s,
    * 120 s, 300 s, 300 s and so on, each plus up to 29 s of jitter.
    */
   private static final long[] retryDelays = new long[]{30000L, 120000L, 300000L};
   /**
    * Set by onUrlResult before onClose, so that handleDisconnect shows the exit screen and delays
    * the quit instead of ending at once.
    */
   private boolean exitingForUrl = false;
   private ChannelRouter dispatcher;
   private final EventPump taskRunner;
   private Connection display;
   private PropertyStore recordStore;
   private ResourceCache pageManager;
   private Connection alarmScheduler;
   private long peakMemory;
   private DisplayController uiManager;
   private Connection surface;
   /**
    * Returned by consumePendingRetry when no retry is pending, and changed only through
    * setCanStart.
    */
   private boolean canStart;
   private String currentUrl;
   /**
    * Index into record string array 12, which supplies the URL that connectNext tries. It advances
    * when all content types for the current URL are used up.
    */
   private short urlIndex;
   /**
    * Bit field read by the helpers below: 65536 selects connection type 1, 131072 marks recovery
    * pending and 262144 marks preloaded. saveState persists it under key 4, and initialize
    * restores it.
    */
   private long flags;
   private final SocketFactory transportProvider;
   /**
    * True while connectNext walks the URL and content-type lists. Command 64 clears it once a
    * working pair is confirmed.
    */
   private boolean reconnecting;
   /**
    * Position in pendingRequests of the candidate being tried. dispatchMessage sets it to the list
    * size, so that after a successful exchange the next close skips the queued candidates.
    */
   private int sequence;
   /**
    * ConnectionListener candidates built by rebuildPendingRequests and consumed in order by
    * processQueuedMessage.
    */
   private final ObjectList pendingRequests;
   private boolean showTimeoutWarning;
   /**
    * Both ids come from alarmScheduler and are -1 when nothing is scheduled. onTimeout compares
    * the id that fires against each of them.
    */
   private int exitTaskId;
   private int pendingTaskId;
   /**
    * True only while a backoff retry from onConnectionClosed is waiting. consumePendingRetry can
    * start that retry early.
    */
   private boolean retryScheduled;
   private boolean needsInit;
   /**
    * Last result of updateMemoryEstimate, reduced by consumeMemory for each buffer allocated
    * through allocateBuffer.
    */
   private long availableMemory;
   private Connection connection;
   /**
    * Index shared by the host and port arrays 29/30 and 31/32. hasMoreServers advances it, and
    * handleRequest code 30 resets it.
    */
   private int retryCount;
   /**
    * Set once the server grants a session (command 53). It selects backoff retries in
    * onConnectionClosed and adds the wli parameter to built URLs.
    */
   private boolean wasLoggedIn;
   /**
    * hideNotify increments idleTicks, and checkPermissionPrompt counts its own calls in
    * idleCounter.
    */
   private int idleTicks;
   private int idleCounter;
   private String contentType;
   /**
    * Index into record string array 14, which supplies the content type for each attempt.
    */
   private int retryIndex;

   /**
    * Parsed from the installId app property, and -1 when that property is absent. It is sent in
    * the handshake and in built URLs.
    */
   private long installId;
   private final JpegDecoder imageDecoder;
   /**
    * Duplicate-suppression state for logMessage: the last category, code and message, and how many
    * identical copies followed them.
    */
   private int repeatCount;
   private short lastCode;
   private short lastCategory;
   private String lastMessage;
   private final Connection storageWorker;
   /**
    * Set when a session is granted. It restricts rebuildPendingRequests to the kind of the current
    * connection, and closeConnection clears it.
    */
   private boolean requiresRefresh;
   private GlyphMap handlers;
   /**
    * Fixed ten-slot queue of errors held while sending is not possible. Entries past the tenth are
    * dropped, and flushQueuedErrors empties it.
    */
   private int queuedErrorCount;
   private final short[] errorCodes;
   private final short[] errorLevels;
   private final String[] errorMessages;
   private final Connection platform;
   /**
    * Delay before quitting after an exit to a URL, from command 53. Zero makes handleDisconnect
    * end the session immediately.
    */
   private short exitDelay;
   /**
    * Chosen once in the constructor and sent unchanged in the handshake and in each reconnect
    * packet (type 66).
    */
   private final int nonce;
   /**
    * Starts at 1. The first close after a message posts a RefreshTask instead of advancing, and
    * the second close takes the fallback path and resets it.
    */
   private int skipCount;
   /**
    * Messages whose level is above this value are neither sent nor queued. The default is 4, and
    * command 17 replaces it.
    */
   private int logThreshold;
   private final Runtime runtime;
   /**
    * Accessed through getSessionId and setSessionId under lock, because other threads read it
    * while building packet headers.
    */
   private long sessionId;
   private final Object lock;
   /**
    * Replaced with an empty store by resetState and filled by command 63. Its arrays 5 to 8 supply
    * alternate addresses for request 38.
    */
   private PropertyStore keyHandler;

   /**
    * Index into retryDelays, reset to 0 on a successful session start or when retrying stops.
    */
   private int retryStep;

   /**
    * While true, log messages are queued rather than sent. Each close sets it, and dispatchMessage
    * clears it once the connection is active.
    */
   private boolean holdLogs;
   public GameCanvas(Connection socketMgr, Connection recordMgr, Connection platformConnection) {
      this.canStart = false;
      this.currentUrl = null;
      this.urlIndex = 0;
      this.flags = 0L;
      this.reconnecting = false;

      this.showTimeoutWarning = true;
      this.exitTaskId = -1;
      this.pendingTaskId = -1;
      this.retryScheduled = false;
      this.needsInit = true;
      this.availableMemory = 0L;
      this.connection = null;
      this.retryCount = 0;
      this.wasLoggedIn = false;
      this.idleTicks = 0;
      this.idleCounter = 0;
      this.contentType = "image/gif";
      this.retryIndex = 0;
      this.installId = -1L;
      this.repeatCount = 0;
      this.lastCode = 0;
      this.lastCategory = 7;
      this.lastMessage = "";
      this.requiresRefresh = false;
      this.queuedErrorCount = 0;
      this.exitDelay = 0;
      this.skipCount = 1;
      this.logThreshold = 4;
      this.sessionId = 0L;
      this.retryStep = 0;
      this.holdLogs = true;

      // The pump receives this object in all four callback roles. display and alarmScheduler are
      // the same pump object, so logging and scheduling both go through it.
      this.taskRunner = new EventPump(this, this, this, this);
      this.display = this.taskRunner;
      this.alarmScheduler = this.taskRunner;
      this.runtime = Runtime.getRuntime();
      this.lock = new Object();
      this.keyHandler = new PropertyStore(this.display);
      this.pendingRequests = new ObjectList();
      this.errorCodes = new short[10];
      this.errorLevels = new short[10];
      this.errorMessages = new String[10];

      this.platform = platformConnection;
      socketMgr.setHandlers(this.display, this.taskRunner);
      // Persisted settings come from recordMgr together with the platform's data stream and
      // version. Most record keys used below are read from this store.
      this.recordStore = new PropertyStore(recordMgr, platformConnection.getDataStream(), this.display, platformConnection.getVersion());
      this.imageDecoder = new JpegDecoder(this.display);
      this.transportProvider = socketMgr.createSocketFactory();
      this.surface = socketMgr.createScreen(this, this.taskRunner);
      this.pageManager = new ResourceCache(this.display, this, this, this.platform);
      // These components refer to one another, so the back-references are assigned after each
      // object exists. The storage worker is created only once both the cache and the display
      // controller are ready.
      this.taskRunner.output = this.pageManager;
      this.uiManager = new DisplayController(this.display, this.pageManager, this.surface, this, this.alarmScheduler, this, this.recordStore, this);
      this.surface.attachView(this.uiManager);
      this.taskRunner.view = this.uiManager;
      this.pageManager.callbacks = this.uiManager;
      this.pageManager.listener = this.uiManager;
      this.storageWorker = socketMgr.createStorageWorker(this.taskRunner, this.uiManager, this.pageManager);
      this.pageManager.setSession(this.storageWorker);
      this.uiManager.listener = this.storageWorker;
      this.dispatcher = new ChannelRouter(this, this.pageManager);
      int attempts = 0;

      // Pick a non-zero random nonce, giving up after five tries
      int candidate;
      // random.nextInt is called up to five times. If every result is zero, the nonce stays zero.
      while((candidate = random.nextInt()) == 0 && ++attempts < 5) {
         ;
      }

      this.nonce = candidate;
   }

   /**
    * Sends a close and waits for it to finish. forceEnd false (command 20) only drops the
    * connection and leaves the application running.
    */
   private void handleDisconnect(boolean forceEnd) {
      if (this.connection != null) {
         this.connection.sendClose();
         this.connection.closeWait();
      }

      // When the user is leaving for a URL and exitDelay is non-zero, the exit screen stays up and
      // the quit waits for onTimeout to match exitTaskId.
      if (forceEnd && this.exitingForUrl && this.exitDelay != 0) {
         this.uiManager.showScreen(this.uiManager.exitScreenId);
         this.exitTaskId = this.alarmScheduler.scheduleEvent(this, this.exitDelay);
      } else if (forceEnd) {
         this.endSession();
      }
   }

   /**
    * The connecting screen is shown only when popIfMatches returns true for the offline screen id.
    */
   public final void showConnectingScreen() {
      if(uiManager.popIfMatches(uiManager.offlineScreenId)) {
         uiManager.showScreen(uiManager.connectingScreenId);
      }
   }

   public final void showOfflineScreen() {
      uiManager.showScreen(uiManager.offlineScreenId);
   }

   /**
    * This runs when a connection becomes usable. During the reconnect walk, it sends packet 66
    * with the nonce to test the candidate. With a session already held, it clears the retry state
    * and removes the connecting screen. Otherwise it starts a fresh handshake.
    */
   public final void onSessionStart() {
      if (this.reconnecting) {
         Connection packet = new ByteStream(40);
         this.writeHeader((byte)66, packet);
         packet.writeInt(this.nonce);
         this.connection.sendPacket(packet);
      } else if (this.hasSession()) {
         this.pendingTaskId = -1;
         this.retryStep = 0;
         this.uiManager.popIfMatches(this.uiManager.connectingScreenId);
      } else {
         this.sendHandshake();
      }

   }

   public final void showErrorDialog() {
      this.uiManager.showMessage(this.recordStore.getString(16), null);
   }

   /**
    * Chooses what happens after a connection drops. connFailed selects a backoff retry for a
    * logged-in user, and shouldRetry lets the reconnect walk try the next content type on the same
    * URL.
    */
   public final void onConnectionClosed(boolean connFailed, boolean shouldRetry) {
      this.holdLogs = true;
      // Without a session id there is nothing to resume, so the connection is reset before any
      // retry.
      if(this.getSessionId() == 0L) {
         this.resetSession();
      }

      // With skipCount at 1, the first close only reposts a refresh on the same state. The
      // fallback logic below runs on the second consecutive close.
      if(this.skipCount > 0) {
         --this.skipCount;
         this.taskRunner.postRunnable(new RefreshTask(this));
      } else {
         this.skipCount = 1;
         GameCanvas self = this;
         if(this.reconnecting) {
            if(!self.isRecoveryPending()) {
               // Type 2 falls back to type 1 on the same URL and content type before anything else
               // advances.
               if(self.getConnectionType() == 2) {
                  self.setConnectionType(1);
               } else if(shouldRetry && ++self.retryIndex < self.recordStore.getStringArray(14).length) {
                  ;
               } else {
                  // Content types are exhausted, so the next URL is tried from its first content
                  // type in the start mode.
                  ++self.urlIndex;
                  if(self.urlIndex < self.recordStore.getStringArray(12).length) {
                     self.setConnectionType(self.getStartMode());
                     self.retryIndex = 0;
                  } else if(self.hasMoreServers()) {
                     self.retryIndex = 0;
                     self.urlIndex = 0;
                     self.setConnectionType(self.getStartMode());
                  } else {
                     // No server is left. This marks recovery pending, so connectNext saves state
                     // and shows registration instead of connecting.
                     self.flags |= 131072L;
                  }
               }

               self.connectNext();
            }
         } else if(!self.processQueuedMessage(++self.sequence)) {
            if(self.wasLoggedIn) {
               retryCheck: {
                  DisplayController uiManager = self.uiManager;
                  // Backoff is skipped while the display controller is waiting for a pending
                  // screen or holds a layer snapshot.
                  if(uiManager.pendingId != null || uiManager.layerSnapshot != null) {
                     break retryCheck;
                  }

                  if(connFailed) {
                     // The jitter is a whole number of seconds from 0 to 29. For example, nextInt
                     // returning -47 gives 47 % 30 = 17, so 17000 ms, and at retryStep 1 the wait
                     // is 120000 + 17000 = 137000 ms.
                     long jitter = Math.abs((long) self.random.nextInt()) % 30L * 1000L;
                     long delay = retryDelays[self.retryStep];
                     self.pendingTaskId = self.alarmScheduler.scheduleEvent(self, delay + jitter);
                     self.retryScheduled = true;
                     if(self.retryStep < retryDelays.length - 1) {
                        ++self.retryStep;
                     }
                     return;
                  }
               }

               // No retry is scheduled. If the offline screen is loaded in the cache, it is shown;
               // otherwise the code falls through to registration.
               self.retryScheduled = false;
               self.retryStep = 0;
               int backId = self.uiManager.offlineScreenId;
               if(self.pageManager.findLayer(backId, false) != null) {
                  self.uiManager.showScreen(backId);
                  return;
               }
            } else if(self.hasMoreServers()) {
               self.closeConnection();
               self.rebuildPendingRequests();
               return;
            }

            self.showRegistration();
         }
      }
   }

   /**
    * Any exception from the decoder is logged under category 58 and reported as false, so callers
    * need only check the return value.
    */
   public final boolean decodeImage(byte[] imageData, int offset, int width, int height, int chromaW, int chromaH, int outWidth, boolean progressive, int reduction, PixelCanvas target, int flags) {
      try {
         return this.imageDecoder.decode(imageData, offset, width, height, chromaW, chromaH, outWidth, progressive, reduction, target, flags);
      } catch (Exception ex) {
         this.display.logException((short)58, null, ex);
         return false;
      }
   }

   public final void onClose() {
      // A pending repeat count would be lost at shutdown, so the "(N times)" summary is logged
      // before closing.
      if(this.repeatCount != 0) {
         this.queueOrLog(this.lastCategory, this.lastCode, (new StringBuffer()).append("(").append(this.repeatCount).append(" times)").append(this.lastMessage).toString());
         this.repeatCount = 0;
      }

      if(this.storageWorker != null) {
         this.storageWorker.requestShutdown();
      }

      this.handleDisconnect(true);
   }

   public final void resendHandshake() {
      this.sendHandshake();
   }

   /**
    * Free memory counts heap growth still available up to the largest total seen. For example,
    * total 2,000,000, peak 3,000,000 and free 500,000 give 1,500,000.
    */
   public final long updateMemoryEstimate() {
      long total;
      if((total = this.runtime.totalMemory()) > this.peakMemory) {
         this.peakMemory = total;
      }

      this.availableMemory = this.runtime.freeMemory() + this.peakMemory - total;
      return this.availableMemory;
   }

   public final long getAvailableMemory() {
      return this.availableMemory;
   }

   public final int getDebugLevel() {
      return 0;
   }

   public final Connection getConnection() {
      return this.connection;
   }

   public final String getTitle() {
      return this.recordStore.getString(25);
   }

   public final Connection getPlatform() {
      return this.platform;
   }

   public final int getLogThreshold() {
      return this.logThreshold;
   }

   public final PropertyStore getKeyHandler() {
      return this.keyHandler;
   }

   /**
    * Counts hides only while the timeout warning is still enabled. checkPermissionPrompt reads and
    * clears the count.
    */
   public final void hideNotify() {
      if (this.showTimeoutWarning) {
         ++this.idleTicks;
      }
   }

   /**
    * Starts a waiting backoff retry now. The alarm stays scheduled, but pendingTaskId is -1, so
    * onTimeout ignores it when it fires.
    */
   public final boolean consumePendingRetry() {
      if(this.retryScheduled) {
         this.pendingTaskId = -1;
         this.retryScheduled = false;
         this.taskRunner.postRunnable(new RefreshTask(this));
         return true;
      } else {
         return this.canStart;
      }
   }

   /**
    * Records the call outcome in the low two bits of stored flags. A true val then closes the
    * application.
    */
   public final void onCallResult(boolean key, boolean val, Exception exception) {
      if (exception == null) {
         this.storeFlags(false, key);
         if (val) {
            this.onClose();
         }
      } else {
         this.display.logException((short) 113, null, exception);
      }
   }

   public final void consumeMemory(long amount) {
      this.availableMemory -= amount;
   }

   /**
    * Routes a server message through the table built in run, so run must have finished before any
    * message arrives. skipCount and sequence are reset because a message proves the connection
    * worked.
    */
   public final void dispatchMessage(int msgType, Connection data) {
      GameCanvas self = this;
      this.skipCount = 1;
      this.sequence = this.pendingRequests.size;
      Connection handler = (Connection) this.handlers.get(msgType);
      if (handler == null) {
         // Unknown types are logged with the type followed by a comma and the remaining payload
         // length plus one.
         this.logMessageWithValue((short) 2, (short) 47, (new StringBuffer()).append(Integer.toString(msgType)).append(",").toString(), data.remaining() + 1);
      } else {
         handler.handleCommand(msgType, data);
      }

      // Queued errors are released only once the connection reports active. Until then holdLogs
      // keeps new messages queued.
      if (self.connection.isActive()) {
         self.holdLogs = false;
         self.flushQueuedErrors();
      }

   }

   /**
    * If the first allocation throws, the heap is collected and the allocation is tried once more
    * after 20 ms. The result is null when both attempts fail, and memory is counted only for a
    * buffer that exists.
    */
   public final byte[] allocateBuffer(int size) {
      byte[] buffer = null;
      try {
         buffer = new byte[size];
         consumeMemory(size);
      } catch (final Throwable ex) {
         // Force garbage collection and retry once
         System.gc();
         try {
            Thread.sleep(20);
         } catch (InterruptedException ignored) {
         }
         try {
            buffer = new byte[size];
            consumeMemory(size);
         } catch (final Throwable retryEx) {
            // Allocation failed
         }
      }
      return buffer;
   }

   /**
    * Handles the server commands listed in registerMessages. Most replies start with writeHeader
    * and go out on the current connection.
    */
   public final void handleCommand(int command, Connection data) {
      switch(command) {
      // Checks which class names exist locally and replies with packet 5, listing each name with
      // its availability flag in request order.
      case 12: {
         short count;
         String[] classNames = new String[count = data.readShort()];
         boolean[] available = new boolean[count];

         for(int i = 0; i < count; ++i) {
            classNames[i] = data.readString();
            available[i] = isClassAvailable(classNames[i]);
         }

         Connection reply = new ByteStream(40);
         this.writeHeader((byte) 5, reply);
         reply.writeShort((short)classNames.length);

         for(int i = 0; i < classNames.length; ++i) {
            reply.writeString(ByteStream.nonNull(classNames[i]));
            reply.writeBoolean(available[i]);
         }

         this.connection.sendPacket(reply);
         return;
      }
      // Looks up each requested application property. The reply (packet 6) writes the value only
      // when the availability flag is true.
      case 13: {
         String[] keys = new String[data.readShort()];

         for(int i = 0; i < keys.length; ++i) {
            keys[i] = data.readString();
         }

         Connection reply = new ByteStream(40);
         this.writeHeader((byte) 6, reply);
         reply.writeShort((short)keys.length);

         for(int i = 0; i < keys.length; ++i) {
            String key = keys[i];
            String value = this.platform.readAppProperty(key);
            reply.writeString(ByteStream.nonNull(key));
            boolean present = value != null;
            reply.writeBoolean(present);
            if(present) {
               reply.writeString(ByteStream.nonNull(value));
            }
         }

         this.connection.sendPacket(reply);
         return;
      }
      // Replaces the log threshold, and logs the new value at level 5, which only a threshold of 5
      // or more lets through.
      case 17:
         this.logThreshold = data.readByte();
         this.logMessageWithValue((short)5, (short)1, null, this.logThreshold);
         return;
      // Upgrade prompt: the connection is dropped without ending the session, then a menu screen
      // with id 102 is pushed.
      case 20: {
         String downloadUrl = data.readString();
         short downloadAction = data.readShort();
         short exitAction = data.readShort();
         this.handleDisconnect(false);
         DisplayController ui = this.uiManager;
         Panel panel = ui.buildMenuScreen("A new version\nis available,\nclick to upgrade", (String[])null);
         byte state;
         // The download and exit items are added only when a label font id other than -1 exists.
         // Otherwise the panel shows just the message.
         if((state = ui.registry.getLabelFontId()) != -1) {
            Connection urlData;
            (urlData = new ByteStream()).writeString(downloadUrl);
            urlData.writeBoolean(true);
            panel.setItem(0, (byte)6, (short)1, urlData.getArray());
            panel.setItem(1, (byte)1, (short)2, null);
            // downloadAction 0 produces a plain menu labelled Download. Any other value produces a
            // text box bound to that action.
            if(downloadAction == 0) {
               panel.allocateMenu(1);
               panel.setText("Download");
            } else {
               panel.addComponent(ui.buildTextBox("Download", state, downloadAction, (short)1, (byte)0));
            }

            if(exitAction != 0) {
               panel.addComponent(ui.buildTextBox("Exit", state, exitAction, (short)2, (byte)1));
            }
         }

         ui.pushScreen(102, panel, 0);
         return;
      }
      case 25: {
         short tests = data.readShort();
         byte[] imageBytes = null;
         Integer gcRounds = null;

         try {
            short length;
            // Bit 4 requests the image test, and its bytes follow with a short length prefix; a
            // length of zero leaves imageBytes null. Read failures are logged as D1 or D2, and the
            // benchmark still runs with what was read.
            if((tests & 4) == 4 && (length = data.readShort()) != 0) {
               imageBytes = new byte[length];
               data.readFully(imageBytes);
            }
         } catch (Throwable ex) {
            this.display.logException((short)112, (new StringBuffer()).append("D1 ").append(ex.toString()).toString(), ex);
         }

         try {
            // Bit 8 requests the memory test. The first int of its payload is read past, and the
            // second is the number of rounds.
            if((tests & 8) == 8) {
               data.readInt();
               gcRounds = new Integer(data.readInt());
            }
         } catch (Throwable ex) {
            this.display.logException((short)112, (new StringBuffer()).append("D2 ").append(ex.toString()).toString(), ex);
         }

         this.sendBenchmark(tests, imageBytes, gcRounds);
         return;
      }
      case 28:
         return;
      case 34: {
         byte mode = data.readByte();
         String target = data.readString();
         boolean option = data.readBoolean();
         // Mode bit 1 opens target as a URL, and any other mode dials it as a number.
         if((mode & 1) == 1) {
            this.notifyPlatform(target, option);
            return;
         }

         this.platform.callNumber(target, this);
         return;
      }
      case 40:
         return;
      case 41: {
         byte mode = data.readByte();
         // A handshake restarts only when the id matches the current session and mode bit 1 is
         // set. Otherwise the command is ignored.
         if(data.readLong() == this.sessionId && (mode & 1) != 0) {
            this.sendHandshake();
            return;
         }
         break;
      }
      case 43: {
         short count = data.readShort();
         for(int i = 0; i < count; ++i) {
            short action;
            if((action = data.readShort()) == 1) {
               if(this.storageWorker == null) {
                  this.pageManager.onBenchmark(0, 0, 0, (short)0, (short)0, 0);
               } else {
                  this.uiManager.updateProgress(this.recordStore.getString(24));
                  this.storageWorker.requestBenchmark();
               }
            } else if(action == 2) {
               ByteStream reply = new ByteStream(300);
               this.writeHeader((byte)54, reply);
               PropertyStore.writeAll(reply, this.recordStore);
               this.connection.sendPacket(reply);
            } else {
               this.display.logMessageWithValue((short)3, (short)116, "", action);
            }
         }

         return;
      }
      case 45:
         this.dispatchMessage(data.readByte(), data);
         return;
      case 53:
         // The first grant of a session clears the surface and shows a progress message.
         if(!this.hasSession()) {
            this.surface.flush();
            this.uiManager.setAnimating(true);
            this.uiManager.showProgress(this.recordStore.getString(19));
         }

         this.uiManager.popIfMatches(this.uiManager.connectingScreenId);
         this.setSessionId(data.readLong());
         // Flag bit 4 means a client id follows. It is stored under key 3, which getClientId reads
         // for later handshakes and URLs.
         if((data.readByte() & 4) != 0) {
            this.recordStore.putLong(3, data.readLong());
         }

         // Fields are read in wire order: exit delay, then drag threshold. Setting requiresRefresh
         // makes later candidate lists use only this connection's kind.
         this.exitDelay = data.readShort();
         this.uiManager.dragThreshold = data.readByte();
         this.wasLoggedIn = true;
         this.requiresRefresh = true;
         return;
      case 54:
         this.recordStore.loadFrom(data);
         return;
      case 55:
         this.sendLatencyReport();
         return;
      case 57: {
         int seconds = data.readInt();
         ByteStream reply = new ByteStream(40);
         this.writeHeader((byte) 58, reply);
         this.connection.sendPacket(reply);
         this.holdLogs = true;
         EventPump pump = this.taskRunner;
         // Multiplying by 1000L makes the product long, so large second counts do not overflow
         // int.
         long delay = seconds * 1000L;
         // The pump schedules a wake-up on itself after the delay and queues action 61, and the
         // connection then pauses. The acknowledgement (packet 58) has already gone out, and logs
         // are held.
         pump.scheduleEvent(pump, delay);
         pump.enqueue(new ActionHandler(61));
         this.connection.pauseAndWait();
         return;
      }
      case 63:
         this.keyHandler.loadFrom(data);
         return;
      case 64:
         // A confirmed reconnect: the chosen URL is logged, flags, URL and content type are
         // persisted, the walk ends and the pump is notified.
         if(this.reconnecting) {
            if(!"".equals(this.currentUrl)) {
               this.display.logMessage((short)4, (short)100, this.currentUrl);
            }

            this.saveState();
            this.reconnecting = false;
            this.taskRunner.onSessionStart();
            return;
         }

         this.display.logError((short)3, (short)142);
         return;
      case 65: {
         ByteStream reply = new ByteStream(40);
         this.writeHeader((byte) 64, reply);
         this.connection.sendPacket(reply);
         return;
      }
      default:
         this.logMessage((short)2, (short)2, null);
         return;
      }
   }

   /**
    * run routes each type added here to this object's handleCommand.
    */
   public final void registerMessages(IntList list) {
      list.add(12);
      list.add(13);
      list.add(17);
      list.add(64);
      list.add(65);
      list.add(25);
      list.add(53);
      list.add(41);
      list.add(28);
      list.add(40);
      list.add(34);
      list.add(20);
      list.add(43);
      list.add(45);
      list.add(54);
      list.add(55);
      list.add(57);
      list.add(63);
   }

   private void notifyPlatform(String url, boolean option) {
      this.platform.openUrl(url, option, this);
   }

   /**
    * Records the URL-open outcome in bits 4 and 8 of stored flags. A true val leaves the
    * application through the delayed exit path.
    */
   public final void onUrlResult(boolean key, boolean val, Exception exception) {
      if(exception == null) {
         this.storeFlags(true, key);
         if(val) {
            this.exitingForUrl = true;
            this.onClose();
         }
      } else {
         this.display.logException((short)114, null, exception);
      }

   }

   /**
    * Handles client-side request codes and returns false for codes it does not handle. An
    * exception is logged under 18 with the code, and true is still returned.
    */
   public final boolean handleRequest(byte requestCode, Connection data) {
      try {
         switch(requestCode) {
         case 1:
            this.onClose();
            return true;
         case 6: {
            String url = data.readString();
            boolean option = data.readBoolean();
            this.notifyPlatform(url, option);
            return true;
         }
         case 7: {
            int screenId = data.readInt();
            this.uiManager.closeScreen(screenId);
            this.uiManager.flushFrame(0);
            return true;
         }
         case 14:
            this.rebuildPendingRequests();
            return true;
         // Restarts the server search from the first host after closing the current connection.
         case 30:
            this.retryCount = 0;
            this.closeConnection();
            this.startMain();
            return true;
         // A screen not yet loaded is recorded as pending, and a cancel is scheduled after 20000
         // ms. A loaded screen that is not on top is shown and acknowledged with packet 7; one
         // already on top gets no reply.
         case 3: {
            int screenId = data.readInt();
            byte transition = data.readByte();
            DisplayController ui = this.uiManager;
            boolean shown = false;
            Panel panel;
            if((panel = ui.registry.findLayer(screenId, true)) == null) {
               ui.pendingId = new Integer(screenId);
               ui.pendingTime = transition;
               ui.returnHome();
               ui.cancelId = new Integer(ui.scheduler.scheduleEvent(ui, 20000L));
            } else if(ui.topLayer() != panel) {
               ui.showLayerNow(screenId, panel, transition);
               shown = true;
            }

            if(shown) {
               Connection ack = new ByteStream(40);
               this.writeHeader((byte) 7, ack);
               ack.writeInt(screenId);
               this.connection.sendPacket(ack);
            }

            return true;
         }
         case 16: {
            // Sends the last key code as a single type-0 string value, then returns to the home
            // screen.
            int requestId = data.readInt();
            int lastKey = this.uiManager.lastKey;
            ObjectList values = new ObjectList();
            IntList types = new IntList();
            values.add(String.valueOf(lastKey));
            types.add(0);
            this.sendBatch(this.uiManager.topId(), requestId, 0, 0, values, types);
            this.uiManager.returnHome();
            return true;
         }
         case 22:
         case 23:
         case 24:
         case 26:
         case 29:
         case 31:
         case 32:
         case 34:
         case 43:
         case 44:
         case 45:
         case 46:
         case 47:
         case 48:
         case 49:
         case 50:
         case 51:
         case 52:
         case 55:
         case 56:
         case 57:
         case 58:
         case 59:
         case 60:
         case 61:
         case 62:
         case 63:
         case 64:
         case 65:
         case 66:
         default:
            return false;
         // Echoes the received int back in packet 33.
         case 17: {
            int value = data.readInt();
            Connection reply = new ByteStream(40);
            this.writeHeader((byte) 33, reply);
            reply.writeInt(value);
            this.connection.sendPacket(reply);
            return true;
         }
         // The top screen is popped first, so the action fires on the screen beneath it.
         case 19: {
            this.uiManager.popOne(true);
            short texture = data.readShort();
            this.uiManager.topLayer().fireAction(texture);
            return true;
         }
         case 25:
            this.uiManager.clearPending();
            return true;
         case 27: {
            // The pointer flag is built in its own stream and flipped for reading, then copied
            // after the request code into reply packet 46.
            Connection pointerInfo = new ByteStream();
            pointerInfo.writeBoolean(this.surface.hasPointerEvents());
            Connection reply = new ByteStream();
            this.writeHeader((byte) 46, reply);
            reply.writeByte(requestCode);
            pointerInfo.flip();
            reply.readAllFrom(pointerInfo);
            this.connection.sendPacket(reply);
            return true;
         }
         case 35: {
            // Opens a channel on an entry's data: the entry id and a stream are registered under
            // channelId, the channel and its length are acknowledged with packet 59, and the
            // stream is forwarded with the given mode and window size.
            byte entryType = data.readByte();
            int entryId = data.readInt();
            short channelId = data.readShort();
            byte mode = data.readByte();
            short windowSize = data.readShort();
            byte[] entryData = this.pageManager.getEntryData(entryId, entryType);
            ChannelRouter router = this.dispatcher;
            Connection stream = new ByteStream(entryData);
            router.entryIds.put(channelId, new Integer(entryId));
            router.active.put(channelId, stream);
            Connection ack = new ByteStream();
            router.owner.writeHeader((byte) 59, ack);
            ack.writeShort(channelId);
            ack.writeInt(stream.remaining());
            router.owner.getConnection().sendPacket(ack);
            router.forward(channelId, stream, mode, windowSize);
            return true;
         }
         case 36: {
            short channelId = data.readShort();
            ChannelRouter router;
            // Packet 61 confirms the close only when the channel was open.
            if((router = this.dispatcher).active.remove(channelId) != null) {
               Connection ack = new ByteStream();
               router.owner.writeHeader((byte) 61, ack);
               ack.writeShort(channelId);
               router.owner.getConnection().sendPacket(ack);
            }
            return true;
         }
         case 37: {
            byte flag = data.readByte();
            int value = data.readInt();
            this.pageManager.sendFlagValue(flag, value);
            return true;
         }
         case 38: {
            // The index selects an alternate address from the key handler: arrays 7/8 for kind 1,
            // arrays 5/6 for kind 2. With no connection (kind 0), nothing changes.
            byte index = data.readByte();
            switch(this.getConnectionKind()) {
            case 1:
               this.connection.setAddress(this.keyHandler.getStringArray(7)[index], this.keyHandler.getIntArray(8)[index]);
               break;
            case 2:
               this.connection.setAddress(this.keyHandler.getStringArray(5)[index], this.keyHandler.getIntArray(6)[index]);
            }

            return true;
         }
         case 39: {
            data.readInt();
            data.readShort();
            data.readShort();
            data.readByte();
            data.readShort();
            data.readShort();
            int count;
            int[] values = new int[count = data.readInt()];

            for(int i = 0; i < count; ++i) {
               values[i] = data.readInt();
            }

            return true;
         }
         }
      } catch (Exception ex) {
         this.display.logException((short)18, (new StringBuffer()).append("c=").append(requestCode).toString(), ex);
      }

      return true;
   }

   /**
    * Common header for outgoing packets: a zero short, the type, the current session id and a zero
    * int. sendHandshake writes a different layout by hand.
    */
   public final void writeHeader(byte packetType, Connection data) {
      data.writeShort((short)0);
      data.writeByte(packetType);
      data.writeLong(this.getSessionId());
      data.writeInt(0);
   }

   /**
    * Runs only for kind-1 connections while the warning is enabled. If no hide is counted between
    * two calls, the warning is switched off. If hides keep occurring, the fourth call (idleCounter
    * 3) closes the connection and shows the message with a built URL.
    */
   public final void checkPermissionPrompt() {
      if(this.showTimeoutWarning && this.getConnectionKind() == 1) {
         if(this.idleCounter >= 3) {
            this.connection.forceClose();
            this.uiManager.showMessage(this.recordStore.getString(18), this.buildUrl(this.recordStore.getString(15), true));
            this.showTimeoutWarning = false;
         }

         if(this.idleCounter > 0 && this.idleTicks == 0) {
            this.showTimeoutWarning = false;
         }

         this.idleTicks = 0;
         ++this.idleCounter;
      }

   }

   /**
    * Logged at level 1, with the optional prefix, the exception's class name and its message
    * joined into one string.
    */
   public final void logException(short category, String prefix, Throwable ex) {
      this.logMessage((short)1, category, (new StringBuffer()).append(ByteStream.nonNull(prefix)).append((ex).getClass().getName()).append(": ").append((ex).getMessage()).toString());
   }

   public final void logError(short category, short code) {
      this.logMessage(category, code, null);
   }

   /**
    * An identical non-null message with the same category and code only increments repeatCount.
    * Anything else, or the 101st identical copy, first logs a summary such as "(3 times)msg" and
    * then logs the new message. A null message never merges.
    */
   public final void logMessage(short category, short code, String message) {
      if(message == null || !message.equals(this.lastMessage) || category != this.lastCategory || code != this.lastCode || this.repeatCount >= 100) {
         if(this.repeatCount != 0) {
            short prevCategory = this.lastCategory;
            short prevCode = this.lastCode;
            int prevCount = this.repeatCount;
            String prevMessage = this.lastMessage;
            this.queueOrLog(prevCategory, prevCode, (new StringBuffer()).append("(").append(prevCount).append(" times)").append(prevMessage).toString());
         }

         this.queueOrLog(category, code, message);
         this.lastCategory = category;
         this.lastCode = code;
         this.lastMessage = message;
         this.repeatCount = 0;
      } else {
         ++this.repeatCount;
      }
   }

   public final void logMessageWithValue(short category, short code, String prefix, long value) {
      if(prefix == null) {
         this.logMessage(category, code, Long.toString(value));
      } else {
         this.logMessage(category, code, (new StringBuffer()).append(prefix).append(",").append(Long.toString(value)).toString());
      }

   }

   /**
    * Runs on the pump thread after initialize posts it. Each of the four handlers adds its message
    * types, and every type maps to the handler that added it.
    */
   public final void run() {
      this.pageManager.loadInitial();
      GameCanvas self = this;
      Connection[] handlerList = new Connection[]{self, self.pageManager, self.uiManager, self.dispatcher};
      GlyphMap table = new GlyphMap((byte)0);

      for(int i = 0; i < handlerList.length; ++i) {
         Connection handler = handlerList[i];
         IntList msgList = new IntList();
         handler.registerMessages(msgList);
         int count = msgList.size();

         for(int j = 0; j < count; ++j) {
            int msgType = msgList.get(j);
            table.put(msgType, handler);
         }
      }

      self.handlers = table;
      this.startMain();
   }

   /**
    * Values and types must have equal sizes, or IllegalArgumentException is thrown. Each value
    * goes after its type byte, with null strings passed through nonNull.
    */
   public final void sendBatch(int requestId, int screenId, int cursorPos, int noParse, ObjectList values, IntList types) {
      if(values.size != types.size()) {
         throw new IllegalArgumentException("list size mismatch");
      } else {
         Connection packet = new ByteStream(40);
         this.writeHeader((byte)2, packet);
         packet.writeInt(requestId);
         packet.writeInt(screenId);
         packet.writeInt(cursorPos);
         packet.writeShort((short)noParse);
         int count;
         packet.writeShort((short)(count = values.size));

         for(int i = 0; i < count; ++i) {
            packet.writeByte((byte)types.get(i));
            packet.writeString(ByteStream.nonNull((String)values.get(i)));
         }

         this.connection.sendPacket(packet);
      }
   }

   public final void showNotify() {
   }

   /**
    * Runs once; later calls return immediately. Errors while restoring persisted state are logged
    * under 8, and startup continues with the defaults.
    */
   public final void initialize() {
      GameCanvas self = this;
      if (!needsInit) {
         return;
      }
      needsInit = false;
      try {
         GameCanvas store = this;
         Long storedFlags;
         if ((storedFlags = store.recordStore.getLong(4)) != null) {
            store.flags = storedFlags;
         }

         // A preloaded install starts with connection type 1.
         if (store.isPreloaded()) {
            store.setConnectionType(1);
         }

         store.currentUrl = store.recordStore.getString(2);
         store.contentType = store.recordStore.getString(1);
         String appProp;
         if ((appProp = store.platform.readAppProperty("installId")) != null) {
            store.installId = Long.parseLong(appProp);
         }
      } catch (final Exception ex) {
         self.display.logException((short) 8, null, ex);
      }

      self.surface.flush();
      Panel loadingLayer;
      (loadingLayer = new Panel((self.surface).getWidth(), (self.surface).getHeight(), self.uiManager)).setGradientStart(1);
      loadingLayer.setGradientEnd(1);
      this.uiManager.pushScreen(0, loadingLayer, 0);
      self.uiManager.setAnimating(true);
      self.uiManager.renderFrame();
      // If the heap is below the estimate, allocate throwaway buffers so the VM grows it
      int frameBufferEstimate = (self.surface).getHeight() * (self.surface).getWidth() << 2;
      int memoryCeiling = frameBufferEstimate * 5 + 950000;
      long totalMem = (self.peakMemory = self.runtime.totalMemory());
      int deficit;
      if ((deficit = (int) (memoryCeiling - totalMem)) > 0) {
         System.gc();
         try { Thread.sleep(100); } catch (InterruptedException ignored) {}
         int chunkSize = 128000;
         int freeMem = (int) self.runtime.freeMemory();
         byte[][] pinned = new byte[200][];
         // The target also covers current free memory. Chunks start at 128,000 bytes and halve
         // after each failure; filling stops after 200 chunks, once the target is met, or when
         // chunks fall below 16,000.
         int remaining = deficit + freeMem;
         for (int idx = 0; idx < pinned.length && remaining > 0 && chunkSize >= 16000; ++idx) {
            try {
               pinned[idx] = new byte[chunkSize];
               // Write one byte every 4096 bytes of the buffer
               for (int offset = 0; offset < chunkSize; offset += 4096) {
                  pinned[idx][offset] = (byte) offset;
               }
               remaining -= chunkSize;
            } catch (final Throwable ignored) {
               chunkSize >>= 1;
            }
         }
         // Record the grown heap size, then let the buffers be collected
         self.peakMemory = Math.max(self.peakMemory, self.runtime.totalMemory());
         System.gc();
         try { Thread.sleep(100); } catch (InterruptedException ignored) {}
      }

      // The pump thread starts only after the loading screen and heap sizing are done. Posting
      // this object makes run execute on that thread.
      new Thread(self.taskRunner).start();
      self.taskRunner.postRunnable((Runnable) self);
   }

   /**
    * The exit timer ends the session, and the backoff timer rebuilds the candidate list. Ids that
    * match neither are ignored.
    */
   public final void onTimeout(int taskId) {
      if (this.exitTaskId == taskId) {
         this.exitTaskId = -1;
         this.endSession();
      } else if (this.pendingTaskId == taskId) {
         this.pendingTaskId = -1;
         this.rebuildPendingRequests();
         this.retryScheduled = false;
      }
   }

   /**
    * URL results use bits 4 and 8, and call results use bits 1 and 2; the other bits are kept. For
    * example, stored 9 with a failed call gives (9 & ~3) | 2 = 10.
    */
   private void storeFlags(boolean saveResult, boolean isValid) {
      byte flags = this.getStoredFlags();
      byte updated;
      if (saveResult) {
         if (isValid) {
            updated = (byte) (flags & ~12 | 4);
         } else {
            updated = (byte) (flags & ~12 | 8);
         }
      } else if (isValid) {
         updated = (byte) (flags & ~3 | 1);
      } else {
         updated = (byte) (flags & ~3 | 2);
      }
      recordStore.putLong(5, updated);
   }

   public final void refreshState() {
      this.rebuildPendingRequests();
      this.sendLatencyReport();
   }

   /**
    * Returns -1 until command 53 stores a client id under key 3.
    */
   private long getClientId() {
      Long stored;
      return (stored = this.recordStore.getLong(3)) == null ? -1L : stored.longValue();
   }

   /**
    * Appends a bare flag parameter such as "&ca" only when include is true.
    */
   private static void appendParam(StringBuffer buf, String name, boolean include) {
      if(include) {
         buf.append('&');
         buf.append(name);
      }
   }

   /**
    * asQuery picks "?" for the first parameter and "&" for the rest.
    */
   private static String buildParam(String prefix, String value, boolean asQuery) {
      return (new StringBuffer()).append(asQuery ? "?" : "&").append(prefix).append("=").append(value).toString();
   }

   /**
    * Throwable is caught, so linkage errors also count as the class being unavailable.
    */
   private static boolean isClassAvailable(String className) {
      boolean result = false;

      try {
         Class.forName(className);
         result = true;
      } catch (Throwable ignored) {
      }

      return result;
   }

   /**
    * An existing connection of the same kind is reused outside the reconnect walk. Otherwise the
    * session is reset and a new connection is built from the host and port at retryCount: arrays
    * 31/32 for kind 1, arrays 29/30 otherwise. A refresh is posted in every case.
    */
   private void openConnection(ConnectionListener listener) {
      if(this.connection != null && !this.reconnecting && listener.kind == this.getConnectionKind()) {
         this.connection.setListener(listener);
      } else {
         this.resetSession();
         AbstractConnection created;
         if(listener.kind == 1) {
            String host = this.recordStore.getStringArray(31)[this.retryCount];
            int port = this.recordStore.getIntArray(32)[this.retryCount];
            created = new HttpConnection(this.taskRunner, this.display, this.alarmScheduler, this, this, host, port, this.transportProvider, listener);
         } else {
            String host = this.recordStore.getStringArray(29)[this.retryCount];
            int port = this.recordStore.getIntArray(30)[this.retryCount];
            created = new HttpSession(this.taskRunner, this.display, this.alarmScheduler, this, this, this.transportProvider, host, port, listener);
         }

         this.connection = created;
      }

      this.taskRunner.postRunnable(new RefreshTask(this));
   }

   /**
    * Each test runs twice, and only the second run is timed, so a first-use cost is left out. -1
    * marks a failed measurement, and report packet 26 carries only the sections whose bits are set
    * in tests.
    */
   private void sendBenchmark(short tests, byte[] imageBytes, Integer gcRounds) {
      boolean rendered = false;
      long renderTime = 0L;
      long decodeTime = 0L;
      this.uiManager.updateProgress(this.recordStore.getString(23));
      this.uiManager.renderFrame();

      try {
         if((tests & 4) != 0) {
            CacheEntry entry = CacheEntry.fromBytes(0, imageBytes);
            Connection image = entry;
            CacheEntry.readHeader(entry);
            if(image != null && image.getDataSize() > 0) {
               PixelCanvas canvas;
               int[] pixels = (canvas = this.uiManager.renderer).pixels;
               byte[] imageData = image.getData();
               this.decodeImage(imageData, 0, 0, 0, 0, 0, 0, false, 0, canvas, 1000);
               long decodeStart = System.currentTimeMillis();
               this.decodeImage(imageData, 0, 0, 0, 0, 0, 0, false, 0, canvas, 1000);
               decodeTime = System.currentTimeMillis() - decodeStart;

               try {
                  int frameCount = image.getAlphaLength();
                  int width = image.getWidth();
                  int height = image.getHeight();
                  int dataSize = image.getDataSize();
                  this.surface.decodeRows(imageData, dataSize - frameCount, width, 0, 0, height, pixels);
                  long renderStart = System.currentTimeMillis();
                  rendered = this.surface.decodeRows(imageData, dataSize - frameCount, width, 0, 0, height, pixels);

                  for(int row = 0; row < height; ++row) {
                     // Each row is copied to row 2·row modulo height. For width 10 and height 4,
                     // rows 1, 2 and 3 go to offsets 20, 0 and 20, which stay inside the pixel
                     // area.
                     System.arraycopy(pixels, row * width, pixels, (row << 1) * width % (width * height), width);
                  }

                  renderTime = System.currentTimeMillis() - renderStart;
               } catch (Exception ex) {
                  renderTime = -1L;
               }

               this.uiManager.flushFrame(0);
               this.uiManager.renderFrame();
               if(!rendered) {
                  renderTime = -1L;
               }
            } else {
               this.display.logError((short) 2, (short) 87);
            }
         }
      } catch (Throwable ex) {
         this.display.logException((short)112, (new StringBuffer()).append("D3 ").append(ex.toString()).toString(), ex);
         renderTime = -1L;
         decodeTime = -1L;
      }

      long gcTime = 0L;

      try {
         if((tests & 8) == 8 && gcRounds != null) {
            try {
               long gcStart = System.currentTimeMillis();

               // The rounds loop ends immediately when the count is zero or negative.
               for(int remaining = gcRounds.intValue(); remaining > 0; --remaining) {
                  this.surface.releaseMemory();
               }

               gcTime = System.currentTimeMillis() - gcStart;
            } catch (Exception ex) {
               gcTime = -1L;
               this.display.logException((short)87, null, ex);
            }
         }
      } catch (Throwable ex) {
         this.display.logException((short)112, (new StringBuffer()).append("D4 ").append(ex.toString()).toString(), ex);
         gcTime = -1L;
      }

      Connection report = new ByteStream(40);
      this.writeHeader((byte)26, report);
      report.writeShort(tests);
      if((tests & 4) == 4) {
         report.writeBoolean(rendered);
         report.writeInt((int)renderTime);
         report.writeInt((int)decodeTime);
      }

      if((tests & 8) == 8) {
         report.writeLong(0L);
         report.writeLong(gcTime);
      }

      this.connection.sendPacket(report);
   }

   private void showRegistration() {
      this.uiManager.showMessage(this.recordStore.getString(17), this.buildUrl(this.recordStore.getString(15), false));
   }

   /**
    * Messages within the threshold are sent at once when logs are released and the connection is
    * active. Otherwise they take one of the ten queue slots. Levels of 0 or below are also printed
    * to standard output, whatever the threshold.
    */
   private void queueOrLog(short level, short code, String message) {
      GameCanvas self = this;
      if (self.logThreshold >= level) {
         short category = level;

         if (!self.holdLogs && self.connection.isActive()) {
            // Queued errors go out before the new one, so the server receives them in order.
            self.flushQueuedErrors();
            self.sendError(category, code, message);
         } else if (self.queuedErrorCount < 10) {
            self.errorMessages[self.queuedErrorCount] = message;
            self.errorLevels[self.queuedErrorCount] = category;
            self.errorCodes[self.queuedErrorCount] = code;
            ++self.queuedErrorCount;
         }
      }

      if (level <= 0) {
         String string = (new StringBuffer())
            .append(level).append(",").append(code).append(",").append(message).toString();
         System.out.println(string);
      }
   }

   /**
    * Tries the queued candidate at index. Past the end of the list, with no saved URL or content
    * type, it starts the reconnect walk from the first URL and content type. It returns false only
    * when saved credentials exist and no candidate remains.
    */
   private boolean processQueuedMessage(int index) {
      if (index < this.pendingRequests.size) {
         this.openConnection((ConnectionListener) this.pendingRequests.get(index));
         return true;
      } else if (!this.hasCredentials()) {
         GameCanvas self = this;
         self.reconnecting = true;
         self.setConnectionType(self.getStartMode());
         // Clears the recovery-pending bit, so connectNext connects instead of showing
         // registration.
         self.flags &= -131073L;
         self.urlIndex = 0;
         self.retryIndex = 0;
         self.uiManager.showProgress(self.recordStore.getString(21));

         self.connectNext();
         return true;
      } else {
         return false;
      }
   }

   private void endSession() {
      this.taskRunner.running = false;
      this.platform.quit();
   }

   /**
    * The channelId app property overrides record integer 10 unless it is missing or not a number.
    */
   private int getChannelId() {
      String channel;
      if((channel = this.platform.readAppProperty("channelId")) != null) {
         try {
            return Integer.parseInt(channel);
         } catch (NumberFormatException ignored) {
            ;
         }
      }

      return this.recordStore.getInteger(10).intValue();
   }

   /**
    * Bit 65536 set means type 1, and clear means type 2.
    */
   private int getConnectionType() {
      return (this.flags & 65536L) == 0L?2:1;
   }

   /**
    * Returns 1 for HttpConnection, 2 for HttpSession and 0 when there is no connection.
    */
   private int getConnectionKind() {
      return this.connection instanceof HttpConnection?1:(this.connection instanceof HttpSession?2:0);
   }

   /**
    * For example, base B with g 5, channel 3, includeAlt true, type 2 and nothing else set gives
    * B?g=5&c=3&ca&i=-1&s=0.
    */
   private String buildUrl(String base, boolean includeAlt) {
      StringBuffer url = new StringBuffer(base);
      url.append(buildParam("g", String.valueOf(this.recordStore.getInteger(11).intValue()), true));
      url.append(buildParam("c", String.valueOf(this.getChannelId()), false));
      appendParam(url, "ca", includeAlt);
      appendParam(url, "h", this.getConnectionType() == 1);
      url.append(buildParam("i", String.valueOf(this.installId), false));
      appendParam(url, "wli", this.wasLoggedIn);
      appendParam(url, "wp", this.getClientId() != -1L);
      appendParam(url, "cna", false);
      url.append(buildParam("s", String.valueOf(this.getSignatureId()), false));
      return url.toString();
   }

   private int getStartMode() {
      return this.isPreloaded()?1:2;
   }

   /**
    * Only the low byte of the long stored under key 5 is used, and 0 when the key is absent.
    */
   private byte getStoredFlags() {
      byte result = 0;
      Long stored;
      if((stored = this.recordStore.getLong(5)) != null) {
         result = (byte) (stored & 255L);
      }

      return result;
   }

   private long getSessionId() {
      long id;
      synchronized (this.lock) {
         id = this.sessionId;
      }

      return id;
   }

   /**
    * Defaults to 0 when sigid is absent, empty or not a valid byte.
    */
   private byte getSignatureId() {
      byte result = 0;
      String sigId;
      if((sigId = this.platform.readAppProperty("sigid")) != null && sigId.length() > 0) {
         try {
            result = Byte.parseByte(sigId);
         } catch (NumberFormatException ignored) {
            ;
         }
      }

      return result;
   }

   private boolean isRecoveryPending() {
      return (this.flags & 131072L) != 0L;
   }

   private boolean hasSession() {
      return this.sessionId != 0L;
   }

   private boolean isPreloaded() {
      return (this.flags & 262144L) != 0L;
   }

   /**
    * With no server left, state is saved and registration is shown. Otherwise a connection is
    * opened for the current URL and content-type indexes.
    */
   private void connectNext() {
      if(this.isRecoveryPending()) {
         this.saveState();
         this.showRegistration();
      } else {
         this.contentType = this.recordStore.getStringArray(14)[this.retryIndex];
         this.currentUrl = this.recordStore.getStringArray(12)[this.urlIndex];
         this.openConnection(new ConnectionListener(this.getConnectionType(), this.currentUrl, this.contentType));
      }
   }

   /**
    * retryCount advances on every call, including one that returns false, so callers reset it when
    * they restart the list.
    */
   private boolean hasMoreServers() {
      return ++this.retryCount < this.recordStore.getStringArray(29).length;
   }

   /**
    * Closes without waiting. The session and per-session state are dropped, and the next candidate
    * list is no longer limited to this connection's kind.
    */
   private void closeConnection() {
      this.connection.forceClose();
      this.resetState();
      this.connection = null;
      this.requiresRefresh = false;
   }

   private void resetSession() {
      this.setSessionId(0L);
      if(this.connection != null) {
         this.connection.reset();
      }

   }

   /**
    * The key store and open channels are always cleared. When a session existed, the cache lists
    * and its first cache are reset and reloaded and a progress message is shown.
    */
   private void resetState() {
      boolean hadSession = this.hasSession();
      this.resetSession();
      this.uiManager.clearAllPending();
      this.keyHandler = new PropertyStore(this.display);
      this.dispatcher.active.clear();
      if(hadSession) {
         this.pageManager.initLists();
         ResourceCache cache;
         if((cache = this.pageManager).caches[0] != null) {
            cache.caches[0].clear();
         }
         this.pageManager.loadInitial();
         this.uiManager.showProgress(this.recordStore.getString(22));
      }
   }

   /**
    * Reports the milliseconds since the pump's last input, since it was hidden and since it was
    * shown.
    */
   private void sendLatencyReport() {
      Connection report = new ByteStream(40);
      this.writeHeader((byte)56, report);
      long now;
      report.writeLong((now = System.currentTimeMillis()) - this.taskRunner.getLastInputTime());
      report.writeLong(now - this.taskRunner.getHiddenAt());
      report.writeLong(now - this.taskRunner.getShownAt());
      this.connection.sendPacket(report);
   }

   /**
    * A null message is sent as a zero short where the string would be.
    */
   private void sendError(short category, short code, String message) {
      Connection packet = new ByteStream(40);
      this.writeHeader((byte)4, packet);
      packet.writeShort(category);
      packet.writeShort(code);
      if(message == null) {
         packet.writeShort((short)0);
      } else {
         packet.writeString(message);
      }

      this.connection.sendPacket(packet);
   }

   /**
    * Per-session state is cleared before the handshake is built. Packet type 1 carries client,
    * install and channel ids, screen size, memory figures, stored flags, the nonce and font
    * versions.
    */
   private void sendHandshake() {
      this.resetState();
      Connection packet;
      (packet = new ByteStream(110)).writeShort((short)0);
      packet.writeByte((byte)1);
      packet.writeInt(130);
      packet.writeLong(this.getClientId());
      packet.writeLong(this.installId);
      packet.writeInt(this.getChannelId());
      packet.writeShort(this.recordStore.getInteger(11).shortValue());
      packet.writeLong(this.getSessionId());
      packet.writeInt(0);
      packet.writeShort((short) this.surface.getWidth());
      packet.writeShort((short) this.surface.getHeight());
      packet.writeLong(this.updateMemoryEstimate());
      packet.writeLong(this.peakMemory);
      packet.writeBoolean(false);
      packet.writeByte(this.getStoredFlags());
      packet.writeByte(this.getSignatureId());
      packet.writeInt(this.nonce);
      int[] fontIds;
      int count = (fontIds = this.pageManager.fonts.keys()).length;
      packet.writeShort((short)count);

      for(int i = 0; i < count; ++i) {
         packet.writeInt(this.pageManager.getFont(fontIds[i]).version);
      }

      packet.writeInt(-1);
      packet.writeInt(-1);
      packet.writeLong(System.currentTimeMillis());
      // After a server fallback, the first kind-1 host and port are included, marked by a 1 byte.
      if(this.retryCount == 0) {
         packet.writeByte((byte)0);
      } else {
         String host = this.recordStore.getStringArray(31)[0];
         int port = this.recordStore.getIntArray(32)[0];
         packet.writeByte((byte)1);
         packet.writeString(host);
         packet.writeShort((short)port);
      }

      packet.writeString(this.connection.getListener().path);
      packet.writeByte(this.recordStore.getInteger(33).byteValue());
      this.connection.sendPacket(packet);
   }

   /**
    * Each queued error is sent with an " (OFFLINE)" suffix, then the queue is emptied.
    */
   private void flushQueuedErrors() {
      for(int i = 0; i < this.queuedErrorCount; ++i) {
         this.sendError(this.errorLevels[i], this.errorCodes[i], (new StringBuffer()).append(ByteStream.nonNull(this.errorMessages[i])).append(" (OFFLINE)").toString());
      }

      this.queuedErrorCount = 0;
   }

   private void setConnectionType(int kind) {
      this.flags = kind == 1?this.flags | 65536L:this.flags & -65537L;
   }

   private void rebuildPendingRequests() {
      // Bit mask of allowed connection kinds: 1 = HTTP, 2 = socket
      int allowedKinds = this.requiresRefresh?this.getConnectionKind():(this.isPreloaded()?1:3);
      this.pendingRequests.clear();
      ObjectList requests = this.pendingRequests;
      // Candidates are queued only when a URL and content type are saved and recovery is not
      // pending. An empty list sends processQueuedMessage straight to the reconnect walk.
      if(this.hasCredentials()) {
         int type = this.getConnectionType();
         if((allowedKinds & type) != 0) {
            requests.add(new ConnectionListener(type, this.currentUrl, this.contentType));
         }

         if(type != 1 && (allowedKinds & 1) != 0) {
            requests.add(new ConnectionListener(1, this.currentUrl, this.contentType));
         }
      }

      this.sequence = 0;
      this.processQueuedMessage(this.sequence);
   }

   private void startMain() {
      this.uiManager.showProgress(this.recordStore.getString(20));
      this.rebuildPendingRequests();
   }

   /**
    * Saves what initialize and hasCredentials read back: flags under key 4, URL under key 2 and
    * content type under key 1.
    */
   private void saveState() {
      this.recordStore.putLong(4, this.flags);
      this.recordStore.putString(2, this.currentUrl);
      this.recordStore.putString(1, this.contentType);
   }

   /**
    * A non-zero id marks the connection writable, and zero does not.
    */
   private void setSessionId(long id) {
      synchronized (this.lock) {
         this.sessionId = id;
      }

      if(this.hasSession()) {
         this.connection.markWritable();
      }
   }

   private boolean hasCredentials() {
      return this.recordStore.getString(2) != null && this.recordStore.getString(1) != null && !this.isRecoveryPending();
   }

   /**
    * Static accessors give helper classes such as RefreshTask access to these private fields.
    */
   static boolean setCanStart(GameCanvas canvas, boolean canStart) {
      canvas.canStart = canStart;
      return canStart;
   }

   static Connection connectionOf(GameCanvas canvas) {
      return canvas.connection;
   }
}
