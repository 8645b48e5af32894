/*
 * Rebuilds a target APK from an installed base APK and an RRDELTA1 patch using only a few
 * one-megabyte buffers, and computes size-plus-SHA-256 identities of files. reconstruct first
 * fingerprints both inputs against the caller's Expected identities, then checks free space and
 * the patch header, then replays ADD and COPY operations into a temporary file while hashing what
 * it writes. Every loop polls checkpoint, so thread interruption or the Cancellation callback
 * aborts with InterruptedIOException, and a failed run deletes its partial output.
 */
package com.rensania.updater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** Constant-memory RRDELTA1 reconstruction and byte identity checks. */
public final class ApkDelta {
    /**
     * Upper bound on every artifact size. Because Identity enforces it, expected.target.size + 2L
     * * CHUNK in reconstruct cannot overflow.
     */
    public static final long MAX_APK = 120_000_000L;
    /**
     * Buffer size for hashing and COPY, and the largest decompressed length a single ADD may
     * carry.
     */
    private static final int CHUNK = 1024 * 1024;
    /**
     * Eight-byte tag that must open every patch; the header after it is two longs, two 32-byte
     * digests and an int, 92 bytes in all.
     */
    private static final byte[] MAGIC = {'R', 'R', 'D', 'E', 'L', 'T', 'A', '1'};
    /**
     * Cap on the operation count declared in the patch header.
     */
    private static final int MAX_OPS = 100_000;

    private ApkDelta() {}

    /**
     * Polled between chunks; returning true makes the running operation throw
     * InterruptedIOException.
     */
    public interface Cancellation { boolean cancelled(); }
    /**
     * Receives the bytes written so far and the expected total; reconstruct calls it after each
     * ADD and each COPY chunk, and PatchDownload reuses it for downloaded bytes.
     */
    public interface Progress { void reconstructed(long bytes, long total); }

    /**
     * Size and lowercase hex SHA-256 of one artifact; construction rejects sizes outside
     * 1..MAX_APK and any digest that is not exactly 64 lowercase hex characters, so an uppercase
     * digest fails.
     */
    public static final class Identity {
        public final long size;
        public final String sha256;

        public Identity(long size, String sha256) {
            if (size < 1 || size > MAX_APK || sha256 == null
                    || !sha256.matches("[a-f0-9]{64}")) {
                throw new IllegalArgumentException("Invalid artifact identity");
            }
            this.size = size;
            this.sha256 = sha256;
        }
    }

    /**
     * The three identities a reconstruction must match (installed base, result and patch file),
     * none of which may be null.
     */
    public static final class Expected {
        public final Identity base;
        public final Identity target;
        public final Identity patch;

        public Expected(Identity base, Identity target, Identity patch) {
            if (base == null || target == null || patch == null) {
                throw new IllegalArgumentException("Missing identity");
            }
            this.base = base;
            this.target = target;
            this.patch = patch;
        }
    }

    /**
     * Throws when the thread is interrupted or the optional callback reports cancellation; a null
     * callback only checks interruption.
     */
    private static void checkpoint(Cancellation cancellation) throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()
                || (cancellation != null && cancellation.cancelled())) {
            throw new InterruptedIOException("Update cancelled");
        }
    }

    /**
     * SHA-256 is a required algorithm on the Java platform, so the checked exception is turned
     * into an AssertionError.
     */
    private static MessageDigest sha256() {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
    }

    /**
     * Two lowercase hex digits per byte, high nibble first; for 0xAB, v is 171, v >>> 4 is 10
     * giving 'a' and v & 15 is 11 giving 'b'.
     */
    private static String hex(byte[] value) {
        StringBuilder out = new StringBuilder(value.length * 2);
        for (byte b : value) {
            int v = b & 0xff;
            out.append("0123456789abcdef".charAt(v >>> 4))
                    .append("0123456789abcdef".charAt(v & 15));
        }
        return out.toString();
    }

    public static Identity fingerprint(File file, Cancellation cancellation) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            return fingerprint(in, cancellation);
        }
    }

    /**
     * Hashes exactly the length seen at the start, in CHUNK pieces; if the file shrinks meanwhile
     * readFully throws EOFException, and if it grows the length recheck fails. Seeking back to 0
     * lets reconstruct read the patch header right after fingerprinting it.
     */
    private static Identity fingerprint(RandomAccessFile in, Cancellation cancellation)
            throws IOException {
        long size = in.length();
        if (size < 1 || size > MAX_APK) throw new IOException("Artifact size outside channel limit");
        in.seek(0);
        MessageDigest digest = sha256();
        byte[] buffer = new byte[CHUNK];
        for (long remaining = size; remaining > 0;) {
            checkpoint(cancellation);
            int want = (int) Math.min(CHUNK, remaining);
            in.readFully(buffer, 0, want);
            digest.update(buffer, 0, want);
            remaining -= want;
        }
        if (in.length() != size) throw new IOException("Artifact changed during verification");
        in.seek(0);
        return new Identity(size, hex(digest.digest()));
    }

    private static void same(Identity found, Identity wanted) throws IOException {
        if (found.size != wanted.size || !found.sha256.equals(wanted.sha256)) {
            throw new IOException("Artifact does not match signed catalog");
        }
    }

    /**
     * Returns the synced temporary file in workDir only after its length and digest equal
     * expected.target and the patch has no bytes left over; the caller then owns that file.
     */
    public static File reconstruct(
            File base,
            File patch,
            File workDir,
            Expected expected,
            Cancellation cancellation,
            Progress progress) throws IOException {
        checkpoint(cancellation);
        if (!workDir.isDirectory()) throw new IOException("Private work directory missing");
        // Canonical paths catch the same file reached through two different names.
        if (base.getCanonicalFile().equals(patch.getCanonicalFile())) {
            throw new IOException("Aliased inputs");
        }
        File out = null;
        boolean success = false;
        try (RandomAccessFile baseFile = new RandomAccessFile(base, "r");
             RandomAccessFile input = new RandomAccessFile(patch, "r")) {
            // Both inputs are verified before any patch byte is interpreted.
            same(fingerprint(baseFile, cancellation), expected.base);
            same(fingerprint(input, cancellation), expected.patch);
            // Needs room for the target plus two chunks; a 50,000,000-byte target needs 52,097,152
            // usable bytes.
            if (workDir.getUsableSpace() < expected.target.size + 2L * CHUNK) {
                throw new IOException("Insufficient space for reconstruction");
            }

            byte[] magic = new byte[8];
            input.readFully(magic);
            if (!Arrays.equals(magic, MAGIC)) throw new IOException("Invalid delta magic");
            long baseSize = input.readLong();
            long targetSize = input.readLong();
            byte[] baseHash = new byte[32];
            byte[] targetHash = new byte[32];
            input.readFully(baseHash);
            input.readFully(targetHash);
            int opCount = input.readInt();
            // The header must restate the caller's base and target identities exactly, so a patch
            // for another version pair is rejected before any output exists.
            if (baseSize != expected.base.size || targetSize != expected.target.size
                    || !hex(baseHash).equals(expected.base.sha256)
                    || !hex(targetHash).equals(expected.target.sha256)
                    || opCount < 1 || opCount > MAX_OPS) {
                throw new IOException("Delta header mismatch");
            }

            // out is set before writing so the finally block can delete it on any failure.
            out = File.createTempFile("rr-reconstructed-", ".apk", workDir);
            MessageDigest digest = sha256();
            byte[] buffer = new byte[CHUNK];
            long written = 0;
            try (FileOutputStream output = new FileOutputStream(out)) {
                for (int i = 0; i < opCount; i++) {
                    checkpoint(cancellation);
                    int type = input.readUnsignedByte();
                    if (type == 'A') {
                        int plain = input.readInt();
                        int zipped = input.readInt();
                        // plain must fit in what remains of the target, so an ADD can never write
                        // past targetSize.
                        if (plain < 1 || plain > CHUNK || zipped < 1 || zipped > CHUNK + 1024
                                || plain > targetSize - written) {
                            throw new IOException("Invalid ADD bounds");
                        }
                        byte[] compressed = new byte[zipped];
                        input.readFully(compressed);
                        // One spare byte lets an overlong stream be seen: with plain 4 the array
                        // holds 5, and a 5-byte result makes got differ from plain.
                        byte[] expanded = new byte[plain + 1];
                        Inflater inflater = new Inflater();
                        try {
                            inflater.setInput(compressed);
                            int got = 0;
                            while (!inflater.finished() && got < expanded.length) {
                                checkpoint(cancellation);
                                int n = inflater.inflate(expanded, got, expanded.length - got);
                                // A zero return without finishing means input ran out or a
                                // dictionary is needed, so the literal is treated as truncated.
                                if (n == 0 && !inflater.finished()) {
                                    throw new IOException("Incomplete compressed literal");
                                }
                                got += n;
                            }
                            // The stream must end at exactly plain bytes and consume every
                            // compressed byte.
                            if (got != plain || !inflater.finished() || inflater.getRemaining() != 0) {
                                throw new IOException("Invalid compressed literal");
                            }
                        } catch (DataFormatException invalid) {
                            throw new IOException("Invalid zlib stream", invalid);
                        } finally {
                            // Releases the native zlib state on every path.
                            inflater.end();
                        }
                        output.write(expanded, 0, plain);
                        digest.update(expanded, 0, plain);
                        written += plain;
                        if (progress != null) progress.reconstructed(written, targetSize);
                    } else if (type == 'C') {
                        long offset = input.readLong();
                        long length = input.readLong();
                        // Checking offset first keeps baseSize - offset nonnegative and avoids
                        // computing offset + length; with baseSize 1000 and offset 900, length 100
                        // passes and 101 fails.
                        if (offset < 0 || length < 1 || offset > baseSize
                                || length > baseSize - offset || length > targetSize - written) {
                            throw new IOException("Invalid COPY range");
                        }
                        // Each COPY seeks to its own offset, so COPY operations may reference the
                        // base in any order.
                        baseFile.seek(offset);
                        while (length > 0) {
                            checkpoint(cancellation);
                            int n = (int) Math.min(CHUNK, length);
                            baseFile.readFully(buffer, 0, n);
                            output.write(buffer, 0, n);
                            digest.update(buffer, 0, n);
                            written += n;
                            length -= n;
                            if (progress != null) progress.reconstructed(written, targetSize);
                        }
                    } else {
                        throw new IOException("Unknown delta operation");
                    }
                }
                checkpoint(cancellation);
                // A trailing byte after the last operation, a short output or a digest differing
                // from the expected target all reject the result.
                if (input.read() != -1 || written != targetSize
                        || !hex(digest.digest()).equals(expected.target.sha256)) {
                    throw new IOException("Reconstructed APK mismatch or trailing delta data");
                }
                output.getFD().sync();
            }
            checkpoint(cancellation);
            success = true;
            return out;
        } finally {
            // On failure the partial file is removed; if deletion fails, the IOException thrown
            // here replaces any exception already propagating.
            if (!success && out != null && out.exists() && !out.delete()) {
                throw new IOException("Unable to clean incomplete APK; startup cleanup required");
            }
        }
    }
}
