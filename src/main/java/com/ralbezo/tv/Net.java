package com.ralbezo.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Native HTTP helpers. One shared OkHttpClient resolves through AntiBlock's DNS
 * and follows redirects.
 */
final class Net {
    static final OkHttpClient CLIENT = new OkHttpClient.Builder()
        .dns(AntiBlock.INSTANCE).connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS).followRedirects(true).followSslRedirects(true)
        .build();

    private Net() {}

    /** A streaming connection: body stream, reported length (-1 unknown), bytes
     *  received so far, and the final url after redirects. Call disconnect() to
     *  release the connection. */
    static final class Conn {
        private final Response res;
        long size = -1;
        volatile long received;
        private java.io.InputStream in;
        Conn(Response r) { this.res = r; }
        java.io.InputStream getInputStream() { return in != null ? in : res.body().byteStream(); }
        void disconnect() { res.close(); }
        okhttp3.HttpUrl url() { return res.request().url(); }
    }

    /** GET for JSON/text; throws on HTTP errors. */
    static Conn open(String u) throws IOException {
        Request rq = new Request.Builder()
            .url(u).header("User-Agent", VideoPlayer.UA).header("Accept", "application/json, */*").build();
        Response rs = CLIENT.newCall(rq).execute();
        if (rs.code() >= 400 || rs.body() == null) { int c = rs.code(); rs.close(); throw new IOException("HTTP " + c); }
        return new Conn(rs);
    }

    /** Streaming GET that counts the bytes read off the wire in `received` and
     *  transparently gunzips a gzip-encoded body. */
    static Conn openCounted(String url) throws IOException {
        Request rq = new Request.Builder().url(url)
            .header("User-Agent", VideoPlayer.UA).header("Accept", "*/*")
            .header("Accept-Encoding", "gzip").build();
        Response rs = CLIENT.newCall(rq).execute();
        if (rs.code() >= 400 || rs.body() == null) { int c = rs.code(); rs.close(); throw new IOException("HTTP " + c); }
        Conn c = new Conn(rs); c.size = rs.body().contentLength();
        // Count the raw (possibly compressed) bytes, then decode gzip on top.
        java.io.InputStream raw = new java.io.FilterInputStream(rs.body().byteStream()) {
            @Override public int read() throws IOException { int v = super.read(); if (v >= 0) c.received++; return v; }
            @Override public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len); if (n > 0) c.received += n; return n; } };
        c.in = "gzip".equalsIgnoreCase(rs.header("Content-Encoding"))
            ? new java.util.zip.GZIPInputStream(raw, 65536) : raw;
        return c;
    }

    /** Fetches a URL and returns the body as UTF-8 text. */
    static String get(String url) throws IOException {
        Conn c = open(url);
        try (java.io.InputStream stream = c.getInputStream()) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(65536);
            byte[] b = new byte[32768]; int n;
            while ((n = stream.read(b)) > 0) bos.write(b, 0, n);
            return bos.toString(StandardCharsets.UTF_8.name());
        } finally { c.disconnect(); }
    }
}
