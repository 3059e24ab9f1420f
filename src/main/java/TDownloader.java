import java.io.DataInputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

//******************************************************************************************
/**
* Download a file from the net.
*/
public class TDownloader {
    /**
     * Read once per block; setting it stops the download at the next block.
     */
    public static boolean cancelled;

    private static int blockSize;
    /**
     * 0 on success; 1 for low space or 2 for other failure, set only for a binary file. A nonzero
     * value deletes the output file.
     */
    public static int status;

    //------------------------------------------------------------------------------------------
    /**
    * Remove any &amp;nbsp; entities in an array of bytes
    *
    * @param buf array to look at
    * @param index number of good characters in this array
    * @return a smaller number if entities were found
    */
    private static int removeEntities(byte[] buf, int index) {
        // The last 8 bytes are not scanned, so the caller keeps a tail that gets scanned on the
        // next pass.
        for (int i = 0; i < index - 8; ) {
            if (buf[i] != '&' || buf[i + 1] != 'n' || buf[i + 2] != 'b' || buf[i + 3] != 's' ||
                    buf[i + 4] != 'p' || buf[i + 5] != ';') {
                i++;
                continue;
            }
            // i does not move on, so back-to-back entities are all removed.
            index -= 6;
            //-shift over rest of the array, then check the same position again
            System.arraycopy(buf, i + 6, buf, i, index - i);
        }

        return index;
    }

    //------------------------------------------------------------------------------------------
    /**
    * Download a file from the Internet
    *
    * @param url url of target file
    * @param out target file to write output too
    * @param binary save the bytes as they are, with no header and no tags removed?
    */
    public static void download(String url, TMyFile out, boolean binary) {

        // use a smaller blocksize when a low amount of memory is available

        long avail = Runtime.getRuntime().totalMemory();
        blockSize = (avail > 300000) ? 4096 : 512;

        int outstart = 0;
        status = 0;
        cancelled = false;
        boolean lowSpace = false; // not enough free space left for the download

        DataInputStream is = null;
        HttpConnection conn = null;

        Common.showPopup(Common.strings[102]);
        Common.sleep(500);

        // does the url end in "!"?  This is a signal to start downloading from an attempt
        // to resume

        int offset = 0;

        if (!url.toUpperCase().startsWith("HTTP://"))
            url = "http://" + url;

        int n = url.lastIndexOf('!');
        if (n >= 1 && n <= url.length() - 1) {
            try {
                Integer i = Integer.valueOf(url.substring(n + 1, url.length()));
                offset = i.intValue();
            }
            catch (Exception e) {}

            url = url.substring(0, n);
        }
        if (binary)
            offset = 0; // seek back to beginning of file

        // position in the server's data, starting at the range start the server reports
        int total = 0;

        try {
            if (!binary) {
                // Records url!offset at the top of the file so a later attempt can resume from it.
                String s1 = Common.strings[71] + url + "!" + offset + "\r\n\r\n";
                out.writeString(s1);
            }

            // At most five requests; 301, 302 and 307 are followed through the Location header.
            int attempts = 5;
            do {
                Common.collectGarbage();

                conn = (HttpConnection) Connector.open(url);
                if (offset > 0)
                    conn.setRequestProperty("Range", "bytes=" + offset + "-");
                conn.setRequestProperty("Connection", "Close");

                is = conn.openDataInputStream();

                attempts--;
                int response = conn.getResponseCode();

                // server redirect

                if (response == 301 || response == 302 || response == 307) {
                    if (attempts >= 0) {
                        url = conn.getHeaderField("Location");
                        is.close();
                        conn.close();
                        conn = null;
                        is = null;
                    }
                    else
                        attempts = 0;
                }
                else
                    attempts = 0;
            } while (attempts != 0);

            // "bytes 2048-4095/8000" gives substring(6, 10) = "2048", so total starts at the
            // server's range start. If the header is missing, total stays 0.
            if (offset > 0) { // where does the returned range start?
                String s = conn.getHeaderField("Content-Range");
                if (s != null)
                {
                    try {
                        int start = Integer.parseInt(s.substring(6, s.indexOf("-")));
                        total = start;
                    }
                    catch (Exception e) {}
                }
            }

            // getLength is -1 when unknown; 100000 then only drives the cycling progress value.
            int len = (int) conn.getLength(); // total bytes to download
            if (len > 0) len += total; // the server's length counts from the range start

            boolean goodLength = true;
            if (len <= 0) {
                goodLength = false;
                len = 100000; // total size unknown
            }
            else {
                // Kilobytes rounded up, e.g. 1500 bytes gives 2.
                TPageLoader.totalBytes = (len + 1023) / 1024;
                if (binary) {
                    // A binary file needs the full length plus a 5000-byte reserve free, or it
                    // fails with status 1.
                    lowSpace = TMyMMCFile.freeSpace() < 5000 + len;
                    if (lowSpace)
                        throw new Exception("");
                }
            }

            if (!binary) {
                if (goodLength) {
                    String s1 = Common.strings[72] + len + Common.strings[73] + "\r\n\r\n";
                    out.writeString(s1);
                }
                // if not downloading from the beginning, write the resume offset
                if (offset > 0) {
                    String s2 = Common.strings[100] + offset + "\r\n\r\n";
                    out.writeString(s2);
                }
                // Remembered so the catch block can seek back here and write the error marker.
                outstart = out.position(); // tagging the normal start of the downloaded html file
                // separator line before the downloaded text
                out.writeString("-------------------------\r\n\r\n");
            }

            byte[] buf = new byte[blockSize];
            // Each input byte adds at most one byte, and a flush happens at 2 * blockSize - 10, so
            // buf2 does not overflow.
            byte[] buf2 = new byte[blockSize * 2];

            boolean show = false; // true while inside an html tag, whose characters are dropped
            int buf2Index = 0;
            int readCount;
            do {
                int count = 0;
                if (goodLength) {
                    count = len - total;
                    if (count > blockSize)
                        count = blockSize;
                }
                else {
                    // Unknown length: read what is available, at least 1 byte (may block) and at
                    // most one block.
                    count = is.available();
                    if (count < 1)
                        count = 1;
                    if (count > blockSize)
                        count = blockSize;
                }

                // Keeps a 5000-byte reserve free, checked before every block.
                lowSpace = TMyMMCFile.freeSpace() < 5000;
                if (lowSpace || cancelled) {
                    // write out what is still buffered before giving up
                    if (!binary)
                        buf2Index = removeEntities(buf2, buf2Index);
                    if (buf2Index > 0)
                        out.writeBytes(buf2, 0, buf2Index);
                    throw new Exception("");
                }

                readCount = is.read(buf, 0, count);

                if (readCount > 0) {
                    for (int index = 0; index < readCount; index++) {
                        // Skips bytes before the resume offset when the server's data starts
                        // earlier, for example when it ignored the Range header.
                        if (total + index < offset)
                            continue;
                        if (!binary) {
                            // Everything from '<' through '>' is dropped, and each tag leaves one
                            // space. A binary file gets the bytes raw.
                            if (buf[index] == '<')
                                show = true;
                            if (buf[index] != '>' && !show)
                                buf2[buf2Index++] = buf[index];
                            if (buf[index] == '>') {
                                show = false;
                                buf2[buf2Index++] = ' ';
                            }
                        }
                        else
                            buf2[buf2Index++] = buf[index];

                        // when the buffer is nearly full, write it out, keeping the last 10 bytes
                        if (buf2Index >= blockSize * 2 - 10) {
                            // remove &nbsp; entities
                            if (!binary)
                                buf2Index = removeEntities(buf2, buf2Index);

                            // Keeps the last 10 bytes so an entity split across blocks is still
                            // found; removeEntities skips the last 8.
                            if (buf2Index > 10) {
                                out.writeBytes(buf2, 0, buf2Index - 10);

                                // move array data up to beginning
                                System.arraycopy(buf2, buf2Index - 10, buf2, 0, 10);
                                buf2Index = 10;
                            }

                        }

                    }

                    total += readCount;
                }

                // Stays true while received data is still before the resume offset.
                TPageLoader.downloading = total < offset;
                TPageLoader.downloadedBytes = total / 1024;
                if (goodLength)
                    TPageLoader.progress = total * 70 / len;
                else
                    TPageLoader.progress = -(total % len) * 70 / len;
                Thread.yield();
            } while (readCount > 0);

            // remove &nbsp; entities

            if (buf2Index > 0) {
                if (!binary)
                    buf2Index = removeEntities(buf2, buf2Index);

                if (buf2Index > 0)
                    out.writeBytes(buf2, 0, buf2Index);
            }

        }
        catch (Exception e) {
            try {
                // put the error message and the resume position into the output file

                if (!binary) {

                    out.writeString("-------------------------\r\n\r\n");

                    if (lowSpace || cancelled) {
                        if (lowSpace)
                            out.writeString(Common.strings[74]);
                        else
                            out.writeString(Common.strings[78]);
                        out.writeString("\r\n");

                        out.writeString(Common.strings[75]);
                        out.writeString("\r\n");

                        out.writeString("-------------------------\r\n\r\n");

                        // Resume 128 bytes before the last position, but not before offset or 0,
                        // e.g. total 10000 and offset 0 give 9872.
                        int start = total - 128;
                        if (start < offset)
                            start = offset;
                        if (start < 0)
                            start = 0;

                        String s = url + "!" + start;
                        out.writeString(s);
                        out.writeString("\r\n");
                    }
                    else
                        out.writeString(Common.strings[76]);
                    // jump back to where we started in the file -- mark as an error
                    if (outstart != 0) {
                        // Overwrites the separator at outstart with the error marker; outstart is
                        // nonzero only when the header was written.
                        out.seek(outstart);
                        out.writeString(Common.strings[77] + "\r\n\r\n");
                    }
                }
                else {
                    if (lowSpace)
                        status = 1;
                    else
                        status = 2;
                }

            }
            catch (Exception e1) {}
        }
        finally {
            try {
                if (is != null)
                    is.close();
                if (conn != null)
                    conn.close();
            }
            catch (Exception e) {}

            try {
                if (out != null)
                    out.close();
                // Only a failed binary download sets status, so only then is the file deleted.
                if (status != 0)
                    TMyMMCFile.delete(out.name, false);
                out = null;
            }
            catch (Exception e) {}
        }
    }

}
