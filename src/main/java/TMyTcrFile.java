/**
 * Reads TCR files, in which each data byte expands to a dictionary entry of up to 255 bytes, and
 * presents the decoded text through the prebuffered window. The constructor checks a 9-byte
 * header, reads 256 length-prefixed dictionary entries and then tries to load an index file with
 * the decoded length and the decoded offset of each 4096-byte source block. Without a valid index,
 * length stays 0 and fallback stays true until flush() scans the whole source to build and save
 * the index. fillBuffer uses findBlock to start the window on an entry boundary and then decodes
 * entries into the buffer.
 */
public class TMyTcrFile extends TMyPrebufferedFile
 {
  /// ------------------------------------------------
  // TCR compressed text file class

  private byte[]         block = new byte[256];
  private TMyFile     source;
  
  private int        dataStart; // TCR file data starting offset
  
  
  /**
   * True until a valid index is loaded or flush() finishes; isCompressed returns it.
   */
  private boolean         fallback;
  private int             progress = -1;
  private boolean         stopRequested;
  /**
   * One dictionary entry per byte value; null marks an empty entry, which decodes to nothing.
   */
  private byte[][]        glyphs   = new byte[256][];
  /**
   * Decoded offset at the start of each 4096-byte block of source data, counted from dataStart.
   */
  private int[]           blockOffsets;

  private final boolean loadIndex()
   {
    boolean ret_val = true;
    TMyFile  file = null;

    try
     {
      file = TMyMMCFile.openData(getIndexPath(name));

      // A stored source length that differs from the current file marks the index as stale, and it
      // is rejected.
      if (file.readInt( ) != source.length)
      throw new Exception();

      length = file.readInt();

      // Block count rounds up. With 10000 data bytes there are (10000 + 4095) / 4096 = 3 blocks,
      // so the index must be 12 + 4·3 = 24 bytes.
      int blocks = (source.length - dataStart + 4096 - 1) / 4096;
      
      if (file.length != 12 + 4*blocks) throw new Exception();

      if (file.readInt( ) != blocks) throw new Exception();

      blockOffsets = new int[blocks];

      for (int i = 0; i < blocks; i++)
        blockOffsets[i] = file.readInt();
     }
    catch (Exception e)
     {
      ret_val = false;
     }

    if (file != null) file.close();

    return ret_val;
   }

  private final void saveIndex()
   {
    TMyFile file = null;

    try
     {
      int blocks = (source.length - dataStart + 4096 - 1) / 4096;

      // Writing is skipped when free space is below the index size plus a margin. Errors are
      // ignored, so the index is simply rebuilt next time.
      if (TMyMMCFile.freeSpace() < 4*blocks + 4 + 100)
        throw new Exception();

      file = TMyMMCFile.openData(getIndexPath(name));

      file.writeInt(source.length);
      file.writeInt(length);
      file.writeInt(blocks);

      for (int i = 0; i < blocks; i++)
        file.writeInt(blockOffsets[i]);
     }
    catch (Exception e)
     {
     }

    if (file != null) file.close();
   }

  public void flush()
   {
    Common.collectGarbage();

    int blocks = (source.length - dataStart + 4096 - 1) / 4096, bi, l;
    int bytesRead;

    blockOffsets = new int[blocks];
    length = 0;
    stopRequested = false;
    source.seek(dataStart);

    // Each block's starting decoded offset is recorded before its bytes are summed. The block is
    // read in chunks no larger than the buffer, which serves as scratch space here.
    for (int i = 0; i < blocks; i++)
     {
      progress = i * 70 / blocks;
      bi = 0;
      blockOffsets[i] = length;

      while (bi < 4096)
       {
        l = (4096-bi) > buffer.length ? buffer.length : 4096-bi;
        bytesRead = source.readBytes(buffer, 0, l);
        if (bytesRead == 0) break;
        bi += bytesRead;

        for (int j = 0; j < bytesRead; j++)
         {
          int ch = buffer[j] & 0xFF;
          if (glyphs[ch] != null) length += glyphs[ch].length;
         }

        // A reset() request stops the scan early, leaving fallback set and no index saved.
        if (stopRequested) return;
       }
     }

    saveIndex();

    progress = -1;
    fallback = false;
   }

  private TMyTcrFile(TMyFile aFile) throws Exception
   {
    super(aFile.name, true);

    int sign0;
    int sign1;
    byte  ver;

    source = aFile;

    sign0 = source.readInt();
    sign1 = source.readInt();
    ver = source.readByte();

    if ((sign0 != 0x2D382121) || (sign1 != 0x21746942) || (ver != 0x21))
     throw new Exception();

    byte l;

    for (int i = 0; i < 256; i++)
     {
      l = source.readByte();

      // Length bytes are read unsigned, so entries hold 1–255 bytes; a zero length leaves the
      // entry null.
      if ((l & 0xFF) > 0)
       {
        glyphs[i] = new byte[l & 0xFF];
        source.readBytes(glyphs[i], 0, l & 0xFF);
       }
      else
        glyphs[i] = null;
     }

    // Compressed data begins right after the dictionary, and block offsets are counted from here.
    dataStart = source.position();

    Common.collectGarbage();

    length        = 0;

    // The index maps each 4096-byte block of source data to its decoded offset.

    fallback = !loadIndex();
   }


  public static final String getIndexPath(String aTcrPath)
  {
    String ret = TMyFile.indexFileName(aTcrPath);
    // The last character of the standard index name is replaced with 'y'.
    return ret.substring(0, ret.length() - 1) + 'y';
  }

  /// ------------------------------------------------

  public static final boolean isTcrFile(String aFileName)
   {
    return aFileName.toUpperCase().endsWith(".TCR");
   }

  /// ------------------------------------------------

  public static final TMyFile open(String aFileName) throws Exception
   {
    TMyFile file = TMyMMCFile.openData(aFileName);

    try
     {
      return new TMyTcrFile(file);
     }
    catch (Exception e1)
     {
      file.close();
      // A file that fails the format checks is closed and replaced by a bundled resource text
      // instead of an exception; a failure to open the file itself still propagates.
      return TMyFile.open("resource:res/badformat.txt");
     }
   }

  /// ------------------------------------------------

  public void close()
   {
    source.close();
   }

  private final int findBlock(int j) throws Exception
  {
        // binary find of j

        int des = j;
        int rt = blockOffsets.length - 1;
        int lt = 0;
        int mid;
        // Binary search for the last block starting at or before j. For offsets {0, 5000, 9800}
        // and j = 7000: mid 1 gives lt = 1, then mid 1 equals lt, so rt = 1 and block 1 is chosen.
        while (rt != lt)
          if (des < blockOffsets[mid = (rt + lt) / 2])
            rt = mid;
          else if (lt == mid)
            rt = lt; // exit, won't find exact match, but will be close
          else lt = mid;

        int i = rt;

        source.seek(dataStart + 4096 * i);
        int curDes = blockOffsets[i];
        // Decodes forward from the block start, 256 source bytes at a time, until the decoded
        // offset reaches j. It then leaves the source just after the byte that crossed j and
        // returns that offset, which can be past j when j falls inside an entry.
        while (curDes != des)
        {
          int pos = source.position();
          source.readBytes(block, 0, 256);

          for (int k = 0; k < 256; k++)
          {
            int ch = block[k] & 0xFF;
            if (glyphs[ch] != null)
              curDes += glyphs[ch].length;

            if (curDes >= des)
            {
              source.seek(pos + k + 1);
              return curDes;
            }
          }
        }

        return curDes;
  }


  /// ------------------------------------------------

  protected final boolean fillBuffer()
   {
    int l;
    int readi;

    // The window is aimed half a buffer before position, clamped at 0, and then moved to the entry
    // boundary that findBlock returns.
    bufferStart = position - (buffer.length >> 1);

    if (bufferStart < 0)
     bufferStart = 0;

    try
     {
      bufferStart = findBlock(bufferStart);
      bufferLength = length - bufferStart;

      if (bufferLength > buffer.length)
       bufferLength = buffer.length;

      // Decode data into buffer until it is full
      readi = 0;

      while (true)
       {
        source.readBytes(block, 0, 256);

        for (int k = 0; k < 256; k++)
         {
          int ch = block[k] & 0xFF;

          if (glyphs[ch] != null)
           {
            l = glyphs[ch].length;
            // Only whole entries are copied: when the next entry would overflow, bufferLength is
            // cut to the bytes decoded so far.
            if (readi + l > bufferLength)
             {
              bufferLength = readi;
              return true;
             }
            System.arraycopy(glyphs[ch], 0, buffer, readi, l);
            readi += l;
           }
         }
       }
     }
    catch (Exception e)
     {
     }

    return false;
   }

  /// ------------------------------------------------

  public int getProgress()
   {
    return progress;
   }

  public boolean isCompressed()
   {
    return fallback;
   }

  /// ------------------------------------------------

  public void reset()
   {
    stopRequested = true;
   }

  /// ------------------------------------------------

 }
