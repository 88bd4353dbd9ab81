/*
 * Represents one on-screen element inside an MContainer. readState fills its position, packed
 * size, option flags, border cell ids, gradient palette indices, image frame ids and action codes
 * from a Connection. The draw methods then render the border, the gradient and the image frame
 * onto a PixelCanvas. Focus is a bit in flags, and looksFocused picks between the paired normal
 * and focused sprites, gradients and frames; a focus change repaints through the parent. Screen
 * position, visible range, scene and the Connection services all come from walking up the parent
 * chain, so parent must be set before those calls.
 */
package unnamed;

public abstract class Widget {


    /**
     * Frame id shown instead of primaryFrame while the widget looks focused; 0 means none.
     */
    private int secondaryFrame;
    public short id;
    /**
     * Frame id of the image drawn normally; 0 means no image.
     */
    public int primaryFrame;
    /**
     * Owner; screen position, visibility, scene and service lookups all delegate to it, and
     * notifyParent skips the repaint when it is null.
     */
    MContainer parent;
    short x;
    public short y;
    abstract void drawSprite(PixelCanvas canvas, int offsetX, int offsetY, int[] palette);
    /**
     * Extracts the 8-bit field starting at bit shift, always in 0..255; e.g. packed 0x11223344
     * with shift 8 gives 0x33.
     */
    static short getPacked(int packed, int shift) {
		return (short) (packed >> shift & 255);
	}
    /**
     * Replaces the byte at shift with the low 8 bits of value and keeps the other bits; e.g.
     * packed 0x11223344, value 0x1FF and shift 8 give 0x1122FF44.
     */
    static int setPacked(int packed, int value, int shift) {
		return packed & ~(255 << shift) | (value & 255) << shift;
	}
    /**
     * Action fired by dispatchAction when the widget is activated; 0 means no action.
     */
    public short actionCode;
    abstract void setState(int state);
    /**
     * Option bits as read by readState: 1 focusable, 2 and 128 border cells, 4 and 8 gradients, 16
     * and 32 frames, 64 right-to-left, 256 id, 512 focus action, 1024 selected, 2048 scale image
     * to fit. Bit 65536 holds the runtime focus state and 131072 marks frames already requested.
     */
    private int flags;
    public final boolean canFocus() {
		return (this.flags & 1) == 1;
	}
    /**
     * Four palette indices packed one per byte: bits 0-7 gradient start, 8-15 gradient end, 16-23
     * focused start, 24-31 focused end.
     */
    private int gradientColors;
    /**
     * Two nine-patch cell ids: the low byte for normal drawing, the second byte for the focused
     * look; 0 means none.
     */
    private int borderSprites;
	/**
	 * Converts the local y into screen space through the parent's toParentY.
	 */
	public int getScreenY() {
		return this.parent.toParentY(this.y);
	}
    private short getFocusedGradientEnd() {return getPacked(this.gradientColors, 24);}
    private short getGradientEnd() {return getPacked(this.gradientColors, 8);}
    public Widget(int y, int width, int height) {
		this.x = 0;
		this.y = (short) y;
		this.setWidth((short) width);
		this.setHeight((short) height);
	}
    protected Widget() { this.x = 0;}
    public boolean keyRepeated(int keyCode) { return false;}
    public final boolean isFocused() {return (this.flags & 65536) == 65536;}
	short getActionAt(int pointX, int pointY) {return this.actionCode;}
	/**
	 * Action fired through the parent whenever setFocusBit turns focus on; 0 disables it.
	 */
	private short focusActionId;
    public final boolean isSelected() {
		return (this.flags & 1024) == 1024;
	}
	public boolean repeatsKey(int value) {return false;}
	public final boolean hasRightToLeftFlag() {
		return (this.flags & 64) == 64;
	}
	public final void setGradientStart(int value) {this.gradientColors = setPacked(this.gradientColors, value, 0);}
	private void setBorderSprite(short value) {this.borderSprites = setPacked(this.borderSprites, value, 0);}
	private void setFocusedBorderSprite(short value) {this.borderSprites = setPacked(this.borderSprites, value, 8);}
	public final void setFocusedGradientEnd(int value) {this.gradientColors = setPacked(this.gradientColors, value, 24);}
	public final void setFocusedGradientStart(int value) {this.gradientColors = setPacked(this.gradientColors, value, 16);}
	public final void setGradientEnd(int value) {this.gradientColors = setPacked(this.gradientColors, value, 8);}
	/**
	 * Width in the high 16 bits and height in the signed low 16 bits, read back as size >> 16 and
	 * (short) size.
	 */
	public int size;
    private void setHeight(short value) {this.size = setPackedShort(this.size, value, 0);}
    private void setWidth(short value) {this.size = setPackedShort(this.size, value, 16);}
    /**
     * Clips the widget's bottom edge to the parent's visible bottom; e.g. screen y 100, height 40
     * and parent bottom 120 give 120.
     */
    protected int getVisibleBottom() {return Math.min(this.getScreenY() + (short)this.size, this.parent.getVisibleBottom());}
    protected int getVisibleTop() {return Math.max(this.getScreenY(), this.parent.getVisibleTop());}
	protected Panel getScene() {return this.parent.getScene();}
	/**
	 * When not silent and the scene's focused child is this widget, sends it key 12, which fires
	 * actionCode if the widget is visible. In either case, a focused child that has the selected
	 * bit loses focus. Returns whether an action was dispatched.
	 */
	protected final boolean updateFocus(boolean silent) {
		Widget freshFocus = this.getScene().getFocusedChild();
		boolean result = false;
		if (!silent && freshFocus == this) {result = this.handleKey((byte) 12, null);}
		if (freshFocus.isSelected()) {freshFocus.setFocused(false);}
		return result;
	}
	/**
	 * Asks the parent to scroll when the widget sticks out of its visible range; the bottom test
	 * runs before the top test.
	 */
	protected void clampToParent() {
		if ((this.getScreenY() + (short) this.size)> this.getVisibleBottom()) {this.parent.scrollToNext(this);}
		if (this.getScreenY() < this.getVisibleTop()) {this.parent.scrollToPrevious(this);}
	}
	void collectValues(ObjectList values, IntList types) {}
	/**
	 * A zero actionCode means there is nothing to fire, so the result is false without asking the
	 * scene.
	 */
	boolean dispatchAction() {
		boolean dispatched = false;
		if (this.actionCode != 0) {dispatched = this.getScene().fireAction(this.actionCode);}
		return dispatched;
	}
	/**
	 * The stream must match this fixed order: x, y, width, height, the options word, then the
	 * optional bytes and ints chosen by option bits, and finally actionCode, which is always
	 * present.
	 */
	void readState(Connection buf) {
		this.x = buf.readShort();
		this.y = buf.readShort();
		this.setWidth(buf.readShort());
		this.setHeight(buf.readShort());
		short options = buf.readShort();
		// options overwrites every flag, so the focus bit is toggled back whenever it differs from
		// the old value; the runtime focus state therefore survives a reload.
		boolean wasFocusable = this.isFocused();
		this.flags = options;
		if (wasFocusable != this.isFocused()) {this.flags ^= 65536;}
		// Absent border cells and gradient colours are reset to 0, so a reload can remove them; id
		// and focusActionId keep their previous values when bits 256 and 512 are clear.
		if ((options & 128) == 128) {this.setFocusedBorderSprite(buf.readUnsignedByte());} else {this.setFocusedBorderSprite((short)0);}
		if ((options & 2) == 2) {this.setBorderSprite(buf.readUnsignedByte());} else {this.setBorderSprite((short)0);}
		if ((options & 4) == 4) {
			this.setGradientStart(buf.readUnsignedByte());
			this.setGradientEnd(buf.readUnsignedByte());
		} else {
			this.setGradientStart(0);
			this.setGradientEnd(0);
		}

		// The focused pair arrives end first and then start, the reverse of the normal gradient
		// pair above.
		if ((options & 8) == 8) {
			this.setFocusedGradientEnd(buf.readUnsignedByte());
			this.setFocusedGradientStart(buf.readUnsignedByte());
		} else {
			this.setFocusedGradientEnd(0);
			this.setFocusedGradientStart(0);
		}

		if ((options & 16) == 16) {this.primaryFrame = buf.readInt();} else {this.primaryFrame = 0;}
		if ((options & 32) == 32) {this.secondaryFrame = buf.readInt();} else {this.secondaryFrame = 0;}
		if ((options & 256) == 256) {this.id = buf.readShort();}
		if ((options & 512) == 512) {this.focusActionId = buf.readShort();}
		this.actionCode = buf.readShort();
	}

	/**
	 * The flag argument is ignored, and the stream is read exactly as readState reads it.
	 */
	void readStateWithFlag(Connection buf, byte flag) {this.readState(buf);}

	/**
	 * Leaf lookup that matches only this widget's own id.
	 */
	Widget findChild(short childId) {return this.id == childId ? this : null;}
	Widget hitTest(int pointX, int pointY) {return this;}
	Connection getErrorSink() {return this.parent.getErrorSink();}
	Connection getStorage() {return this.parent.getStorage();}
	Connection getRegistry() {return this.parent.getRegistry();}
	Connection getCanvas() {return this.parent.getCanvas();}
	DisplayController getController() {return this.parent.getController();}
	boolean keyPressed(int event) {return false;}
	/**
	 * Repaints this widget's rectangle in the parent's coordinates; it does nothing while the
	 * widget is not attached.
	 */
	void notifyParent() {if (this.parent != null) {this.parent.repaintRegion(this.x, this.y, this.size >> 16, (short) this.size);}}
	/**
	 * The focused border cell is used only when the widget looks focused and that cell id is
	 * nonzero; otherwise the normal cell is used. Id 0 skips the border, and an id outside
	 * canvas.cells or a null cell is logged with the id instead of being drawn.
	 */
	final void drawFrames(PixelCanvas canvas, int offsetX, int offsetY, int[] palette) {
		boolean useFocused = this.looksFocused();
		short textureId = getPacked(this.borderSprites, 8);
		if (!useFocused || textureId == 0) {textureId = getPacked(this.borderSprites, 0);}

		int[] border = null;
		if (textureId != 0) {
			border = textureId >= 0 && textureId < canvas.cells.length ? canvas.cells[textureId] : null;
			if (border == null) {
				this.getErrorSink().logMessageWithValue((short) 2, (short) 48, null, textureId);
			} else {
				// nine-patch: four header values (left, top, right, bottom) followed by the edge data
				int left = this.x + offsetX;
				int top = this.y + offsetY;
				int width = this.size >> 16;
				short height = (short) this.size;
				// After the header the cell holds, in order: leftW*topH top-left pixels, one
				// colour per top row, rightW*topH top-right pixels, one colour per left column,
				// one per right column, one centre fill, leftW*bottomH bottom-left pixels, one
				// colour per bottom row, rightW*bottomH bottom-right pixels. E.g. header 2,3,2,1
				// puts the top colours at 10-12, the side columns at 19-22, the fill at 23 and the
				// bottom-right corner at 27-28.
				int pos = 0;
				int leftW = border[pos++];
				int topH = border[pos++];
				int rightW = border[pos++];
				int bottomH = border[pos++];
				// rightX is where the right strip starts, and middleX and middleW give the centre
				// span already clipped horizontally; nothing is drawn when that span is empty.
				int rightX = left + width - rightW;
				int middleH = height - topH - bottomH;
				int middleX = Math.max(canvas.clipLeft, left + leftW);
				int middleW;
				if ((middleW = Math.min(rightX, canvas.clipRight) - middleX) > 0) {
					// The top strip is skipped when it starts at or below the clip bottom; each
					// top row is one colour across the middle span.
					if (top < canvas.clipBottom) {
						if (leftW > 0 || topH > 0) {canvas.drawPixels(left, top, border, 4, leftW, topH, true);}
						int index = 4 + leftW * topH;
						for (int row = 0; row < topH; row++) {
							if (top + row < canvas.clipBottom && top + row >= canvas.clipTop) {
								canvas.fillSpan(middleX, top + row, middleW, border[index]);
							}
							index++;
						}
						if (rightW > 0 || topH > 0) {canvas.drawPixels(rightX, top, border, index, rightW, topH, true);}
						pos = index + rightW * topH;
					}

					int middleY = top + topH;
					// The side strips span middleH rows below the top strip at one colour per
					// column, and each column is drawn only inside the clip.
					for (int col = 0; col < leftW; col++) {
						if (left + col >= canvas.clipLeft) {canvas.blendColumn(left + col, middleY, middleH, border[pos]);}
						pos++;
					}
					for (int col = 0; col < rightW; col++) {
						if (rightX + col < canvas.clipRight) {canvas.blendColumn(rightX + col, middleY, middleH, border[pos]);}
						pos++;
					}

					int fill;
					int bottomY;
					// A fill of 0 leaves the centre untouched, yet bottomY still moves past the
					// middle so the bottom strip lands in place.
					if ((fill = border[pos++]) == 0) {
						bottomY = middleY + middleH;
					} else {
						// Rows above clipTop are skipped and the row count is limited by the clip
						// bottom. bottomY ends just after the last filled row, so when the clip
						// cuts into the middle the bottom strip is skipped as well.
						int skipped = middleY < canvas.clipTop ? Math.min(middleH, canvas.clipTop - middleY) : 0;
						bottomY = middleY + skipped;
						int rows;
						if ((rows = Math.min(middleH - skipped, canvas.clipBottom - bottomY)) > 0) {
							if ((fill & ~0xffffff) == -16777216) {
								// opaque fill: draw one row and copy it downwards
								canvas.fillSpan(middleX, bottomY, middleW, fill);
								int[] pixels = canvas.pixels;
								int src;
								int dst = src = middleX + canvas.width * bottomY;
								// Every copy reads the first filled row, so rows - 1 copies of
								// middleW pixels finish the block; pixels is indexed as x + width
								// * y.
								int remaining = rows - 1;
								while (--remaining >= 0) {
									dst += canvas.width;
									System.arraycopy(pixels, src, pixels, dst, middleW);
								}
								bottomY += rows;
							} else {
								int remaining = rows;
								while (--remaining >= 0) {
									canvas.fillSpan(middleX, bottomY, middleW, fill);
									bottomY++;
								}
							}
						}
					}

					// The bottom strip mirrors the top one and reads the cell from pos onward.
					if (bottomY < canvas.clipBottom) {
						if (leftW > 0 || bottomH > 0) {canvas.drawPixels(left, bottomY, border, pos, leftW, bottomH, true);}
						int index = pos + leftW * bottomH;
						for (int row = 0; row < bottomH; row++) {
							if (bottomY + row < canvas.clipBottom && bottomY + row >= canvas.clipTop) {
								canvas.fillSpan(middleX, bottomY + row, middleW, border[index]);
							}
							index++;
						}
						if (rightW > 0 || bottomH > 0) {canvas.drawPixels(rightX, bottomY, border, index, rightW, bottomH, true);}
					}
				}
			}
		}

		// Uses the focused palette pair when the widget looks focused and the normal pair
		// otherwise; an end index of 0 disables the gradient even when a start index is set.
		int startColor = 0;
		int endColor = 0;
		boolean gradient = false;
		if (useFocused && this.getFocusedGradientEnd() != 0) {
			startColor = palette[getPacked(this.gradientColors, 16)];
			endColor = palette[this.getFocusedGradientEnd()];
			gradient = true;
		} else if (!useFocused && this.getGradientEnd() != 0) {
			startColor = palette[getPacked(this.gradientColors, 0)];
			endColor = palette[this.getGradientEnd()];
			gradient = true;
		}
		// Needs at least two rows. Inside a border the gradient is inset by the header values;
		// e.g. header 2,3,2,1 on a 50x20 widget gives a 46x16 gradient that starts 2 pixels right
		// and 3 pixels down.
		if (gradient && (short)this.size > 1) {
			if (border == null) {
				this.drawScaled(canvas, this.x + offsetX, this.y + offsetY, this.size >> 16, (short)this.size, startColor, endColor);
				return;
			}
			this.drawScaled(canvas, this.x + offsetX + border[0], this.y + offsetY + border[1], (this.size >> 16) - border[0] - border[2], (short)this.size - border[1] - border[3], startColor, endColor);
		}
	}
	/**
	 * The first call asks the registry for both frames and then sets bit 131072 so later calls
	 * skip those requests. The shown frame is then drawn into the widget's rectangle, and any
	 * exception is logged under code 79 instead of propagating.
	 */
	final void drawContent(PixelCanvas canvas, int offsetX, int offsetY) {
		if (!this.framesRequested()) {
			if (this.primaryFrame != 0) {
				this.getRegistry().getFrame(this.primaryFrame);
			}
			if (this.secondaryFrame != 0) {
				this.getRegistry().getFrame(this.secondaryFrame);
			}
			if (true != this.framesRequested()) {
				this.flags ^= 131072;
			}
		}

		try {
			int frameId;
			if ((frameId = this.getShownFrame()) != 0) {
				int width = this.size >> 16;
				short height = (short)this.size;
				canvas.intersectClip(this.x + offsetX, this.y + offsetY, width, height);
				Connection image;
				if ((image = this.getRegistry().getFrame(frameId)) != null) {
					int pitch = image.getAlphaLength();
					int imageWidth = image.getWidth();
					int imageHeight = image.getHeight();
					int scale;
					// Bit 2048 fits the image inside the widget with its aspect ratio kept, using
					// a scale in thousandths. E.g. a 100x100 image in a 50x40 widget gives
					// min(500, 400) = 400 and a 40x40 image.
					if ((this.flags & 2048) != 0) {
						if ((scale = Math.min(width * 1000 / imageWidth, height * 1000 / imageHeight)) != 1000) {
							imageWidth = (imageWidth * scale + 500) / 1000;
							imageHeight = (imageHeight * scale + 500) / 1000;
						}
					} else {
						scale = 1000;
					}

					int offsetLeft;
					// A negative image offset centres the image on that axis; e.g. width 50 and
					// image width 40 give 5.
					if ((offsetLeft = image.getOffsetX()) < 0) {
						offsetLeft = (width - imageWidth) / 2;
					}

					int offsetTop;
					if ((offsetTop = image.getOffsetY()) < 0) {
						offsetTop = (height - imageHeight) / 2;
					}

					int drawY = this.y + offsetY + offsetTop;
					// Counts the image rows and columns lying outside the clip on each side;
					// nothing is drawn unless at least one row and one column remain.
					int clipTopRows = drawY >= canvas.clipTop ? 0 : canvas.clipTop - drawY;
					int clipBottomRows = drawY + imageHeight <= canvas.clipBottom ? 0 : drawY + imageHeight - canvas.clipBottom;
					int visibleRows = imageHeight - clipTopRows - clipBottomRows;
					int drawX = this.x + offsetX + offsetLeft;
					int clipLeftCols = drawX >= canvas.clipLeft ? 0 : canvas.clipLeft - drawX;
					int clipRightCols = canvas.clipRight < drawX + imageWidth ? drawX + imageWidth - canvas.clipRight : 0;
					if (visibleRows > 0 && imageWidth - clipLeftCols - clipRightCols > 0) {
						byte[] data = image.getData();
						// Alpha data is the last pitch bytes of data, starting at dataOffset;
						// pitch 0 means no alpha.
						int dataOffset = image.getDataSize() - pitch;
						int startY = clipTopRows + drawY;
						int startX = drawX + clipLeftCols;
						boolean hasAlpha = pitch > 0;
						// Buffered decoding handles only unscaled images; scaled images, and all
						// images when bufferedDecode is off, go to decodeImage below.
						if (this.getController().bufferedDecode && scale == 1000) {
							DisplayController style;
							// The controller's buffer is allocated once, on first use, after
							// calling ensureCapacity with decodeBufferSize << 2, which is four
							// bytes per int.
							if ((style = this.getController()).decodeBuffer == null) {
								style.registry.ensureCapacity(style.decodeBufferSize << 2);
								style.decodeBuffer = new int[style.decodeBufferSize];
							}
							int[] buffer = style.decodeBuffer;
							int row = 0;
							// runState holds the alpha read position relative to dataOffset, the
							// pixels left in the current run and the current alpha. It starts past
							// the rows clipped off the top.
							int[] runState;
							if (hasAlpha) {
								runState = new int[3];
								PixelCanvas.skipRunLength(clipTopRows * imageWidth, data, dataOffset, runState);
							} else {
								runState = null;
							}
							int rows;
							rowLoop: for (; row < visibleRows; row += rows) {
								// Each chunk is as many rows as fit in the buffer minus one; e.g.
								// a 4096-int buffer and 100-pixel rows give 40 rows. A chunk is
								// drawn only when decodeRows reports success.
								rows = Math.min(visibleRows - row, buffer.length / imageWidth - 1);
								if (this.getCanvas().decodeRows(data, dataOffset, imageWidth - clipLeftCols, clipLeftCols, clipTopRows + row, rows, buffer)) {
									if (hasAlpha) {
										// blend the decoded rows using the run-length encoded alpha channel
										int skip = clipLeftCols;
										int columns = imageWidth - clipLeftCols;
										int destY = startY + row;
										int destX = startX;
										int right = Math.min(destX + columns, canvas.clipRight);
										int bottom = Math.min(destY + rows, canvas.clipBottom);
										int src = 0;
										if (destX < canvas.clipLeft) {
											src = 0 + (canvas.clipLeft - destX);
											destX = canvas.clipLeft;
										}
										if (destY < canvas.clipTop) {
											src += (canvas.clipTop - destY) * columns;
											destY = canvas.clipTop;
										}
										int dest = destX + canvas.width * destY;
										int spanW = right - destX;
										int spanH = bottom - destY;
										int destStep = canvas.width - spanW;
										int srcStep;
										int alphaStep = (srcStep = columns - spanW) + skip;
										int[] pixels = canvas.pixels;
										int[] scratch = canvas.scratch;
										if (src + skip > 0) {
											PixelCanvas.skipRunLength(src + skip, data, dataOffset, runState);
										}
										blendLoop: while (true) {
											int alphaPos = runState[0] + dataOffset;
											int runLeft = runState[1];
											int alpha = runState[2];
											while (--spanH >= 0) {
												int col = spanW;
												while (--col >= 0) {
													if (runLeft == 0) {
														// Each alpha byte is multiplied by 4, giving 0..252.
														// A byte of 64 or more also starts a run: the next
														// byte is the pixel count, including this pixel, and
														// only the low six bits give the alpha.
														if (((alpha = (data[alphaPos++] & 0xff) << 2) & ~0xff) != 0) {
															runLeft = (data[alphaPos++] & 0xff) - 1;
															alpha &= 0xfc;
														}
													} else {
														runLeft--;
													}
													int color = buffer[src++];
													// Alpha 252 writes the pixel as is and 0 keeps the
													// canvas pixel. Values in between are blended, with
													// red/blue and green passed separately through
													// scratch.
													if ((alpha & 0xfc) == 252) {
														pixels[dest] = color;
													} else if ((alpha & 0xff) != 0) {
														scratch[0] = color & 0xff00ff;
														scratch[1] = color & 0xff00;
														pixels[dest] = PixelCanvas.blendAlpha(alpha, scratch[0], scratch[1], pixels[dest]);
													}
													dest++;
												}
												// At the end of each row, dest and src skip the
												// columns outside the span, and alphaStep skips the
												// alpha entries of the clipped columns.
												dest += destStep;
												if (srcStep != 0) {
													src += srcStep;
												}
												// Restarting blendLoop reloads the run variables
												// from runState after the skip, while spanH, dest
												// and src keep their progress.
												if (alphaStep != 0) {
													runState[0] = alphaPos - dataOffset;
													runState[1] = runLeft;
													runState[2] = alpha;
													PixelCanvas.skipRunLength(alphaStep, data, dataOffset, runState);
													continue blendLoop;
												}
											}
											// The run position is saved for the next chunk, and
											// rowLoop resumes so the opaque copy below is not
											// drawn as well.
											runState[0] = alphaPos - dataOffset;
											runState[1] = runLeft;
											runState[2] = alpha;
											continue rowLoop;
										}
									}
									// Without alpha, the decoded rows are copied without blending.
									canvas.drawPixels(startX, startY + row, buffer, 0, imageWidth - clipLeftCols, rows, false);
								}
							}
							// The buffered path never falls through to decodeImage.
							return;
						}
						this.getStorage().decodeImage(data, startX, startY, clipTopRows, clipBottomRows, clipLeftCols, clipRightCols, hasAlpha, dataOffset, canvas, scale);
					}
				}
			}
			return;
		} catch (Exception e) {
			this.getErrorSink().logException((short)79, (String) null, e);
			return;
		}
	}

    /**
     * Acts only on key 12 and only while part of the widget lies inside the visible range; it then
     * fires actionCode through dispatchAction.
     */
    boolean handleKey(byte key, byte[] data) {
		if (this.getScreenY() + (short) this.size > this.getVisibleTop() && this.getScreenY() < this.getVisibleBottom() && key == 12) {
			return this.dispatchAction();
		}
		return false;
	}


	/**
	 * Repaints only when the changed frame is the one currently displayed.
	 */
	void onFrameChanged(int frameId) {
		if (frameId == this.getShownFrame()) {
			this.notifyParent();
		}

	}

	void setFocused(boolean focused) {
		this.setFocusBit(focused);
	}
	/**
	 * The second argument is ignored.
	 */
	void changeFocus(boolean value, boolean unused) {this.setFocusBit(value);}
	/**
	 * A focusable widget looks focused only when it holds focus itself. Otherwise the nearest
	 * focusable ancestor decides: the result is false if that ancestor's parent has no parent.
	 * Otherwise it is true only while that ancestor is focused and reports no focused child.
	 */
	final boolean looksFocused() {
		if (this.isFocused()) {
			return true;
		} else if (!this.canFocus()) {
			MContainer container;
			for (container = this.parent; container != null && !container.canFocus(); container = container.parent) {
				;
			}

			if (container != null && container.parent != null && container.parent.parent == null) {
				return false;
			} else if (container != null && container.isFocused() && container.getFocused() == null) {
				return true;
			}
		}

		return false;
	}
	/**
	 * secondaryFrame is shown only while the widget looks focused and that frame id is nonzero.
	 */
	private int getShownFrame() {
		if (this.looksFocused() && this.secondaryFrame != 0) {
			return this.secondaryFrame;
		} else {
			return this.primaryFrame;
		}
	}
	/**
	 * Acts only on a real change. Gaining focus fires focusActionId through the parent when both
	 * are set, and either direction repaints.
	 */
	private void setFocusBit(boolean value) {
		if (value != this.isFocused()) {
			this.flags ^= 65536;
			if (value) {
				Widget self = this;
				if (this.focusActionId != 0 && self.parent != null) {
					self.parent.fireAction(this.focusActionId);
				}
			}

			this.notifyParent();
		}

	}
	/**
	 * Fills a vertical gradient row by row, keeping each ARGB channel in 8.8 fixed point; steps is
	 * at least 2, so the divisor is never 0. E.g. red 0 to 255 over 6 rows gives stepR 13056,
	 * which is 51 per row.
	 */
	private void drawScaled(PixelCanvas canvas, int left, int top, int width, int height, int startColor, int endColor) {
		int clipTop = Math.max(canvas.clipTop, top);
		int clipLeft = Math.max(canvas.clipLeft, left);
		int clipRight = Math.min(canvas.clipRight, left + width);
		int clipBottom = Math.min(canvas.clipBottom, top + height);
		int spanW = clipRight - clipLeft;
		int spanH = clipBottom - clipTop;
		int rowY = clipTop;
		short steps = (short) Math.max(height, 2);
		int startA = startColor >>> 24;
		int startR = startColor >>> 16 & 255;
		int startG = startColor >>> 8 & 255;
		int startB = startColor & 255;
		int endA = endColor >>> 24;
		int endR = endColor >>> 16 & 255;
		int endG = endColor >>> 8 & 255;
		int endB = endColor & 255;
		int stepA = (endA - startA << 8) / (steps - 1);
		int stepR = (endR - startR << 8) / (steps - 1);
		int stepG = (endG - startG << 8) / (steps - 1);
		int stepB = (endB - startB << 8) / (steps - 1);
		int a = startA << 8;
		int r = startR << 8;
		int g = startG << 8;
		int b = startB << 8;
		int hiddenRows;
		// Rows hidden above the clip still advance the colour, so the visible part matches the
		// unclipped gradient.
		if ((hiddenRows = canvas.clipTop - top) > 0) {
			a += stepA * hiddenRows;
			r += stepR * hiddenRows;
			g += stepG * hiddenRows;
			b += stepB * hiddenRows;
		}

		int remaining = spanH;
		while (--remaining >= 0) {
			// The integer part of each channel, bits 8-15 of its accumulator, is moved into that
			// channel's byte of the packed colour.
			canvas.fillSpan(clipLeft, rowY++, spanW, a << 16 & ~0xffffff | r << 8 & 0xff0000 | g & 0xff00 | b >>> 8);
			a += stepA;
			r += stepR;
			g += stepG;
			b += stepB;
		}

	}
	/**
	 * Set once drawContent has made its frame requests; readState overwrites it with the options
	 * word.
	 */
	private boolean framesRequested() {
		if ((this.flags & 131072) == 131072) {
			return true;
		}
		return false;
	}
	/**
	 * 16-bit counterpart of setPacked, used for the width and height halves of size.
	 */
	private static int setPackedShort(int packed, short value, int shift) {
		return packed & ~(('\uffff') << shift) | (value & '\uffff') << shift;
	}
}
