import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import webserver.StandInWebServer;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownloadTest {
    static File site;
    static StandInWebServer server;
    static byte[] data, big;
    static final String SEPARATOR = "-------------------------\r\n\r\n";

    @BeforeClass
    public static void start() throws Exception {
        site = Files.createTempDirectory("site").toFile();
        StringBuilder page = new StringBuilder("<html><head><title>Page</title></head><body>\n");
        for (int i = 0; i < 400; i++)
            page.append("<p class=\"line\">Vixen&nbsp;").append(i).append(" <b>jumps</b> over the lazy dog.</p>\n");
        Files.write(new File(site, "page.htm").toPath(), page.append("</body></html>\n").toString().getBytes("ISO-8859-1"));
        data = new byte[20000];
        // A fixed seed gives the same 20000 bytes on every run, covering all byte values for the
        // binary copy.
        new java.util.Random(1).nextBytes(data);
        Files.write(new File(site, "data.bin").toPath(), data);
        // Four hundred thousand lines make the transfer long enough to cancel partway.
        big = Books.text(400000, "");
        Files.write(new File(site, "big.htm").toPath(), big);
        new File(site, "dir").mkdir();
        Files.write(new File(site, "dir/index.htm").toPath(), "<h1>Index page</h1>".getBytes());
        server = new StandInWebServer(site, 0);
        // With these proxy settings, requests made through Java's standard HTTP support go to the
        // local server, so none of the host names has to exist.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        Phone.put("links.txt", "Pages: http://www.site.example/page.htm and www.site.example/data.bin.\r\n".getBytes());
        Phone.start();
        Phone.open("links.txt");
    }

    /** Files, Download: answer the address form and the save-as form. */
    static void download(String address, String offset, String saveAs, Boolean binary) throws Exception {
        Phone.mainMenu(0);
        Phone.choose(1);
        // A null argument leaves the value that the form already shows.
        if (address != null)
            Displayable1.inputField.setString(address);
        if (offset != null)
            Displayable1.secondField.setString(offset);
        Phone.form(null, true);
        // Choice 0 is the binary option.
        if (binary != null)
            Displayable1.optionsChoice.setSelectedIndex(0, binary);
        Phone.form(saveAs, true);
    }

    static String saved(String name) throws Exception {
        return new String(Files.readAllBytes(new File(Phone.card(), name).toPath()), "ISO-8859-1");
    }

    @Test
    public void t1_downloadSavesThePageTextWithItsHeader() throws Exception {
        Phone.mainMenu(0);
        Phone.choose(1);
        assertEquals("www.site.example/page.htm", Displayable1.inputField.getString());
        assertEquals("0", Displayable1.secondField.getString());
        Phone.form(null, true);
        assertEquals("page.txt", Displayable1.inputField.getString());
        assertFalse(Displayable1.optionsChoice.isSelected(0));
        Phone.form(null, true);
        Phone.waitPage();
        assertEquals("page.txt", Displayable1.currentPath);
        String text = saved("page.txt");
        long length = new File(site, "page.htm").length();
        assertTrue(text, text.startsWith("Source: http://www.site.example/page.htm!0\r\n\r\nLength: " + length
                + " bytes\r\n\r\n" + SEPARATOR));
        // Each tag becomes one space and &nbsp; becomes nothing, so a space, <b>, jumps, </b> and
        // a space leave two spaces on each side of jumps.
        assertTrue(text.contains("Vixen399  jumps  over the lazy dog."));
        assertFalse(text.contains("<") || text.contains(">") || text.contains("&nbsp;"));
    }

    @Test
    public void t2_binaryDownloadCopiesTheBytesAndAFailedOneIsDeleted() throws Exception {
        download("www.site.example/data.bin", "0", null, null);
        Phone.waitPage();
        assertArrayEquals(data, Files.readAllBytes(new File(Phone.card(), "data.bin").toPath()));
        // A failed binary download opens the error resource and leaves no file behind.
        download("www.site.example/missing.bin", "0", null, null);
        Phone.waitPage();
        assertEquals("resource:res/bderror.txt", Displayable1.currentPath);
        assertFalse(new File(Phone.card(), "missing.bin").exists());
    }

    @Test
    public void t3_aCancelledDownloadResumesFromTheAddressItWrote() throws Exception {
        download("www.site.example/big.htm", "0", "big.txt", false);
        // Waiting for 64 bytes makes the cancel land after some text has been written.
        while (TPageLoader.downloadedBytes < 64)
            Thread.sleep(2);
        Phone.press(Phone.FIRE);
        Phone.waitPage();
        String text = saved("big.txt");
        String tail = "Download cancelled\r\nTo resume, download this address:\r\n" + SEPARATOR + "http://www.site.example/big.htm!";
        int at = text.lastIndexOf(tail);
        assertTrue(at > 0);
        String address = text.substring(at + tail.length() - "http://www.site.example/big.htm!".length()).trim();
        int offset = Integer.parseInt(address.substring(address.indexOf('!') + 1));
        // The nine characters of ERROR and its two line breaks are written over the start of the
        // 29-character separator, so the separator's last 20 characters follow the mark.
        String marked = "ERROR\r\n\r\n" + SEPARATOR.substring(9);
        String body = text.substring(text.indexOf(marked) + marked.length(), at - SEPARATOR.length());
        assertEquals(new String(big, 0, body.length(), "ISO-8859-1"), body);
        // The resume offset steps 128 bytes back from what was saved, so the two files overlap:
        // 5000 saved characters give offset 4872.
        assertEquals(body.length() - 128, offset);

        download(address.substring(7, address.indexOf('!')), String.valueOf(offset), "big2.txt", false);
        Phone.waitPage();
        String resumed = saved("big2.txt");
        assertTrue(resumed.contains("Resumed at byte: " + offset + "\r\n"));
        String rest = resumed.substring(resumed.indexOf(SEPARATOR) + SEPARATOR.length());
        assertEquals(new String(big, offset, big.length - offset, "ISO-8859-1"), rest);
    }

    @Test
    public void t4_aRedirectIsFollowedAndAnErrorIsMarked() throws Exception {
        download("www.site.example/dir", "0", "dir.txt", false);
        Phone.waitPage();
        assertTrue(saved("dir.txt").contains("Index page"));
        download("www.site.example/nothere.htm", "0", null, null);
        Phone.waitPage();
        // A failed page download writes no Length line, only the source, the separator and the
        // failure text.
        assertEquals("Source: http://www.site.example/nothere.htm!0\r\n\r\n" + SEPARATOR
                + "Download failed: server or connection error", saved("nothere.txt"));
    }

    @Test
    public void t5_webSearchSavesTheHitsAndTheirAddressesCanBeDownloaded() throws Exception {
        Phone.mainMenu(0);
        Phone.choose(2);
        Phone.form("vixen", true);
        Phone.waitPage();
        assertEquals("search.txt", Displayable1.currentPath);
        String text = saved("search.txt");
        assertTrue(text.contains("http://search.example/page.htm"));
        assertTrue(text.contains("400 hits"));

        Phone.mainMenu(0);
        Phone.choose(1);
        String[] urls = new String[10];
        int n = Common.findUrls(urls);
        String hit = Arrays.asList(urls).subList(0, n).stream().filter(u -> u.endsWith("page.htm")).findFirst().get();
        MIDlet1.screen.commandAction(new Command(hit, Command.ITEM, 3), null);
        assertEquals("search.example/page.htm", Displayable1.inputField.getString());
        Phone.form(null, true);
        Phone.form("found.txt", true);
        Phone.waitPage();
        assertTrue(saved("found.txt").contains("Vixen399"));
    }

    @Test
    public void t6_aTargetThatCannotBeCreatedOpensCantSave() throws Exception {
        download("www.site.example/page.htm", "0", "nofolder/x.txt", false);
        Phone.waitPage();
        assertEquals("resource:res/cantsave.txt", Displayable1.currentPath);
    }

    /** One answer of a test server that is not the stand-in: it may ignore ranges or break off. */
    static String answer;
    static boolean reset;

    static int rawServer() throws Exception {
        // Port 0 picks a free port; the listener takes only loopback connections, with a backlog
        // of five.
        java.net.ServerSocket socket = new java.net.ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (true) {
                try (java.net.Socket s = socket.accept()) {
                    java.io.InputStream in = s.getInputStream();
                    byte[] b = new byte[4096];
                    // The request is read once and ignored: every connection gets the same answer.
                    int n = in.read(b);
                    s.getOutputStream().write(answer.getBytes("ISO-8859-1"));
                    s.getOutputStream().flush();
                    // After a pause, a zero linger time makes the close reset the connection, so
                    // the client sees a broken transfer and not an end of data.
                    if (reset) {
                        Thread.sleep(300);
                        s.setSoLinger(true, 0);
                    }
                } catch (Exception e) {
                    // Any failure, including a failed accept, ends the thread; the daemon flag
                    // lets the JVM exit while the thread waits.
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return socket.getLocalPort();
    }

    /**
     * Writes into a fresh data file on the card, reads it back whole and deletes it, then returns
     * only what follows the first separator.
     */
    static String body(String url, String answer) throws Exception {
        DownloadTest.answer = answer;
        TMyFile out = TMyMMCFile.openData("rule.txt");
        TDownloader.download(url, out, false);
        String text = saved("rule.txt");
        TMyMMCFile.delete("rule.txt", false);
        return text.substring(text.indexOf(SEPARATOR) + SEPARATOR.length());
    }

    @Test
    public void t7_downloaderRemovesTagsAcrossBlocksAndStartsAtTheResumeOffset() throws Exception {
        StringBuilder edge = new StringBuilder();
        for (int i = 0; i < 4094; i++) edge.append('x');
        // The 4094 x's put the tag across the 4096-byte mark, so tag removal must carry over from
        // one block to the next.
        edge.append("<b class=\"across the block border\">");
        for (int i = 0; i < 3000; i++) edge.append("a&nbsp;");
        Files.write(new File(site, "edge.htm").toPath(), edge.append("</b> end").toString().getBytes());
        Phone.toPage();
        String text = body("www.site.example/edge.htm", null);
        assertFalse(text.contains("<") || text.contains(">") || text.contains("&nbsp;"));
        // 4094 x's, one space for the opening tag, 3000 a's, then a space for the closing tag and
        // the four characters of the final space and end: 8100 characters.
        assertEquals(4094 + 1 + 3000 + 5, text.length());

        String data = Books.repeat("0123456789", 100);
        int port = rawServer();
        String ok = "HTTP/1.0 200 OK\r\nContent-Length: 1000\r\n\r\n" + data;
        // This reply ignores the range and sends all 1000 bytes, so the first 100 must be skipped.
        assertEquals(data.substring(100), body("127.0.0.1:" + port + "/f!100", ok));
        // This reply starts at byte 40, so only 60 bytes are skipped to begin at byte 100.
        String partial = "HTTP/1.0 206 Partial\r\nContent-Range: bytes 40-999/1000\r\nContent-Length: 960\r\n\r\n"
                + data.substring(40);
        assertEquals(data.substring(100), body("127.0.0.1:" + port + "/f!100", partial));
    }

    @Test
    public void t8_aBrokenTransferMarksTheFileAsAnError() throws Exception {
        int port = rawServer();
        // Content-Length promises 5000 bytes, but only 100 arrive before the reset.
        answer = "HTTP/1.0 200 OK\r\nContent-Length: 5000\r\n\r\n" + Books.repeat("z", 100);
        reset = true;
        TMyFile out = TMyMMCFile.openData("broken.txt");
        TDownloader.download("127.0.0.1:" + port + "/f", out, false);
        String text = saved("broken.txt");
        // The nine characters after the Length line must be the ERROR mark, written over the start
        // of the separator.
        int header = text.indexOf("Length: 5000 bytes\r\n\r\n") + "Length: 5000 bytes\r\n\r\n".length();
        assertEquals(text, "ERROR\r\n\r\n", text.substring(header, header + 9));
    }
}
