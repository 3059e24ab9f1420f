/*
 * Base for files read through an in-memory window. position is the logical read offset, and bytes
 * are served from buffer while position lies in [bufferStart, bufferStart + bufferLength). When
 * position leaves that range, the subclass's fillBuffer must load a new window around it and set
 * bufferStart and bufferLength. readBytes, readForward, readBackward and readByte all share this
 * check and refill.
 */
import java.io.IOException;

public abstract class TMyPrebufferedFile extends TMyFile
 {
  /// ------------------------------------------------
  // Buffer
  
  protected int    bufferStart;        // Current data buffer start address
  protected int    bufferLength;      // Actual buffer length
  protected byte[] buffer;
  protected int    position;           // Current file position

  /// ------------------------------------------------

  protected void resetBuffer()
   {
    // A zero length puts every position outside the window, so the next read forces fillBuffer.
    bufferLength = 0;
   }

  protected TMyPrebufferedFile(String aFileName, boolean allocateBuffer) throws Exception
   {
    super(aFileName);

    if (allocateBuffer)
     {
      Common.collectGarbage();

      // Chooses a 4096-byte window when the runtime reports more than 300000 bytes of total
      // memory, and 512 bytes otherwise.
      buffer = new byte[Runtime.getRuntime().totalMemory() > 300000 ? 4096 : 512];
     }

    resetBuffer();
    position     = 0;
   }

  /// ------------------------------------------------

  public int position()
   {
    return position;
   }

  /// ------------------------------------------------

  public void seek(int pos)
   {
    // Clamps the target into [0, length]: seek(-5) gives 0 and seek(length + 10) gives length.
    if (pos > length)
     pos     = length;

    if (pos < 0)
     position = 0;
    else
      position = pos;
   }

  protected abstract boolean fillBuffer();

  /// ------------------------------------------------

  public int readBytes(byte b[], int off, int l)
   {
    // Shortens the request to what remains. With position 90, length 100 and l = 20, only 10 bytes
    // are read.
    if (position + l > length)
     l = length - position;

    if (l == 0) return 0;

    // Position outside the buffered window: refill around it and retry the whole read; a cancelled
    // fill empties the buffer and reads nothing.
    if ((position < bufferStart) || (position >= bufferStart + bufferLength))
     {
      if (!fillBuffer() && bufferLength == 0) return 0;
    
      return readBytes(b, off, l);
     }
    else
     {
      int bytesInBuffer = (bufferStart + bufferLength) - position;

      if (bytesInBuffer >= l)
       {
        // Read from buffer
            
        System.arraycopy(buffer, position - bufferStart, b, off, l);

        position += l;

        return l;
       }
      else
       {
        // Read bytesInBuffer bytes from buffer, and read more
        System.arraycopy(buffer, position - bufferStart, b, off, bytesInBuffer);

        position += bytesInBuffer;

        // Copies the part already buffered and then refills from the new position; a failed, empty
        // refill returns just the bytes copied so far.
        if (!fillBuffer() && bufferLength == 0) return bytesInBuffer;

        return bytesInBuffer + readBytes(b, off + bytesInBuffer, l - bytesInBuffer);
       }
     }
   }

  /// ------------------------------------------------

  public boolean readForward(byte b[], int off)
   {
    boolean rv    = true;

    // Returns false at end of file. Otherwise the byte at position is copied and position
    // advances, and the result is fillBuffer's answer when a refill was needed.
    if (position >= length) return false;

    if (position < bufferStart || position >= bufferStart + bufferLength)
     rv = fillBuffer();

    b[off] = buffer[position - bufferStart];

    position++;

    return rv;
   }

  /// ------------------------------------------------

  public boolean readBackward(byte b[], int off)
   {
    boolean rv    = true;

    if (position == 0) return false;

    // Steps back before reading, so repeated calls return the bytes in reverse order and leave
    // position on the byte just returned.
    position--;

    if (position < bufferStart || position >= bufferStart + bufferLength)
     rv = fillBuffer();

    b[off] = buffer[position - bufferStart];

    return rv;
   }

  /// ------------------------------------------------

  public byte readByte() throws IOException
   {
    // Past the end it returns 0 instead of throwing; it throws IOException only when a needed
    // refill fails and leaves the window empty.
    if (position >= length) return 0;

    if (position < bufferStart || position >= bufferStart + bufferLength)
     if (!fillBuffer() && bufferLength == 0) throw new IOException();

    byte b = buffer[position - bufferStart];

    position++;

    return b;
   }
 }
