/**
 * Presents a PalmDoc database as a readable text file by decoding one text record at a time into a
 * buffer of one chunk. The constructor reads the database header and the record offset table,
 * checks the type, creator and record count, then reads the compression mode, text length and
 * chunk size from record 0. The inherited buffering calls fillBuffer, which maps the current
 * position to a record, reads it, and expands it when it is compressed.
 */
public class TMyPalmDocFile extends TMyPrebufferedFile {  
  
  private TMyFile file;
  private int [] recordOffsets;
  private boolean isCompressed;
  private int chunkSize;
  
  private TMyPalmDocFile(TMyFile file) throws Exception {
    super(file.name, false);
    this.file = file;
    file.seek(60);
    int type=Common.swapEndian(file.readInt());
    int creator=Common.swapEndian(file.readInt());
    Common.swapEndian(file.readInt());
    Common.swapEndian(file.readInt());  
    
    int numOfRecords=Common.swapEndian(file.readShort()<<16);
    
    if(type!=0x54455874 /*"TEXt"*/ ||
      (creator!=0x68734942 /*"hsIB"*/ && creator!=0x546C4463 /*"TlDc"*/ && creator!=0x52454164 /*"REAd"*/)
      || numOfRecords>1000 || numOfRecords==0) throw new Exception();
    
    recordOffsets=new int[numOfRecords];
    
    for(int q=0;q<numOfRecords;q++){
      recordOffsets[q]=Common.swapEndian(file.readInt());
      file.readInt(); // attributes
    }
    
    // Record 0 holds the text header; the text itself starts at record 1.
    file.seek(recordOffsets[0]);    
    
    
    int compression=Common.swapEndian(file.readShort()<<16);
    file.readShort();
    length=Common.swapEndian(file.readInt()); // length
    file.readShort();
    chunkSize=Common.swapEndian(file.readShort()<<16);
    
    if((compression!=1 && compression!=2) || chunkSize<=0 ||
       chunkSize>16000 || length<1 || length>10000000) throw new Exception();
    
    isCompressed=(compression==2);    
    Common.collectGarbage();
    buffer=new byte[chunkSize]; 
  }
  
  public final static boolean isPalmDocName(String name) {
    name=name.toUpperCase();
    return name.endsWith(".PDB") || name.endsWith(".PRC");  
  }
  
  /**
   * If any header check fails, the database is closed and a bundled message file is opened
   * instead.
   */
  public final static TMyFile open(String name) throws Exception{
    
    TMyFile file=TMyMMCFile.open(name);
    
    try{
      return new TMyPalmDocFile(file);
    }
    catch(Exception e){
      file.close();
      return TMyFile.open("resource:res/badformat.txt");
    }
  }
  
  public void close(){
    file.close();
  }
  
  protected final boolean fillBuffer(){
    
    int chunkNo=position/chunkSize;
    bufferStart=chunkNo*chunkSize;    
    // Record 0 is the header, so text chunk n sits in record n+1; for example, with chunkSize 4096
    // and position 10000, bufferStart is 8192 and record 3 is read.
    chunkNo++;
    
    bufferLength=length-bufferStart;
    if(bufferLength>chunkSize) bufferLength=chunkSize;
    
    int receiveBufferSize;
    // The last record has no following offset, so its size runs to the end of the file.
    if(chunkNo==recordOffsets.length-1) receiveBufferSize=file.length-recordOffsets[chunkNo];
    else receiveBufferSize=recordOffsets[chunkNo+1]-recordOffsets[chunkNo];
    
    if(receiveBufferSize>16000 || receiveBufferSize<1) return false;
    
    byte [] data;
    if (isCompressed) {
      Common.collectGarbage();
      data = new byte[receiveBufferSize];
    } else {
      data = buffer;
      // Uncompressed text is read straight into the buffer, only as far as the text length allows.
      receiveBufferSize=bufferLength;
    }
    
    try {
      file.seek(recordOffsets[chunkNo]);
      file.readBytes(data,0,receiveBufferSize);
    } catch (Exception e) {
      return false;
    }    
    
    if (!isCompressed) return true;
    
    try {
      int inPtr=0;
      int outPtr=0;
      while (inPtr < receiveBufferSize) {
        int c = data[inPtr++] & 255;
        if (c > 0 && c < 9) { // copy bytes
          System.arraycopy(data, inPtr, buffer, outPtr, c);
          inPtr += c;
          outPtr += c;
        } else if (c < 128) { // just one byte
          buffer[outPtr++] = (byte) c;
        } else if (c >= 192) { // space followed by a character
          buffer[outPtr++] = 32;
          buffer[outPtr++] = (byte) (c ^ 128);
        } else { // back-reference into already decoded data
          // For example, the bytes 0x80 0x1A give c=0x801A, so the distance is 3 and the length is
          // 5. The copy goes byte by byte, so a distance shorter than the length repeats bytes
          // that were just written.
          c = c << 8 | data[inPtr++] & 255;
          int distance = (c & 16383) >> 3;
          int length = (c & 7) + 3;
          while (length-- > 0) {
            buffer[outPtr] = buffer[outPtr++ - distance];
          }
        }
      }
      return true;
    } catch (Exception e) {        
      // malformed data: keep what was decoded so far
    }

    return true;
  }
}
