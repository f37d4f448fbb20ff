// Replacement (stubs/) for io.github.muntashirakon:libadb-android, which no registry serves: only the members the app calls.
package io.github.muntashirakon.adb;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayDeque;

/**
 * One ADB stream. Each WRTE waits for the peer's OKAY of the previous one; received data is buffered until read.
 */
public class AdbStream {
    private final AdbConnection connection;
    final int localId;
    volatile int remoteId;
    private final ArrayDeque<byte[]> chunks = new ArrayDeque<>();
    private int chunkOffset;
    private int available;
    private boolean writeReady;
    private boolean closed;
    private boolean remoteClosed;

    AdbStream(AdbConnection connection, int localId) {
        this.connection = connection;
        this.localId = localId;
    }

    synchronized void awaitOpen(String destination) throws IOException {
        while (remoteId == 0 && !closed) waitHere();
        if (remoteId == 0) throw new IOException("Stream open actively rejected by the peer: " + destination);
    }

    synchronized void onOkay(int peerId) {
        if (remoteId == 0) remoteId = peerId;
        writeReady = true;
        notifyAll();
    }

    synchronized void onData(byte[] data) {
        if (data.length == 0) return;
        chunks.add(data);
        available += data.length;
        notifyAll();
    }

    synchronized void onRemoteClose() {
        closed = true;
        remoteClosed = true;
        notifyAll();
    }

    public synchronized int available() {
        return available;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        synchronized (this) {
            while (available == 0 && !closed) waitHere();
            if (available == 0) return -1;
            int count = 0;
            while (count < length && !chunks.isEmpty()) {
                byte[] chunk = chunks.peek();
                int n = Math.min(length - count, chunk.length - chunkOffset);
                System.arraycopy(chunk, chunkOffset, buffer, offset + count, n);
                count += n;
                chunkOffset += n;
                if (chunkOffset == chunk.length) {
                    chunks.poll();
                    chunkOffset = 0;
                }
            }
            available -= count;
            return count;
        }
    }

    public void write(byte[] buffer, int offset, int length) throws IOException {
        while (length > 0) {
            int n = Math.min(length, connection.maxData);
            synchronized (this) {
                while (!writeReady && !closed) waitHere();
                if (closed) throw new IOException("Stream closed");
                writeReady = false;
            }
            connection.send(AdbConnection.WRTE, localId, remoteId, buffer, offset, n);
            offset += n;
            length -= n;
        }
    }

    /** Returns once the peer has acknowledged everything written, or the stream is closed. */
    public synchronized void flush() throws IOException {
        while (!writeReady && !closed) waitHere();
    }

    public void close() throws IOException {
        boolean notifyPeer;
        synchronized (this) {
            if (closed && !remoteClosed) return;
            notifyPeer = !closed;
            closed = true;
            notifyAll();
        }
        connection.closeStream(this, notifyPeer);
    }

    public synchronized boolean isClosed() {
        return closed;
    }

    private void waitHere() throws InterruptedIOException {
        try {
            wait();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting on the ADB stream");
        }
    }
}
