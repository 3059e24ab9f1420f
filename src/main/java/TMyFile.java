//******************************************************************************************
/**
* Abstract base class for reading files, and for writing those that support it.
* Works at the byte level.
*/
public abstract class TMyFile {
    public String name;

    /**
     * Shared scratch for readInt and readShort, so these calls must not overlap on one instance.
     */
    protected byte bAlloc[] = new byte[4];  // pre-allocated four byte array
    public int length; // length of this file

    protected TMyFile(String name1) throws Exception { name = name1; }

    /**
    * Factory method which creates the appropriate TMyFile based on the filetype
    *
    * @param name filename
    * @return a new TMyFile instance
    * @throws java.lang.Exception a variety of exceptions can be thrown
    */
    public static TMyFile open(String name) throws Exception {

        // Checked in this order; anything not matched is opened as a card file.
        if (TMyResourceFile.isResource(name))
            return TMyResourceFile.openResourceFile(name);

        else if (TMyPalmDocFile.isPalmDocName(name))
            return TMyPalmDocFile.open(name);

        else if (TMyTcrFile.isTcrFile(name))
            return TMyTcrFile.open(name);

        else
            return TMyMMCFile.open(name);
    }

    //------------------------------------------------------------------------------------------
    /**
    * Is this a compressed file type?
    *
    * @return -true for a compressed filetype like TCR or PDB
    */
    public boolean isCompressed() {
        // Compressed types override this to return true.
        return false;
    }

    //------------------------------------------------------------------------------------------
    /**
    * Flush any unwritten data out to file.
	  */
	public void flush() {}

    //------------------------------------------------------------------------------------------
    /**
    * Make a version of a filename suitable for use as an index object on the MMC card
    *
    * @param name input filename
    * @return filename suitable for use on the MMC card.  Shortened to its last 28 chars plus
    * ".idx", and the last period is replaced by an underscore character.
    */
    public static final String indexFileName(String name) {
        // Drops the 13-character prefix of a resource name.
        if (TMyResourceFile.isResource(name))
            name = name.substring(13);

        int n = name.lastIndexOf('.');
        // Only a period after the last backslash is replaced, e.g. "a\b.txt" becomes
        // "a\b_txt.idx". With no period, n is -1 and nothing changes.
        if (n > name.lastIndexOf('\\'))
            name = name.substring(0, n) + "_" + name.substring(n + 1);

        int len = name.length();
        // Keeps the last 28 chars, so the result is at most 32 chars with ".idx".
        if (len > 28)
            name = name.substring(len - 28);
        return name + ".idx";
    }

    //******************************************************************************************
    public abstract void close();
    public abstract int position()  ;
	public abstract void seek(int offset);

    //------------------------------------------------------------------------------------------
    /**
    * Return progress of a long operation on the file -not all file types have one
    *
    * @return progress percentage, or -1 when no progress is being calculated
    */
    public int getProgress() {
        // -1 means none; subclasses with long operations override this.
        return -1;
    }

    //------------------------------------------------------------------------------------------
    /**
    * Reset back to the beginning of a file
    */
    public void reset() {}

	public abstract boolean readForward(byte[] buf, int offset);
    public abstract boolean readBackward(byte[] buf, int offset);

    //******************************************************************************************
    public abstract int readBytes(byte[] bytes, int start, int count);

    public int readInt() throws Exception {

        // Zeroed first, so a short read leaves the missing high bytes as zero.
        bAlloc[0] = 0;bAlloc[1] = 0;bAlloc[2] = 0;bAlloc[3] = 0;
        readBytes(bAlloc, 0, 4);
        // Little-endian, e.g. bytes 01 02 00 00 give 513.
        return (bAlloc[0] & 255) + ((bAlloc[1] & 255) << 8) + ((bAlloc[2] & 255) << 16) +
                ((bAlloc[3] & 255) << 24);
    }

    public int readShort() throws Exception {

        bAlloc[0] = 0;bAlloc[1] = 0;
        readBytes(bAlloc, 0, 2);
        // Unsigned little-endian 16-bit value, 0..65535.
        return (bAlloc[0] & 255) + ((bAlloc[1] & 255) << 8);
    }

    public boolean readBoolean() throws Exception { return readByte() != 0; }
	public abstract byte readByte() throws Exception;

    //******************************************************************************************

    public boolean isAtEnd() {
        // True once position reaches length; a zero-length file is always at its end.
        return position() > length - 1;
    }

    /**
     * Writers throw by default; only writable subclasses override them.
     */
    public int writeBytes(byte[] bytes, int start, int count) throws Exception {throw new Exception(); }
    public void writeInt(int n) throws Exception {throw new Exception(); }
    public void writeBoolean(boolean b) throws Exception { throw new Exception(); }
    public void writeByte(byte b) throws Exception { throw new Exception(); }
    public void writeString(String s) throws Exception { throw new Exception(); }

}
