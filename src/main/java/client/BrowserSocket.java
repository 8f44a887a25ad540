/*
 * Presents a native connection, known only by an integer handle, as a java.net.Socket so code
 * written against Socket can use it. open gets the handle from nativeOpen and wraps it, and the
 * streams and close all pass that same handle to the native methods. Reads make one native call
 * per byte. Writes are held in memory and reach the native side only on flush or stream close, so
 * callers must flush for anything to be sent. The closed flag is the only connection state kept in
 * Java.
 */
package client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public final class BrowserSocket extends Socket {
    private final int handle;
    /**
     * Set only by close. isConnected and isClosed report this flag alone, not the state of the
     * native connection.
     */
    private boolean closed;

    private BrowserSocket(int handle) {
        this.handle = handle;
    }

    public static Socket open(String host, int port) throws IOException {
        int handle = nativeOpen(host, port);
        System.out.println("SOLOSCAPE_BROWSER_SOCKET_OPEN host=" + host + " port=" + port + " handle=" + handle);
        return new BrowserSocket(handle);
    }

    /**
     * Returns a fixed six-byte value, building a new array on each call so a caller that changes
     * it does not affect later calls.
     */
    public static byte[] hardwareAddress() {
        return new byte[] {0x02, 0x00, 0x00, 0x00, 0x00, 0x01};
    }

    public InputStream getInputStream() {
        return new BrowserInputStream();
    }

    /**
     * Each call creates a stream with its own pending buffer, so bytes written through one output
     * stream are sent only when that same stream is flushed.
     */
    public OutputStream getOutputStream() {
        return new BrowserOutputStream();
    }

    /**
     * Checking and setting the flag under the lock means repeated close calls reach nativeClose at
     * most once.
     */
    public synchronized void close() throws IOException {
        if (!closed) {
            closed = true;
            nativeClose(handle);
            System.out.println("SOLOSCAPE_BROWSER_SOCKET_CLOSE handle=" + handle);
        }
    }

    public void setTcpNoDelay(boolean no_delay) {
    }

    public void setSoTimeout(int timeout) throws SocketException {
        nativeSetTimeout(handle, timeout);
    }

    public boolean isConnected() {
        return !closed;
    }

    public boolean isClosed() {
        return closed;
    }

    private final class BrowserInputStream extends InputStream {
        public int read() throws IOException {
            return nativeRead(handle);
        }

        public int read(byte[] b, int off, int len) throws IOException {
            if (b == null) {
                throw new NullPointerException("buffer");
            }
            if (off < 0 || len < 0 || len > b.length - off) {
                throw new IndexOutOfBoundsException();
            }
            if (len == 0) {
                return 0;
            }
            // The first byte comes from nativeRead without checking availability, and a negative
            // value is reported as end of stream (-1).
            int value = read();
            if (value < 0) {
                return -1;
            }
            b[off] = (byte) value;
            // After the first byte, only take what is already buffered.
            int count = 1;
            // Example: with len 10 and 3 bytes available after the first byte, the loop copies
            // those 3 and the call returns 4.
            while (count < len && nativeAvailable(handle) > 0) {
                value = nativeRead(handle);
                if (value < 0) {
                    break;
                }
                b[off + count] = (byte) value;
                count++;
            }
            return count;
        }

        public int available() throws IOException {
            return nativeAvailable(handle);
        }
    }

    private final class BrowserOutputStream extends OutputStream {
        /**
         * Collects written bytes until flush; it starts at 512 bytes and grows as needed.
         */
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream(512);

        public synchronized void write(int b) throws IOException {
            pending.write(b & 0xff);
        }

        public synchronized void write(byte[] b, int off, int len) throws IOException {
            if (b == null) {
                throw new NullPointerException("buffer");
            }
            if (off < 0 || len < 0 || len > b.length - off) {
                throw new IndexOutOfBoundsException();
            }
            pending.write(b, off, len);
        }

        public synchronized void flush() throws IOException {
            byte[] bytes = pending.toByteArray();
            // The buffer is cleared before sending, so if nativeWrite throws partway, the unsent
            // bytes are dropped rather than kept for the next flush.
            pending.reset();
            for (int i = 0; i < bytes.length; i++) {
                // Bytes are sent one per native call, masked to 0-255, and nativeFlush runs once
                // after the whole batch.
                nativeWrite(handle, bytes[i] & 0xff);
            }
            nativeFlush(handle);
        }

        /**
         * Closing the stream only flushes; the socket and its handle stay open until the socket's
         * own close.
         */
        public synchronized void close() throws IOException {
            flush();
        }
    }

    private static native int nativeOpen(String host, int port) throws IOException;
    private static native int nativeRead(int handle) throws IOException;
    private static native int nativeAvailable(int handle) throws IOException;
    private static native void nativeWrite(int handle, int value) throws IOException;
    private static native void nativeFlush(int handle);
    private static native void nativeClose(int handle);
    private static native void nativeSetTimeout(int handle, int timeout);
}
