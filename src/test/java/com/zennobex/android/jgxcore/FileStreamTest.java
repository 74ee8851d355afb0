package com.zennobex.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.telnolor.android.m5jp.GameHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Files for the engine: streams, JNIOSKit and InputBuf. */
@RunWith(RobolectricTestRunner.class)
public class FileStreamTest {
    @Test
    public void engineReadsSeeksAndTellsStreams() throws Exception {
        GameHost.launch();
        JNIApp app = JNIApp.sharedInstance();
        File plain = new File(app.mMainActivity.getFilesDir(), "s.bin");
        Files.write(plain.toPath(), "0123456789".getBytes());
        StringBuilder seen = new StringBuilder();
        GameHost.onGL(app, () -> {
            JNIStream res = (JNIStream) app.openFileStream("res://a.txt", 0);
            // Seek origins 0, 1 and 2 act as start, current and end. After "res" at 3, seek(1, 1)
            // moves to 4, and reading 10 bytes from the 8-byte asset gives "data" and position 8.
            seen.append(new String(res.read(3))).append(res.tell());
            res.seek(1, 1);
            seen.append(new String(res.read(10))).append(res.tell());
            // Four bytes back from the end is position 4, so "da" is read and tell gives 6.
            res.seek(-4, 2);
            seen.append(new String(res.read(2))).append(res.tell());
            // At the end a read gives an empty array, not null, and the position stays at 8.
            res.seek(0, 2);
            seen.append(res.read(1).length).append(res.tell());
            // A plain path with no scheme opens as a file. From 6, read(9) on the 10-byte file
            // gives "6789" and position 10.
            JNIStream file = (JNIStream) app.openFileStream(plain.getPath(), 0);
            file.seek(6, 0);
            // A missing file gives null from openFileStream and false from open.
            seen.append(new String(file.read(9))).append(file.tell())
                    .append(app.openFileStream("res://none.txt", 0))
                    .append(app.openFileStream(plain.getPath() + ".none", 0))
                    .append(file.open(app, plain.getPath() + ".none"));
        });
        assertEquals("res3data8da608678910nullnullfalse", seen.toString());
    }

    @Test
    public void osKitCopiesMovesAndRemoves() throws Exception {
        File dir = Files.createTempDirectory("oskit").toFile();
        File a = new File(dir, "a");
        File sub = new File(dir, "sub/deeper");
        Files.write(a.toPath(), "abc".getBytes());
        // mkDir also creates the missing parent sub. Here 0 means success and -1 means failure.
        assertEquals(0, JNIOSKit.mkDir(sub.getPath()));
        assertEquals(0, JNIOSKit.copyFile(a.getPath(), sub + "/b"));
        assertEquals(0, JNIOSKit.moveFile(sub + "/b", dir + "/c"));
        assertEquals("abc", new String(Files.readAllBytes(new File(dir, "c").toPath())));
        assertFalse(new File(sub, "b").exists());
        // None of the three files may still be held open by this process after the copy and the
        // move.
        assertFalse(open(a) || open(new File(sub, "b")) || open(new File(dir, "c")));
        assertEquals(-1, JNIOSKit.copyFile(dir + "/none", dir + "/d"));
        assertEquals(0, JNIOSKit.deleteFile(a.getPath()));
        assertFalse(a.exists());
        // Only sub/deeper is removed; a second rmDir on it gives -1.
        assertEquals(0, JNIOSKit.rmDir(sub.getPath()));
        assertFalse(sub.exists());
        assertEquals(-1, JNIOSKit.rmDir(sub.getPath()));
    }

    /** Whether this process still holds the file open (Linux). */
    static boolean open(File file) throws Exception {
        // Each entry is a link to what the descriptor refers to, and a prefix match on the
        // canonical path counts as open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).toString().startsWith(file.getCanonicalPath())) {
                    return true;
                }
            } catch (java.io.IOException gone) {
            }
        }
        return false;
    }

    @Test
    public void inputBufReadsLittleEndian() throws Exception {
        InputBuf buf = new InputBuf();
        // Trace: 1,2,0,0 reads as 0x201, and fe ff ff ff reads unsigned as 0xfffffffe. Next, fe ff
        // is -2 and 41 00 is 'A'. Length 2 gives "hi", length -1 gives null, length 0 gives "",
        // and length 3 followed by two-byte chars gives "abc".
        buf.SetBuf(new byte[] {1, 2, 0, 0, -2, -1, -1, -1, -2, -1, 0x41, 0, 2, 0, 0, 0, 'h', 'i',
            -1, -1, -1, -1, 0, 0, 0, 0, 3, 0, 0, 0, 'a', 0, 'b', 0, 'c', 0, 0, 0});
        assertEquals(0x201, buf.ReadInt());
        assertEquals(0xfffffffeL, buf.ReadUInt32());
        assertEquals(-2, buf.ReadShort());
        assertEquals('A', buf.ReadChar());
        assertEquals("hi", buf.ReadUTF8());
        assertNull(buf.ReadUTF8());
        assertEquals("", buf.ReadUTF8());
        assertEquals("abc", buf.ReadStr());
        assertEquals(-1, buf.ReadByte());
        // Reset returns to the start, so the first int reads the same again.
        buf.Reset();
        assertEquals(0x201, buf.ReadInt());
    }
}
