package unnamed;

public final class Panel extends MContainer {
    // Argument byte length per action type; -1 means the length is read from the stream.
    private final static byte[] ARG_LENGTHS = new byte[]{0, 0, 8, 5, 0, -1, -1, 4, 0, 0, 0, 0, 0, 0, 0, -1, 4, 4, 4, 2, 0, 0, -1, 0, 0, 0, -1, 0, -1, -1, 0, 13, 0, 1, -1, 10, 2, 5, 1, -1};

    static {
        String[] actionNames = {"NONE", "EXIT", "SUBMIT", "CHANGE_SCREEN", "CLOSE_DIALOG", "UNUSED", "OPEN_URL", "SELECT", "PAGE_DOWN", "PAGE_UP", "FOCUS_NEXT", "FOCUS_PREV", "CLICK", "CLEAR", "RECONNECT", "PERFORM_ACTION", "SUBMIT_PRESSED_KEY_CODE", "REMOTE_ACTION", "SUBMIT_PARENT", "PARENT_ACTION", "SCROLL_DOWN", "SCROLL_UP", "UPDATE_TEXT", "REPEAT_DOWN", "REPEAT_UP", "CANCEL_LOADING", "PERFORM_COMPONENT_COMMAND", "HAS_POINTER_EVENTS_CMD_CODE", "PERFORM_COMMAND_ON_PARENT", "PERFORM_CHILD_COMMAND", "GATEWAY_REDIRECTION", "SHOW_VIEW_FINDER", "TOP_VIEW_FINDER", "CLOSE_VIEW_FINDER", "CAPTURE_IMAGE", "UPLOAD_RESOURCE", "CANCEL_UPLOAD", "FLUSH_RESOURCE", "SET_GATEWAY_ADDRESSES", "GET_CONTACTS"};
    }

    private boolean locked;
    private boolean hidden;

    private short leftAction;
    private short rightAction;
    private short defaultAction;

    private short[] itemCodes;
    private short[] itemActions;

    private short[] keyCodes;
    private short[] keyActions;

    private byte[] triggerTypes;
    private short[] triggerActions;
    private byte[] dialogHeight = null;
    private short[] windowHeight = null;
    private byte[][] packedArgs = null;
    private short displayMode = 660;
    private boolean scrollable;
    private short marginLeft;
    private short[] marginRight = null;
    private byte[] marginTop = null;
    private String[] contentHeight = null;
    private boolean focusable;

    private DisplayController screenHeight;

    public boolean dirty = false;

    public Panel(DisplayController display) {
        screenHeight = display;
    }

    public Panel(int width, int height, DisplayController display) {
        super(width, height);
        this.screenHeight = display;
    }

    public final void splitIntoSlices(int slices) {
        dialogHeight = new byte[slices];
        windowHeight = new short[slices];
        packedArgs = new byte[slices][];
    }

    public final void getRemainingHeight(int length) {
        marginRight = new short[length];
        contentHeight = new String[length];
        marginTop = new byte[length];
    }

    public final void readState(Connection stream) {
        super.readState(stream);
        this.readHeader(stream);
        Widget child;
        if (this.marginLeft != 0 && (child = this.findChild(this.marginLeft)) != null) {
            this.propagateFocus(child);
        }
        if (this.getFocused() != null) {
            this.setVisibleFlag(true);
        }
    }

    public final void readChildren(Connection stream) {
        this.getIndexLow();
        byte type = stream.readByte();
        this.readStateWithFlag(stream, type);
        if (type == 3) {
            this.readHeader(stream);
        }
        this.getIndexHigh();
        this.setVisibleFlag(true);
    }

    public final int getMinWidth() {
        return this.y;
    }

    private int itemCount() {
        if (this.windowHeight == null) {
            return 0;
        }
        return this.windowHeight.length;
    }

    public final short focusNext() {
        return this.displayMode;
    }

    public final byte[] getExtent() {
        return this.marginTop;
    }

    public final String[] isAtTop() {
        return this.contentHeight;
    }

    public final DisplayController getStyle() {
        return this.screenHeight;
    }

    public final boolean acceptsEvent(int keyCode) {
        boolean handled = false;

        try {
            if (!(handled = this.fireKey(0))) {
                handled = super.acceptsEvent(keyCode);
            }

            if (!handled) {
                handled = this.fireKey(keyCode);
            }
        } catch (Exception e) {
            this.screenHeight.errorSink.logException((short) 52, null, e);
        }

        return handled;
    }

    public final boolean acceptsKey(int keyCode) {
        boolean handled;
        if (!(handled = super.acceptsKey(keyCode)) && this.itemCodes != null) {
            int index = this.itemCodes.length;

            while (--index >= 0) {
                if (this.itemCodes[index] == keyCode) {
                    handled = this.setTextureA(this.itemActions[index]);
                }
            }
        }

        return handled;
    }

    public final void scrollBy(int amount, int repeat) {
        this.handleScroll(amount, 0, 0, repeat);
    }

    public final void handleScroll(int amount, int deltaX, int deltaY, int repeat) {
        int distance;
        // A horizontal swipe wider than a quarter of the panel fires the matching trigger action.
        if ((distance = Math.abs(deltaX)) > Math.abs(deltaY) && distance > (this.size >> 16) / 4) {
            int direction = deltaX > 0 ? 1 : 2;
            short action = 0;

            if (this.triggerTypes != null) {
                int index = this.triggerTypes.length;
                while (--index >= 0) {
                    if (this.triggerTypes[index] == direction) {
                        action = this.triggerActions[index];
                        break;
                    }
                }
            }

            if (action != 0) {
                this.setTextureA(action);
                return;
            }
        }

        if (amount != 0) {
            MContainer container = this.isLocked();
            int count = repeat;
            while (--count >= 0) {
                if (amount > 0) {
                    container.scrollUpBy(amount, false);
                    continue;
                }
                container.scrollDownBy(-amount, false);
            }
        }
    }

    public final void focusAt(int pointX, int pointY) {
        Widget target;
        if ((target = this.hitTest(pointX, pointY)) != this) {
            target.parent.requestFocus(target);
        }
    }

    public final void activateAt(int pointX, int pointY, boolean pressed) {
        boolean handled = this.hitTest(pointX, pointY).updateFocus(pressed);
        if (!pressed && !handled) {
            short action;
            if ((action = this.getFrameAt(pointX, pointY)) != 0) {
                handled = this.setTextureA(action);
            }

            if (!handled) {
                this.dispatchAction();
            }
        }
    }

    public final boolean isHidden() {
        return this.hidden;
    }

    public final boolean isTopLevel() {
        return this.screenHeight.containsLayer(this);
    }

    public final boolean isScrollable() {
        return this.scrollable;
    }

    public final boolean isFocusable2() {
        return this.focusable;
    }

    public final boolean acceptsDrop(int keyCode) {
        if (super.acceptsDrop(keyCode)) {
            return true;
        }
        if (this.itemCodes != null) {
            int index = this.itemCodes.length;
            while (--index >= 0) {
                if (keyCode == this.itemCodes[index]) {
                    return true;
                }
            }
        }

        return false;
    }

    public final void fireLeftAction() {
        if (this.leftAction != 0) {
            this.setTextureA(this.leftAction);
        }
    }

    public final void fireRightAction() {
        if (this.rightAction != 0) {
            this.setTextureA(this.rightAction);
        }
    }

    public final void fireDefaultAction() {
        if (this.defaultAction != 0) {
            this.fireLeftAction();
            this.setTextureA(this.defaultAction);
        }
    }

    public final void refresh() {
        this.clampScroll();
        this.getActiveFrame().clampToParent();
    }

    public final boolean setTextureA(short actionId) {
        if (this.itemCount() == 0) {
            this.screenHeight.errorSink.logMessage((short) 3, (short) 76, Integer.toString(actionId));
            return false;
        }

        int index = this.itemCount();
        int found;
        while (true) {
            if (--index < 0) {
                found = -1;
                break;
            }
            if (actionId == this.windowHeight[index]) {
                found = index;
                break;
            }
        }

        if (found == -1) {
            this.screenHeight.errorSink.logMessage((short) 3, (short) 76, new StringBuffer().append("second case - ").append(actionId).toString());
            return false;
        }
        return this.handleKey(this.dialogHeight[found], this.packedArgs[found]);
    }

    public final boolean handleKey(byte opcode, byte[] args) {
        boolean handled;
        switch (opcode) {
            case 2: {
                // SUBMIT
                Connection reader;
                int submitId = (reader = new ByteStream(args)).readInt();
                int commandId = reader.readInt();
                ObjectList values = new ObjectList();
                IntList valueTypes = new IntList();
                this.paint(values, valueTypes);
                Widget focused;
                short focusedId = (focused = this.getActiveFrame()) == null ? (short) 0 : focused.id;
                DisplayController display = this.screenHeight;
                int index = display.layerStack.size - 1;
                int layerId;
                while (true) {
                    if (index < 0) {
                        layerId = -1;
                        break;
                    }
                    if (display.layerAt(index) == this) {
                        layerId = display.idStack.get(index);
                        break;
                    }
                    index--;
                }

                boolean goHome;
                if (this.hidden && this.locked) {
                    this.screenHeight.popTo(this);
                    goHome = false;
                } else {
                    goHome = true;
                }

                this.screenHeight.storage.sendBatch(layerId, commandId, submitId, focusedId, values, valueTypes);
                if (goHome) {
                    this.screenHeight.returnHome();
                }

                handled = true;
                break;
            }
            case 4:
                // CLOSE_DIALOG
                this.screenHeight.popTo(this);
                handled = true;
                break;
            case 7:
                // SELECT: four bytes form the event code
                this.acceptsEvent((args[0] << 8 | args[1] & 0xff) << 16 | (args[2] << 8 | args[3] & 0xff) & 0xffff);
                handled = true;
                break;
            case 28: {
                // PERFORM_COMMAND_ON_PARENT
                Connection reader;
                byte parentOpcode = (reader = new ByteStream(args)).readByte();
                DisplayController display = this.screenHeight;
                int index;
                Panel parentLayer;
                if ((parentLayer = (index = display.indexOfLayer(this)) > 0 && index < display.layerStack.size ? display.layerAt(index - 1) : null) != null) {
                    parentLayer.handleKey(parentOpcode, reader.readRemaining());
                }

                handled = true;
                break;
            }
            case 29: {
                // PERFORM_CHILD_COMMAND
                Connection reader;
                int childId = (reader = new ByteStream(args)).readInt();
                byte childOpcode = reader.readByte();
                DisplayController display = this.screenHeight;
                byte[] childArgs = reader.readRemaining();
                for (int index = display.indexOfLayer(this) + 1; index < display.layerStack.size; index++) {
                    if (childId == display.idStack.get(index)) {
                        display.layerAt(index).handleKey(childOpcode, childArgs);
                        break;
                    }
                }

                handled = true;
                break;
            }
            case 31: {
                // SHOW_VIEW_FINDER
                Connection reader;
                (reader = new ByteStream(args)).readBoolean();
                reader.readBoolean();
                reader.readShort();
                reader.readShort();
                reader.readShort();
                reader.readShort();
                short actionId = reader.readShort();
                reader.readBoolean();
                ActionHandler.register(this, actionId);
                handled = true;
                break;
            }
            case 32:
                handled = true;
                break;
            case 33:
                new ByteStream(args).readBoolean();
                handled = true;
                break;
            case 34: {
                // CAPTURE_IMAGE
                Connection reader;
                (reader = new ByteStream(args)).readInt();
                reader.readString();
                reader.readInt();
                short firstAction = reader.readShort();
                short secondAction = reader.readShort();
                short thirdAction = reader.readShort();
                ActionHandler.register(this, firstAction);
                ActionHandler.register(this, secondAction);
                ActionHandler.register(this, thirdAction);
                handled = true;
                break;
            }
            default:
                handled = super.handleKey(opcode, args);
        }

        return handled;
    }

    public final void setItem(int index, byte type, short value, byte[] extra) {
        this.dialogHeight[index] = type;
        this.windowHeight[index] = value;
        this.packedArgs[index] = extra;
    }

    public final void setText(String text) {
        this.marginRight[0] = 1;
        this.contentHeight[0] = text;
        this.marginTop[0] = 0;
    }

    public final int getMaxWidth() {
        int bottom = this.y + (short) this.size;
        DisplayController display = this.screenHeight;
        int limit = display.screenHeight;
        int index = display.indexOfLayer(this) + 1;

        // Clip against the top of any later layer that overlaps the current limit.
        while (index > 0 && index < display.layerStack.size && limit > 0) {
            Panel layer;
            if ((layer = display.layerAt(index++)).y + (short) layer.size >= limit && layer.y < limit) {
                limit = Math.max(layer.y, 0);
            }
        }

        return Math.min(bottom, limit);
    }

    public final int getMaxHeight() {
        short top = this.y;
        DisplayController display = this.screenHeight;
        int covered = 0;
        int index = display.indexOfLayer(this) + 1;

        // Extend past any later layer that covers the area from the top.
        while (index > 0 && index < display.layerStack.size && covered < display.screenHeight) {
            Panel layer;
            int layerBottom = (layer = display.layerAt(index++)).y + (short) layer.size;
            if (layer.y <= covered && layerBottom > covered) {
                covered = Math.min(display.screenHeight, layerBottom);
            }
        }

        return Math.max(top, covered);
    }

    protected final int toParentX(int offset) {
        return this.x + offset;
    }

    protected final int toParentY(int offset) {
        return this.y + offset - this.scrollOffset;
    }

    protected final Panel getScene() {
        return this;
    }

    protected final void clampToParent() {
    }

    final Connection getStreamA() {
        return this.screenHeight.errorSink;
    }

    final Connection getStreamB() {
        return this.screenHeight.storage;
    }

    final Connection getStreamC() {
        return this.screenHeight.registry;
    }

    final Connection getStreamD() {
        return this.screenHeight.canvas;
    }

    final void notifyParent() {
        if (this.screenHeight != null) {
            this.screenHeight.addDirtyRegion(this.x, this.y, this.size >> 16, (short) this.size);
        }
    }

    final void repaintRegion(int left, int top, int width, int height) {
        this.screenHeight.addDirtyRegion(this.x + left, this.y + top - this.scrollOffset, width, height);
    }

    public final void paint(PixelCanvas canvas, int[] clip) {
        super.drawSprite(canvas, 0, 0, clip);
    }

    public final void fireIndexed(int index) {
        if (this.marginRight != null && index < this.marginRight.length) {
            this.setTextureA(this.marginRight[index]);
        } else {
            this.screenHeight.errorSink.logMessageWithValue((short) 2, (short) 93, null, index);
        }
    }

    private void readItem(Connection stream, int index) {
        short id = stream.readShort();
        byte type = stream.readByte();
        if (type < 0 || type >= ARG_LENGTHS.length) {
            this.screenHeight.errorSink.logMessageWithValue((short) 2, (short) 93, null, type);
            return;
        }
        short length;
        if ((length = ARG_LENGTHS[type]) == -1) {
            length = stream.readUnsignedByte();
        }
        byte[] data = null;
        if (length > 0) {
            data = new byte[length];
            stream.readFully(data);
        }
        if (index < 0 || index >= this.itemCount() || this.dialogHeight == null || index >= this.dialogHeight.length
                || this.packedArgs == null || index >= this.packedArgs.length) {
            this.screenHeight.errorSink.logMessageWithValue((short) 2, (short) 93, null, index);
            return;
        }
        this.windowHeight[index] = id;
        this.dialogHeight[index] = type;
        this.packedArgs[index] = data;
    }

    private void readHeader(Connection stream) {
        byte flags = stream.readByte();
        this.marginLeft = stream.readShort();
        this.hidden = (flags & 1) == 1;
        this.focusable = (flags & 4) == 4;
        this.locked = (flags & 2) == 2;
        this.scrollable = (flags & 8) == 8;

        short keyCount;
        if ((keyCount = stream.readUnsignedByte()) > 0) {
            this.keyCodes = new short[keyCount];
            this.keyActions = new short[keyCount];
            for (int i = 0; i < keyCount; i++) {
                this.keyCodes[i] = stream.readShort();
                this.keyActions[i] = stream.readShort();
            }
        }

        short codeCount;
        if ((codeCount = stream.readUnsignedByte()) > 0) {
            this.itemCodes = new short[codeCount];
            this.itemActions = new short[codeCount];
            for (int i = 0; i < codeCount; i++) {
                this.itemCodes[i] = stream.readShort();
                this.itemActions[i] = stream.readShort();
            }
        }

        // Flag 0x10: keep existing items and only overwrite the listed ones.
        boolean merge = (flags & 0x10) == 16;
        int count;
        if ((count = stream.readUnsignedShort()) > 0) {
            if (merge) {
                short updateCount;
                if ((updateCount = stream.readShort()) > 0) {
                    short[] oldIds = this.windowHeight;
                    byte[] oldTypes = this.dialogHeight;
                    byte[][] oldArgs = this.packedArgs;
                    this.splitIntoSlices(count);
                    if (oldIds != null && oldTypes != null && oldArgs != null) {
                        int kept = Math.min(count, Math.min(oldIds.length, Math.min(oldTypes.length, oldArgs.length)));
                        System.arraycopy(oldIds, 0, this.windowHeight, 0, kept);
                        System.arraycopy(oldTypes, 0, this.dialogHeight, 0, kept);
                        System.arraycopy(oldArgs, 0, this.packedArgs, 0, kept);
                    }
                    for (int i = 0; i < updateCount; i++) {
                        this.readItem(stream, stream.readShort());
                    }
                }
            } else {
                this.splitIntoSlices(count);
                for (int i = 0; i < count; i++) {
                    this.readItem(stream, i);
                }
            }
        }

        short textCount;
        if ((textCount = stream.readUnsignedByte()) > 0) {
            this.getRemainingHeight(textCount);
            for (int i = 0; i < textCount; i++) {
                this.marginRight[i] = stream.readShort();
                this.marginTop[i] = stream.readByte();
                this.contentHeight[i] = stream.readString();
            }
        }

        short triggerCount;
        if ((triggerCount = stream.readUnsignedByte()) > 0) {
            this.triggerTypes = new byte[triggerCount];
            this.triggerActions = new short[triggerCount];
            for (int i = 0; i < triggerCount; i++) {
                this.triggerTypes[i] = stream.readByte();
                this.triggerActions[i] = stream.readShort();
            }
        }

        this.displayMode = stream.readShort();
        this.rightAction = stream.readShort();
        this.leftAction = stream.readShort();
        this.defaultAction = stream.readShort();
    }

    private boolean fireKey(int keyCode) {
        if (this.keyCodes != null) {
            int index = this.keyCodes.length;
            while (--index >= 0) {
                if (this.keyCodes[index] == keyCode) {
                    return this.setTextureA(this.keyActions[index]);
                }
            }
        }
        return false;
    }
}
