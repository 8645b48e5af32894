/*
 * Downloads update metadata into memory and patch files to disk through a replaceable Transport,
 * resuming a partial patch only when the server proves it serves the same bytes. open configures
 * each connection and records it in active so cancel, called from another thread, can disconnect
 * it and unblock a pending read. fetch names its .part and .etag files after the expected digest,
 * so a finished, verified file is returned without network access and any mismatch deletes both
 * files.
 */
package com.rensania.updater;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/** HTTPS fetch confined to a fixed origin, resumed by byte identity. */
public final class PatchDownload {
    /**
     * Seam for supplying connections; the default checks the URL prefix and opens it as HTTPS.
     */
    public interface Transport { HttpURLConnection open(String url) throws IOException; }
    public static final Transport HTTPS = url -> {
        // Only URLs under the fixed update origin are accepted.
        if (!url.startsWith(SignedCatalog.ORIGIN + "/")) {
            throw new IOException("Unapproved origin");
        }
        return (HttpsURLConnection) new URL(url).openConnection();
    };

    private final Transport transport;
    /**
     * Connection currently in use, cleared after each request; volatile so cancel sees it from
     * another thread.
     */
    private volatile HttpURLConnection active;

    public PatchDownload() { this(HTTPS); }
    public PatchDownload(Transport transport) { this.transport = transport; }

    public void cancel() {
        HttpURLConnection connection = active;
        if (connection != null) connection.disconnect();
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = transport.open(url);
        // A redirect is not followed, so its status fails the 200/206 checks; compression is
        // refused so Content-Length counts the file's own bytes.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(20_000);
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Cache-Control", "no-cache");
        active = connection;
        return connection;
    }

    private static void check(ApkDelta.Cancellation cancellation) throws IOException {
        if (Thread.currentThread().isInterrupted()
                || (cancellation != null && cancellation.cancelled())) {
            throw new InterruptedIOException("Cancelled");
        }
    }

    /**
     * Returns a body of at most 65,536 bytes from an HTTP 200 response; anything larger throws.
     */
    public byte[] json(String url, ApkDelta.Cancellation cancellation) throws IOException {
        check(cancellation);
        HttpURLConnection connection = open(url);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Metadata HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try (InputStream input = connection.getInputStream()) {
                for (int n; (n = input.read(buffer)) != -1;) {
                    check(cancellation);
                    if (output.size() + n > 65536) throw new IOException("Metadata too large");
                    output.write(buffer, 0, n);
                }
            }
            return output.toByteArray();
        } finally {
            connection.disconnect();
            active = null;
        }
    }

    /** Downloads or resumes exactly identity.size bytes and verifies their digest. */
    public File fetch(String url, ApkDelta.Identity identity, File dir,
                      ApkDelta.Cancellation cancellation, ApkDelta.Progress progress)
            throws IOException {
        // A leftover of full length is verified first: a match is returned at once, a mismatch
        // restarts from zero.
        File part = new File(dir, identity.sha256 + ".part");
        File etagFile = new File(dir, identity.sha256 + ".etag");
        if (part.length() == identity.size) {
            if (SignedCatalog.same(ApkDelta.fingerprint(part, cancellation), identity)) return part;
            part.delete();
            etagFile.delete();
        }
        // Two attempts: a rejected resume deletes the partial file, so the second attempt starts
        // from byte 0.
        for (int attempt = 0; attempt < 2; attempt++) {
            check(cancellation);
            long position = part.isFile() ? part.length() : 0;
            String validator = readSmall(etagFile);
            // A partial file longer than expected, or one without a stored quoted ETag, cannot be
            // resumed and is discarded.
            if (position > identity.size || position > 0
                    && !validator.matches("\"[^\"\r\n]{1,200}\"")) {
                part.delete();
                etagFile.delete();
                validator = "";
                position = 0;
            }
            HttpURLConnection connection = open(url);
            try {
                if (position > 0) {
                    connection.setRequestProperty("Range", "bytes=" + position + "-");
                    // If-Range makes the server send the whole body instead of a range when the
                    // ETag no longer matches, which the 206 check below rejects.
                    connection.setRequestProperty("If-Range", validator);
                }
                int code = connection.getResponseCode();
                String etag = connection.getHeaderField("ETag");
                // For position 400 of a 1000-byte file the server must answer exactly "bytes
                // 400-999/1000".
                String expectedRange = "bytes " + position + "-" + (identity.size - 1)
                        + "/" + identity.size;
                if (position > 0 && (code != 206
                        || !validator.equals(etag)
                        || !expectedRange.equals(connection.getHeaderField("Content-Range")))) {
                    // A restarted/rotated artifact must never be appended to stale bytes.
                    part.delete();
                    etagFile.delete();
                    if (attempt == 0) continue;
                    throw new IOException("Unsafe range response");
                }
                if (position == 0 && code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Download HTTP " + code);
                }
                String encoding = connection.getHeaderField("Content-Encoding");
                if (encoding != null && !"identity".equals(encoding)) {
                    throw new IOException("Encoded patch response");
                }
                // The declared length must equal the bytes still missing.
                if (connection.getContentLengthLong() != identity.size - position) {
                    throw new IOException("Download size mismatch");
                }
                // Only a quoted ETag is stored; a weak W/ form or none deletes the stored one, so
                // an interrupted download of it restarts from zero next time.
                if (etag != null && etag.matches("\"[^\"\r\n]{1,200}\"")) {
                    writeSmall(etagFile, etag);
                } else {
                    etagFile.delete();
                }
                try (InputStream input = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(part, position > 0)) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int n; (n = input.read(buffer)) != -1;) {
                        check(cancellation);
                        // Comparing against the remaining count instead of adding to position
                        // avoids overflow and stops at the declared size.
                        if (n > identity.size - position) throw new IOException("Oversized download");
                        output.write(buffer, 0, n);
                        position += n;
                        if (progress != null) progress.reconstructed(position, identity.size);
                    }
                    output.getFD().sync();
                }
                // A body that ends early leaves the partial file and its ETag in place for a later
                // resume.
                if (position != identity.size) throw new IOException("Interrupted download");
                if (!SignedCatalog.same(ApkDelta.fingerprint(part, cancellation), identity)) {
                    part.delete();
                    etagFile.delete();
                    throw new IOException("Patch checksum mismatch");
                }
                return part;
            } finally {
                connection.disconnect();
                active = null;
            }
        }
        throw new IOException("Download unavailable");
    }

    /**
     * Returns an empty string for a missing file, one over 256 bytes or a short read, which fails
     * the ETag pattern and forces a restart.
     */
    private static String readSmall(File file) throws IOException {
        if (!file.isFile() || file.length() > 256) return "";
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            return input.read(bytes) == bytes.length
                    ? new String(bytes, StandardCharsets.UTF_8) : "";
        }
    }

    /**
     * Overwrites the file and syncs it to storage before the body is downloaded.
     */
    private static void writeSmall(File file, String value) throws IOException {
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(value.getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
    }
}
