package com.garrevan.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in side of the platform's framed TCP protocol (login server, long-connection server and
 * the appliance's LAN link): {@code AA BB | cmd | len1 | sum | len2 (u16 BE) | plain | AES(serial u16 ‖ data)}.
 * AES/CBC/PKCS5Padding with key = first 16 chars of the 32-char key string, IV = last 16.
 * sum = (len2_hi + len2_lo + Σplain + Σ(serial ‖ data)) & 0xFF. The client's heartbeat is the bare
 * three bytes {@code AA BB 01}. Written from the protocol, independent of the app's Util.
 */
public final class Frame {
    public final int cmd;
    public final byte[] plain;
    public final byte[] cipher;
    public final int sum;
    public final int len2;

    private Frame(int cmd, byte[] plain, byte[] cipher, int sum, int len2) {
        this.cmd = cmd;
        this.plain = plain;
        this.cipher = cipher;
        this.sum = sum;
        this.len2 = len2;
    }

    /** Reads the next frame, skipping bytes until AA BB; null at end of stream. */
    public static Frame read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        try {
            int state = 0;
            while (state < 2) {
                int b = in.readUnsignedByte();
                if (state == 0) {
                    state = b == 0xAA ? 1 : 0;
                } else {
                    state = b == 0xBB ? 2 : (b == 0xAA ? 1 : 0);
                }
            }
            int cmd = in.readUnsignedByte();
            if (cmd == 1) {
                return new Frame(1, new byte[0], new byte[0], 0, 0);
            }
            int len1 = in.readUnsignedByte();
            int sum = in.readUnsignedByte();
            int len2 = in.readUnsignedShort();
            byte[] plain = new byte[len1];
            in.readFully(plain);
            byte[] cipher = new byte[len2];
            in.readFully(cipher);
            return new Frame(cmd, plain, cipher, sum, len2);
        } catch (EOFException e) {
            return null;
        }
    }

    /** Decrypts the cipher part to serial ‖ data; null if it does not decrypt with this key. */
    public byte[] open(String key) {
        if (cipher.length == 0) {
            return new byte[0];
        }
        return aes(Cipher.DECRYPT_MODE, cipher, key);
    }

    /** Whether the checksum matches the plain part and the opened (serial ‖ data) part. */
    public boolean checksumOk(byte[] opened) {
        return sum == checksum(len2, plain, opened);
    }

    public static int serialOf(byte[] opened) {
        return ((opened[0] & 0xFF) << 8) | (opened[1] & 0xFF);
    }

    public static byte[] dataOf(byte[] opened) {
        byte[] data = new byte[opened.length - 2];
        System.arraycopy(opened, 2, data, 0, data.length);
        return data;
    }

    static int checksum(int len2, byte[] plain, byte[] opened) {
        int sum = (len2 >> 8) + (len2 & 0xFF);
        for (byte b : plain) {
            sum += b & 0xFF;
        }
        if (opened != null) {
            for (byte b : opened) {
                sum += b & 0xFF;
            }
        }
        return sum & 0xFF;
    }

    /** A frame with an encrypted part: serial ‖ data under key. */
    public static byte[] encode(int cmd, byte[] plain, int serial, byte[] data, String key) {
        if (plain == null) {
            plain = new byte[0];
        }
        if (data == null) {
            data = new byte[0];
        }
        byte[] opened = new byte[2 + data.length];
        opened[0] = (byte) (serial >> 8);
        opened[1] = (byte) serial;
        System.arraycopy(data, 0, opened, 2, data.length);
        byte[] cipher = aes(Cipher.ENCRYPT_MODE, opened, key);
        return assemble(cmd, plain, cipher, checksum(cipher.length, plain, opened));
    }

    /** A frame with only a plain part (len2 = 0). */
    public static byte[] clear(int cmd, byte[] plain) {
        return assemble(cmd, plain, new byte[0], checksum(0, plain, null));
    }

    static byte[] assemble(int cmd, byte[] plain, byte[] cipher, int sum) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        out.write(0xBB);
        out.write(cmd);
        out.write(plain.length);
        out.write(sum);
        out.write(cipher.length >> 8);
        out.write(cipher.length & 0xFF);
        out.write(plain, 0, plain.length);
        out.write(cipher, 0, cipher.length);
        return out.toByteArray();
    }

    static byte[] aes(int mode, byte[] src, String key) {
        if (key == null || key.length() != 32) {
            return null;
        }
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(mode, new SecretKeySpec(key.substring(0, 16).getBytes(StandardCharsets.US_ASCII), "AES"),
                    new IvParameterSpec(key.substring(16).getBytes(StandardCharsets.US_ASCII)));
            return c.doFinal(src);
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] u16(int v) {
        return new byte[] {(byte) (v >> 8), (byte) v};
    }
}
