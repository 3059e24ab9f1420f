/*
 * Opens names starting with "resource:" as stream-backed files, with progress reporting off,
 * through a provider that reopens the same resource path each time it is asked.
 */
import java.io.InputStream;

public final class TMyResourceFile
 {
  /// ------------------------------------------------
  // Resource file class

  public static final TMyStreamFile openResourceFile (String aFileName) throws Exception
   {
    // Dropping the first 9 characters removes the "resource:" prefix, so
    // "resource:res/badformat.txt" opens "res/badformat.txt".
    return new TMyStreamFile(aFileName, new TResourceStreamProvider(aFileName.substring(9)), false);
   }

  /// ------------------------------------------------

  public static final boolean isResource(String aFileName)
   {
    return aFileName.startsWith("resource:");
   }

  /// ------------------------------------------------

  private static final class TResourceStreamProvider implements TMyStreamFile.TStreamProvider
   {
    private String path;

    TResourceStreamProvider(String aPath)
     {
      path = aPath;
     }

    public final InputStream openStream() throws Exception
     {
      return Common.openResource(path);
     }

    public final void closeStream(InputStream is)
     {
      try
       {
        is.close();
       }
      catch (Exception e)
       {
       }
     }

    public final void release()
     {
     }
   }
 }
