import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
* Files in the reader's folder on the memory card (card E:), over JSR-75 FileConnection.
* Books are read as streams; an instance of this class is a data file that is read and
* written: its bytes are kept in memory, and every write reaches the card at once.
*/
public class TMyMMCFile extends TMyFile {

    /** The folder of card E: that holds the books and the data files. */
    public static final String FOLDER = "file:///e/books/";

    /**
     * Shared by all instances: folder() opens it on first use, and only shutdown() closes it.
     */
    private static FileConnection folder; // the folder, kept open for listing and free space

    private FileConnection connection;
    /**
     * May be longer than length; only the first length bytes are file content.
     */
    private byte[] data;
    private int position;

    private TMyMMCFile(String name) throws Exception {
        super(name);
        connection = (FileConnection) Connector.open(FOLDER + name);
        try {
            if (!connection.exists())
                connection.create();
            length = (int) connection.fileSize();
            // At least 64 bytes, so the first small writes to a new or empty file fit without
            // growing the buffer.
            data = new byte[length < 64 ? 64 : length];
            InputStream is = connection.openInputStream();
            int n = 0, r;
            // read may return fewer bytes than asked, so it is called until length bytes are in or
            // the stream ends.
            while (n < length && (r = is.read(data, n, length - n)) > 0)
                n += r;
            is.close();
        }
        catch (Exception e) {
            // A failed open closes the connection before passing the error on, so nothing is left
            // open.
            connection.close();
            throw e;
        }
    }

    //------------------------------------------------------------------------------------------
    /**
    * Open a book on the card for reading
    *
    * @param name file name in the folder
    * @return the file, read as a stream
    * @throws java.lang.Exception the file can't be opened
    */
    public static TMyFile open(String name) throws Exception {
        // Books are not loaded into memory; the provider reopens the card file whenever a new
        // stream is needed.
        return new TMyStreamFile(name, new TCardStreamProvider(FOLDER + name), true);
    }

    /**
    * Open a data file on the card for reading and writing; it is created when missing
    */
    public static TMyFile openData(String name) throws Exception {
        return new TMyMMCFile(name);
    }

    private static FileConnection folder() throws Exception {
        if (folder == null)
            folder = (FileConnection) Connector.open(FOLDER);
        return folder;
    }

    public static boolean exists(String name) {
        try {
            // Opened read-only. Any error counts as "does not exist".
            FileConnection fc = (FileConnection) Connector.open(FOLDER + name, Connector.READ);
            boolean exists = fc.exists();
            fc.close();
            return exists;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
    * List the books in the folder, data files left out
    *
    * @param names array to fill
    * @param max most names to list
    * @return number of names listed
    */
    public static int listFiles(String[] names, int max) {
        int count = 0;
        try {
            // On an error the names listed so far are kept and their count is returned.
            Enumeration e = folder().list();
            while (e.hasMoreElements() && count < max) {
                String name = (String) e.nextElement();
                // Names ending in "/" are subfolders. isDataFile is given the name in capitals.
                if (!name.endsWith("/") && !Common.isDataFile(name.toUpperCase()))
                    names[count++] = name;
            }
        }
        catch (Exception e) {
        }
        return count;
    }

    /**
    * Free space on the card, in bytes
    */
    public static int freeSpace() {
        try {
            long free = folder().availableSize();
            // Clamped to an int: 3 GB free gives 2147483647. An error gives 0.
            return free > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) free;
        }
        catch (Exception e) {
            return 0;
        }
    }

    /**
    * Delete a file from the card
    *
    * @param name file name in the folder
    * @param withState also delete the file's state file
    */
    public static void delete(String name, boolean withState) {
        try {
            FileConnection fc = (FileConnection) Connector.open(FOLDER + name);
            if (fc.exists())
                fc.delete();
            fc.close();
        }
        catch (Exception e) {
        }
        // Runs even when the book itself could not be deleted. withState is false here, so the
        // call stops after one level.
        if (withState)
            delete(indexFileName(name), false);
    }

    /**
    * Delete every data file of the folder
    */
    public static void cleanup() {
        try {
            Enumeration e = folder().list();
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                if (Common.isDataFile(name.toUpperCase()))
                    delete(name, false);
            }
        }
        catch (Exception e) {
        }
    }

    public static boolean isFirstRun() {
        // Whether this is the first run depends only on options.dat being missing from the folder.
        return !exists("options.dat");
    }

    public static void shutdown() {
        try {
            if (folder != null)
                folder.close();
        }
        catch (Exception e) {
        }
        // Reset even when close fails, so the next folder() opens the folder again.
        folder = null;
    }

    //******************************************************************************************
    public void close() {
        try {
            connection.close();
        }
        catch (Exception e) {
        }
    }

    public int position() {
        return position;
    }

    public void seek(int offset) {
        // Clamped to 0..length. Seeking to length leaves readForward returning false.
        position = offset < 0 ? 0 : (offset > length ? length : offset);
    }

    public boolean readForward(byte[] buf, int offset) {
        if (position >= length)
            return false;
        buf[offset] = data[position++];
        return true;
    }

    public boolean readBackward(byte[] buf, int offset) {
        if (position == 0)
            return false;
        // Reading backward moves first, so after readBackward the position is at the byte just
        // read.
        buf[offset] = data[--position];
        return true;
    }

    public int readBytes(byte[] bytes, int start, int count) {
        // Cut to the bytes left, so at the end of the file 0 is returned.
        if (count > length - position)
            count = length - position;
        System.arraycopy(data, position, bytes, start, count);
        position += count;
        return count;
    }

    public byte readByte() {
        // Past the end this returns 0, the same as a stored zero byte.
        return position < length ? data[position++] : 0;
    }

    //******************************************************************************************
    public int writeBytes(byte[] bytes, int start, int count) throws Exception {
        int from = position;
        if (from + count > data.length) {
            // Grows to twice what is needed: 10 bytes written at 60 into a 64-byte buffer give
            // 140. Only the first length bytes are copied.
            byte[] larger = new byte[(from + count) * 2];
            System.arraycopy(data, 0, larger, 0, length);
            data = larger;
        }
        System.arraycopy(bytes, start, data, from, count);
        position += count;
        // A write inside the file overwrites bytes. A write past its end makes the file longer.
        if (position > length)
            length = position;
        // The card's stream drops what lies after the offset, so the rest is written again.
        OutputStream os = connection.openOutputStream(from);
        // Everything from the write offset to the end of the file goes to the card, so a write
        // near the start costs about the whole file.
        os.write(data, from, length - from);
        os.close();
        return count;
    }

    public void writeInt(int n) throws Exception {
        // Low byte first: 258 is written as 02 01 00 00.
        bAlloc[0] = (byte) n; bAlloc[1] = (byte) (n >> 8); bAlloc[2] = (byte) (n >> 16); bAlloc[3] = (byte) (n >> 24);
        writeBytes(bAlloc, 0, 4);
    }

    public void writeBoolean(boolean b) throws Exception {
        // Stored as one byte, 1 or 0.
        writeByte((byte) (b ? 1 : 0));
    }

    public void writeByte(byte b) throws Exception {
        bAlloc[0] = b;
        writeBytes(bAlloc, 0, 1);
    }

    public void writeString(String s) throws Exception {
        // Only the encoded bytes are written, with no length before them.
        byte[] bytes = Common.encodeText(s);
        writeBytes(bytes, 0, bytes.length);
    }

    //******************************************************************************************
    private static final class TCardStreamProvider implements TMyStreamFile.TStreamProvider {
        private String url;
        private FileConnection connection;

        TCardStreamProvider(String url) {
            this.url = url;
        }

        public InputStream openStream() throws Exception {
            // The connection is opened once and then reused for every new stream, until release().
            if (connection == null)
                connection = (FileConnection) Connector.open(url, Connector.READ);
            return connection.openInputStream();
        }

        public void closeStream(InputStream is) {
            try {
                is.close();
            }
            catch (Exception e) {
            }
        }

        public void release() {
            try {
                if (connection != null)
                    connection.close();
            }
            catch (Exception e) {
            }
            // Cleared so that a later openStream opens the file again.
            connection = null;
        }
    }
}
