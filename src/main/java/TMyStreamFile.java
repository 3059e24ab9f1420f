/*
 * Gives random access over a forward-only InputStream from a TStreamProvider. available counts the
 * bytes taken from the current stream. fillBuffer builds a window around position, moving any
 * bytes it can keep to the front of the buffer. readUpTo skips the stream forward to an offset and
 * reopens it from the start when the stream is already past that offset. While skipping, progress
 * runs from 0 to 70. When progress reporting is on, reset() cancels the skip, and the window is
 * then emptied.
 */
import java.io.InputStream;

public class TMyStreamFile extends TMyPrebufferedFile
 {
  /// ------------------------------------------------
  // Stream file class
  public interface TStreamProvider
   {
    public InputStream openStream   () throws Exception;
    public        void closeStream  (InputStream is);
    public        void release      ();
   }

  private TStreamProvider provider;
  private int             available;
  private InputStream     stream;
  private int             progress       = -1;
  private boolean         stopRequested;
  private boolean         doProgress;

  public TMyStreamFile(String pPath, TStreamProvider pProvider, boolean pReportProgress) throws Exception
   {
    super(pPath, true);

    provider   = pProvider;
    doProgress = pReportProgress;

    Common.collectGarbage();

    try
     {
      stream = pProvider.openStream();
     }
    catch (Exception e)
     {
      pProvider.release();
      throw new Exception("");
     }

    available = 0;
    // When the stream reports fewer than 2 available bytes, the whole stream is read once to count
    // its length, which leaves available equal to length.
    length      = stream.available();

    if (length < 2)
     {
      int bytesRead;

      try
       {
        do
         {
          bytesRead = stream.read(buffer, 0, buffer.length);
          // A read returning -1 at end of stream is counted as 0, which also ends the loop.
          if (bytesRead == -1) bytesRead = 0;
          length += bytesRead;
         } while (bytesRead > 0);

        available = length;
       }
      catch (Exception e)
       {
        pProvider.closeStream(stream);
        pProvider.release();
        throw new Exception("");
       }
     }
   }

  public void close()
   {
    provider.closeStream(stream);
    provider.release();
    buffer = null;
   }

  // Returns current progress percentage, or -1 when no progress is being calculated.
  public int getProgress()
   {
    return progress;
   }

  public void reset()
   {
    stopRequested = true;
   }

  // Skips stream data up to position l, reopening the stream when it is already past it
  private final boolean readUpTo(int l) throws Exception
                          {
                           stopRequested = false;

                           // A stream already past offset l cannot go back, so it is closed and
                           // reopened to skip again from 0.
                           if (available > l)
                            {
                             provider.closeStream(stream);
                             stream = provider.openStream();
                             available = 0;
                            }

                           int r;

                           while (available < l)
                            {
                             if (doProgress && stopRequested)
                              {
                               stopRequested = false;
                               progress = -1;
                               return false;
                              }

                             // Skip progress is scaled to 0–70; for example, 350 of 1000 bytes
                             // gives 24.
                             if (doProgress)
                              progress = available * 70 / l;

                             // Read into buffer
                             r = l - available;
                             available += stream.read(buffer, 0, r < buffer.length ? r : buffer.length);
                            }

                           stopRequested = false;
                           progress = -1;
                           return true;
                          }

  protected final boolean fillBuffer()
   {
    // The window starts half a buffer before position. For example, with a 4096-byte buffer and
    // position 10000, it starts at 7952 and covers min(4096, length - 7952) bytes. Bytes still
    // valid from the old window move to the front, and only the rest are read.
    int oldOff = position - (buffer.length >> 1);

    if (oldOff < 0)
     oldOff = 0;

    int l = (length - oldOff > buffer.length) ? buffer.length : (length - oldOff);
    int cmPos = 0;
    int diff  = l;

    // Remember how many data we already have and where
    if (oldOff >= bufferStart)
     {
      if (bufferLength - (oldOff - bufferStart) > 0)
       {
        // Move existing data to the beginning
        System.arraycopy(buffer, oldOff - bufferStart, buffer, 0, bufferLength - (oldOff - bufferStart));
        cmPos = bufferLength - (oldOff - bufferStart);
        diff = l - cmPos;
       }
     }

    bufferLength = l;
    bufferStart = oldOff;

    // Read the rest of data into buffer
    if (diff > 0)
     {
      try
       {
        // When bytes were kept, bufferStart + cmPos equals the end of the previous window, so if
        // the stream sits there readUpTo skips nothing and the kept bytes at the buffer's start
        // are not overwritten.
        if (!readUpTo(bufferStart + cmPos))
         {
          resetBuffer();
          return false;
         }

        // available is advanced by the full amount before the loop reads it. Read exceptions are
        // swallowed, so this path still returns true.
        available += diff;

        int bytesRead;

        while (diff > 0)
         {
          bytesRead = stream.read(buffer, cmPos, diff);
          cmPos += bytesRead;
          diff -= bytesRead;
         }
       }
      catch (Exception e)
       {
       }
     }

    return true;
   }
 }
