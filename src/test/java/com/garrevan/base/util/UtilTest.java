/*
 * Robolectric tests for two helpers. Util.makeData's frame and AES body are checked by rebuilding
 * each field and decrypting with the same key. FileUtil.renameFolder is checked for a target name
 * that is still taken.
 */
package com.garrevan.base.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.garrevan.base.define.Constant;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    private static final String KEY = "0123456789abcdeffedcba9876543210";

    @Before
    public void setUp() {
        Global.context = RuntimeEnvironment.getApplication();
    }

    /** makeData: 0xAA 0xBB, cmd, head length, checksum, encrypted length, head, AES(serial + body) */
    @Test
    public void makeDataFramesAndEncryptsSoTheBodyDecodesWithTheKey() {
        byte[] head = {1, 2, 3};
        byte[] body = "{\"cmd\":\"query\"}".getBytes();
        byte[] msg = Util.makeData((byte) 17, 0x0102, body, head, KEY);

        assertEquals((byte) 0xAA, msg[0]);
        assertEquals((byte) 0xBB, msg[1]);
        assertEquals(17, msg[2]);
        assertEquals(head.length, msg[3]);
        // Bytes 5 and 6 hold the ciphertext length big-endian: 0x00 followed by 0x20 would read as
        // 32.
        int encLength = ((msg[5] & 0xFF) << 8) | (msg[6] & 0xFF);
        // Seven fixed bytes come first, then the head, then the ciphertext, with nothing after it.
        assertEquals(7 + head.length + encLength, msg.length);
        assertArrayEquals(head, Arrays.copyOfRange(msg, 7, 7 + head.length));

        byte[] plain = Util.decrypt(Arrays.copyOfRange(msg, 7 + head.length, msg.length), KEY);
        // The plaintext starts with the serial 0x0102 as its two bytes 1 and 2, and the body
        // follows.
        assertEquals(1, plain[0]);
        assertEquals(2, plain[1]);
        assertEquals(new String(body), new String(plain, 2, plain.length - 2));

        // The checksum adds the two length bytes, the head and the whole plaintext (serial
        // included) and keeps only the low byte, so a total of 300 is stored as 44.
        int sum = (msg[5] & 0xFF) + (msg[6] & 0xFF);
        for (byte b : head) {
            sum += b & 0xFF;
        }
        for (byte b : plain) {
            sum += b & 0xFF;
        }
        assertEquals((byte) sum, msg[4]);

        String otherKey = "ffffffffffffffffffffffffffffffff";
        // A different key fails to decrypt and gives null.
        assertNull(Util.decrypt(Arrays.copyOfRange(msg, 7 + head.length, msg.length), otherKey));
        // A key like "short" makes makeData give up and return null.
        assertNull(Util.makeData((byte) 17, 1, body, head, "short"));
    }

    /** renameFolder (a package unzipped beside the old one takes its name): a rename that fails keeps the folder */
    @Test
    public void renameFolderKeepsTheFolderWhenTheRenameFails() throws Exception {
        File taken = new File(Constant.SOFT_PATH, "panel/design.xml");
        File fresh = new File(Constant.SOFT_PATH, "panel_bak/design.xml");
        taken.getParentFile().mkdirs();
        fresh.getParentFile().mkdirs();
        Files.write(taken.toPath(), "old".getBytes());
        Files.write(fresh.toPath(), "new".getBytes());
        // panel still exists here, so panel_bak must stay where it is.
        FileUtil.renameFolder("", "panel_bak", "panel"); // the name is still taken
        assertTrue(fresh.exists());

        taken.delete();
        taken.getParentFile().delete();
        // With panel gone, the same call moves the new folder into its name and panel_bak
        // disappears.
        FileUtil.renameFolder("", "panel_bak", "panel");
        assertEquals("new", new String(Files.readAllBytes(taken.toPath())));
        assertFalse(fresh.getParentFile().exists());
    }
}
