/*
 * Runs one low-priority worker thread that lays out text from Displayable1.currentFile into an
 * off-screen page image, and also runs downloads, text searches and file flushes. Callers on other
 * threads use the start methods. Each start method first calls stopAndWait, which raises
 * stopRequested and polls until the worker is idle. It then stores its inputs in fields and calls
 * setState, which signals the event the worker blocks on. The worker runs the job that state names
 * and returns to STATE_IDLE. The byte range of a finished page is kept per slot, so findSlot can
 * reuse a page instead of rendering it again.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TPageLoader implements Runnable {
    private TEvent event;
    private Thread worker;
    /**
     * Job the worker is running. It is written by both the caller side and the worker, and read by
     * the polling loop in stopAndWait.
     */
    private int state;
    private final static int STATE_IDLE = 0;
    private final static int STATE_FORWARD = 1;
    private final static int STATE_BACKWARD = 2;
    private final static int STATE_DOWNLOAD = 3;
    private final static int STATE_SEARCH = 4;
    private final static int STATE_RESET = 5;
    /**
     * File offset that the current page render starts from (forward) or ends at (backward).
     */
    public int request;
    /**
     * Search input and output: callers set the byte offset to start from; the worker replaces it
     * with the offset of the match, or -1 when there is none.
     */
    public int searchResult;
    /**
     * Shared with the UI. Search sets it from 0 up toward 70; it is reset to 0 when a job starts.
     */
    public static int progress;
    public static boolean downloading;
    public static int downloadedBytes;
    public static int totalBytes;
    private String pendingUrl;
    private TMyFile pendingFile;
    private boolean pendingFlag;
    public String pendingSearch;
    /**
     * Polled by the render and search loops, which stop early when it is set. Each start method
     * clears it again before signalling a new job.
     */
    private boolean stopRequested;
    private boolean closed;
    public static int linesPerPage;
    private int dashWidth;
    /**
     * Index in the row buffer of the latest line-break candidate. It is a field because
     * fitExtraChars moves it when it inserts spaces before it.
     */
    private int breakPos;
    /**
     * With one slot, the wrap-around in startForward and the clamp in startBackward both leave
     * currentSlot at 0.
     */
    public final int slotCount;
    /**
     * Per slot: the file range the rendered page covers, or -1 in both arrays when the slot holds
     * no valid page.
     */
    public int startPositions[];
    public int endPositions[];
    public Image pageImages[];
    public Graphics pageGraphics[];
    public DirectGraphics pageDirectGraphics[];
    public int currentSlot;
    public TMyFont font;
    /**
     * Indexed by byte value. True marks bytes after which the hyphenate option may break a word
     * with a dash.
     */
    private boolean breakable[];
    /**
     * Size of each chunk read during search: 4096 bytes when the runtime reports more than 300000
     * bytes of total memory, otherwise 512.
     */
    private static int bufferSize;
    public TPageLoader(int width, int height) {
	slotCount = 1;
	startPositions=new int[slotCount];
	endPositions=new int[slotCount];
	pageImages=new Image[slotCount];
	pageGraphics=new Graphics[slotCount];
	pageDirectGraphics=new DirectGraphics[slotCount];
	currentSlot=0;
	breakable=new boolean[256];
	Common.collectGarbage();
	// Garbage is collected first, so totalMemory is measured after the collection.
	bufferSize = Runtime.getRuntime().totalMemory() > 300000 ? 4096 : 512;
	event = new TEvent();
	stopRequested = false;
	closed = false;
	state = STATE_IDLE;
	pendingUrl = null;
	pendingFile = null;
	searchResult = 0;
	pendingSearch = null;
	for (int i = 0; i < slotCount; i++) {
	    pageImages[i] = Image.createImage(Common.roundUp8(width),height);
	    pageGraphics[i] = pageImages[i].getGraphics();
	    pageDirectGraphics[i] = DirectUtils.getDirectGraphics(pageGraphics[i]);
	}
	resetSlots();
	worker = new Thread(this);
	worker.start();
	// The thread is already running when its priority is lowered.
	worker.setPriority(Thread.MIN_PRIORITY);
    }
    /**
     * The state is assigned before the signal, so the woken worker reads the new job.
     */
    private void setState(int st) { state = st; event.signal(); }
    private void resetSlots() {
	for (int i = 0; i < slotCount; i++) {
	    startPositions[i] = -1;
	    endPositions[i] = -1;
	}
    }
    /**
     * Counts how many lines of font.height plus lineSpacing fit in the screen height, less the
     * status bar and top padding. Example: height 160, spacing 2, font height 14, no bar or
     * padding gives (160+1+2)/16 = 10.
     */
    private final void updateLinesPerPage() {
	int linesPerPageTemp = Displayable1.screenHeight + 1 + Displayable1.lineSpacing;
	if (Displayable1.statusBarMode != 0) {
	    linesPerPageTemp -= Displayable1.statusBarHeight + 1;
	}
	if (Displayable1.topPadding) {
	    linesPerPageTemp--;
	}
	linesPerPage = linesPerPageTemp / (font.height + Displayable1.lineSpacing);
    }
    /**
     * A null argument keeps the current font but still rebuilds the dash width, the breakable
     * table and the line count. The cached pages are dropped because their layout no longer
     * matches.
     */
    public void setFont(TMyFont font_) {
	if (font_ != null) {
	    font = font_;
	}
	dashWidth=font.getCharWidth((byte)'-');
	for (int i=0;i<256;i++) {
	    breakable[i]=false;
	}
	byte table[]=null;
	if (font.encoding > 0) {
	    table=TCPMan.tables[font.encoding-1];
	}
	for (int i=0;i<Common.strings[98].length();i++) {
	    char c=Common.strings[98].charAt(i);
	    // Characters of Common.strings[98] below 0x80 are used as byte values directly. Higher
	    // ones go through the encoding's table at index c-0x80 when the font has an encoding.
	    if (c < 0x80 || table == null) {
		breakable[c]=true;
	    } else {
		breakable[table[c-0x80]&0xff]=true;
	    }
	}
	updateLinesPerPage();
	resetSlots();
    }
    public void clearFont() { font = null; Common.collectGarbage(); }
    /**
     * Returns true when a forward render was queued or is already running for pos. Returns false
     * when a cached slot starting at pos was found; findSlot then leaves currentSlot pointing at
     * that slot.
     */
    public boolean startForward(int pos) {
	// Asking again for the page already being rendered does not restart the render.
	if (state == STATE_FORWARD && request == pos && !stopRequested) { return true; }
	stopAndWait();
	if (!findSlot(pos, -2)) {
	    currentSlot++;
	    if (currentSlot == slotCount) { currentSlot = 0; }
	    request = pos;
	    stopRequested = false;
	    setState(STATE_FORWARD);
	    return true;
	} else {
	    return false;
	}
    }
    /**
     * Like startForward, but looks for a non-empty cached page that ends at pos and renders the
     * page that precedes pos.
     */
    public boolean startBackward(int pos) {
	if (state == STATE_BACKWARD && request == pos && !stopRequested) { return true; }
	stopAndWait();
	if (!findSlot(-2, pos)) {
	    currentSlot--;
	    if (currentSlot < 0) { currentSlot = 0; }
	    request = pos;
	    stopRequested = false;
	    setState(STATE_BACKWARD);
	    return true;
	} else {
	    return false;
	}
    }
    /**
     * Resets the shared progress counters before the worker starts TDownloader.download with the
     * stored url, file and flag.
     */
    public void startDownload(String url, TMyFile file, boolean isFeed) {
	stopAndWait();
	progress = 0;
	downloadedBytes = 0;
	totalBytes = 0;
	downloading = true;
	pendingUrl = url;
	pendingFlag = isFeed;
	pendingFile = file;
	stopRequested = false;
	setState(STATE_DOWNLOAD);
    }
    public void startSearch(String word, int startPos) {
	stopAndWait();
	progress = 0;
	searchResult = startPos;
	pendingSearch = word;
	stopRequested = false;
	setState(STATE_SEARCH);
    }
    public void startReset() {
	stopAndWait();
	progress = 0;
	stopRequested = false;
	setState(STATE_RESET);
    }
    /**
     * Must be called from a thread other than the worker: it busy-waits in 50 ms steps until the
     * worker sets STATE_IDLE. Any exception, such as an interrupt, ends the wait silently.
     */
    public void stopAndWait() {
	stopRequested = true;
	TDownloader.cancelled = true;
	try {
	    if (Displayable1.currentFile != null) { Displayable1.currentFile.reset(); }
	    while (state != STATE_IDLE) {
		Thread.sleep(50);
	    }
	} catch (Exception e) {}
    }
    /**
     * Asks the running job to stop without waiting for it to finish.
     */
    public void cancelWork() {
	stopRequested = true;
	Displayable1.currentFile.reset();
    }
    /**
     * Percentage of the file before pos, computed under the file's lock. Example: pos 5000 of
     * 20000 gives 25. An empty file reports 100.
     */
    private int progressPercent(int pos) {
	synchronized (Displayable1.currentFile) {
	    if (Displayable1.currentFile.length > 0) { return pos * 100 / Displayable1.currentFile.length; }
	    else { return 100; }
	}
    }
    // Justifies a line by widening runs of spaces; returns the number of bytes inserted.
    private int fitExtraChars(byte buf[], int len, int totalLen, int rightMargin, int spaceW) {
	// Extra bytes inserted into buf; its count is returned so the caller can move its indexes.
	int extra = 0;
	int width = font.getBytesWidth(buf, len);
	// Trailing spaces are not widened, so they are left out of len and the width. The buffer
	// itself is not changed.
	while (len > 0 && buf[len-1] == (byte)' ') {
	    len--;
	    width -= spaceW;
	}
	int startPtr = 0;
	int emptyCount = 0;
	// Leading spaces are never widened. Each pass that reaches the line end restarts from the
	// first non-space byte, and emptyCount stops the loop after three such passes.
	while (startPtr < len && buf[startPtr] == (byte)' ') { startPtr++; }
	int emptyBreakPos = startPtr;
	// Adds one space at a time while one more fits and the row stays under 95 bytes. Example: "a b
	// c" with 6-pixel chars, width 30 and margin 42 becomes "a  b  c", which returns 2.
	while ((width + spaceW) <= rightMargin && totalLen < 95) {
	    if (emptyCount == 3) { break; }
	    while (startPtr < len && buf[startPtr] != (byte)' ') { startPtr++; }
	    if (startPtr == len) {
		emptyCount++;
		startPtr = emptyBreakPos;
	    } else {
		// Shifts everything from startPtr up to and including totalLen right by one. This also
		// moves the carried-over tail and the current byte, so the inserted space lands before the
		// existing space.
		int ofs = totalLen - startPtr + 1;
		if (ofs > 0) { System.arraycopy(buf, startPtr, buf, startPtr+1, ofs); }
		len++;
		totalLen++;
		extra++;
		if (startPtr <= breakPos) { breakPos++; }
		while (startPtr < len && buf[startPtr] == (byte)' ') { startPtr++; }
		if (startPtr >= len) { startPtr = emptyBreakPos; }
		width += spaceW;
	    }
	}
	return extra;
    }
    /**
     * The layout variables are declared outside the loop, so values not reset at the start of a
     * render carry over from the previous one.
     */
    public void run() {
	int lineCount = 0;
	int totalLineLen = 0;
	int rightMargin = 0;
	int topMargin = 0;
	int yBias = 0;
	int rtSpaceCount = 0;
	int rtSpaceMode = 0;
	int scrollbarY = 0;
	boolean nextShouldWrap=false, lineWrapBreak = false;
	byte row[] = new byte[100];
	int prevBreakPos = 0, spaceWidth = 0;
	// the hyphen-break state survives between page renders
	boolean dashBreak = false, prevDashBreak = false;
	boolean writeMode = false;
        while (!closed) {
            try {
                // Called on every pass, including after each finished job, before the worker
                // blocks for the next signal.
                MIDlet1.screen.wake();
                event.waitFor(Integer.MAX_VALUE);
                switch (state) {
                    // STATE_IDLE and any unknown value simply wait again.
                    default:
                        continue;
                    case STATE_FORWARD:
                    case STATE_BACKWARD:
						if (request >= Displayable1.currentFile.length) {
							request = Displayable1.currentFile.length;
						}
						// In both directions the render starts at request. Backward mode reads
						// bytes toward the file start and fills the page from its bottom line
						// upward.
						Displayable1.currentFile.seek(request);
						lineCount=totalLineLen=0;
						breakPos=0;
						prevBreakPos=0;
						int horizontalOffset=0;
						spaceWidth=font.getCharWidth((byte)' ');
						if (spaceWidth < 0) {
							spaceWidth = 1;
						}
						if (Displayable1.showScrollbar) {
							// Three pixels stay free at the right for the scrollbar drawn after
							// the page.
							rightMargin=3;
						} else {
							rightMargin=0;
						}
						if (Displayable1.leftPadding) {
							// topMargin is used as the x offset of every drawn line.
							topMargin=1;
						} else {
							topMargin=0;
						}
						if (Displayable1.topPadding) {
							yBias=1;
						} else {
							yBias=0;
						}
						if (Displayable1.statusBarMode == 1) {
							yBias+=Displayable1.statusBarHeight+1;
						}
						rtSpaceCount=0;
						rtSpaceMode=0;
						boolean pageBreak=false,isEOF=false;
						nextShouldWrap=false;
						writeMode=state==STATE_BACKWARD;
						lineWrapBreak=false;
						Common.clearWithColor(pageImages[currentSlot],pageGraphics[currentSlot],font.backColor);
						pageGraphics[currentSlot].setClip(0,0,Displayable1.screenWidth,Displayable1.screenHeight);
						// A forward request at the exact file end draws only the "EOF" marker; the
						// else branch is the whole layout loop.
						if (Displayable1.currentFile.length == request && state == STATE_FORWARD) {
							font.drawString(pageGraphics[currentSlot], 0, yBias, "EOF");
						} else
                        while (
							   (lineCount < linesPerPage) && (!stopRequested) && (!pageBreak) && (!isEOF)
							   ) {
							// Each pass reads one byte into row[totalLineLen]. Below, the byte is
							// dropped by leaving totalLineLen unchanged (doLineInc), kept, or made
							// to end a line.
							if (!writeMode) {
								// After a sentence break or a kept merged break, the next line
								// starts with one indenting space.
								if (lineWrapBreak) {
									row[totalLineLen]=(byte)' ';
									totalLineLen++;
									lineWrapBreak=false;
									horizontalOffset+=font.getCharWidth((byte)' ');
								}
								isEOF=!Displayable1.currentFile.readForward(row,totalLineLen);
							} else {
								isEOF=!Displayable1.currentFile.readBackward(row,totalLineLen);
							}
							if (isEOF) { continue; }
							boolean doLineInc=false;
							boolean lineEndCounts=true;
							// With joinHyphenated, a dash right before a CR is removed and the CR
							// becomes an LF, which is dropped below. Hyphenate then makes the
							// joint a dash break point; otherwise the break point recorded after
							// the removed dash is rolled back.
							if (Displayable1.joinHyphenated && row[totalLineLen]==(byte)'\r' && totalLineLen >= 1 && row[totalLineLen-1] == (byte)'-') {
								totalLineLen--;
								row[totalLineLen] = (byte)'\n';
								if (!Displayable1.hyphenate) {
									breakPos = prevBreakPos;
									dashBreak = prevDashBreak;
								} else {
									prevBreakPos=breakPos;
									prevDashBreak=dashBreak;
									breakPos=totalLineLen;
									dashBreak=true;
								}
							} else if (row[totalLineLen]==10 && !nextShouldWrap) {
								row[totalLineLen]=13;
								lineEndCounts=false;
							}
							if (row[totalLineLen]==10) {
								doLineInc=true;
							} else if (row[totalLineLen]==12) {
								pageBreak=true;
								row[totalLineLen]=13;
							} else if (row[totalLineLen]==9) {
								row[totalLineLen]=32;
								rtSpaceCount=0;
							} else if (row[totalLineLen]==13) {
								nextShouldWrap=lineEndCounts;
								// A period at the end of a line counts as a sentence end unless
								// the byte before it is '.', '/' or a digit. For example "ok."
								// breaks, but "1." and ".." do not.
								if (Displayable1.sentenceBreaks && totalLineLen > 1 && row[totalLineLen-1]==(byte)'.' && (row[totalLineLen-2]<(byte)'.' || row[totalLineLen-2]>(byte)'9')) {
									lineWrapBreak=true;
									doLineInc=false;
								} else if (Displayable1.mergeLines) {
									if (rtSpaceCount==0) {
										row[totalLineLen]=32;
										rtSpaceCount=1;
									} else if (rtSpaceCount==1) {
										rtSpaceCount=2;
										if (Displayable1.sentenceBreaks) {
											lineWrapBreak=true;
										}
									} else {
										doLineInc=true;
									}
								} else if (Displayable1.sentenceBreaks) {
									lineWrapBreak=true;
								}
							} else {
								if (row[totalLineLen]!=(byte)' ') {
									rtSpaceCount=0;
								}
								nextShouldWrap=false;
							}
							// A space after a sentence-ending period becomes a line end, so each
							// sentence starts on a new indented line.
							if (Displayable1.sentenceBreaks && row[totalLineLen]==(byte)' ' && totalLineLen>1 && row[totalLineLen-1]==(byte)'.' && (row[totalLineLen-2]<(byte)'.' || row[totalLineLen-2]>(byte)'9')) {
								row[totalLineLen]=13;
								lineWrapBreak=true;
								doLineInc=false;
							}
							if (!doLineInc) {
								// collapseSpaces drops a space at the start of a line or right
								// after another kept space.
								if (Displayable1.collapseSpaces && row[totalLineLen]==(byte)' ') {
									if (totalLineLen==0) {
										doLineInc=true;
									} else if (rtSpaceMode != 0) {
										doLineInc=true;
									} else {
										rtSpaceMode=1;
									}
								} else {
									rtSpaceMode=0;
								}
							}
							if (!doLineInc) {
								// Hyphenation is offered after a breakable byte that is not alone
								// after a space, and only while a dash still fits on the line.
								if (Displayable1.hyphenate && totalLineLen > 1 && breakable[row[totalLineLen-1]&255] && row[totalLineLen-2] != (byte)' ' && horizontalOffset < Displayable1.screenWidth-rightMargin-dashWidth-topMargin) {
									prevBreakPos=breakPos;
									prevDashBreak=dashBreak;
									breakPos=totalLineLen;
									dashBreak=true;
								}
								// Spaces and line ends are break points before the current byte.
								// In backward mode the punctuation marks are too, because bytes
								// arrive in reverse order.
								if (row[totalLineLen]==(byte)' ' || row[totalLineLen]==13 || (writeMode && (row[totalLineLen]==(byte)'.' || row[totalLineLen]==(byte)',' || row[totalLineLen]==(byte)'-' || row[totalLineLen]==(byte)'?'))) {
									prevBreakPos=breakPos;
									prevDashBreak=dashBreak;
									breakPos=totalLineLen;
									dashBreak=false;
								}
								horizontalOffset+=font.getCharWidth(row[totalLineLen]);
								// The byte fits, so the line keeps growing. Past 95 bytes, past
								// the usable width, or at a line end, the line is emitted below.
								if (totalLineLen <= 95 && horizontalOffset <= Displayable1.screenWidth-rightMargin-topMargin && row[totalLineLen]!=13) {
									// In forward mode the break point is placed after the
									// punctuation mark, so the mark stays on the current line.
									if (!writeMode && (row[totalLineLen]==(byte)'.' || row[totalLineLen]==(byte)',' || row[totalLineLen]==(byte)'-' || row[totalLineLen]==(byte)'?')) {
										prevBreakPos=breakPos;
										prevDashBreak=dashBreak;
										breakPos=totalLineLen+1;
										dashBreak=false;
									}
									totalLineLen++;
									continue;
								}
								int drawBreakPos, dashAdd;
								// Without any break point, the line is cut hard just before the
								// current byte.
								if (breakPos > 0) {
									drawBreakPos=breakPos;
								} else {
									drawBreakPos=totalLineLen;
									breakPos=drawBreakPos;
								}
								if (!writeMode) {
									if (breakPos > 0 && dashBreak) {
										// The byte at the break point is replaced with a dash for
										// drawing and restored afterwards. fitExtraChars shifts it
										// along with the text, so it is restored at drawBreakPos
										// after adding the inserted count.
										dashAdd=row[drawBreakPos];
										row[drawBreakPos]=(byte)'-';
										if (Displayable1.justify && !lineWrapBreak) {
											int add=fitExtraChars(row,drawBreakPos+1,totalLineLen,Displayable1.screenWidth-rightMargin-topMargin,spaceWidth);
											drawBreakPos+=add;
											totalLineLen+=add;
										}
										font.drawBytes(pageGraphics[currentSlot],topMargin,lineCount*(font.height+Displayable1.lineSpacing)+yBias,row,0,
												 drawBreakPos+1,false);
										row[drawBreakPos]=(byte)dashAdd;
									} else {
										if (Displayable1.justify && !lineWrapBreak) {
											int add=fitExtraChars(row,drawBreakPos,totalLineLen,Displayable1.screenWidth-rightMargin-topMargin,spaceWidth);
											drawBreakPos+=add;
											totalLineLen+=add;
										}
										font.drawBytes(pageGraphics[currentSlot],topMargin,lineCount*(font.height+Displayable1.lineSpacing)+yBias,row,0,drawBreakPos,
												 false);
									}
								} else {
									// Backward lines are placed from the bottom of the page:
									// lineCount 0 goes on row linesPerPage-1.
									int cy=(linesPerPage-lineCount-1)*(font.height+Displayable1.lineSpacing)+yBias;
									if (breakPos > 0 && dashBreak) {
										font.drawBytes(pageGraphics[currentSlot],topMargin,cy,row,0,
												 drawBreakPos+1,true);
										row[drawBreakPos]=(byte)'-';
									} else {
										if (drawBreakPos > 0 && row[drawBreakPos-1]==(byte)' ') {
											drawBreakPos--;
										}
										font.drawBytes(pageGraphics[currentSlot],topMargin,cy,row,0,drawBreakPos,true);
									}
								}
								// A break space or line end is consumed, not carried to the next
								// line.
								if (row[breakPos] == (byte)' ' || row[breakPos] == 13) {
									breakPos++;
								}
								// The +1 counts the current byte, which was measured but not yet
								// kept. Example: totalLineLen 20 with a space at 15 carries bytes
								// 16..20 to positions 0..4, and totalLineLen becomes 5.
								totalLineLen=totalLineLen + 1 - breakPos;
								if (totalLineLen > 0) {
									System.arraycopy(row, breakPos, row, 0, totalLineLen);
								}
								lineCount++;
								// The carried bytes start the next line, so the horizontal offset
								// restarts at their width.
								horizontalOffset=font.getBytesWidth(row,totalLineLen);
								breakPos=0;
								prevBreakPos=0;
								rtSpaceMode=0;
							}
						} // render or seek loop
						if (!stopRequested) {
							int lineNo;
							// At end of file the unfinished line is drawn. After a full page or a
							// form feed, the carried bytes have been read but not shown, so the
							// file position is moved back over them and marks the page edge.
							if (lineCount < linesPerPage && !pageBreak) {
								if (state == STATE_FORWARD) {
									lineNo = lineCount;
								} else {
									lineNo = linesPerPage-lineCount-1;
                                }
								font.drawBytes(pageGraphics[currentSlot], topMargin, lineNo*(font.height+Displayable1.lineSpacing)+yBias, row, 0, totalLineLen, writeMode);
							} else {
								if (!writeMode) {
									Displayable1.currentFile.seek(Displayable1.currentFile.position()+(-totalLineLen));
								} else {
									Displayable1.currentFile.seek(Displayable1.currentFile.position()+(totalLineLen));
                                }
							}
							if (Displayable1.showScrollbar) {
								Graphics g=pageGraphics[currentSlot];
								g.setClip(0,0,Displayable1.screenWidth,Displayable1.screenHeight);
								int sh=Displayable1.screenHeight;
								if (Displayable1.statusBarMode != 0) {
									sh -= Displayable1.statusBarHeight;
								}
									int yOfs = 0;
									if (Displayable1.statusBarMode == 1) {
										yOfs = Displayable1.statusBarHeight;
									}
									g.setGrayScale(Common.getBackground());
									g.drawLine(Displayable1.screenWidth-1,yOfs,Displayable1.screenWidth-1,yOfs+sh-1);
									g.drawLine(Displayable1.screenWidth-2,1+yOfs,Displayable1.screenWidth-2,yOfs+sh-1-1);
									g.setGrayScale(Common.getForeground());
									g.setStrokeStyle(Graphics.DOTTED);
									g.drawLine(Displayable1.screenWidth-1,yOfs,Displayable1.screenWidth-1,yOfs+sh-1);
									g.drawLine(Displayable1.screenWidth-2,1+yOfs,Displayable1.screenWidth-2,yOfs+sh-1-1);
									// The 6-pixel thumb moves over sh-5 pixels. Example: 50% with
									// sh 160 and no top bar puts it at 50*155/100 = 77.
									scrollbarY = progressPercent(request) * (sh-5)/100 + yOfs;
									g.setStrokeStyle(Graphics.SOLID);
									g.drawLine(Displayable1.screenWidth-1,scrollbarY,Displayable1.screenWidth-1,scrollbarY+5);
									g.drawLine(Displayable1.screenWidth-2,scrollbarY,Displayable1.screenWidth-2,scrollbarY+5);
									g.drawLine(Displayable1.screenWidth-2,0+yOfs,Displayable1.screenWidth,0+yOfs);
									g.drawLine(Displayable1.screenWidth-2,yOfs+sh-1,Displayable1.screenWidth,yOfs+sh-1);
									g.setGrayScale(Common.getBackground());
									if (scrollbarY >= 2) {
										g.drawLine(Displayable1.screenWidth-2,scrollbarY-1,Displayable1.screenWidth,scrollbarY-1);
									}
									if (scrollbarY + 5 <= sh - 2) {
										g.drawLine(Displayable1.screenWidth-2,scrollbarY+6,Displayable1.screenWidth,scrollbarY+6);
									}
							  }
							// The slot records the drawn range in file order whatever the
							// direction; a stopped render leaves the slot empty.
							if (!writeMode) {
								startPositions[currentSlot]=request;
								endPositions[currentSlot]=Displayable1.currentFile.position();
                            } else {
								startPositions[currentSlot]=Displayable1.currentFile.position();
								endPositions[currentSlot]=request;
                            }
                        } else {
							startPositions[currentSlot]=-1;
							endPositions[currentSlot]=-1;
                        }
                        // A backward page that reaches the file start is rendered again forward
                        // from 0, so the first page starts at its top line. setState signals the
                        // event this loop waits on next.
                        if (state == STATE_BACKWARD && startPositions[currentSlot] == 0) {
                            setState(STATE_FORWARD);
                            request = 0;
                            continue;
                        }

                        setState(STATE_IDLE);
                        continue;
                    case STATE_DOWNLOAD:
                        // The download runs on the worker thread; the state stays STATE_DOWNLOAD
                        // until it returns.
                        TDownloader.download(pendingUrl, pendingFile, pendingFlag);
                        pendingUrl = null;
                        pendingFile = null;
                        setState(STATE_IDLE);
                        continue;
                    case STATE_SEARCH:
                        if (pendingSearch == null) { continue; }
                        pendingSearch = MIDlet1.codec.normalize(pendingSearch);
                        if (searchResult < 0) { searchResult = 0; }
                        // The start offset is clamped into 0 to length-1 before seeking.
                        if (searchResult > Displayable1.currentFile.length - 1) { searchResult = Displayable1.currentFile.length - 1; }
                        Displayable1.currentFile.seek(searchResult);
                        Common.collectGarbage();
                        byte srcBuf[] = new byte[bufferSize];
                        int srcLen = 0;
                        int readi = 0;
                        String s = "";
                        boolean found = false;
                        int searchLen = pendingSearch.length();
                        while (!Displayable1.currentFile.isAtEnd() && !stopRequested) {
                            if (srcLen == 0) {
                                readi = Displayable1.currentFile.position();
                                srcLen = Displayable1.currentFile.readBytes(srcBuf, 0, bufferSize);
                                s = MIDlet1.codec.decode(1, false, font.encoding, srcBuf, 0, srcLen, false);
                            } else {
                                // keep the tail of the previous chunk so matches across chunk borders are found
                                readi = Displayable1.currentFile.position()-(searchLen-1);
                                srcLen = Displayable1.currentFile.readBytes(srcBuf, 0, bufferSize);
                                s = s.substring(s.length()-(searchLen-1), s.length()) + MIDlet1.codec.decode(1, false, font.encoding, srcBuf, 0, srcLen, false);
                            }
							int pos = s.indexOf(pendingSearch);
							if (pos >= 0) {
                                found = true;
                                searchResult = readi+pos;
                                break;
                            } else if (Displayable1.currentFile.length > 0) {
                                // Search progress rises toward 70 as the position nears the file
                                // end.
                                progress = (Displayable1.currentFile.position()*70)/Displayable1.currentFile.length;
                            } else {
                                progress = 0;
                            }
                        }
                        if (!found) { searchResult = -1; }
                        pendingSearch = null;
                        setState(STATE_IDLE);
                        continue;
                    case STATE_RESET:
                        Displayable1.currentFile.flush();
                        setState(STATE_IDLE);
                        continue;
                }
            } catch (Exception e) {
                // the worker stays and goes idle, so stopAndWait returns
                e.printStackTrace();
                setState(STATE_IDLE);
            }
        }
    }

    /**
     * Waits for the current job, then wakes the worker so it sees closed, leaves its loop, and can
     * be joined.
     */
    public void shutdown() {
	stopAndWait();
	closed = true;
	try {
	    event.signal();
	    worker.join();
	} catch (Exception e) {}
    }
    /**
     * Selects and reports the first slot that starts at target, or that ends at rev and is not
     * empty. Callers pass -2 for the side they do not look up; empty slots hold -1.
     */
    private boolean findSlot(int target, int rev) {
	for (byte i = 0; i < slotCount; i++) {
	    if (startPositions[i] == target || (endPositions[i] == rev && startPositions[i] != endPositions[i])) {
		currentSlot = i;
		return true;
	    }
	}
	return false;
    }
    /**
     * Stops the worker and clears the slot before the one starting at pos, clamped to slot 0, then
     * returns its index.
     */
    public int releaseSlot(int pos) {
	stopAndWait();
	findSlot(pos, -2);
	currentSlot--;
	if (currentSlot < 0) { currentSlot = 0; }
	startPositions[currentSlot]=-1;
	endPositions[currentSlot]=-1;
	return currentSlot;
    }
    public final boolean isIdle() {
	return state == STATE_IDLE;
    }
}
