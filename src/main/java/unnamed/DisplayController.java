/*
 * Keeps a stack of Panel layers on a canvas, holding each panel's id in idStack at the same index
 * as the panel in layerStack. Push and pop methods fire cover, show and close actions and request
 * repaints. Repaints are queued as dirty rectangles in tileBuffers, and renderFrame paints them
 * into a PixelCanvas before runTransition flushes the frame, with a slide or fade if one was
 * requested. handleCommand applies incoming commands 16, 38, 50 and 52 to the palette, decode
 * settings, sprites and special screen ids. After a canvas resize, refreshSnapshot shows a
 * progress screen and sends a type 51 packet with the new size and the values of every non-system
 * layer.
 */
package unnamed;

public final class DisplayController implements Connection {

    private Connection platform;
    public final Connection canvas;

    public final Connection registry;
    public final Connection scheduler;
    /**
     * Ids and panels held for the resize report, in the same order and of the same length; both
     * stay null while no report is held, and pushScreen drops them when a non-stacked screen
     * replaces the whole stack.
     */
    private IntList layerIds = null;
    public ObjectList layerSnapshot = null;

    /**
     * Set once any screen with a non-zero id has been pushed; size tracking and resize reports
     * start only after that.
     */
    private boolean wasVisible = false;

    /**
     * Set by resizeBuffers on its first call after wasVisible, which also records the starting
     * lastWidth and lastHeight.
     */
    private boolean sizeCaptured = false;

    public int screenHeight;

    private int lastWidth;

    private int screenWidth;
    private int lastHeight;

    /**
     * idStack and layerStack are parallel: pushIfNew and detachTop always add or remove one entry
     * in each, so index i in both refers to the same screen.
     */
    public final IntList idStack = new IntList();
    public final ObjectList layerStack = new ObjectList();

    /**
     * Limit handed to registry.setFrameLimit while layers paint; command 38 raises it to four
     * bytes per pixel plus 10000, e.g. 240x320 gives 317200.
     */
    private int frameLimit = 40000;
    /**
     * Transition mode of the most recent dirty rectangle, read by renderFrame: 0 none, 1 and 2
     * horizontal slides, 3 fade.
     */
    private int scrollMode;

    public final Connection storage;
    public int tickCount = 0;

    public boolean pauseFlag = false;
    public boolean bufferedDecode = false;

    public int dragThreshold = -1;
    public PixelCanvas renderer = null;
    public int decodeBufferSize = 0;
    public int viewportX;
    public int viewportY;
    public int viewportHeight;
    public final Connection auxCanvas;
    /**
     * Dirty rectangle slots, each laid out as x, y, w, h; only the first tileCount slots are in
     * use, and scratchA holds the bounding union of all of them.
     */
    private int[][] tileBuffers;
    private int tileCount = 0;
    /**
     * Set when a see-through layer is popped so the next renderFrame paints from the bottom of the
     * stack, dimming layers that are not undimmed.
     */
    private boolean skipNextFrame = false;

    private int homeId = 101;

    public Panel focusLayer;
    public int connectingScreenId = 65545;
    public int offlineScreenId = 65544;
    public int exitScreenId = 65547;

    public boolean animating = false;
    public Integer pendingId = null;
    public int pendingTime = 0;
    public Integer cancelId;
    private int slideRemaining = 0;
    public long lastFrameTime;
    private int[] scratchA = new int[6];
    private int[] scratchB = new int[6];
    public int[] frameBuffer = null;
    public int frameOffset;
    public int[] decodeBuffer;

    private long startTime = System.currentTimeMillis();

    public Connection listener;

    public final Connection errorSink;

    /**
     * Indexed by a sprite id byte; each array starts with x0, y0, w and h, followed by the ARGB
     * pixels that command 50 decoded.
     */
    public final int[][] sprites;

    /**
     * 256 entries, so any unsigned byte index from command 16 fits; entries 1 and 2 take settings
     * 27 and 28 when those are present.
     */
    public final int[] palette;

    public int lastKey = 0;

    private boolean switchPending = false;

    public final boolean isHomeShowing() {
        try {
            // Id 100 is the progress screen that showProgress pushes, so a progress screen also
            // counts as home here.
            int top = topId();
            return top == homeId || top == 100;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public DisplayController(Connection errorSink, Connection registry, Connection canvas, Connection storage, Connection mainCanvas, Connection platform, Connection settings, Connection auxCanvas) {
        this.errorSink = errorSink;
        this.canvas = canvas;
        this.registry = registry;
        this.storage = storage;
        this.scheduler = mainCanvas;
        this.platform = platform;
        this.auxCanvas = auxCanvas;
        // Three six-int slots, the same size as scratchA and scratchB, so RectOps can copy between
        // any of them.
        tileBuffers = new int[3][];
        int i = tileBuffers.length;
        while (--i >= 0) {
            tileBuffers[i] = new int[6];
        }

        Integer bgId = settings.getInteger(27);
        Integer fgId = settings.getInteger(28);

        this.palette = new int[256];
        this.palette[0] = 2;
        this.palette[1] = bgId == null ? -16777216 : bgId.intValue();
        this.palette[2] = fgId == null ? -1 : fgId.intValue();
        this.palette[255] = -1660944384;

        this.sprites = new int[256][];

        // The last-reported size starts equal to the current size, so no resize report is due
        // until the canvas size changes.
        screenHeight = canvas.getHeight();
        screenWidth = canvas.getWidth();
        lastHeight = screenHeight;
        lastWidth = screenWidth;

        // The renderer is still null, so this creates it; the refreshSnapshot call inside does
        // nothing yet because wasVisible is false.
        resizeBuffers(false);
    }

    public final void clearPending() {
        pendingId = null;
        cancelId = null;
        pendingTime = 0;
    }

    public final boolean popIfMatches(int n) {
        // Only stacked panels are popped; a non-stacked base screen whose id matches is left in
        // place and false is returned.
        if (topId() == n && topLayer().isStacked()) {
            popLayer(true);
            return true;
        }
        return false;
    }

    public final void closeScreen(int id) {
        int idx = idStack.indexOf(id);
        if (idx >= 0) {
            // popTo removes the layer at the index that indexOf returns, together with every layer
            // above it.
            popTo(layerAt(idx));
        }
    }

    public final void popTo(Panel panel) {
        // If the panel is not on the stack, indexOfLayer returns the size, so the loop does not
        // run and only the top layer is popped.
        int idx = indexOfLayer(panel);
        int i = layerStack.size;
        // Layers above the target are removed without a repaint, and only the final pop flushes;
        // e.g. size 4 and idx 1 gives two silent pops of indices 3 and 2, then a flushing pop of
        // index 1.
        while (--i > idx) {
            popLayer(false);
        }
        popLayer(true);
    }

    public final void popOne(boolean notify) {
        if (topLayer().isStacked()) {
            popLayer(notify);
        }
    }

    public final void showProgress(String title) {
        // All three strings have the same length, so the dots appear to grow while the text width
        // stays the same; the longest one doubles as the title.
        String[] lines = {title + ".  ", title + ".. ", title + "..."};
        Panel dialog = buildMenuScreen(lines[2], lines);
        pushScreen(100, dialog, 0);
    }

    public final void showScreen(int id) {
        Panel panel = registry.findLayer(id, true);
        if (panel != null) {
            // Asking for the screen already on top does nothing; a panel that is not stacked can't
            // be layered this way and is logged with code 130 instead.
            if (topId() != id) {
                if (panel.isStacked()) {
                    pushScreen(id, panel, 0);
                } else {
                    errorSink.logMessage((short) 3, (short) 130, String.valueOf(id));
                }
            }
        } else {
        	errorSink.logMessage((short) 5, (short) 21, Integer.toHexString(id));
        }
    }

    public final void showMessage(String text, String detail) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();

        // Full-screen dialog marked keepOnTop, so pushScreen keeps it above any stacked panel
        // pushed later.
        Panel dialog = new Panel(w, h, this);
        dialog.allocateItems(1);
        dialog.setGradientEnd(1);
        dialog.setGradientStart(1);
        dialog.setFocusedGradientStart(1);
        dialog.setFocusedGradientEnd(1);
        dialog.keepOnTop = true;

        BitmapFont font = registry.getFont(1);
        if (font != null) {
            short fontHeight = font.height;
            // The text block stops three font heights above the bottom, which leaves room for the
            // hint line that buildTextBox places on the last row.
            TextBlock tb = new TextBlock(text, 1, 0, w, h - fontHeight * 3);
            tb.setTextColor(2);
            tb.setHorizontalAlign((short) 0);
            dialog.addComponent(tb);
        }

        int i = 0;
        // Runs once, with i equal to 0, giving item 0 type 0 as a default that the branch below
        // overwrites when a label font exists.
        while (i <= 0) {
            dialog.setItem(i, (byte) 0, (short) 1, null);
            ++i;
        }

        byte k = registry.getLabelFontId();
        if (k != -1) {
            TextBlock hint;
            // With no detail, item 0 gets type 1; otherwise it gets type 6, carrying the detail
            // string and a true flag serialized through a ByteStream.
            if (detail == null) {
                hint = buildTextBox("Press * to exit", k, (short) 42, (short) 1, (byte) 2);
                dialog.setItem(0, (byte) 1, (short) 1, null);
            } else {
                hint = buildTextBox("Press * for help", k, (short) 42, (short) 1, (byte) 2);
                Connection bs = new ByteStream();
                bs.writeString(detail);
                bs.writeBoolean(true);
                dialog.setItem(0, (byte) 6, (short) 1, bs.getArray());
            }
            dialog.addComponent(hint);
        }

        // Id 98 is a system id, so this dialog is never included in a resize snapshot.
        pushScreen(98, dialog, 0);
    }

    public final void returnHome() {
        showScreen(homeId);
        if (listener != null) {
            renderFrame();
            listener.wakeDeferred();
        }
    }

    public final void pushScreen(int id, Panel panel, int delay) {
        boolean resetSnapshot = true;
        // switchPending means refreshSnapshot has built a snapshot but held back the packet while
        // home was showing.
        if (switchPending) {
            // While a report is pending, a push of the home screen is dropped.
            if (id == homeId) {
                return;
            }
            if (!isSystemId(id)) {
                // a size change is waiting to be sent; record the screen in the snapshot instead
                layerIds.add(id);
                layerSnapshot.add(panel);
                // Cleared before refreshSnapshot(true) so the report is sent now instead of being
                // deferred again; passing true skips waitForResize.
                switchPending = false;
                refreshSnapshot(true);
                return;
            }
            // System screens still go through the normal path below, but the held snapshot is kept
            // for the next non-system push.
            resetSnapshot = false;
        }
        if (id != 0) {
            wasVisible = true;
        }
        // A stacked panel goes above the current layers; a non-stacked panel replaces the whole
        // stack.
        if (panel.isStacked()) {
            Panel top = topLayer();
            int previousId = topId();
            // A keepOnTop top layer is taken off (firing show on the layer below), the new panel
            // goes under it, and it is then pushed back so it stays on top; in that case the new
            // panel's menu is not presented.
            if (top != null && top.keepOnTop) {
                detachTop(true);
            } else {
                top = null;
            }
            switchTo(panel, id);
            if (top == null) {
                // Panels that are not undimmed dim the pixels already drawn before the full-screen
                // repaint is queued.
                if (!panel.isUndimmed()) {
                    renderer.dimPixels();
                }
                flushFrame(0);
                presentLayer(panel);
            } else {
                switchTo(top, previousId);
            }
        } else {
            if (resetSnapshot) {
                layerIds = null;
                layerSnapshot = null;
            }
            Panel top = topLayer();
            int previousId = topId();
            if (top != null && !top.keepOnTop) {
                top = null;
            }
            // Close actions fire bottom to top on every old layer before both stacks are cleared,
            // so the two stacks stay the same length.
            for (int i = 0; i < layerStack.size; i++) {
                layerAt(i).fireCloseAction();
            }
            layerStack.clear();
            idStack.clear();
            // If a keepOnTop layer was on top, switchTo puts it back above the new base panel with
            // its previous id.
            pushIfNew(panel, id);
            if (top == null) {
                flushFrame(delay);
                presentLayer(panel);
            } else {
                switchTo(top, previousId);
            }
        }
        if (platform.getConnection() != null) {
            // Sets the connection timeout from the new top layer's keep-alive value.
            platform.getConnection().setTimeoutSeconds(topLayer().getKeepAliveSeconds());
        }
    }

    public final void ensureHome() {
        if (!isHomeShowing()) {
            flushFrame(0);
        }
    }

    public final Panel topLayer() {
        int n = layerStack.size;
        if (n == 0) {
            return null;
        }
        // Returns null on an empty stack; callers that call methods on the result without checking
        // assume at least one layer.
        return (Panel) layerStack.get(n - 1);
    }

    public final int topId() {
        if (idStack.size() == 0) {
            // -1 marks an empty stack, so it never matches a real screen id.
            return -1;
        }
        return idStack.get(idStack.size() - 1);
    }

    public final void onFrameChanged(int frameId) {
        if (animating) {
            // The first loop reaches every layer below the top, each with a freshly reset clip;
            // the second covers the run from firstVisibleIndex up to and including the top.
            int n = layerStack.size - 1;
            int i = 0;
            while (i < n) {
                Panel p = layerAt(i);
                renderer.resetClip();
                p.onFrameChanged(frameId);
                ++i;
            }
            renderer.resetClip();
            int j = firstVisibleIndex();
            while (j < layerStack.size) {
                Panel p = layerAt(j);
                p.onFrameChanged(frameId);
                ++j;
            }
        }
    }

    public final boolean containsLayer(Panel panel) {
        ObjectList s = layerStack;
        int i = 0;
        while (i < s.size) {
            // Uses equals, while indexOfLayer compares by identity.
            if (s.items[i].equals(panel)) {
                return true;
            }
            ++i;
        }
        return false;
    }

    public final void handleCommand(int id, Connection data) {
        switch (id) {
            case 16: {
                // Payload: a count byte, then that many pairs of an unsigned byte palette index
                // and an int color.
                short count = data.readUnsignedByte();
                int i = 0;
                while (i < count) {
                    short idx = data.readUnsignedByte();
                    int color = data.readInt();
                    palette[idx] = color;
                    ++i;
                }
                return;
            }
            case 38: {
                // Only bit 0 of the flag byte is used; frameLimit is recomputed only when the flag
                // actually changes.
                boolean newLarge = (data.readByte() & 1) != 0;
                int newColorMode = data.readInt();
                if (bufferedDecode != newLarge) {
                    bufferedDecode = newLarge;
                    if (bufferedDecode) {
                        frameLimit = (screenHeight * screenWidth << 2) + 10000;
                    } else {
                        frameLimit = 40000;
                    }
                }
                if (decodeBufferSize != newColorMode) {
                    decodeBufferSize = newColorMode;
                    // A changed size drops the current decodeBuffer.
                    decodeBuffer = null;
                }
                return;
            }
            case 50: {
                // For each sprite: id byte, color count byte, that many int colors, then x0, y0, w
                // and h bytes, then one color index byte per pixel.
                int spriteCount = data.readUnsignedShort();
                for (int i = 0; i < spriteCount; ++i) {
                    short id2 = data.readUnsignedByte();
                    short nColors = data.readUnsignedByte();
                    int[] colorTable = new int[nColors];
                    int j = 0;
                    while (j < nColors) {
                        colorTable[j] = data.readInt();
                        ++j;
                    }
                    short x0 = data.readUnsignedByte();
                    short y0 = data.readUnsignedByte();
                    short w = data.readUnsignedByte();
                    short h = data.readUnsignedByte();
                    // E.g. x0 0, y0 0, w 3, h 2 gives (3+0+1)*(0+2+1) = 12 indices, stored after
                    // the four header ints in an array of 16.
                    int total = (w + x0 + 1) * (y0 + h + 1);
                    // Checking against the bytes left keeps a short payload from causing a large
                    // allocation or a read past the end.
                    if (total <= data.remaining()) {
                        int[] img = new int[total + 4];
                        int ip = 0;
                        img[ip++] = x0;
                        img[ip++] = y0;
                        img[ip++] = w;
                        img[ip++] = h;
                        boolean complete = true;
                        int k = total;
                        while (--k >= 0) {
                            int colorIdx = data.readUnsignedByte();
                            // An index outside the color table leaves that pixel at 0 and stops
                            // the sprite from being stored; error (2, 20) is then logged for it,
                            // as it is for short data.
                            if (colorIdx < nColors) {
                                img[ip] = colorTable[colorIdx];
                            } else {
                                complete = false;
                            }
                            ++ip;
                        }
                        if (complete) {
                            sprites[id2] = img;
                            continue;
                        }
                    }
                    errorSink.logError((short) 2, (short) 20);
                }
                return;
            }
            case 52: {
                // Four ints in a fixed order: the home, connecting, offline and exit screen ids.
                homeId = data.readInt();
                connectingScreenId = data.readInt();
                offlineScreenId = data.readInt();
                exitScreenId = data.readInt();
                return;
            }
        }
        // Reached only for ids other than the four handled cases, each of which returns before
        // this line.
        errorSink.logError((short) 2, (short) 110);
    }

    public final void registerMessages(IntList ids) {
        // The same four ids that handleCommand handles.
        ids.add(16);
        ids.add(50);
        ids.add(38);
        ids.add(52);
    }

    public final void keyPressed(int keyCode) {
        lastKey = keyCode;
        Panel p = topLayer();
        if (p != null) {
            try {
                p.keyPressed(keyCode);
            } catch (Exception e) {
                // An exception thrown by a panel is logged with its message and not rethrown, so
                // key handling goes on.
                errorSink.logMessage((short) 1, (short) 14, e.getMessage());
            }
        }
    }

    public final void renderFrame() {
        // Nothing is painted unless animating is set, at least one dirty rectangle is queued and a
        // layer exists.
        if (animating && tileCount > 0 && !layerStack.isEmpty()) {
            boolean blurred = false;
            int startIdx = 0;
            // After a see-through pop, the whole stack is repainted; otherwise painting starts at
            // the lowest layer still visible, skipping layers hidden under an opaque one.
            if (skipNextFrame) {
                startIdx = 0;
                blurred = true;
                skipNextFrame = false;
            } else {
                startIdx = firstVisibleIndex();
            }
            // A new renderer needs a full repaint, so the queue is reset to one full-screen
            // rectangle.
            if (resizeBuffers(false)) {
                RectOps.setRect(tileBuffers[0], 0, 0, screenWidth, screenHeight);
                RectOps.copyRect(tileBuffers[0], scratchA);
                tileCount = 1;
            }
            // Slides move one eighth of the width per frame, e.g. 30 pixels on a 240-wide screen.
            int scrollPixels = screenWidth / 8;
            if (scrollMode != 0) {
                if (renderer.backBuffer == null) {
                    renderer.backBuffer = new int[renderer.pixelCount];
                }
                if (scrollMode == 3) {
                    // A fade runs through 3, 2 and 1 before its final frame; a slide starts at
                    // width minus one step, e.g. 210 for width 240.
                    slideRemaining = 3;
                } else {
                    slideRemaining = renderer.width - scrollPixels;
                }
                scrollPending = true;
                renderer.swapBuffers();
            }
            int j = tileCount;
            // Each queued rectangle is painted by clipping the renderer to it and painting the
            // visible layers with the palette, from the last slot down; tileCount ends at 0, which
            // empties the queue.
            while (--j >= 0) {
                int[] tb;
                renderer.resetClip();
                renderer.intersectClip((tb = tileBuffers[j])[0], tb[1], tb[2], tb[3]);
                registry.setFrameLimit(frameLimit);
                for (int i = startIdx; i < layerStack.size; ++i) {
                    Panel layer = layerAt(i);
                    if (blurred) {
                        if (!layer.isUndimmed()) {
                            renderer.dimPixels();
                        }
                    }
                    layer.paint(renderer, palette);
                }
                --tileCount;
            }
            // The default limit is restored once painting is done.
            registry.setFrameLimit(40000);
            runTransition(scrollMode, scrollPixels);
        }
    }

    private Panel popLayer(boolean flush) {
        Panel removed = topLayer();
        // The visible bottom of the layer underneath is recorded before removal so a change caused
        // by the pop can be detected.
        int savedUnder = -1;
        int n;
        Panel under = (n = layerStack.size) >= 2 ? layerAt(n - 2) : null;
        if (under != null) {
            savedUnder = under.getVisibleBottom();
        }
        if (removed != null) {
            detachTop(flush);
            // Removing a see-through layer reveals the layers under it, so the next frame repaints
            // from the bottom.
            if (under != null && removed.isSeeThrough()) {
                if (flush && under.getVisibleBottom() != savedUnder) {
                    under.refresh();
                }
                skipNextFrame = true;
            }
        }
        if (flush) {
            flushFrame(0);
        }
        if (under != null) {
            // The newly exposed layer supplies the canvas menu and the connection keep-alive.
            presentLayer(under);
        }
        if (under != null && platform.getConnection() != null) {
            platform.getConnection().setTimeoutSeconds(under.getKeepAliveSeconds());
        }
        return removed;
    }

    public final void refreshSnapshot(boolean skipStable) {
        // Does nothing until a screen has been shown and a starting size has been captured.
        if (wasVisible && sizeCaptured) {
            // skipStable skips waitForResize; if the size does not settle, no report is made.
            if (skipStable || waitForResize()) {
                // Passing true stops resizeBuffers from calling back into this method.
                resizeBuffers(true);
                // Goes on if the size differs from the last one sent, or if a snapshot is already
                // held.
                if (lastWidth != screenWidth || lastHeight != screenHeight || layerSnapshot != null) {
                    // The packet is deferred when home is showing and no snapshot is held yet;
                    // pushScreen sends it later when a non-system screen arrives.
                    boolean deferSend = isHomeShowing() && layerIds == null;
                    ObjectList snapshot;
                    IntList ids;
                    if (layerSnapshot == null) {
                        int n = idStack.size();
                        snapshot = new ObjectList(n, (byte) 0);
                        ids = new IntList(n, (byte) 0);
                        int i = 0;
                        while (i < n) {
                            int layerId;
                            // Home and system screens are left out of the snapshot.
                            if ((layerId = idStack.get(i)) != homeId && !isSystemId(layerId)) {
                                snapshot.add(layerStack.get(i));
                                ids.add(layerId);
                            }
                            ++i;
                        }
                    } else {
                        snapshot = layerSnapshot;
                        ids = layerIds;
                    }
                    int focusedId = -1;
                    int top = topId();
                    // An offline, connecting or exit screen on top is shown again after the
                    // progress screen, so it stays in front.
                    if (top == offlineScreenId || top == connectingScreenId || top == exitScreenId) {
                        focusedId = top;
                    }
                    showProgress(platform.getTitle());
                    flushFrame(0);
                    if (focusedId != -1) {
                        showScreen(focusedId);
                    }
                    layerIds = ids;
                    layerSnapshot = snapshot;
                    if (deferSend || switchPending) {
                        switchPending = true;
                        return;
                    }
                    // Packet 51: width, height and layer count as shorts, then for each layer its
                    // int id, a short value count and the values as strings, with null values
                    // replaced through ByteStream.nonNull.
                    int layerCount = layerIds.size();
                    Connection out = new ByteStream(40);
                    platform.writeHeader((byte) 51, out);
                    out.writeShort((short) screenWidth);
                    out.writeShort((short) screenHeight);
                    out.writeShort((short) layerCount);
                    int l = 0;
                    while (l < layerCount) {
                        out.writeInt(layerIds.get(l));
                        Panel p;
                        if ((p = (Panel) layerSnapshot.get(l)) == null) {
                            out.writeShort((short) 0);
                        } else {
                            ObjectList texts = new ObjectList();
                            p.collectValues(texts, null);
                            int nt = texts.size;
                            out.writeShort((short) nt);
                            int j = 0;
                            while (j < nt) {
                                out.writeString(ByteStream.nonNull((String) texts.get(j)));
                                ++j;
                            }
                        }
                        ++l;
                    }
                    if (platform.getConnection() != null) {
                        platform.getConnection().sendPacket(out);
                    }
                    // The last-sent size is updated only after the packet is built, so a deferred
                    // report is retried on the next call.
                    lastWidth = screenWidth;
                    lastHeight = screenHeight;
                }
            } else {
                return;
            }
        }
    }

    public final void clearAllPending() {
        pendingId = null;
        pendingTime = 0;
        cancelId = null;
    }

    public final void deliverData(int layerId, Connection data) {
        int i = layerStack.size;
        // Searches from the top, so when an id occurs more than once the highest layer receives
        // the data.
        while (--i >= 0) {
            if (idStack.get(i) == layerId) {
                layerAt(i).readState(data);
                return;
            }
        }
    }

    public final void showLayer(int id, Panel panel, boolean replace, boolean update) {
        // True when id equals the pending id.
        boolean isHome = pendingId != null && pendingId.intValue() == id;
        boolean handled = false;
        boolean flushed = false;
        if (replace || isHome) {
            // pendingTime is saved first because clearPending resets it, and it is passed on as
            // the transition mode.
            int savedPending = pendingTime;
            boolean fromHome = isHomeShowing();
            if (fromHome) {
                clearPending();
                if (topId() == homeId) {
                    popLayer(false);
                }
            }
            showLayerNow(id, panel, savedPending);
            flushed = true;
            handled = true;
        }
        // With update and no replacement, the panel at that id's index is swapped in place without
        // any actions firing, and a full repaint is queued.
        if (update && !flushed) {
            int idx = idStack.indexOf(id);
            if (idx >= 0) {
                handled = true;
                ObjectList s = layerStack;
                int i = idx;
                if (i >= 0 && i < s.size) {
                    s.items[i] = panel;
                    flushFrame(0);
                } else {
                    throw new IndexOutOfBoundsException();
                }
            }
        }
        if (handled) {
            registry.findLayer(id, false);
        }
    }

    public final void repaintIfTop(int layerId) {
        if (topId() == layerId) {
            flushFrame(0);
        }
    }

    public final void setAnimating(boolean animating) {
        this.animating = animating;
        if (animating) {
            flushFrame(0);
        }
    }

    public final void onTimeout(int timerId) {
        if (cancelId != null && timerId == cancelId.intValue()) {
            // Expects pendingId to be set whenever cancelId is.
            errorSink.logMessage((short) 3, (short) 107, pendingId.toString());
        }
    }

    public final void updateProgress(String title) {
        // Redraws only while the progress screen is on top.
        if (topId() == 100) {
            showProgress(title);
        }
    }

    /**
     * Adds a dirty rectangle. When all slots are in use, everything collapses
     * into one rectangle; otherwise the new rectangle is merged into an
     * existing one if their union is smaller than 6/5 of their combined area.
     */
    private void addDirtyRect(int x, int y, int w, int h, int scroll) {
        // Example for the merge test: rectangles of 10x10 and 10x10 side by side give a 20x10
        // union of 200, below (100+100)*6/5 = 240, so they merge; the new rectangle is written
        // into the free slot first and the slot is only claimed if nothing merged.
        if (tileCount == tileBuffers.length) {
            RectOps.setRect(tileBuffers[1], x, y, w, h);
            // With all three slots full, the new rectangle and the running union collapse into
            // slot 0.
            RectOps.mergeRects(scratchA, tileBuffers[1], tileBuffers[0]);
            RectOps.copyRect(tileBuffers[0], scratchA);
            tileCount = 1;
        } else {
            RectOps.setRect(tileBuffers[tileCount], x, y, w, h);
            boolean merged = false;
            if (tileCount == 0) {
                RectOps.copyRect(tileBuffers[0], scratchA);
            } else {
                RectOps.copyRect(scratchA, scratchB);
                RectOps.mergeRects(scratchB, tileBuffers[tileCount], scratchA);
                int i = 0;
                while (i < tileCount && !merged) {
                    RectOps.mergeRects(tileBuffers[i], tileBuffers[tileCount], scratchB);
                    int[] biggerBuf = (scratchB[3] * scratchB[2] < (tileBuffers[i][3] * tileBuffers[i][2] + tileBuffers[tileCount][3] * tileBuffers[tileCount][2]) * 6 / 5)
                            ? tileBuffers[i] : null;
                    if (biggerBuf != null) {
                        RectOps.copyRect(scratchB, tileBuffers[i]);
                        merged = true;
                    }
                    ++i;
                }
            }
            if (!merged) {
                ++tileCount;
            }
        }
        // The last caller's mode wins for the whole frame.
        scrollMode = scroll;
    }

    public final int elapsedMillis() {
        // Milliseconds since construction, cast to int.
        return (int) (System.currentTimeMillis() - startTime);
    }

    public final void addDirtyRegion(int x, int y, int w, int h) {
        addDirtyRect(x, y, w, h, 0);
    }

    public final void showLayerNow(int id, Panel panel, int time) {
        // An opaque panel replaces the top stacked layer without a repaint, while a see-through
        // one stacks on top.
        if (!panel.isSeeThrough()) {
            popOne(false);
        }
        pushScreen(id, panel, time);
    }

    // Scroll animation state
    private boolean scrollPending = false;

    private boolean resizeBuffers(boolean twice) {
        int h = canvas.getHeight();
        int w = canvas.getWidth();
        // Runs once, on the first call after a screen has been shown, to fix the size that later
        // changes are compared with.
        if (wasVisible && !sizeCaptured) {
            sizeCaptured = true;
            lastWidth = w;
            lastHeight = h;
        }
        if (renderer == null || screenHeight != h
                || screenWidth != w) {
            int area = h * w;
            screenHeight = h;
            screenWidth = w;
            // An existing renderer with too small a pixel array is dropped, and the registry limit
            // is set to four bytes per pixel of the new area.
            if (renderer != null && renderer.pixels.length < area) {
                renderer = null;
                registry.setFrameLimit(area << 2);
            }
            frameBuffer = null;
            frameOffset = 0;
            renderer = new PixelCanvas(screenWidth, screenHeight, sprites, errorSink, renderer);
            if (!twice) {
                // A size change found while painting starts the resize report.
                refreshSnapshot(false);
            }
            if (bufferedDecode) {
                frameLimit = (area << 2) + 10000;
            }
            // True means a new renderer was made, and the caller must queue a full repaint.
            return true;
        }
        return false;
    }

    public final Panel buildMenuScreen(String title, String[] options) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        Panel dialog = new Panel(w, h, this);
        // Two items are created, with ids 1 and 2.
        int nColumns = 2;
        dialog.allocateItems(2);
        dialog.setGradientEnd(1);
        dialog.setGradientStart(1);
        dialog.setFocusedGradientStart(1);
        dialog.setFocusedGradientEnd(1);
        TextBlock titleBlock = new TextBlock(null, 0, 0, w, h / 2);
        titleBlock.primaryFrame = 101;
        dialog.addComponent(titleBlock);
        BitmapFont font = registry.getFont(1);
        if (font != null) {
            short fontH = font.height;
            // The top half is a title block; the options sit just below it in a block four font
            // heights tall.
            TextBlock optionBlock = new TextBlock(title, 1, h / 2, w, fontH << 2);
            optionBlock.setTextColor(2);
            optionBlock.lines = options;
            optionBlock.setHorizontalAlign((short) 2);
            dialog.addComponent(optionBlock);
        }
        int i = 0;
        while (i < nColumns) {
            dialog.setItem(i, (byte) 0, (short) (i + 1), null);
            ++i;
        }
        return dialog;
    }

    public final TextBlock buildTextBox(String text, int styleId, short color, short align, byte style) {
        // Requires registry.getFont to return a font for styleId, since its height is read without
        // a check.
        short fontH = registry.getFont(styleId).height;
        int y = canvas.getHeight() - fontH;
        // Placed on the bottom row, one font height tall, across the full width.
        TextBlock tb = new TextBlock(text, styleId, y, canvas.getWidth(), fontH);
        tb.setTextColor(2);
        // style sets the alignment, while the color and align arguments are stored as hotKey and
        // actionCode.
        tb.setHorizontalAlign(style);
        tb.hotKey = color;
        tb.actionCode = align;
        return tb;
    }

    private void switchTo(Panel panel, int id) {
        // Does nothing if the id is already on top; otherwise it needs a non-empty stack, because
        // the top layer is read without a check.
        if (topId() == id) {
            return;
        }
        Panel top = topLayer();
        int savedHeight = top.getVisibleBottom();
        pushIfNew(panel, id);
        if (panel.isSeeThrough()) {
            if (top.getVisibleBottom() != savedHeight) {
                top.refresh();
            }
        }
    }

    public final void scrollFull() {
        // Mode 0 draws no slide or fade; the loop runs once unless a slide is still pending.
        runTransition(0, screenWidth);
    }

    private void runTransition(int mode, int scrollPixels) {
        // The renderer's buffers are swapped once on entry and again on each frame where no slide
        // or fade remains.
        renderer.swapBuffers();
        System.currentTimeMillis();
        do {
            if (slideRemaining == 0) {
                renderer.swapBuffers();
            } else {
                PixelCanvas p;
                switch (mode) {
                    default:
                        break;
                    case 1: {
                        p = renderer;
                        int slide = slideRemaining;
                        if (p.backBuffer == null) {
                            break;
                        }
                        // Mode 1 shifts each row left by one step and fills the right strip from
                        // backBuffer; e.g. width 240, step 30, slide 210 copies backBuffer columns
                        // 0..29 into columns 210..239.
                        int srcY = p.width - slide - scrollPixels;
                        int dstY = p.width - scrollPixels;
                        int srcOff = scrollPixels;
                        int dstOff = 0;
                        int y = 0;
                        while (y < p.height) {
                            System.arraycopy(p.pixels, srcOff, p.pixels, dstOff, p.width - scrollPixels);
                            srcOff += p.width;
                            dstOff += p.width;
                            System.arraycopy(p.backBuffer, srcY, p.pixels, dstY, scrollPixels);
                            srcY += p.width;
                            dstY += p.width;
                            ++y;
                        }
                        break;
                    }
                    case 2: {
                        p = renderer;
                        int slide = slideRemaining;
                        if (p.backBuffer == null) {
                            break;
                        }
                        // Mode 2 shifts each row right and fills the left strip from backBuffer
                        // starting at column slide, e.g. 210..239 into 0..29.
                        int srcY = slide;
                        int dstY = 0;
                        int srcOff = 0;
                        int dstOff = scrollPixels;
                        int y = 0;
                        while (y < p.height) {
                            System.arraycopy(p.pixels, srcOff, p.pixels, dstOff, p.width - scrollPixels);
                            srcOff += p.width;
                            dstOff += p.width;
                            System.arraycopy(p.backBuffer, srcY, p.pixels, dstY, scrollPixels);
                            srcY += p.width;
                            dstY += p.width;
                            ++y;
                        }
                        break;
                    }

                    case 3: {
                        // Mode 3 fades: at slideRemaining 3, srcWeight is 64 and current pixels
                        // are first scaled by 191/256 with alpha kept.
                        int srcWeight = 256 / (slideRemaining + 1);
                        int dstWeight = 255 - srcWeight;
                        // This local variable hides the canvas field only inside this case;
                        // canvas.flush() after the switch still uses the field.
                        PixelCanvas canvas = renderer;
                        int[] src = canvas.pixels;
                        int idx = canvas.pixelCount;
                        while (--idx >= 0) {
                            src[idx] = ((src[idx] & 0xFF00) * dstWeight >> 8 & 0xFF00) | ((src[idx] & 0xFF00FF) * dstWeight >> 8 & 0xFF00FF) | (src[idx] & 0xFF000000);
                        }
                        if (slideRemaining != 3) {
                            // Blend weights across the fade: 3 gives w3 65, 2 gives 86 and w3 87,
                            // 1 gives 128 and w3 129; the result is always fully opaque.
                            srcWeight = 256 - 85 * (slideRemaining - 1) - srcWeight;
                        }
                        int w3 = srcWeight + 1;
                        int w2 = 256 - w3;
                        int[] dst = canvas.pixels;
                        int[] trans = canvas.backBuffer;
                        if (trans != null) {
                            idx = canvas.pixelCount;
                            while (--idx >= 0) {
                                // Green and the red and blue pair are weighted under separate
                                // masks so each channel is scaled without running into its
                                // neighbour.
                                dst[idx] = (((trans[idx] & 0xFF00) * w3 + (dst[idx] & 0xFF00) * w2) >> 8 & 0xFF00)
                                        | (((trans[idx] & 0xFF00FF) * w3 + (dst[idx] & 0xFF00FF) * w2) >> 8 & 0xFF00FF)
                                        | 0xFF000000;
                            }
                        }
                        break;
                    }
                }
            }
            frameBuffer = renderer.pixels;
            frameOffset = renderer.pixelCount;
            canvas.flush();
            if (scrollPending) {
                // A slide ends only after one more frame at 0; with width 240 and step 30 that is
                // seven slide frames plus a final one, and a fade takes four.
                if (slideRemaining <= 0) {
                    scrollPending = false;
                } else if (mode == 3) {
                    --slideRemaining;
                } else {
                    slideRemaining -= scrollPixels;
                    if (slideRemaining <= 0) {
                        slideRemaining = 0;
                    }
                }
            }
        } while (scrollPending);
    }

    public final int firstVisibleIndex() {
        Panel p = topLayer();
        int i = layerStack.size - 1;
        // Walks down from the top past see-through layers and stops at the first opaque one or at
        // index 0; e.g. opaque, opaque, see-through, see-through gives 1. Requires a non-empty
        // stack.
        while (p.isSeeThrough() && i > 0) {
            p = (Panel) layerStack.get(--i);
        }
        return i;
    }

    public final Panel layerAt(int idx) {
        return (Panel) layerStack.get(idx);
    }

    public final Panel layerCovering(int y) {
        int i = layerStack.size - 1;
        while (i >= 0) {
            Panel p = layerAt(i);
            // Top down, returns the first layer whose span from visible top (inclusive) to visible
            // bottom (exclusive) contains y, and stops after the first opaque layer.
            if (y < p.getVisibleBottom() && y >= p.getVisibleTop()) {
                return p;
            }
            if (!p.isSeeThrough()) {
                break;
            }
            --i;
        }
        return null;
    }

    public final int indexOfLayer(Panel panel) {
        int i = 0;
        while (i < layerStack.size) {
            if (layerAt(i) == panel) {
                return i;
            }
            ++i;
        }
        // The stack size marks the panel as absent, which popTo relies on.
        return layerStack.size;
    }

    public final void flushFrame(int delay) {
        if (renderer != null) {
            // The argument becomes the transition mode of a full-screen rectangle.
            addDirtyRect(0, 0, renderer.width, renderer.height, delay);
        }
    }

    private static boolean isSystemId(int id) {
        // Ids 0, 98, 99, 100 and 102 are system screens, which are left out of snapshots and are
        // not held back by a pending report.
        if (id != 0 && id != 98 && id != 99 && id != 100 && id != 102) {
            return false;
        }
        return true;
    }

    private void detachTop(boolean notifyLeft) {
        int n = layerStack.size;
        if (n > 0) {
            idStack.removeAt(n - 1);
            ((Panel) layerStack.removeAt(n - 1)).fireCloseAction();
            // The layer now on top gets its show action only if the caller asks for it.
            if (notifyLeft && n >= 2) {
                layerAt(n - 2).fireShowAction();
            }
        }
    }

    private void pushIfNew(Panel panel, int id) {
        // A panel already on the stack, by equals, is not pushed twice.
        if (!containsLayer(panel)) {
            ObjectList s = layerStack;
            Object prev = null;
            int n = s.size;
            if (n > 0) {
                prev = layerAt(n - 1);
                ((Panel) prev).fireCoverAction();
            }
            layerStack.add(panel);
            idStack.add(id);
            // The order of events is cover on the old top, then both stacks grow, then show on the
            // new panel.
            panel.fireShowAction();
        }
    }

    private void presentLayer(Panel panel) {
        String[] names = panel.getMenuLabels();
        byte[] flags = panel.getMenuTypes();
        // The canvas menu always matches the panel just presented.
        canvas.setMenu(names, flags);
    }

    // Polls the canvas size until two consecutive readings agree.
    private boolean waitForResize() {
        int w = screenWidth;
        int y = screenHeight;
        int attempt = 0;
        // At most seven readings, 150 ms apart, so about 1.05 seconds; the first reading is
        // compared with the stored size, and an interrupted sleep still counts as an attempt.
        while (attempt < 7) {
            try {
                Thread.sleep(150L);
            } catch (InterruptedException e) {
                ++attempt;
                continue;
            }
            int newHeight = canvas.getHeight();
            int newWidth = canvas.getWidth();
            if (y == newHeight && w == newWidth) {
                return true;
            }
            y = newHeight;
            w = newWidth;
            ++attempt;
        }
        return false;
    }
}
