/*
 * Holds an ordered list of child widgets stacked vertically, scrolls them by a vertical offset,
 * and routes input, focus, state reads and drawing to them. Children come from addComponent or
 * from a Connection stream via readState, and addComponent records how far they reach below the
 * container and which are the first and last focusable. Commands reach handleKey and go first to
 * the focused child, then to Widget, then to a switch here whose navigation cases move focus among
 * children and may defer to the parent. The shiftDown and shiftUp helpers scroll by moving pixels
 * already on screen and redrawing only the newly exposed rows.
 */
package unnamed;

/**
 * A container widget that holds and manages child components.
 * Handles focus navigation, scrolling, state propagation, and rendering
 * of its child widgets.
 */
public class MContainer extends Widget {
    /**
     * Single-byte payloads. handleKey's cases 20 and 21 read the byte back with readBoolean and
     * pass it to shiftDown or shiftUp as the flag that selects striped scrolling.
     */
    private static final byte[] ZERO_FLAG = new byte[1];
    private static final byte[] ONE_FLAG = new byte[1];
    /**
     * Upper bound on how far one shiftDown moves the view. It is read from the header and defaults
     * to 1.
     */
    private int scrollStep = 1;

    /**
     * Number of stripes splitIntoSlices cuts a scroll into. Values below 2 turn striping off.
     */
    private short splitCount = 1;

    /**
     * Pixels the content is scrolled up by. It is subtracted from child y values when drawing, hit
     * testing and converting to parent coordinates.
     */
    int scrollOffset = 0;

    /**
     * Bits copied from the header byte. Bit 8 makes an unforced activation land on the first
     * focusable child, and bit 16 widens getExtent.
     */
    private int flags2 = 0;

    /**
     * Children in insertion order. This order drives focus traversal, the stacking in toAbsoluteY,
     * and the indexes used by the stream readers.
     */
    private final ObjectList children = new ObjectList();

    /**
     * Child that receives keys first. Navigation moves it between firstFocusable and
     * lastFocusable, which bound wrap-around.
     */
    private Widget focused = null;
    private Widget firstFocusable = null;
    private Widget lastFocusable = null;

    /**
     * How far the lowest child's bottom lies below this container's own height, which is the base
     * scroll range; it stays 0 while content fits. Example: height 100 and a child at y 80 with
     * height 50 gives 30.
     */
    private int contentExtent = 0;

    static {
        ZERO_FLAG[0] = 0;
        ONE_FLAG[0] = 1;
    }

    public MContainer() {
    }

    public MContainer(int posX, int posY) {
        super(0, posX, posY);
    }

    /**
     * Registers a child and updates the scroll range and focus bounds. The first focusable child
     * added also becomes the focused one.
     */
    public final void addComponent(Widget child) {
        // size packs the width in the upper and the height in the lower 16 bits
        short childBottom = (short)(child.y + (short)child.size);
        short myHeight = (short)size;
        // Example: a child at y 90 with height 40 in a 100-high container gives 30. Results that
        // are zero or negative leave contentExtent as it is.
        short extent = (short)(childBottom - myHeight);
        if (extent > contentExtent) {
            contentExtent = extent;
        }

        if (child.canFocus()) {
            if (firstFocusable == null) {
                firstFocusable = child;
                focused = child;
            }
            // Reassigned on every focusable add, so it ends on the last focusable child in list
            // order.
            lastFocusable = child;
        }

        // Setting the parent lets the child reach this container through fireAction, coordinate
        // conversion and repaint calls.
        child.parent = this;
        children.add(child);
    }

    /**
     * Each child appends its own entries in child order, so values and types stay aligned by
     * position.
     */
    public final void collectValues(ObjectList values, IntList types) {
        int childCount = children.size;
        for(int i = 0; i < childCount; i++) {
            Widget child = (Widget)children.get(i);
            child.collectValues(values, types);
        }
    }

    /**
     * Rewrites each child's y, taken as a gap after the previous sibling's bottom, into a y
     * measured from this container's top, recursing into nested containers. Example: heights 20
     * and 30 with y values 0 and 5 become 0 and 25.
     */
    public final void toAbsoluteY() {
        int yOffset = 0;

        int index;
        for(index = 0; index < children.size; ++index) {
            Widget child = (Widget)children.get(index);
            int newY = child.y + yOffset;
            child.y = (short)newY;
            yOffset = newY + (short)child.size;

            if (child instanceof MContainer) {
                ((MContainer)child).toAbsoluteY();
            }
        }

    }

    /**
     * Inverse of toAbsoluteY. The running offset uses each child's y before it is rewritten, so
     * positions 0 and 25 with heights 20 and 30 turn back into gaps 0 and 5.
     */
    public final void toRelativeY() {
        int yOffset = 0;

        int index;
        for(index = 0; index < children.size; ++index) {
            Widget child = (Widget)children.get(index);
            short childY = child.y;
            child.y = (short)(childY - yOffset);
            yOffset = childY + (short)child.size;

            if (child instanceof MContainer) {
                ((MContainer)child).toRelativeY();
            }
        }

    }

    /**
     * The header must come before the children because the stream carries them in that order.
     */
    public void readState(Connection stream) {
        readHeader(stream);
        readChildren(stream);
    }

    /**
     * Reads a child index byte and appends more children to that child if it is a container;
     * otherwise it logs. setFocused(true) runs on every path, including the error paths.
     */
    public final void dispatchToChild(Connection stream) {
        short index = stream.readUnsignedByte();
        if(children.size > index) {
            Object child = children.get(index);
            if(child instanceof MContainer) {
                ((MContainer)child).readChildren(stream);
            } else {
                getErrorSink().logError((short)3, (short)49);
            }
        } else {
            getErrorSink().logMessageWithValue((short)3, (short)50, Integer.toString(index), children.size);
        }

        setFocused(true);
    }

    /**
     * Depth-first search in child order that returns the first match. Id 0 never matches anything,
     * this container included.
     */
    public final Widget findChild(short id) {
        Object result = null;
        if(id == 0) {
            return null;
        } else {
            if(super.id == id) {
                result = this;
            } else {
                for(int i = 0; i < children.size && result == null; ++i) {
                    result = ((Widget)children.get(i)).findChild(id);
                }
            }

            return (Widget)result;
        }
    }

    /**
     * Follows the focused chain down through nested containers. It returns the deepest focused
     * leaf, or the deepest container when that container has no focused child.
     */
    public final Widget getFocusedChild() {
        MContainer container;
        for(container = this; container.focused instanceof MContainer; container = (MContainer)container.focused) {
            ;
        }

        if(container.focused == null) {
            return container;
        } else {
            return container.focused;
        }
    }

    /**
     * For a focused leaf, returns the container that holds it.
     */
    public final MContainer getFocusedContainer() {
        Widget frame = getFocusedChild();
        if(frame instanceof MContainer) {
            return (MContainer)frame;
        } else {
            return frame.parent;
        }
    }

    /**
     * The focused child gets the key first. If it declines, the first direct TextBlock child whose
     * nonzero hotKey equals the event and whose actionCode is nonzero fires that action, and the
     * action's result is returned.
     */
    public boolean keyPressed(int event) {
        boolean result = false;
        if(focused != null) {
            result = focused.keyPressed(event);
        }

        if(!result) {
            for(int i = 0; i < children.size; ++i) {
                Widget child = (Widget)children.get(i);
                if(child instanceof TextBlock) {
                    TextBlock textBlock = (TextBlock)child;
                    Widget widgetBase = textBlock;
                    if(textBlock.hotKey != 0 && textBlock.hotKey == event && widgetBase.actionCode != 0) {
                        result = fireAction(widgetBase.actionCode);
                        return result;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns false when nothing is focused.
     */
    public boolean keyRepeated(int keyCode) {
        if(focused != null) {
            return focused.keyRepeated(keyCode);
        } else {
            return false;
        }
    }

    public boolean repeatsKey(int keyCode) {
        if(focused != null) {
            return focused.repeatsKey(keyCode);
        } else {
            return false;
        }
    }

    /**
     * Dispatch order is the focused child, then Widget, then this switch. The navigation fallbacks
     * below call handleKey again, so the retry command also passes through the focused child and
     * Widget before reaching the switch.
     */
    public boolean handleKey(byte command, byte[] payload) {
        boolean handled = false;
        if(focused != null) {
            handled = focused.handleKey(command, payload);
        }

        if(!handled) {
            handled = super.handleKey(command, payload);
        }

        if(!handled) {
            Connection in;
            switch(command) {
                // Moves to the next focusable. At the root, failure falls back to command 10,
                // which tries a geometric move and then a scroll.
                case 8:
                    handled = focusNext();
                    if(!handled && parent == null) {
                        handled = handleKey((byte)10, ONE_FLAG);
                    }
                    break;
                case 9:
                    handled = focusPrevious();
                    if(!handled && parent == null) {
                        handled = handleKey((byte)11, ONE_FLAG);
                    }
                    break;
                // If no child lies below in the same column, the root falls back to command 20, a
                // striped scroll down by scrollStep.
                case 10:
                    handled = moveFocusDown(true, true);
                    if(!handled && parent == null) {
                        handled = handleKey((byte)20, ONE_FLAG);
                    }
                    break;
                case 11:
                    handled = moveFocusUp(true, true);
                    if(!handled && parent == null) {
                        handled = handleKey((byte)21, ONE_FLAG);
                    }
                    break;
                // The payload is a run of shorts, each passed to fireAction. Every action is fired
                // even after one succeeds, and a trailing odd byte is ignored.
                case 15:
                    in = new ByteStream(payload);

                    handled = false;
                    while (in.remaining() >= 2) {
                        short textureId = in.readShort();
                        boolean wasHandled = this.fireAction(textureId);
                        handled = handled || wasHandled;
                    }
                    break;
                // A null payload counts as ONE_FLAG, so the scroll is striped.
                case 20:
                    in = new ByteStream(payload == null ? ONE_FLAG : payload);
                    handled = shiftDown(scrollStep, in.readBoolean());
                    break;
                case 21:
                    in = new ByteStream(payload == null ? ONE_FLAG : payload);
                    handled = shiftUp(scrollStep, in.readBoolean());
                    break;
                // Payload layout: a mask byte, a widget id, then a string when bit 1 is set and an
                // int when bit 2 is set.
                case 22:
                    in = new ByteStream(payload);

                    handled = false;
                    byte mask = in.readByte();
                    short opcode = in.readShort();
                    if((mask & 1) == 1) {
                        // The string is read even if the target is not a TextBlock, which keeps
                        // the stream aligned for the int that may follow.
                        String ex = in.readString();
                        Widget widget = findChild(opcode);
                        if(widget instanceof TextBlock) {
                            TextBlock sprite = (TextBlock)widget;
                            sprite.setText(ex);
                            widget.notifyParent();
                            handled = handled || true;
                        }
                    }

                    if((mask & 2) == 2) {
                        int i2 = in.readInt();
                        Widget sprite1 = findChild(opcode);
                        if(sprite1 != null) {
                            sprite1.primaryFrame = i2;
                            sprite1.notifyParent();
                            handled = handled || true;
                        }
                    }
                    break;
                // Like case 10 but without wrap-around or scroll anchoring. The root fallback
                // passes ZERO_FLAG, so that scroll is not striped.
                case 23:
                    handled = moveFocusDown(false, false);
                    if(!handled && parent == null) {
                        handled = handleKey((byte)20, ZERO_FLAG);
                    }
                    break;
                case 24:
                    handled = moveFocusUp(false, false);
                    if(!handled && parent == null) {
                        handled = handleKey((byte)21, ZERO_FLAG);
                    }
                    break;
                // Forwards a command byte and the rest of the payload to the widget with the given
                // id.
                case 26:
                    in = new ByteStream(payload);
                    opcode = in.readShort();
                    Widget target = findChild(opcode);
                    if(target == null) {
                        getErrorSink().logMessage((short)3, (short)121, String.valueOf(opcode));
                    } else {
                        handled = target.handleKey(in.readByte(), in.readRemaining());
                    }
                    break;
                // Unhandled commands go to storage; a null payload becomes an empty stream.
                default:
                    ByteStream request = payload == null?new ByteStream(0):new ByteStream(payload);
                    handled = getStorage().handleRequest(command, request);
            }
        }

        return handled;
    }

    /**
     * Children are clamped first, then this container. The difference is positive only when
     * scrollOffset exceeds getExtent, and scrollDownBy does nothing for zero or negative amounts.
     */
    public final void clampScroll() {
        int i;
        for(i = 0; i < children.size; ++i) {
            Object overflow = children.get(i);
            if(overflow instanceof MContainer) {
                ((MContainer)overflow).clampScroll();
            }
        }

        i = scrollOffset - getExtent();
        scrollDownBy(i, true);
    }

    /**
     * Scrolls so the child, and the next sibling lower down when there is one, come into view.
     */
    public final void scrollToNext(Widget child) {
        Widget nextChild = getNextChild(child);
        scrollToChild(child, nextChild, true);
    }

    public final void scrollToPrevious(Widget child) {
        Widget prevChild = getPreviousChild(child);
        scrollAboveChild(child, prevChild, true);
    }

    /**
     * Pushes the state to the focused child unless that child reports isSelected.
     */
    public final void setFocused(boolean state) {
        super.setFocused(state);
        if(focused != null && !focused.isSelected()) {
            focused.setFocused(state);
        }

    }

    /**
     * Horizontal conversion ignores scrolling because the content scrolls only vertically.
     */
    protected int toParentX(int localX) {
        return parent.toParentX(localX + x);
    }

    /**
     * Subtracting scrollOffset maps content y to the scrolled view before the parent adds its own
     * offset.
     */
    protected int toParentY(int localY) {
        return parent.toParentY(localY + y - scrollOffset);
    }

    /**
     * Tries shiftDown here, then on each ancestor in turn with the same delta, until one moves. It
     * returns true at once when delta is zero or less, and false if the chain runs out.
     */
    protected final boolean scrollUpBy(int delta, boolean clamped) {
        MContainer current = this;

        while(delta > 0 && !current.shiftDown(delta, clamped)) {
            current = current.parent;
            if(current == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Counterpart of scrollUpBy that climbs the parent chain using shiftUp.
     */
    protected final boolean scrollDownBy(int delta, boolean clamped) {
        MContainer current = this;

        while(delta > 0 && !current.shiftUp(delta, clamped)) {
            current = current.parent;
            if(current == null) {
                return false;
            }
        }

        return true;
    }

    /**
     * Reads a child count, then for each child a type byte: 1 is TextBlock, 2 is a nested
     * container, 3 is EditField, and any other value throws. Each child reads its own state before
     * addComponent, so the extent uses its real size.
     */
    private void readChildren(Connection in) {
        short count = in.readShort();

        for(int i = 0; i < count; ++i) {
            byte subclass = in.readByte();
            Object component;
            if(subclass == 1) {
                TextBlock child = new TextBlock();
                child.readState(in);
                component = child;
            } else if(subclass == 3) {
                EditField child1 = new EditField();
                child1.readState(in);
                component = child1;
            } else {
                if(subclass != 2) {
                    throw new IllegalArgumentException("MContainer:addComponent:Invalid component type:" + subclass);
                }

                MContainer child2 = new MContainer();
                child2.readState(in);
                component = child2;
            }

            addComponent((Widget)component);
        }

    }

    /**
     * Applies the state to direct children, last to first.
     */
    public final void setState(int state) {
        for(int i = children.size; --i >= 0;) {
            Widget child = (Widget)children.get(i);
            child.setState(state);
        }

    }

    // Makes each ancestor container focus the branch that leads to the given widget.
    static void propagateFocus(Widget widget) {
        Widget current = widget;
        for(MContainer container = widget.parent; container != null; container = container.parent) {
            if(current.canFocus()) {
                container.focused = current;
            }
            current = container;
        }
    }

    /**
     * Flag 3 rereads the header first. The stream then holds a count of pairs, each a child index
     * and a flag, which updates existing children in place; an index past the end throws.
     */
    final void readStateWithFlag(Connection in, byte flag) {
        if (flag == 3) {
            this.readHeader(in);
        }

        int count = in.readUnsignedShort();
        int i = 0;

        while(true) {
            // After all updates, the scroll range and focus bounds are rebuilt from scratch.
            if(i >= count) {
                contentExtent = 0;
                int yOffset = 0;
                firstFocusable = null;

                for(int i1 = 0; i1 < children.size; ++i1) {
                    Widget child = (Widget)children.get(i1);
                    // Here y is treated as a gap after the previous sibling's bottom, so bottoms
                    // accumulate. Example: heights 20 and 30 with gaps 0 and 5 give bottoms 20 and
                    // 55.
                    short bottom = (short)(yOffset + child.y + (short)child.size);
                    short overflow = (short)(bottom - (short)size);
                    if(overflow > contentExtent) {
                        contentExtent = overflow;
                    }

                    yOffset += child.y + (short)child.size;
                    if(child.canFocus()) {
                        if(firstFocusable == null) {
                            firstFocusable = child;
                        }

                        // An existing focus is kept; only an empty one is filled with the first
                        // focusable child.
                        if(focused == null) {
                            focused = child;
                        }

                        lastFocusable = child;
                    }
                }

                // Pulls the offset back if the rebuilt range shrank below it.
                if(scrollOffset > contentExtent) {
                    scrollOffset = contentExtent;
                }

                return;
            }

            int childIndex = in.readUnsignedShort();
            byte flag2 = in.readByte();
            if(childIndex >= children.size) {
                throw new IllegalArgumentException("MContainer:readStateWithFlag:Invalid child index:" + childIndex);
            }
            Widget child = (Widget)children.get(childIndex);
            child.readStateWithFlag(in, flag2);
            ++i;
        }
    }

    /**
     * Converts the point into this container's scrolled coordinates. The first child whose box
     * contains it and which returns a nonzero action wins; otherwise Widget decides, using the
     * original coordinates.
     */
    final short getActionAt(int cursorX, int cursorY) {
        int localX = cursorX - x;
        int localY = cursorY - y + scrollOffset;

        for(int i = 0; i < children.size; ++i) {
            short result;
            Widget child = (Widget)children.get(i);
            if(localX >= child.x && localY >= child.y && localX < child.x + (child.size >> 16) && localY < child.y + (short)child.size && (result = child.getActionAt(localX, localY)) != 0) {
                return result;
            }
        }

        return super.getActionAt(cursorX, cursorY);
    }

    /**
     * Only focusable children are tested, and the first whose box holds the point handles the
     * recursion. When no child matches, this container is the result.
     */
    final Widget hitTest(int cursorX, int cursorY) {
        cursorX -= x;
        cursorY = cursorY - y + scrollOffset;

        for(int i = 0; i < children.size; ++i) {
            Widget child = (Widget)children.get(i);
            if(child.canFocus() && cursorX >= child.x && cursorY >= child.y && cursorX < child.x + (child.size >> 16) && cursorY < child.y + (short)child.size) {
                return child.hitTest(cursorX, cursorY);
            }
        }

        return this;
    }

    /**
     * Ancestors are asked first, so the whole branch is focused before the child switches in.
     */
    final void requestFocus(Widget child) {
        if(!isFocused()) {
            parent.requestFocus(this);
        }

        if(child.canFocus()) {
            switchFocus(child, false);
        }

    }

    /**
     * Clips to its own box, draws frames and content, then draws each child whose box meets the
     * current clip. Children are placed at this origin moved up by scrollOffset.
     */
    public final void drawSprite(PixelCanvas renderer, int clipX, int clipY, int[] clipRegion) {
        try {
            int absX = x + clipX;
            int absY = y + clipY;
            renderer.intersectClip(absX, absY, size >> 16, (short)size);
            drawFrames(renderer, clipX, clipY, clipRegion);
            drawContent(renderer, clipX, clipY);

            for(int child = 0; child < children.size; ++child) {
                Widget widget = (Widget)children.get(child);
                int childX = clipX + x + widget.x;
                int childY = clipY + y - scrollOffset + widget.y;
                int childW = widget.size >> 16;
                short childH = (short)widget.size;
                if(renderer.clipBottom > childY && renderer.clipRight > childX && renderer.clipTop < childY + childH && renderer.clipLeft < childX + childW) {
                    try {
                        // The push and pop keep a child's clipping from leaking into its siblings.
                        // The catch pops too, so one failing child does not break the rest.
                        renderer.pushClip();
                        widget.drawSprite(renderer, clipX + x, clipY + y - scrollOffset, clipRegion);
                        renderer.popClip();
                    } catch (Exception ex) {
                        renderer.popClip();
                        getErrorSink().logException((short)53, null, ex);
                    }
                }
            }

        } catch (Exception ex) {
            getErrorSink().logException((short)54, null, ex);
        }
    }

    /**
     * Actions pass unchanged up the parent chain.
     */
    boolean fireAction(short actionId) {
        return parent.fireAction(actionId);
    }

    // An edit field is done: move the focus on to the next field.
    final void notifyChanged() {
        focusNext();
    }

    /**
     * Only children at least partly inside the visible window are notified. Example: with height
     * 100 and offset 40, a child at y 130 with height 20 qualifies, since 90 < 100 and 150 > 40.
     */
    public final void onFrameChanged(int frame) {
        super.onFrameChanged(frame);

        int child = children.size;
        while(--child >= 0) {
            Widget sprite = (Widget)children.get(child);

            if(sprite.y - scrollOffset < (short) size && sprite.y + (short) sprite.size > scrollOffset) {
                sprite.onFrameChanged(frame);
            }
        }

    }

    /**
     * On activation, focus goes to the first focusable child (when forced or flag bit 8 is set) or
     * to the last one, and the offset moves just enough to show it. Deactivation passes down to
     * the focused child.
     */
    final void changeFocus(boolean active, boolean force) {
        super.changeFocus(active, force);
        if(focused != null) {
            if(active) {
                if(force || (flags2 & 8) != 0) {
                    switchFocus(firstFocusable, force);
                    if(firstFocusable.y < scrollOffset) {
                        scrollOffset = firstFocusable.y;
                    }
                } else {
                    switchFocus(lastFocusable, force);
                    short lastBottom = (short)size;
                    short lastHeight = (short)lastFocusable.size;
                    // Example: height 100, offset 50, last focusable at y 180 with height 30.
                    // Since 210 > 150, the offset becomes 110.
                    if(lastFocusable.y + lastHeight > scrollOffset + lastBottom) {
                        scrollOffset = (short)(lastFocusable.y + lastHeight - lastBottom);
                    }
                }
            } else {
                focused.changeFocus(active, force);
            }
        }

    }

    /**
     * Header layout: the Widget state, an unsigned short for scrollStep, an unsigned byte for
     * splitCount, then a flag byte. Flag bits are only ever added to flags2, so bits from an
     * earlier header remain.
     */
    private void readHeader(Connection in) {
        super.readState(in);
        scrollStep = in.readUnsignedShort();
        splitCount = in.readUnsignedByte();
        byte flag = in.readByte();
        if((flag & 4) != 0) {
            flags2 |= 4;
        }

        if((flag & 8) != 0) {
            flags2 |= 8;
        }

        if((flag & 16) != 0) {
            flags2 |= 16;
        }

    }

    /**
     * With bit 16 set, adds how far this container's bottom lies past the visible bottom. Math.max
     * keeps the result from falling below contentExtent. Example: screen y 300, height 200,
     * visible bottom 400 gives contentExtent + 100.
     */
    private int getExtent() {
        boolean hasExtra = (flags2 & 16) != 0;
        if(hasExtra) {
            int height = getScreenY() + (short)size;
            int limit = getVisibleBottom();
            int delta = height - limit;
            int extent = Math.max(contentExtent, contentExtent + delta);
            return extent;
        } else {
            return contentExtent;
        }
    }

    /**
     * Clips the region's vertical span to the visible window, from 0 to the height, after removing
     * the scroll. Example: offset 40, srcY 30, height 20 gives rows 0 to 10, so 10 rows are
     * repainted.
     */
    void repaintRegion(int srcX, int srcY, int width, int height) {
        int clippedTop = Math.max(srcY - scrollOffset, 0);
        int clippedBottom = Math.min(srcY - scrollOffset + height, (short)size);
        parent.repaintRegion(x + srcX, y + clippedTop, width, clippedBottom - clippedTop);
    }

    /**
     * Moves the view down by at most the smaller of step and scrollStep, never past getExtent, and
     * returns false when nothing moves. Pixels already on screen shift up by the delta, and only
     * the exposed bottom rows are drawn again.
     */
    private boolean shiftDown(int step, boolean horizontal) {
        short target = (short)Math.min(scrollOffset + Math.min(step, scrollStep), getExtent());
        int delta = target - scrollOffset;
        if(delta > 0) {
            int targetX = toParentX(0);
            int[] slices = null;
            if(horizontal) {
                slices = splitIntoSlices(delta);
            }

            scrollOffset = target;
            int targetY = toParentY(scrollOffset);
            // Keeps the scrolled area from starting above the visible part of the screen.
            targetY = Math.max(targetY, getVisibleTop());

            DisplayController style = getController();
            int areaWidth = size >> 16;
            int areaHeight = getRemainingHeight(targetY);
            Panel scene = getScene();
            int remaining = delta;
            PixelCanvas slice = null;
            if(slices == null) {
                // Unstriped path: shift once, clip to the exposed strip at the bottom, redraw the
                // whole scene inside that clip, then flush.
                style.renderer.scrollUp(targetX, targetY + remaining, areaWidth, areaHeight - remaining, remaining);
                style.renderer.resetClip();
                style.renderer.intersectClip(targetX, targetY + areaHeight - remaining, areaWidth, remaining);
                scene.drawSprite(style.renderer, 0, 0, style.palette);
                style.scrollFull();
            } else {
                int offset = 0;
                // Reserves room sized from the pixel count of the offscreen canvas before creating
                // it.
                style.registry.ensureCapacity((areaWidth * remaining << 2) + 15000);
                slice = new PixelCanvas(areaWidth, remaining, style.sprites, style.errorSink);
                // The offset places the rows that will appear at the bottom at row 0 of the
                // offscreen canvas.
                scene.drawSprite(slice, -targetX, -targetY - areaHeight + remaining, style.palette);

                // Scroll in stripes, drawing the newly exposed rows after each one
                for(int i = 0; i < slices.length; ++i) {
                    int stripe = slices[i];
                    style.renderer.scrollUp(targetX, targetY + stripe, areaWidth, areaHeight - stripe, stripe);
                    style.renderer.resetClip();
                    style.renderer.drawPixels(targetX, targetY + areaHeight - stripe, slice.pixels, offset, areaWidth, stripe, false);
                    // Walks through the canvas pixels row by row, one stripe at a time, in the
                    // same order the stripes appear.
                    offset += areaWidth * stripe;
                    style.scrollFull();
                }
            }

            return true;
        } else {
            return false;
        }

    }

    /**
     * Moves the view up. The step may exceed scrollStep when the offset is beyond contentExtent,
     * which lets clampScroll close the whole gap at once. The offset never drops below 0, and
     * exposed rows appear at the top.
     */
    private boolean shiftUp(int step, boolean horizontal) {
        int available = Math.max(scrollStep, scrollOffset - contentExtent);
        // Example: scrollStep 10, offset 50, contentExtent 30, step 20 gives available 20 and a
        // target of 30.
        short target = (short)Math.max(scrollOffset - Math.min(step, available), 0);
        int delta = scrollOffset - target;
        if(delta > 0) {
            int[] slices;
            if(horizontal) {
                slices = splitIntoSlices(delta);
            } else {
                slices = null;
            }

            int targetX = toParentX(0);
            scrollOffset = target;
            int targetY = toParentY(scrollOffset);
            targetY = Math.max(targetY, getVisibleTop());

            DisplayController style = getController();
            int areaWidth = size >> 16;
            int areaHeight = getRemainingHeight(targetY);
            Panel scene = getScene();
            int remaining = delta;
            PixelCanvas slice = null;
            if(slices == null) {
                style.renderer.scrollDown(targetX, targetY, areaWidth, areaHeight - remaining, remaining);
                style.renderer.resetClip();
                style.renderer.intersectClip(targetX, targetY, areaWidth, remaining);
                scene.drawSprite(style.renderer, 0, 0, style.palette);
                style.scrollFull();
            } else {
                style.registry.ensureCapacity((areaWidth * remaining << 2) + 15000);
                slice = new PixelCanvas(areaWidth, remaining, style.sprites, style.errorSink);
                // The exposed rows lie at the top of the area, so the scene is drawn straight into
                // the canvas at that position.
                scene.drawSprite(slice, -targetX, -targetY, style.palette);
                int offset = areaWidth * remaining;

                // Scroll in stripes, drawing the newly exposed rows after each one
                for(int i = slices.length; --i >= 0;) {
                    int stripe = slices[i];
                    style.renderer.scrollDown(targetX, targetY, areaWidth, areaHeight - stripe, stripe);
                    offset -= areaWidth * stripe;
                    style.renderer.resetClip();
                    style.renderer.drawPixels(targetX, targetY, slice.pixels, offset, areaWidth, stripe, false);
                    style.scrollFull();
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the nearest earlier sibling whose top lies above the child's top, skipping siblings
     * on the same row; null if there is none.
     */
    private Widget getPreviousChild(Widget child) {
        for(int i = children.indexOf(child) - 1; i >= 0; --i) {
            Object candidate = children.get(i);
            Widget widget = (Widget)candidate;
            if(widget.y < child.y) {
                return widget;
            }
        }

        return null;
    }

    /**
     * Returns the nearest later sibling whose bottom reaches below the child's bottom; null if
     * there is none.
     */
    private Widget getNextChild(Widget child) {
        int count = children.size;
        for(int i = children.indexOf(child) + 1; i < count; ++i) {
            Widget candidate = (Widget)children.get(i);
            if(candidate.y + (short)candidate.size > child.y + (short)child.size) {
                return candidate;
            }
        }

        return null;
    }

    /**
     * Returns the next focusable child in list order, or null when from is null or nothing
     * follows.
     */
    private Widget getNextFocusable(Widget from) {
        Widget focusable = null;
        if(from != null) {
            for(int i = children.indexOf(from) + 1; i < children.size; ++i) {
                Widget candidate = (Widget)children.get(i);
                if(candidate.canFocus()) {
                    return candidate;
                }
            }
        }

        return focusable;
    }

    private Widget getPreviousFocusable(Widget from) {
        Widget focusable = null;
        if(from != null) {
            for(int i = children.indexOf(from) - 1; i >= 0; --i) {
                Widget candidate = (Widget)children.get(i);
                if(candidate.canFocus()) {
                    return candidate;
                }
            }
        }

        return focusable;
    }

    /**
     * Also runs when the target is already current but not focused, which reactivates it. The old
     * child loses focus before the new one gains it.
     */
    private void switchFocus(Widget next, boolean visible) {
        if(next != focused || !focused.isFocused()) {
            focused.changeFocus(false, visible);
            focused = next;
            focused.changeFocus(true, visible);
        }

    }

    /**
     * Visible height from startY down to the nearer of this container's bottom and the visible
     * bottom.
     */
    private int getRemainingHeight(int startY) {
        return Math.min(startY + (short)size, getVisibleBottom()) - startY;
    }

    /**
     * With no next sibling, scrolls the target's bottom to the visible bottom. Otherwise the step
     * is the smaller of showing the next sibling's bottom and bringing the target's top to the
     * visible top, so the target never leaves the top. A step of zero or less returns true without
     * scrolling.
     */
    private boolean scrollToChild(Widget target, Widget nextChild, boolean anchor) {
        int step;
        if(nextChild == null) {
            step = toParentY(target.y + (short)target.size) - getVisibleBottom();
        } else {
            step = Math.min(nextChild.getScreenY() + (short)nextChild.size - getVisibleBottom(), target.getScreenY() - getVisibleTop());
        }

        return scrollUpBy(step, anchor);
    }

    /**
     * Mirror of scrollToChild: it uncovers the previous sibling's top while keeping the target's
     * bottom visible.
     */
    private boolean scrollAboveChild(Widget target, Widget prevChild, boolean anchor) {
        int step;
        if(prevChild == null) {
            step = getVisibleTop() - toParentY(target.y);
        } else {
            int bottom = target.getScreenY() + (short)target.size;
            step = Math.min(getVisibleTop() - prevChild.getScreenY(), getVisibleBottom() - bottom);
        }

        return scrollDownBy(step, anchor);
    }

    /**
     * When this container has a single focusable child, or is on its last one, the parent tries
     * first. Otherwise the search looks forward in list order for a focusable child in the same
     * column, wrapping only when cycle is set and isAtTop holds. It returns true if it scrolled or
     * moved focus.
     */
    private boolean moveFocusDown(boolean wrap, boolean cycle) {
        boolean scrolled = false;
        boolean focusedChild = false;
        if((lastFocusable == firstFocusable || focused.equals(lastFocusable)) && parent != null && parent.moveFocusDown(wrap, cycle)) {
            return true;
        } else {
            Widget reference = focused;
            // Wrapping is allowed only when neither this container nor any ancestor has anything
            // to scroll.
            boolean wrap1 = cycle && isAtTop();

            Widget candidate;
            Widget fallback;
            for(candidate = getNextFocusable(reference); candidate != null && !overlapsHorizontally(candidate, reference); candidate = getNextFocusable(candidate)) {
                ;
            }

            if(candidate == null && wrap1) {
                fallback = firstFocusable;

                while(fallback != reference) {
                    if(overlapsHorizontally(fallback, reference)) {
                        candidate = fallback;
                        break;
                    }

                    fallback = getNextFocusable(fallback);
                }
            }

            if(candidate != null) {
                // A candidate whose top lies below the visible window is refused, which lets the
                // caller scroll instead.
                if(candidate.y - scrollOffset > (short)size) {
                    return false;
                }

                if(candidate.y > focused.y) {
                    scrolled = scrollToChild(candidate, getNextChild(candidate), wrap);
                }

                focusedChild = setFocusIfDifferent(candidate, true);
            }

            return !scrolled && !focusedChild?false:true;
        }
    }

    /**
     * Steps back in list order, ignoring geometry. Going from the first focusable to the last
     * happens only when isAtTop holds. It returns false when the previous focusable lies entirely
     * above the view.
     */
    private boolean focusPrevious() {
        boolean scrolled = false;
        boolean focusedChild = false;
        Widget target = null;
        if((lastFocusable == firstFocusable || focused.equals(firstFocusable)) && parent != null && parent.focusPrevious()) {
            return true;
        } else {
            if(lastFocusable != firstFocusable && (!focused.equals(firstFocusable) || isAtTop())) {
                if(focused.equals(firstFocusable)) {
                    target = lastFocusable;
                } else {
                    target = getPreviousFocusable(focused);
                    if(target.y + (short)target.size - scrollOffset < 0) {
                        return false;
                    }
                }
            }

            if(target != null) {
                scrolled = scrollAboveChild(target, getPreviousFocusable(target), true);
                focusedChild = setFocusIfDifferent(target, false);
            }

            return !scrolled && !focusedChild?false:true;
        }
    }

    /**
     * Forward counterpart of focusPrevious. Going from the last focusable to the first needs
     * isAtTop, and it returns false when the next focusable starts below the view.
     */
    private boolean focusNext() {
        boolean scrolled = false;
        boolean focusedChild = false;
        Widget target = null;
        if((lastFocusable == firstFocusable || focused.equals(lastFocusable)) && parent != null && parent.focusNext()) {
            return true;
        } else {
            if(lastFocusable != firstFocusable && (!focused.equals(lastFocusable) || isAtTop())) {
                if(focused.equals(lastFocusable)) {
                    target = firstFocusable;
                } else {
                    target = getNextFocusable(focused);
                    if(target.y - scrollOffset > (short)size) {
                        return false;
                    }
                }
            }

            if(target != null) {
                scrolled = scrollToChild(target, getNextFocusable(target), true);
                focusedChild = setFocusIfDifferent(target, true);
            }

            return !scrolled && !focusedChild?false:true;
        }
    }

    /**
     * Upward counterpart of moveFocusDown. It searches backward for a focusable child in the same
     * column, wraps from lastFocusable, and refuses a candidate entirely above the view.
     */
    private boolean moveFocusUp(boolean wrap, boolean cycle) {
        boolean scrolled = false;
        boolean focusedChild = false;
        if((lastFocusable == firstFocusable || focused.equals(firstFocusable)) && parent != null && parent.moveFocusUp(wrap, cycle)) {
            return true;
        } else {
            Widget reference = focused;
            boolean wrap1 = cycle && isAtTop();

            Widget candidate;
            Widget fallback;
            for(candidate = getPreviousFocusable(reference); candidate != null && !overlapsHorizontally(candidate, reference); candidate = getPreviousFocusable(candidate)) {
                ;
            }

            if(candidate == null && wrap1) {
                fallback = lastFocusable;

                while(fallback != reference) {
                    if(overlapsHorizontally(fallback, reference)) {
                        candidate = fallback;
                        break;
                    }

                    fallback = getPreviousFocusable(fallback);
                }
            }

            if(candidate != null) {
                if(candidate.y + (short)candidate.size - scrollOffset < 0) {
                    return false;
                }

                if(candidate.y < focused.y) {
                    scrolled = scrollAboveChild(candidate, getPreviousChild(candidate), wrap);
                }

                focusedChild = setFocusIfDifferent(candidate, false);
            }

            return !scrolled && !focusedChild?false:true;
        }
    }

    final Widget getFocused() {
        return focused;
    }

    /**
     * Uses equals, so a target equal to the current focus causes no switch and returns false.
     */
    private boolean setFocusIfDifferent(Widget target, boolean force) {
        boolean changed = false;
        if(!focused.equals(target)) {
            switchFocus(target, force);
            changed = true;
        }

        return changed;
    }

    /**
     * True only when this container and every ancestor have an extent of 0.
     */
    private boolean isAtTop() {
        if(parent == null) {
            return getExtent() == 0;
        } else {
            return getExtent() == 0 && parent.isAtTop();
        }
    }

    /**
     * True when either widget's left edge falls within the other's width. Example: a at x 10 with
     * width 20 and b at x 25 give true, since 25 lies in the range 10 to 30.
     */
    private static boolean overlapsHorizontally(Widget a, Widget b) {
        return a.x >= b.x && a.x < b.x + (b.size >> 16) || b.x >= a.x && b.x < a.x + (a.size >> 16);
    }

    // Splits a scroll distance into stripe heights; null when scrolling is not split.
    private int[] splitIntoSlices(int totalHeight) {
        if(splitCount < 2) {
            return null;
        } else {
            int sliceHeight;
            int sliceCount;
            // If dividing would give stripes under 4 rows, 4-row stripes are used instead, as many
            // as needed.
            if(splitCount << 2 > totalHeight) {
                sliceHeight = 4;
                sliceCount = (totalHeight + 3) / 4;
            } else {
                sliceHeight = (totalHeight + splitCount - 1) / splitCount;
                sliceCount = splitCount;
            }

            int[] result = new int[sliceCount];

            // Filled from the last element down, so any short remainder ends up in element 0.
            // Example: splitCount 3 and height 10 give 2, 4, 4; height 50 gives 16, 17, 17.
            while(--sliceCount >= 0) {
                if(totalHeight < sliceHeight) {
                    result[sliceCount] = totalHeight;
                } else {
                    result[sliceCount] = sliceHeight;
                }

                totalHeight -= sliceHeight;
            }

            return result;
        }
    }

}
