/*
 * An editable text field that keeps its real value in rawText, while the text it displays may be a
 * password mask, a placeholder or a toggle glyph. readState parses the configuration, and typed
 * keys go through keyPressed, handleKey and keyRepeated into insertChar, backspace and the cursor
 * moves, each of which ends in setTextAndRefresh and setCursor. Focus changes run onFocusChanged,
 * which shows a placeholder, selects all, clamps numbers or pads with zeros. editText escapes
 * rawText for a prompt, and report takes the answer back. cursorPos, selectionAnchor, allSelected,
 * textOffset and pixelOffset are shared by all of these paths.
 */
package unnamed;

public final class EditField extends TextBlock implements TextListener {
	private int valueType;
	private boolean focused, checked, allSelected;
	
	private String rawText, placeholder = null, savedText, linkedText;
	private int minValue, maxValue;
	private short linkedId = 0, afterEditAction = 0;
	private int styleFlags, foregroundIndex, backgroundIndex, maxLength;
	private int enterKey = 0, backspaceKey = 0;
	
	private int cursorPos = 0, textOffset, pixelOffset, selectionAnchor;
	
	private int lastBlink = 0;
	private boolean linked = false, showingPlaceholder = false, cursorVisible = true;
	private boolean revealLastChar = true;
	
	public EditField() {
	}

	/**
	 * Reads fields in an order set by the styleFlags bits, so the reads must stay in the same
	 * order as the data they consume. A toggle (bit 0x2) skips the placeholder, link, key and
	 * length fields and gets maxLength -1. Colour indices are read only when both 0x8 and 0x10 are
	 * set. Numeric fields read the maximum before the minimum.
	 */
	public final void readState(Connection conn) {
		super.readState(conn);
		this.valueType = conn.readUnsignedByte();
		this.styleFlags = conn.readInt();
		if (isToggle()) {
			this.backspaceKey = 0;
			this.maxLength = -1;
		} else {
			if ((styleFlags & 0x0200) != 0) {
				placeholder = conn.readString();
			}
			this.linkedId = conn.readShort();
			this.backspaceKey = conn.readShort();
			this.linkedText = conn.readString();

			this.maxLength = conn.readShort();

			if (isSelectable() && isSelectOnFocus()) {
				foregroundIndex = conn.readUnsignedByte();
				backgroundIndex = conn.readUnsignedByte();
			}
		}

		if (isPlainText() && !isFixedSize()) {
			this.enterKey = conn.readInt();
		}
		if (isNumeric()) {
			maxValue = conn.readShort();
			minValue = conn.readShort();
		} else {
			maxValue = 0;
			minValue = 0;
		}
		if (isSelectable() && !isDigitsOnly()) {
			this.allSelected = true;
		}

		if (isToggle()) {
			this.checked = (styleFlags & 0x0004) == 0x0004;
		}

		if ((styleFlags & 0x0100) == 0x0100) {
			afterEditAction = conn.readShort();
		}

		// Takes the text left by the superclass as the raw value; for a toggle, storeText replaces
		// it with "y" or "n" from checked.
		storeText(getText());
	}

	/**
	 * Backspace, or mapped key 4, deletes, and mapped keys 2 and 3 move the cursor; only the
	 * delete branch can make this return true.
	 */
	public final boolean keyRepeated(final int keyCode) {
		boolean result = false;
		
		if (keyCode == backspaceKey || keyCode == lookupKey(4)) {
			result = backspace();
		} else if (keyCode == lookupKey(2)) {
			moveLeft();
		} else if (keyCode == lookupKey(3)) {
			moveRight();
		}		
		return result;
	}

	private boolean isSelectOnFocus() {
		if ((styleFlags & 0x10) == 0x10) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isToggle() {
		if ((styleFlags & 0x2) == 0x2) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isSelectable() {
		if ((styleFlags & 0x8) == 0x8) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isNumeric() {
		if ((styleFlags & 0x40) == 0x40) {
			return true;
		} else {
			return false;
		}		
	}

	private boolean isPassword() {
		if ((styleFlags & 0x1) == 0x1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Accepts the same key set that keyRepeated acts on.
	 */
	public final boolean repeatsKey(final int keyCode) {
		return (keyCode == backspaceKey || keyCode == lookupKey(2) || keyCode == lookupKey(3) || keyCode == lookupKey(4));
	}

	private boolean isFixedSize() {
		if ((styleFlags & 0x4000) == 0x4000) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isPlainText() {
		return !isSelectable() && !isToggle();
	}

	/**
	 * Decides from the first non-blank character only; null or blank text falls back to the
	 * superclass flag.
	 */
	public final boolean isRightToLeft() {
		if (getText() != null) {
			String t = getText().trim();
			if (t.length() > 0) {
				char c = t.charAt(0);
				if ((c >= '\u0590' && c < '\u0700') || c == '\u202b' || c == '\u202e') {
					return true;
				} else {
					return false;
				}
			}
		}
		return super.hasRightToLeftFlag();
	}

	/**
	 * Gets the prompt's result and writes each backslash as "\/", the form editText turns back
	 * into one backslash; "a\b" is stored as "a\/b". The cursor then goes to the end, and the
	 * parent is notified, or afterEditAction is fired when it is nonzero.
	 */
	public final void report(String text) {
		final StringBuffer sb = new StringBuffer(text.length() + 10);
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			sb.append(c);
			if (c == '\\') {
				sb.append('/');
			}
		}
		
		setTextAndRefresh(sb.toString());
		setCursor(rawText.length(), false);
		notifyParent();
		getController().renderFrame();
		
		if (afterEditAction == 0) {
			parent.notifyChanged();
		} else {
			parent.fireAction(afterEditAction);
		}
	}

	/**
	 * textOffset is the horizontal scroll that setCursor keeps up to date.
	 */
	protected final int getTextX(final int width) {
		return super.getTextX(width) + textOffset;
	}

	/**
	 * Reports rawText, never the masked or placeholder display text.
	 */
	final void collectValues(final ObjectList values, final IntList types) {
		if (types != null) {
			types.add(valueType);
		}
		values.add(rawText);
	}

	/**
	 * Toggles the caret more than 600 ms after the last toggle or cursor move; with lastBlink
	 * 1000, a call at 1601 flips it. The caret stays still while all text is selected.
	 */
	final void setState(final int elapsedMs) {
		if (looksFocused()) {
			if (isActive2() && !allSelected && (elapsedMs - lastBlink) > 600) {
				lastBlink = elapsedMs;
				cursorVisible = !cursorVisible;
				notifyParent();
			}
		}
	}

	/**
	 * For a toggle, passing null is enough, because storeText ignores the text and rebuilds
	 * "y"/"n" and the glyph from checked. A non-selectable field opens the prompt; anything not
	 * handled goes to the superclass.
	 */
	final boolean dispatchAction() {
		boolean result = false;
		
		clampToParent();
		
		if (isToggle()) {
			checked = !checked;
			setTextAndRefresh(null);
			result = true;
			notifyParent();
		} else if (!isSelectable()) {
			result = editText(maxLength);
		}		
		if (!result) {
			result = super.dispatchAction();
		}		
		return result;
	}

	/**
	 * The new state may change the text length, so the cursor is clamped again.
	 */
	final void readStateWithFlag(final Connection conn, final byte flags) {
		super.readStateWithFlag(conn, flags);
		refreshCursor();
	}

	final boolean keyPressed(final int eventId) {
		boolean result = false;
		
		// With auto-focus set, keyboard type 3 focuses on any key, and type 0 focuses only on an
		// ASCII letter.
		if (isAutoFocus() && !focused) {
			final int mode = getInputMode();
			if (mode == 3 || (mode == 0 && ((eventId >= 'a' && eventId <= 'z') || (eventId >= 'A' && eventId <= 'Z')))) {
				focused = true;
			}
		}
		
		if (isActive2()) {
			// When bit 0x0800 is set, '0' is ignored entirely.
			if (eventId != '0' || (styleFlags & 0x0800) != 0x0800) {
				if (eventId == backspaceKey) {
					result = backspace();
				} else if (eventId == enterKey) {
					result = insertChar('\n');
				} else {
					boolean filtered = false;
					
					// Keys listed in the key handler's int array 1 are dropped before insertion.
					final PropertyStore state = getController().auxCanvas.getKeyHandler();
					final int[] blocked = state.getIntArray(1);
					
					if (blocked != null) {
						for (int i = 0; i < blocked.length; i++) {
							if (blocked[i] == eventId) {
								filtered = true;
								break;
							}
						}
					}
					
					if (!filtered) {
						char insertedChar = 0;
						
						// A selectable field accepts only '0' to '9'; eventId + 9 - '9' is the
						// digit value, so '7' gives 7 and then the character '7'. Any other key
						// leaves 0, which insertChar refuses.
						if (isSelectable()) {
							if ((eventId >= '0') && (eventId <= '9')) {
								// digit value of the key, as a character
								insertedChar = String.valueOf(eventId + 9 - '9').charAt(0);
							}
						} else if (eventId > 0) {
							insertedChar = (char) eventId;
						}
						
						result = insertChar(insertedChar);
					}
				}
				
				if (result) {
					notifyParent();
				}
			}
		} else if (eventId >= '0' && eventId <= '9') {
			editText(maxLength);
		}		
		return result;
	}

	private boolean isDigitsOnly() {
		// Caret editing applies with bit 0x1000, or once a non-selectable field has been focused.
		return (styleFlags & 0x1000) == 0x1000 || (!isSelectable() && focused);
	}

	final void drawSprite(final PixelCanvas canvas, final int destX, final int destY, final int[] palette) {
		int fg, bg;
		boolean textured;
		
		// Highlight colours from the indices in readState are used only while the whole text
		// counts as selected. A placeholder is drawn in the focused colour XOR 0x808080, which
		// flips the top bit of each RGB channel.
		if ((textured = looksFocused()) && isActive2() && isSelectionComplete()) {
			fg = palette[foregroundIndex];
			bg = palette[backgroundIndex];
		} else if (textured && showingPlaceholder) {
			fg = palette[getFocusedTextColor()] ^ 0x808080;
			bg = 0;
		} else {
			fg = palette[(textured && getFocusedTextColor() != 0) ? getFocusedTextColor() : getTextColor()];
			bg = 0;
		}

		final int height = drawText(canvas, destX, destY, palette, fg, bg, pixelOffset, isFixedSize() || isAutoScroll(), false);

		if (textured && isActive2() && isDigitsOnly() && !isSelectionComplete() && cursorVisible) {
			// The text may have become shorter since cursorPos was set.
			cursorPos = Math.min(cursorPos, getText().length());

			final BitmapFont font = getFont();

			IntList lineLengths = canvas.stateStack;
			IntList lineOffsets = canvas.transformStack;

			// Line layout goes into the canvas's scratch stacks, so those lists are overwritten on
			// every draw.
			layoutLines(lineLengths, lineOffsets, canvas.alphaStack);

			int cursorLineIndex = findIndexAt(lineLengths, lineOffsets, cursorPos);
			final int lineOffset = lineOffsets.get(cursorLineIndex);
			final short lineHeight = font.height;

			final String cursorSubstring = getText().substring(lineOffset, lineOffset + lineLengths.get(cursorLineIndex));

			int cursorColX = measureTo(font, cursorSubstring, cursorPos - lineOffset);
			// Keeps the caret inside the field width, which is the upper 16 bits of size.
			cursorColX = Math.min(cursorColX, (size >> 16) - 1);

			final int cursorY = alignedY(destY, height * lineHeight) + cursorLineIndex * lineHeight + 3 + pixelOffset;
			// The caret is drawn from 3 px below the line top for the line height minus 6.
			canvas.blendColumn(cursorColX + x + destX, cursorY, lineHeight - 6, 0xff000000);
		}

		// The newly typed password character stays visible for one draw only; it is masked again
		// after that.
		if (revealLastChar) {
			revealLastChar = false;
			updateMask();
		}
	}

	final boolean handleKey(final byte key, final byte[] modifiers) {
		boolean result;
		
		// Only keys the superclass leaves unhandled reach here. Key 13 deletes, and keys 8 to 11
		// move right, left, down and up, in caret mode only.
		if (!(result = super.handleKey(key, modifiers)) && isActive2()) {
			if (key == 13) {
				result = backspace();
			} else if (isDigitsOnly()) {
				switch (key) {
					case 8:
						result = moveRight();
						break;

					case 9:
						result = moveLeft();
						break;

					case 10:
						result = moveLine(+1);
						break;

					case 11:
						result = moveLine(-1);
						break;

					default:
						result = false;
						break;
				}
			}
		}
		return result;
	}

	/**
	 * When backspaceKey is nonzero, true puts linkedText into the linked block and saves its old
	 * text, and false puts the saved text back. The linked flag stops repeated calls from
	 * overwriting savedText.
	 */
	private void setFlagBit(final boolean state) {
		if (backspaceKey != 0) {
			final TextBlock linkedBlock = (TextBlock) getScene().findChild(linkedId);
			if (linkedBlock != null) {
				if (state && !linked) {
					savedText = linkedBlock.getText();
					linkedBlock.setText(linkedText);
					linkedBlock.notifyParent();
					linked = true;
				} else if (!state && linked) {
					linkedBlock.setText(savedText);
					savedText = null;
					linkedBlock.notifyParent();
					linked = false;
				}
			}
		}
	}

	final void setFocused(final boolean state) {
		super.setFocused(state);
		onFocusChanged(state);
	}

	final void changeFocus(final boolean state, final boolean inLayout) {
		super.changeFocus(state, inLayout);
		onFocusChanged(state);
	}

	private static int findIndexAt(final IntList members, final IntList offsets, final int offsetInList) {
		int i = 0;
		
		int currentMember = members.get(i), currentOffset = offsets.get(i);
		while (offsetInList > (currentOffset + currentMember)) {
			i++;
			currentMember = members.get(i);
			currentOffset = offsets.get(i);
		}		
		return i;
	}

	/**
	 * An empty layout gets one zero-length line at 0, so findIndexAt always has an entry. A
	 * trailing newline adds an empty line at the text end; for "ab\n", offset 3 is added so the
	 * caret after the newline sits on a new line.
	 */
	private void layoutLines(final IntList offsets, final IntList lineOffsets, final IntList heights) {
		final BitmapFont font = getRegistry().getFont(fontId);
		super.wrapLines(font, font, offsets, lineOffsets, heights, isFixedSize() || isAutoScroll(), false);
		if (offsets.size() == 0) {
			heights.add(0);
			offsets.add(0);
			lineOffsets.add(0);
			return;
		}
		if (getText().length() > 0) {
			final int separatorChar = getText().charAt(getText().length() - 1);
			if (separatorChar == '\n') {
				lineOffsets.add(getText().length());
				offsets.add(0);
				heights.add(0);
			}
		}
	}

	private void clearText() {
		setTextAndRefresh("");
		setCursor(0, false);
	}

	private void refreshCursor() {
		setCursor(cursorPos, false);
	}

	/**
	 * The x of the aligned line start, which includes textOffset, plus the width of the prefix.
	 */
	private int measureTo(final BitmapFont font, final String str, final int charIndex) { 
		return getTextX(font.stringWidth(str)) + font.stringWidth(str.substring(0, charIndex));
	}

	private BitmapFont getFont() {
		return getRegistry().getFont(getFontId());
	}

	/**
	 * keyPressed and onFocusChanged test this value for 3 and 0.
	 */
	private int getInputMode() {
		final Connection convMgr = getController().storage;
		final Connection inputMode = convMgr.getPlatform();		
		final int modeId = inputMode.getKeyboardType();
		return modeId;
	}

	// Looks up a mapped key code; 0 if none is configured.
	private int lookupKey(final int keyIndex) {
		final Integer mapped = getController().auxCanvas.getKeyHandler().getInteger(keyIndex);
		if (mapped == null) {
			return 0;
		}
		return mapped.intValue();
	}

	/**
	 * Needs the cursor past the start. When all is selected, or outside caret mode, the whole text
	 * is cleared; otherwise the character before the cursor goes, so "1234" with the cursor at 2
	 * becomes "134" with the cursor at 1.
	 */
	private boolean backspace() {
		boolean result = false;
		if (isActive2() && cursorPos > 0) {
			if (allSelected || !isDigitsOnly()) {
				clearText();
				allSelected = false;
			} else {
				final String updatedNumber = (rawText.substring(0, cursorPos - 1) + rawText.substring(cursorPos));
				setCursor(cursorPos - 1, false);
				setTextAndRefresh(updatedNumber);
				notifyParent();
			}
			result = true;
		}
		return result;
	}

	private boolean insertChar(final char newChar) {
		// A zero character is refused, and so is a newline in a fixed-size field.
		final boolean allowed = !(isFixedSize() && newChar == '\n') && !(newChar == 0);
		if (!allowed) {
			return false;
		}
		// Typing over a full selection first empties the text, which also moves the cursor to 0.
		if (allSelected) {
			clearText();
			allSelected = false;
		}		
		final String background = rawText.substring(0, cursorPos);
		String foreground = rawText.substring(cursorPos);
		final String composed = background + newChar + foreground;
		
		if (isFixedSize() && !isAutoScroll()) {
			// Without auto-scroll, a fixed-size field refuses text wider than its width minus 4.
			final int textbar_width = (size >> 16) - 4;
			final int stringWidth = measureText(composed); 
			if (stringWidth > textbar_width) {
				return false;
			}
		}
		// With maxLength 4, a fourth character is accepted and then triggers the full-length step
		// below.
		if (composed.length() > maxLength) {
			return false;
		}		
		setTextAndRefresh(composed);
		setCursor(cursorPos + 1, false);
		revealLastChar = true;
		updateMask();
		
		// When the text is full, bit 0x2000 notifies the parent; otherwise everything is selected,
		// so the next key replaces the text.
		if (rawText.length() == maxLength) {
			if (((styleFlags & 0x2000) == 0x2000) && (parent != null)) {
				parent.notifyChanged();
			} else {
				selectAll();
			}
		}		
		return true;
	}

	private void onFocusChanged(final boolean gained) {
		if (isAutoFocus() && !focused && getInputMode() == 3) {
			focused = true;
		}
		if (gained) {
			// The placeholder is set with setText only, so rawText stays "" while it shows.
			if (isPlainText() && rawText.equals("") && placeholder != null) {
				showingPlaceholder = true;
				setText(placeholder);
			} else if (isActive2() && isSelectOnFocus() && getText().length() > 0) {
				selectAll();
			} else if (isActive2()) {
				allSelected = false;
				setFlagBit(getText().length() > 0);
			}
		} else {
			if (isPlainText() && showingPlaceholder) {
				setText("");
				showingPlaceholder = false;
			} else if (isActive2()) {
				String composed = rawText;
				if (isNumeric()) {
					int value;
					try {
						// Empty text counts as below any minimum, so it becomes minValue. Text
						// that does not parse counts as below the minimum when it starts with '-'
						// and above the maximum otherwise. With min 1 and max 99, "150" becomes
						// "99".
						value = "".equals(composed) ? Integer.MIN_VALUE : Integer.parseInt(composed);
					} catch (NumberFormatException e) {
						value = composed.charAt(0) == '-' ? Integer.MIN_VALUE : Integer.MAX_VALUE;
					}
					if (value < minValue) {
						composed = String.valueOf(minValue);
					} else if (value > maxValue) {
						composed = String.valueOf(maxValue);
					}
					setTextAndRefresh(composed);
				}
				char[] leadingZeroes = null;
				// Bit 0x80 pads with zeros up to maxLength; "7" with maxLength 3 becomes "007".
				if ((styleFlags & 0x80) == 0x80 && composed.length() < maxLength) {
					final int padLength = maxLength - composed.length();
					leadingZeroes = new char[padLength];
					for (int i = 0; i < leadingZeroes.length; i++) {
						leadingZeroes[i] = '0';
					}
					composed = (new String(leadingZeroes) + composed);
					setTextAndRefresh(composed);
				}
				allSelected = false;
				setFlagBit(false);
			}
		}
	}

	private boolean isAutoScroll() {
		if ((styleFlags & 0x8000) == 0x8000) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isActive2() {
		// Editing needs either a selectable field or one that has been focused.
		return isSelectable() || focused;
	}

	private boolean isAutoFocus() {
		if ((styleFlags & 0x10000) == 0x10000) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Outside caret mode the whole text always counts as selected, which decides both the
	 * highlight colours and whether the caret is drawn.
	 */
	private boolean isSelectionComplete() {
		if (isDigitsOnly()) {
			return allSelected;
		} else {
			return true;
		}
	}

	private boolean moveLeft() {
		if (allSelected) {
			allSelected = false;
			// Leaving a full selection puts the cursor before the last character, or at 0 for
			// empty text.
			setCursor(Math.max(rawText.length() - 1, 0), false);
			return true;
		} else if (cursorPos > 0) {
			setCursor(cursorPos - 1, false);
			return true;
		} else {
			return false;
		}
	}

	private boolean moveRight() {
		if (allSelected) {
			allSelected = false;
			setCursor(rawText.length(), false);
			return true;
		} else if (cursorPos < rawText.length()) {
			setCursor(cursorPos + 1, false);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Aims for the x of selectionAnchor, which setCursor(…, true) leaves unchanged, so repeated up
	 * and down moves keep the starting column. Characters are taken while they end left of the
	 * target; one more is taken if the target is nearer its right edge. With a target of 10 and
	 * width-6 characters, the column is 6 after one character, and since 4 > 2 the index becomes
	 * 2.
	 */
	private boolean moveLine(final int direction) {
		final DisplayController style = getController();
		IntList lineLengths = style.renderer.stateStack;
		IntList lineOffsets = style.renderer.transformStack;
		
		layoutLines(lineLengths, lineOffsets, style.renderer.alphaStack);
		final int currentLineIndex = findIndexAt(lineLengths, lineOffsets, cursorPos);
		final int targetLineIndex = currentLineIndex + direction;
		
		if (targetLineIndex < 0 || targetLineIndex >= lineLengths.size()) {
			return false;
		} else {
			final int currentLineStart = findIndexAt(lineLengths, lineOffsets, selectionAnchor);
			final int currentLineOffset = measureText(getText().substring(lineOffsets.get(currentLineStart), selectionAnchor));
			final String targetLineText = getText().substring(lineOffsets.get(targetLineIndex), lineOffsets.get(targetLineIndex) + lineLengths.get(targetLineIndex));
			int cursorColumn = 0;
			final BitmapFont font = getFont();
			int characterIndex = 0;
			
			while (characterIndex < targetLineText.length() && (cursorColumn + font.charWidth(targetLineText.charAt(characterIndex))) < currentLineOffset) {
				cursorColumn += font.charWidth(targetLineText.charAt(characterIndex));
				characterIndex++;
			}
			if ((characterIndex < targetLineText.length()) && (currentLineOffset - cursorColumn) > (cursorColumn + font.charWidth(targetLineText.charAt(characterIndex)) - currentLineOffset)) {
				characterIndex++;
			}
			setCursor(lineOffsets.get(targetLineIndex) + characterIndex, true);
			return true;
		}
	}

	/**
	 * Reverses report's escaping: "\/" gives one backslash, "\:" drops itself and the next
	 * character, and any other "\x" drops both characters. "a\/b" becomes "a\b" and "x\:yz"
	 * becomes "xz". A trailing lone backslash is kept.
	 */
	private boolean editText(final int actionCode) {
		boolean handled = false;		
		try {
			getController().setAnimating(false);
			final Connection conn = getCanvas();

			final String source = rawText;
			final StringBuffer sb = new StringBuffer(source.length());
			char c;
			for (int i = 0; i < source.length(); i++) {
				c = source.charAt(i);
				if (c == '\\' && i < source.length() - 1) {
					i++;
					c = source.charAt(i);
					if (c == '/') {
						sb.append('\\');
					} else if (c == ':') {
						i++;
					}					
				} else {
					sb.append(c);
				}				
			}	
			// This object is the listener, so the result comes back through report; a failure is
			// logged with code 59 and false is returned.
			conn.promptInput(sb.toString(), "Enter Text:", this, isPassword(), actionCode);
			handled = true;
		} catch (Exception e) {
			getErrorSink().logException((short) 59, null, e);
		}		
		return handled;
	}

	private void selectAll() {
		allSelected = true;
		setCursor(getText().length(), false);
	}

	/**
	 * Does nothing unless the field is active, and clamps the position to the text length. Without
	 * keepAnchor, the anchor follows the cursor.
	 */
	private void setCursor(final int newPosition, final boolean keepAnchor) {
		if (isActive2()) {
			final int oldPosition = cursorPos;
			cursorPos = Math.min(getText().length(), newPosition);
			
			if (!keepAnchor) {
				selectionAnchor = cursorPos;
			}			
			if (isAutoScroll()) {
				final BitmapFont font = getFont();
				final String text = getText();

				// measureTo already includes textOffset, so each change is relative. With width
				// 100 and caret x 110, the limit is 98 and textOffset drops by 12.
				int cursorX = measureTo(font, text, cursorPos);
				final int rightLimit = (size >> 16) - 2;
				if (cursorX >= rightLimit) {
					textOffset -= (cursorX - rightLimit);
				} else if (cursorX < 2) {
					textOffset += (2 - cursorX);
				}
			}

			if (!isFixedSize()) {
				final DisplayController style = getController();
				IntList offsets = style.renderer.stateStack;
				IntList lineOffsets = style.renderer.transformStack;		
				layoutLines(offsets, lineOffsets, style.renderer.alphaStack);
				final int cursorLineIndex = findIndexAt(offsets, lineOffsets, cursorPos);
				final int lineHeight = getFont().height;
				final int topPos = cursorLineIndex * lineHeight;
				
				// pixelOffset scrolls so the cursor line fits in the height taken from the low 16
				// bits of size.
				if (pixelOffset + topPos < 0) {
					pixelOffset = -topPos;
				} else if (pixelOffset + topPos + lineHeight > (short) size) {
					pixelOffset = (short) size - topPos - lineHeight;
				}
			}
			
			if (looksFocused()) {
				// A moved cursor restarts the blink, so the caret is shown at once.
				if (oldPosition != cursorPos) {
					lastBlink = getController().elapsedMillis();
					cursorVisible = true;
					notifyParent();
				}
				setFlagBit(newPosition > 0);
			}
		}
	}

	/**
	 * A toggle ignores text and shows one of two glyphs, and null is stored as "". Every
	 * non-toggle store ends placeholder mode.
	 */
	private void storeText(final String text) {
		if (isToggle()) {
			rawText = checked ? "y" : "n";
			if (checked) {
				setText("\u2751");
			} else {
				setText("\u2752");
			}
		} else {
			rawText = text == null ? "" : text;
			if (text == null) {
				setText("");
			} else if (isPassword()) {
				updateMask();
			} else {
				setText(text);
			}			
			showingPlaceholder = false;
		}
	}

	private void setTextAndRefresh(final String text) {
		storeText(text);
		refreshCursor();
	}

	/**
	 * Shows '*' for each character except the one just before the cursor while revealLastChar is
	 * set; "abc" with the cursor at 3 shows "**c".
	 */
	private void updateMask() {
		if (isPassword()) {
			final StringBuffer sb = new StringBuffer(rawText.length());
			for (int i = 0; i < rawText.length(); i++) {
				if (revealLastChar && i == (cursorPos - 1)) {
					sb.append(rawText.charAt(i));
				} else {
					sb.append('*');
				}				
			}			
			setText(sb.toString());
		}
	}
}
