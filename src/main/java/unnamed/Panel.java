/*
 * Acts as a top-level screen layer whose layout, key bindings and action table are read from a
 * Connection stream, and which turns key, pointer and swipe input into numbered actions. readState
 * or readChildren fill the header through readHeader. fireAction then maps an action id to an
 * opcode and its packed argument bytes and runs them through handleKey, which either handles the
 * opcode here or passes it to the superclass. The shared DisplayController holds the layer stack
 * and the parallel id stack that submit, parent and child commands and the visible-range queries
 * search. Bindings and the action table must be read before input arrives, since fireAction logs
 * and reports failure while no items exist.
 */
package unnamed;

public final class Panel extends MContainer {
    // Argument byte length per action type; -1 means the length is read from the stream.
    private final static byte[] ARG_LENGTHS = new byte[]{0, 0, 8, 5, 0, -1, -1, 4, 0, 0, 0, 0, 0, 0, 0, -1, 4, 4, 4, 2, 0, 0, -1, 0, 0, 0, -1, 0, -1, -1, 0, 13, 0, 1, -1, 10, 2, 5, 1, -1};

    static {
        String[] actionNames = {"NONE", "EXIT", "SUBMIT", "CHANGE_SCREEN", "CLOSE_DIALOG", "UNUSED", "OPEN_URL", "SELECT", "PAGE_DOWN", "PAGE_UP", "FOCUS_NEXT", "FOCUS_PREV", "CLICK", "CLEAR", "RECONNECT", "PERFORM_ACTION", "SUBMIT_PRESSED_KEY_CODE", "REMOTE_ACTION", "SUBMIT_PARENT", "PARENT_ACTION", "SCROLL_DOWN", "SCROLL_UP", "UPDATE_TEXT", "REPEAT_DOWN", "REPEAT_UP", "CANCEL_LOADING", "PERFORM_COMPONENT_COMMAND", "HAS_POINTER_EVENTS_CMD_CODE", "PERFORM_COMMAND_ON_PARENT", "PERFORM_CHILD_COMMAND", "GATEWAY_REDIRECTION", "SHOW_VIEW_FINDER", "TOP_VIEW_FINDER", "CLOSE_VIEW_FINDER", "CAPTURE_IMAGE", "UPLOAD_RESOURCE", "CANCEL_UPLOAD", "FLUSH_RESOURCE", "SET_GATEWAY_ADDRESSES", "GET_CONTACTS"};
    }

    /**
     * Set by header flag bit 2; together with stacked, it makes a submit pop the display back to
     * this layer instead of returning home.
     */
    private boolean closeOnSubmit;
    /**
     * Set by header flag bit 1.
     */
    private boolean stacked;

    /**
     * Action ids run by fireCoverAction, fireShowAction and fireCloseAction; zero means none is
     * set.
     */
    private short coverAction;
    private short showAction;
    private short closeAction;

    /**
     * Parallel arrays: a repeated key whose code appears in itemCodes fires the action at the same
     * index in itemActions.
     */
    private short[] itemCodes;
    private short[] itemActions;

    /**
     * Parallel arrays searched by fireKey on each key press; a binding for code 0 is tried on
     * every press before the widget tree sees it.
     */
    private short[] keyCodes;
    private short[] keyActions;

    /**
     * Parallel arrays of swipe triggers; type 1 matches a swipe with positive deltaX, type 2 a
     * negative one.
     */
    private byte[] triggerTypes;
    private short[] triggerActions;
    /**
     * The action table is three parallel arrays of equal length: the id that fireAction looks up,
     * the opcode passed to handleKey, and that opcode's argument bytes or null.
     */
    private byte[] itemTypes = null;
    private short[] itemIds = null;
    private byte[][] packedArgs = null;
    /**
     * Default value used until readHeader overwrites it from the stream.
     */
    private short keepAliveSeconds = 660;
    private boolean undimmed;
    private short initialFocusId;
    /**
     * Menu entries as parallel arrays, indexed by fireIndexed and written by setText.
     */
    private short[] menuActions = null;
    private byte[] menuTypes = null;
    private String[] menuLabels = null;
    private boolean seeThrough;

    private DisplayController display;

    public boolean keepOnTop = false;

    public Panel(DisplayController display) {
        this.display = display;
    }

    public Panel(int width, int height, DisplayController display) {
        super(width, height);
        this.display = display;
    }

    /**
     * Replaces all three action arrays with empty ones of the given length, dropping earlier
     * entries; readHeader copies old entries back itself when merging.
     */
    public final void allocateItems(int slices) {
        itemTypes = new byte[slices];
        itemIds = new short[slices];
        packedArgs = new byte[slices][];
    }

    /**
     * Replaces the menu arrays; setText and fireIndexed depend on this having run.
     */
    public final void allocateMenu(int length) {
        menuActions = new short[length];
        menuLabels = new String[length];
        menuTypes = new byte[length];
    }

    /**
     * Order matters: the superclass state builds the children first, so the initial focus id from
     * the header can be found among them. If the id is zero or not found, focus stays where the
     * superclass left it.
     */
    public final void readState(Connection stream) {
        super.readState(stream);
        this.readHeader(stream);
        Widget child;
        if (this.initialFocusId != 0 && (child = this.findChild(this.initialFocusId)) != null) {
            this.propagateFocus(child);
        }
        if (this.getFocused() != null) {
            this.setFocused(true);
        }
    }

    /**
     * Reads an update for this panel; only a type byte of 3 carries a new header, other types
     * update the children alone. The read is bracketed by toRelativeY and toAbsoluteY, and focus
     * is reasserted afterwards.
     */
    public final void readChildren(Connection stream) {
        this.toRelativeY();
        byte type = stream.readByte();
        this.readStateWithFlag(stream, type);
        if (type == 3) {
            this.readHeader(stream);
        }
        this.toAbsoluteY();
        this.setFocused(true);
    }

    public final int getScreenY() {
        return this.y;
    }

    /**
     * Returns zero before allocateItems has run, so callers can test for an empty action table
     * without a null check.
     */
    private int itemCount() {
        if (this.itemIds == null) {
            return 0;
        }
        return this.itemIds.length;
    }

    public final short getKeepAliveSeconds() {
        return this.keepAliveSeconds;
    }

    public final byte[] getMenuTypes() {
        return this.menuTypes;
    }

    public final String[] getMenuLabels() {
        return this.menuLabels;
    }

    public final DisplayController getController() {
        return this.display;
    }

    /**
     * Tries a binding for code 0 first, then the widget tree, then a binding for the actual code,
     * stopping at the first that handles the key. Any exception is logged with code 52 and the key
     * counts as unhandled, because handled is only assigned when a call returns.
     */
    public final boolean keyPressed(int keyCode) {
        boolean handled = false;

        try {
            if (!(handled = this.fireKey(0))) {
                handled = super.keyPressed(keyCode);
            }

            if (!handled) {
                handled = this.fireKey(keyCode);
            }
        } catch (Exception e) {
            this.display.errorSink.logException((short) 52, null, e);
        }

        return handled;
    }

    /**
     * Unlike fireKey, the loop does not stop at a match: every entry with this code fires, scanned
     * from last to first, and the result is that of the match nearest the start. Example: codes
     * {5, 5} fire both actions, index 1 first.
     */
    public final boolean keyRepeated(int keyCode) {
        boolean handled;
        if (!(handled = super.keyRepeated(keyCode)) && this.itemCodes != null) {
            int index = this.itemCodes.length;

            while (--index >= 0) {
                if (this.itemCodes[index] == keyCode) {
                    handled = this.fireAction(this.itemActions[index]);
                }
            }
        }

        return handled;
    }

    public final void scrollBy(int amount, int repeat) {
        this.handleScroll(amount, 0, 0, repeat);
    }

    /**
     * Example: a panel 240 wide has a swipe threshold of 60, so deltaX 80 with deltaY 10 picks
     * direction 1 and fires the last listed trigger of type 1. When a trigger fires, the scroll
     * below is skipped; when none matches, the swipe falls through to scrolling.
     */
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
                this.fireAction(action);
                return;
            }
        }

        // Scrolls the focused container repeat times by amount per step; positive amounts scroll
        // up, negative ones scroll down by their magnitude, and a repeat of zero or less does
        // nothing.
        if (amount != 0) {
            MContainer container = this.getFocusedContainer();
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

    /**
     * Hits on the panel itself are ignored; otherwise the hit widget's parent is asked to focus
     * it.
     */
    public final void focusAt(int pointX, int pointY) {
        Widget target;
        if ((target = this.hitTest(pointX, pointY)) != this) {
            target.parent.requestFocus(target);
        }
    }

    /**
     * The hit widget gets the press state first. Only on release, and only when that widget did
     * not handle it, does the panel try the action bound to the point and then fall back to
     * dispatchAction.
     */
    public final void activateAt(int pointX, int pointY, boolean pressed) {
        boolean handled = this.hitTest(pointX, pointY).updateFocus(pressed);
        if (!pressed && !handled) {
            short action;
            if ((action = this.getActionAt(pointX, pointY)) != 0) {
                handled = this.fireAction(action);
            }

            if (!handled) {
                this.dispatchAction();
            }
        }
    }

    public final boolean isStacked() {
        return this.stacked;
    }

    public final boolean isTopLevel() {
        return this.display.containsLayer(this);
    }

    public final boolean isUndimmed() {
        return this.undimmed;
    }

    public final boolean isSeeThrough() {
        return this.seeThrough;
    }

    /**
     * Reports the keys that should repeat: those the superclass repeats and any listed in
     * itemCodes, which keyRepeated fires on.
     */
    public final boolean repeatsKey(int keyCode) {
        if (super.repeatsKey(keyCode)) {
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

    public final void fireCoverAction() {
        if (this.coverAction != 0) {
            this.fireAction(this.coverAction);
        }
    }

    public final void fireShowAction() {
        if (this.showAction != 0) {
            this.fireAction(this.showAction);
        }
    }

    /**
     * The cover action runs before the close action, but only when a close action is set.
     */
    public final void fireCloseAction() {
        if (this.closeAction != 0) {
            this.fireCoverAction();
            this.fireAction(this.closeAction);
        }
    }

    /**
     * Clamps the panel's own scroll before the focused child is clamped against it.
     */
    public final void refresh() {
        this.clampScroll();
        this.getFocusedChild().clampToParent();
    }

    /**
     * Searches itemIds from the end, so with duplicate ids the last entry wins, then runs that
     * entry's opcode and arguments through handleKey. An empty table and a missing id are logged
     * with different messages, and both return false.
     */
    public final boolean fireAction(short actionId) {
        if (this.itemCount() == 0) {
            this.display.errorSink.logMessage((short) 3, (short) 76, Integer.toString(actionId));
            return false;
        }

        int index = this.itemCount();
        int found;
        while (true) {
            if (--index < 0) {
                found = -1;
                break;
            }
            if (actionId == this.itemIds[index]) {
                found = index;
                break;
            }
        }

        if (found == -1) {
            this.display.errorSink.logMessage((short) 3, (short) 76, new StringBuffer().append("second case - ").append(actionId).toString());
            return false;
        }
        return this.handleKey(this.itemTypes[found], this.packedArgs[found]);
    }

    /**
     * Runs one opcode with its argument bytes; every case handled here returns true, and any other
     * opcode goes to the superclass.
     */
    public final boolean handleKey(byte opcode, byte[] args) {
        boolean handled;
        switch (opcode) {
            case 2: {
                // SUBMIT
                Connection reader;
                // The arguments hold the submit id, then the command id, as two ints. The layer id
                // is the idStack entry at this panel's position in the layer stack, searched from
                // the top, or -1 if the panel is not on it; a panel with no focused child sends
                // focus id 0.
                int submitId = (reader = new ByteStream(args)).readInt();
                int commandId = reader.readInt();
                ObjectList values = new ObjectList();
                IntList valueTypes = new IntList();
                this.collectValues(values, valueTypes);
                Widget focused;
                short focusedId = (focused = this.getFocusedChild()) == null ? (short) 0 : focused.id;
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

                // A stacked panel that closes on submit pops back to itself before sending and
                // does not go home; any other panel sends first and then returns home.
                boolean goHome;
                if (this.stacked && this.closeOnSubmit) {
                    this.display.popTo(this);
                    goHome = false;
                } else {
                    goHome = true;
                }

                this.display.storage.sendBatch(layerId, commandId, submitId, focusedId, values, valueTypes);
                if (goHome) {
                    this.display.returnHome();
                }

                handled = true;
                break;
            }
            case 4:
                // CLOSE_DIALOG
                this.display.popTo(this);
                handled = true;
                break;
            // Bytes 0x00 0x01 0x00 0x02 give (1 << 16) | 2 = 65538, which re-enters keyPressed so
            // bindings and widgets see it as a key.
            case 7:
                // SELECT: four bytes form the event code
                this.keyPressed((args[0] << 8 | args[1] & 0xff) << 16 | (args[2] << 8 | args[3] & 0xff) & 0xffff);
                handled = true;
                break;
            // The first argument byte is an opcode that runs on the layer directly below this one
            // in the stack, with the remaining bytes as its arguments; with no such layer nothing
            // runs, but the command still counts as handled.
            case 28: {
                // PERFORM_COMMAND_ON_PARENT
                Connection reader;
                byte parentOpcode = (reader = new ByteStream(args)).readByte();
                int index;
                Panel parentLayer;
                if ((parentLayer = (index = display.indexOfLayer(this)) > 0 && index < display.layerStack.size ? display.layerAt(index - 1) : null) != null) {
                    parentLayer.handleKey(parentOpcode, reader.readRemaining());
                }

                handled = true;
                break;
            }
            // The arguments hold a layer id, an opcode and that opcode's arguments. Only layers
            // above this one are searched, bottom up, and the first whose idStack entry matches
            // runs the opcode.
            case 29: {
                // PERFORM_CHILD_COMMAND
                Connection reader;
                int childId = (reader = new ByteStream(args)).readInt();
                byte childOpcode = reader.readByte();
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
            // Only the action id is kept from these arguments; the other fields are read to step
            // past them, and the id is registered with ActionHandler for this panel.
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
            // Opcodes 32 and 33 have no effect beyond reading their argument.
            case 32:
                handled = true;
                break;
            case 33:
                new ByteStream(args).readBoolean();
                handled = true;
                break;
            // Registers the three action ids that follow an int, a string and another int.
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

    /**
     * Writes one action-table slot; allocateItems must already have made room for the index.
     */
    public final void setItem(int index, byte type, short value, byte[] extra) {
        this.itemTypes[index] = type;
        this.itemIds[index] = value;
        this.packedArgs[index] = extra;
    }

    /**
     * Turns menu slot 0 into an entry with action 1, type 0 and the given label; allocateMenu must
     * have run with a length of at least one.
     */
    public final void setText(String text) {
        this.menuActions[0] = 1;
        this.menuLabels[0] = text;
        this.menuTypes[0] = 0;
    }

    /**
     * Gives the lowest visible y: the panel's bottom, cut at the top of any later layer that
     * straddles the current limit. Example: on a 320-high screen, a panel at 0 with height 320 and
     * a later layer at y 200 with height 120 give 200. Each later layer is checked once in stack
     * order. The loop stops once the limit reaches 0, and when the index lookup gives -1 the start
     * index is 0 and no layer is checked.
     */
    public final int getVisibleBottom() {
        int bottom = this.y + (short) this.size;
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

    /**
     * Gives the highest visible y. Starting at 0, each later layer that begins at or above the
     * covered edge and ends below it pushes the edge down, capped at the screen height. Example:
     * layers at 0 with height 40, then at 40 with height 20, cover up to 60, so a panel at y 10
     * reports 60.
     */
    public final int getVisibleTop() {
        short top = this.y;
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

    /**
     * Child offsets are shifted by the panel's scroll, so content scrolled by 30 and placed at 50
     * sits 20 below the panel top.
     */
    protected final int toParentY(int offset) {
        return this.y + offset - this.scrollOffset;
    }

    /**
     * The panel is the root of its widget tree, so scene lookups end here.
     */
    protected final Panel getScene() {
        return this;
    }

    /**
     * Empty, so the panel itself is never moved to fit a parent; refresh clamps only its focused
     * child.
     */
    protected final void clampToParent() {
    }

    final Connection getErrorSink() {
        return this.display.errorSink;
    }

    final Connection getStorage() {
        return this.display.storage;
    }

    final Connection getRegistry() {
        return this.display.registry;
    }

    final Connection getCanvas() {
        return this.display.canvas;
    }

    /**
     * size packs the width into the high 16 bits and the height into the low 16, so the whole
     * panel rectangle is marked dirty.
     */
    final void notifyParent() {
        if (this.display != null) {
            this.display.addDirtyRegion(this.x, this.y, this.size >> 16, (short) this.size);
        }
    }

    /**
     * The region is given in panel content coordinates and is converted to screen coordinates,
     * including the scroll offset.
     */
    final void repaintRegion(int left, int top, int width, int height) {
        this.display.addDirtyRegion(this.x + left, this.y + top - this.scrollOffset, width, height);
    }

    public final void paint(PixelCanvas canvas, int[] clip) {
        super.drawSprite(canvas, 0, 0, clip);
    }

    /**
     * Fires the menu entry's action; when there is no menu, or the index is at or past its end,
     * the index is logged instead.
     */
    public final void fireIndexed(int index) {
        if (this.menuActions != null && index < this.menuActions.length) {
            this.fireAction(this.menuActions[index]);
        } else {
            this.display.errorSink.logMessageWithValue((short) 2, (short) 93, null, index);
        }
    }

    /**
     * Reads an id, an opcode and the opcode's argument bytes, whose count comes from ARG_LENGTHS
     * or, for -1, from one more unsigned byte; a length of 0 leaves the arguments null.
     */
    private void readItem(Connection stream, int index) {
        short id = stream.readShort();
        byte type = stream.readByte();
        if (type < 0 || type >= ARG_LENGTHS.length) {
            this.display.errorSink.logMessageWithValue((short) 2, (short) 93, null, type);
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
        // The arguments are read before the index is checked, so a rejected slot still leaves the
        // stream at the next item.
        if (index < 0 || index >= this.itemCount() || this.itemTypes == null || index >= this.itemTypes.length
                || this.packedArgs == null || index >= this.packedArgs.length) {
            this.display.errorSink.logMessageWithValue((short) 2, (short) 93, null, index);
            return;
        }
        this.itemIds[index] = id;
        this.itemTypes[index] = type;
        this.packedArgs[index] = data;
    }

    /**
     * The field order is fixed by the stream: flags, initial focus id, key bindings, repeat-key
     * bindings, action table, menu, swipe triggers, then four shorts. A list whose count is zero
     * leaves the arrays already held in place.
     */
    private void readHeader(Connection stream) {
        byte flags = stream.readByte();
        this.initialFocusId = stream.readShort();
        this.stacked = (flags & 1) == 1;
        this.seeThrough = (flags & 4) == 4;
        this.closeOnSubmit = (flags & 2) == 2;
        this.undimmed = (flags & 8) == 8;

        short keyCount;
        // Each key binding is a code short followed by an action short, and repeat-key bindings
        // use the same layout.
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
        // Merging reads an update count, resizes the table to count while keeping the leading old
        // entries, then reads each update as a slot index followed by an item. Example: 3 old
        // items and a count of 5 keep slots 0 to 2 and leave 3 and 4 empty until an update fills
        // them. An update count of zero or less leaves the old table untouched.
        if ((count = stream.readUnsignedShort()) > 0) {
            if (merge) {
                short updateCount;
                if ((updateCount = stream.readShort()) > 0) {
                    short[] oldIds = this.itemIds;
                    byte[] oldTypes = this.itemTypes;
                    byte[][] oldArgs = this.packedArgs;
                    this.allocateItems(count);
                    if (oldIds != null && oldTypes != null && oldArgs != null) {
                        int kept = Math.min(count, Math.min(oldIds.length, Math.min(oldTypes.length, oldArgs.length)));
                        System.arraycopy(oldIds, 0, this.itemIds, 0, kept);
                        System.arraycopy(oldTypes, 0, this.itemTypes, 0, kept);
                        System.arraycopy(oldArgs, 0, this.packedArgs, 0, kept);
                    }
                    for (int i = 0; i < updateCount; i++) {
                        this.readItem(stream, stream.readShort());
                    }
                }
            } else {
                // Without merging, the table is rebuilt and items are read into slots in order.
                this.allocateItems(count);
                for (int i = 0; i < count; i++) {
                    this.readItem(stream, i);
                }
            }
        }

        short textCount;
        // Each menu entry is an action short, a type byte and a label string.
        if ((textCount = stream.readUnsignedByte()) > 0) {
            this.allocateMenu(textCount);
            for (int i = 0; i < textCount; i++) {
                this.menuActions[i] = stream.readShort();
                this.menuTypes[i] = stream.readByte();
                this.menuLabels[i] = stream.readString();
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

        // These four shorts end every header, after any optional lists.
        this.keepAliveSeconds = stream.readShort();
        this.showAction = stream.readShort();
        this.coverAction = stream.readShort();
        this.closeAction = stream.readShort();
    }

    /**
     * Returns the result of the last matching binding in the array, or false when none matches or
     * no bindings were read.
     */
    private boolean fireKey(int keyCode) {
        if (this.keyCodes != null) {
            int index = this.keyCodes.length;
            while (--index >= 0) {
                if (this.keyCodes[index] == keyCode) {
                    return this.fireAction(this.keyActions[index]);
                }
            }
        }
        return false;
    }
}
