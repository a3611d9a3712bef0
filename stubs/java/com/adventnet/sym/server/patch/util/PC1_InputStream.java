// Stand-in for the host server's PC1 decrypting stream; really decrypts with the PC1 stream cipher (128-bit key variant) and the given key.
package com.adventnet.sym.server.patch.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an input stream encrypted with PC1 (the Pukall Cipher 1, 128-bit key version, as
 * published by its author): a 16-bit keystream generator of eight rounds per byte; each
 * keystream byte is the XOR of the two halves of the generator's output word; after each byte
 * the plaintext byte is XORed into every key byte. The key is used as 16 bytes: a shorter key is
 * padded with zero bytes, a longer one is cut to its first 16 bytes.
 * <p>Glue for tests and example data: {@link #encrypt(byte[], byte[])}, the matching encryption.
 */
public class PC1_InputStream extends FilterInputStream {

    private final Pc1 cipher;

    public PC1_InputStream(InputStream in, byte[] key) {
        super(in);
        this.cipher = new Pc1(key);
    }

    @Override
    public int read() throws IOException {
        int c = in.read();
        return c == -1 ? -1 : cipher.decrypt(c);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int n = in.read(buffer, offset, length);
        for (int k = 0; k < n; k++) {
            buffer[offset + k] = (byte) cipher.decrypt(buffer[offset + k] & 0xff);
        }
        return n;
    }

    /** Skipped bytes are decrypted and dropped, so the cipher stays in step. */
    @Override
    public long skip(long n) throws IOException {
        long skipped = 0;
        while (skipped < n && read() != -1) {
            skipped++;
        }
        return skipped;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public synchronized void mark(int readlimit) {
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("mark/reset not supported");
    }

    /** Glue: PC1 encryption of the data with the key (what this stream decrypts). */
    public static byte[] encrypt(byte[] data, byte[] key) {
        Pc1 cipher = new Pc1(key);
        byte[] out = new byte[data.length];
        for (int k = 0; k < data.length; k++) {
            out[k] = (byte) cipher.encrypt(data[k] & 0xff);
        }
        return out;
    }

    /** The PC1-128 state; all arithmetic is on unsigned 16-bit words. */
    private static final class Pc1 {
        private final int[] key = new int[16];
        private final int[] x1a0 = new int[8];
        private int x1a2;
        private int si;
        private int i;
        private int inter;
        private int res;

        Pc1(byte[] keyBytes) {
            for (int k = 0; k < 16 && keyBytes != null && k < keyBytes.length; k++) {
                key[k] = keyBytes[k] & 0xff;
            }
        }

        int decrypt(int c) {
            int plain = (c ^ keystreamByte()) & 0xff;
            mixKey(plain);
            return plain;
        }

        int encrypt(int c) {
            int keystream = keystreamByte();
            mixKey(c);
            return (c ^ keystream) & 0xff;
        }

        private void mixKey(int plain) {
            for (int k = 0; k < 16; k++) {
                key[k] ^= plain;
            }
        }

        private int keystreamByte() {
            assemble();
            int cfc = inter >> 8;
            int cfd = inter & 0xff;
            return cfc ^ cfd;
        }

        private void assemble() {
            x1a0[0] = (key[0] * 256 + key[1]) & 0xffff;
            code();
            inter = res;
            for (int k = 1; k < 8; k++) {
                x1a0[k] = (x1a0[k - 1] ^ (key[2 * k] * 256 + key[2 * k + 1])) & 0xffff;
                code();
                inter ^= res;
            }
            i = 0;
        }

        private void code() {
            int dx = (x1a2 + i) & 0xffff;
            int ax = x1a0[i];
            int cx = 0x015a;
            int bx = 0x4e35;
            int tmp;

            tmp = ax;
            ax = si;
            si = tmp;

            tmp = ax;
            ax = dx;
            dx = tmp;

            if (ax != 0) {
                ax = (ax * bx) & 0xffff;
            }

            tmp = ax;
            ax = cx;
            cx = tmp;

            if (ax != 0) {
                ax = (ax * si) & 0xffff;
                cx = (ax + cx) & 0xffff;
            }

            tmp = ax;
            ax = si;
            si = tmp;
            ax = (ax * bx) & 0xffff;
            dx = (cx + dx) & 0xffff;

            ax = (ax + 1) & 0xffff;

            x1a2 = dx;
            x1a0[i] = ax;

            res = (ax ^ dx) & 0xffff;
            i = i + 1;
        }
    }
}
