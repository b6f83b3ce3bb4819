/*
 * Reads JSON from an InputStream in one forward pass through a refillable byte buffer, without
 * building a tree. A caller first calls nextObject to step inside the next object, which is either
 * an element of a root array or an object-valued member of a root object. It then loops nextKey
 * with a table from keys, consuming each value with value or skip, until nextKey returns -2 at the
 * closing brace. Keys and strings are unescaped into the shared strBuf, so keys are compared as
 * bytes and only returned values become Strings.
 */
package com.ralbezo.tv;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Forward-only, streaming JSON reader.
 * Keys are matched as raw bytes so skipped fields are never
 * allocated as Strings.
 */
final class FastJson {
    private final byte[] buf = new byte[65536];
    private final InputStream in;
    private int len;
    /**
     * Next unread index into buf; pos == len means the chunk is used up and the next read refills
     * it.
     */
    private int pos;
    long readNs;
    /**
     * Set by the first nextObject call, which consumes the root bracket; keyed records that the
     * root was an object.
     */
    private boolean started;
    private boolean keyed;
    /**
     * Reused for every key and string; grow doubles it, so its bytes are valid only until the next
     * read.
     */
    private byte[] strBuf = new byte[1024];

    FastJson(InputStream in) {
        this.in = in;
    }

    /**
     * A read of 0 or -1 bytes counts as end of input and leaves len and pos at 0.
     */
    private boolean fill() throws IOException {
        long t = System.nanoTime();
        len = in.read(buf, 0, buf.length);
        readNs += System.nanoTime() - t;
        pos = 0;
        if (len <= 0) {
            len = 0;
            return false;
        }
        return true;
    }

    private int read() throws IOException {
        if (pos == len && !fill()) return -1;
        return buf[pos++] & 0xff;
    }

    /**
     * Returns the next non-whitespace byte without consuming it, or -1 at end; callers advance pos
     * themselves once they accept it.
     */
    private int peekNonSpace() throws IOException {
        while (pos == len) {
            if (!fill()) return -1;
        }
        while (true) {
            while (pos == len) {
                if (!fill()) return -1;
            }
            int b = buf[pos] & 0xff;
            if (b == ' ' || b == '\n' || b == '\r' || b == '\t') pos++;
            else return b;
        }
    }

    /**
     * Example: for [{..},{..}] the first call steps past '[' and the first '{', and later calls
     * step past ',' and '{'. For {"a":1,"b":{..}} it skips "a" and its value and stops inside b.
     * Returns false at ']', '}' or end of input, or when the root is not a container.
     */
    boolean nextObject() throws IOException {
        int b = peekNonSpace();
        if (!started) {
            started = true;
            if (b != '[' && b != '{') return false;
            keyed = (b == '{');
            pos++;
            b = peekNonSpace();
        }
        // Keyed root: skip members until one whose value is an object.
        while (keyed) {
            if (b == ',') {
                pos++;
                b = peekNonSpace();
            }
            if (b != '"') return false;
            pos++;
            readRaw();
            if (peekNonSpace() == ':') pos++;
            if (peekNonSpace() == '{') {
                pos++;
                return true;
            }
            skip();
            b = peekNonSpace();
        }
        if (b == ',') {
            pos++;
            b = peekNonSpace();
        }
        if (b != '{') return false;
        pos++;
        return true;
    }

    /**
     * Returns the index of the matching name in keys, -1 for no match, or -2 after consuming '}'.
     * The name and its ':' are consumed, so the value must be consumed with value or skip before
     * the next call. With duplicate entries in keys the lowest index wins.
     */
    int nextKey(byte[][] keys) throws IOException {
        int b = peekNonSpace();
        if (b == ',') {
            pos++;
            b = peekNonSpace();
        }
        if (b == '}') {
            pos++;
            return -2;
        }
        if (b != '"') throw new IOException("bad json at key");
        pos++;
        int n = readRaw();
        if (peekNonSpace() == ':') pos++;
        for (int k = 0; k < keys.length; k++) {
            byte[] candidate = keys[k];
            if (candidate.length != n) continue;
            boolean same = true;
            for (int i = 0; i < n; i++)
                if (candidate[i] != strBuf[i]) {
                    same = false;
                    break;
                }
            if (same) return k;
        }
        return -1;
    }

    private int readRaw() throws IOException {
        int n = 0;
        while (true) {
            int c = read();
            if (c < 0) throw new IOException("eof in string");
            if (c == '"') return n;
            if (c == '\\') {
                c = read();
                switch (c) {
                    case 'n':
                        c = '\n';
                        break;
                    case 't':
                        c = '\t';
                        break;
                    case 'r':
                        c = '\r';
                        break;
                    case 'b':
                        c = '\b';
                        break;
                    case 'f':
                        c = '\f';
                        break;
                    case 'u':
                        int cp = 0;
                        for (int i = 0; i < 4; i++)
                            cp = (cp << 4) | Character.digit(read(), 16);
                        if (cp >= 0xD800 && cp <= 0xDBFF && read() == '\\' && read() == 'u') {
                            int lo = 0;
                            for (int i = 0; i < 4; i++)
                                lo = (lo << 4) | Character.digit(read(), 16);
                            cp = 0x10000 + ((cp - 0xD800) << 10) + (lo - 0xDC00);
                        }
                        n = putUtf8(n, cp);
                        continue;
                    default:
                        break;
                }
            }
            if (n == strBuf.length) grow();
            strBuf[n++] = (byte) c;
        }
    }

    private int putUtf8(int n, int cp) {
        while (n + 4 >= strBuf.length) grow();
        if (cp < 0x80) {
            strBuf[n++] = (byte) cp;
        } else if (cp < 0x800) {
            strBuf[n++] = (byte) (0xC0 | (cp >> 6));
            strBuf[n++] = (byte) (0x80 | (cp & 0x3F));
        } else if (cp < 0x10000) {
            strBuf[n++] = (byte) (0xE0 | (cp >> 12));
            strBuf[n++] = (byte) (0x80 | ((cp >> 6) & 0x3F));
            strBuf[n++] = (byte) (0x80 | (cp & 0x3F));
        } else {
            strBuf[n++] = (byte) (0xF0 | (cp >> 18));
            strBuf[n++] = (byte) (0x80 | ((cp >> 12) & 0x3F));
            strBuf[n++] = (byte) (0x80 | ((cp >> 6) & 0x3F));
            strBuf[n++] = (byte) (0x80 | (cp & 0x3F));
        }
        return n;
    }

    private void grow() {
        byte[] bigger = new byte[strBuf.length * 2];
        System.arraycopy(strBuf, 0, bigger, 0, strBuf.length);
        strBuf = bigger;
    }

    /**
     * Arrays return their first element's value while consuming the rest, and an empty array gives
     * null; objects are skipped and give null.
     */
    String value() throws IOException {
        int b = peekNonSpace();
        if (b == '"') {
            pos++;
            int n = readRaw();
            return n == 0 ? "" : new String(strBuf, 0, n, StandardCharsets.UTF_8);
        }
        if (b == '[') {
            pos++;
            String first = null;
            while (true) {
                b = peekNonSpace();
                if (b == ']') {
                    pos++;
                    break;
                }
                if (b == ',') {
                    pos++;
                    continue;
                }
                String item = value();
                if (first == null) first = item;
            }
            return first;
        }
        if (b == '{') {
            skip();
            return null;
        }
        // Bare token: copy until a delimiter or end of input, leaving the delimiter for the next
        // call.
        int n = 0;
        while (true) {
            while (pos == len) {
                if (!fill()) break;
            }
            if (pos == len) break;
            int c = buf[pos] & 0xff;
            if (c == ',' || c == '}' || c == ']' || c == ' ' || c == '\n' || c == '\r' || c == '\t')
                break;
            if (n == strBuf.length) grow();
            strBuf[n++] = (byte) c;
            pos++;
        }
        // Literals are told apart by length and first byte only: null gives null, true gives "1",
        // false gives "0"; numbers keep their text, e.g. -1.5 stays "-1.5".
        if (n == 4 && strBuf[0] == 'n')
            return null;
        if (n == 4 && strBuf[0] == 't') return "1";
        if (n == 5 && strBuf[0] == 'f') return "0";
        return new String(strBuf, 0, n, StandardCharsets.ISO_8859_1);
    }

    /**
     * Containers are scanned with one depth counter for both bracket kinds, and quoted text goes
     * to skipString so brackets inside strings do not count, e.g. {"a":"}"} ends at its last
     * brace. Bare tokens stop before ',', '}' or ']'.
     */
    void skip() throws IOException {
        int b = peekNonSpace();
        if (b == '"') {
            pos++;
            skipString();
            return;
        }
        if (b == '{' || b == '[') {
            pos++;
            int depth = 1;
            while (depth > 0) {
                int c = read();
                if (c < 0) break;
                if (c == '"') skipString();
                else if (c == '{' || c == '[') depth++;
                else if (c == '}' || c == ']') depth--;
            }
            return;
        }
        while (true) {
            while (pos == len) {
                if (!fill()) return;
            }
            int c = buf[pos] & 0xff;
            if (c == ',' || c == '}' || c == ']') return;
            pos++;
        }
    }

    private void skipString() throws IOException {
        while (true) {
            int c = read();
            if (c < 0 || c == '"') return;
            if (c == '\\') read();
        }
    }

    /**
     * The position of each name is the index nextKey returns for it.
     */
    static byte[][] keys(String... names) {
        byte[][] out = new byte[names.length][];
        for (int i = 0; i < names.length; i++)
            out[i] = names[i].getBytes(StandardCharsets.US_ASCII);
        return out;
    }
}
