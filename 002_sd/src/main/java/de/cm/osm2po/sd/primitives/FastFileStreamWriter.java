/*
 * Writes bytes and big-endian-ordered primitives to a file through two 64 KiB buffers: the caller
 * fills one while a background thread, started by the constructor, writes the other. flush() waits
 * for the previous write, swaps the buffers and wakes the thread; doFlush passes ownership of
 * bufFlush between the two threads under this object's monitor. close() waits for any pending
 * write, marks the stop, hands over the last partial buffer, joins the thread and closes the file,
 * rethrowing any error the thread recorded.
 */
package de.cm.osm2po.sd.primitives;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class FastFileStreamWriter extends Thread {

    private static final int BUF_SIZE = 64 * 1024;

    private byte[] bufWrite;
    private byte[] bufFlush;
    private int nBuffered;
    private int nFlushed;
    private OutputStream os;
    /**
     * True while bufFlush holds nFlushed bytes that belong to the writer thread.
     */
    private volatile boolean doFlush;
    private volatile boolean doStop;
    private volatile Exception error;

    public FastFileStreamWriter(File file) {
        try {
            os = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
        bufWrite = new byte[BUF_SIZE];
        bufFlush = new byte[BUF_SIZE];
        setName("osm2po_fastwriter");
        start();
    }

    public void close() {
        try {
            synchronized (this) {
                // If doStop were set while the thread was still writing the previous buffer, the
                // thread would return right after that write, and the final buffer handed over by
                // flush() below would never be written.
                while (doFlush) {
                    wait();
                }
            }
            doStop = true;
            // Hands over the partial buffer, which may be empty; the thread writes it and then
            // sees doStop.
            flush();
            join();
            os.close();
            if (null != error) {
                throw error;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void run() {
        try {
            synchronized (this) {
                while (true) {
                    // Waiting inside the loop re-checks the flag after every wakeup.
                    if (!doFlush) {
                        wait();
                    } else {                
                        os.write(bufFlush, 0, nFlushed);
                        doFlush = false;
                        // Wakes a flush() or close() that is waiting for the buffer to come back.
                        notify();
                        if (doStop) {
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failed write ends this thread: the stream is closed, and the next flush() or close()
            // reports the error instead of waiting for a write that never comes.
            try {
                os.close();
            } catch (Exception ignored) {
            }
            synchronized (this) {
                error = e;
                doFlush = false;
                notify();
            }
        }
    }

    private final synchronized void flush() {
        try {
            while (doFlush) {
                wait();
            }
            if (null != error) {
                throw error;
            }
            doFlush = true;
            // Swapping rather than copying lets the caller keep filling the other array while the
            // thread writes this one.
            byte[] buf = bufWrite;
            bufWrite = bufFlush;
            bufFlush = buf;
            nFlushed = nBuffered;
            nBuffered = 0;
            notify();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public final void writeByte(byte b) {
        bufWrite[nBuffered++] = b;
        if (BUF_SIZE == nBuffered) {
            flush();
        }
    }

    public final void writeShort(short s) {
        // Strictly greater keeps the fast path from filling the buffer exactly, since only
        // writeByte flushes; e.g. with 65534 bytes buffered the short goes byte by byte and its
        // second byte triggers the flush.
        if (BUF_SIZE - nBuffered > Short.BYTES) { // 2
            Bits.putShort(bufWrite, nBuffered, s);
            nBuffered += Short.BYTES;
        } else {
            // Most significant byte first.
            writeByte((byte) (s >>> 8));
            writeByte((byte) (s >>> 0));
        }
    }

    public final void writeInt(int i) {
        if (BUF_SIZE - nBuffered > Integer.BYTES) { // 4
            Bits.putInt(bufWrite, nBuffered, i);
            nBuffered += Integer.BYTES;
        } else {
            writeByte((byte) (i >>> 24));
            writeByte((byte) (i >>> 16));
            writeByte((byte) (i >>> 8));
            writeByte((byte) (i >>> 0));
        }
    }

    public final void writeLong(long l) {
        if (BUF_SIZE - nBuffered > Long.BYTES) { // 8
            Bits.putLong(bufWrite, nBuffered, l);
            nBuffered += Long.BYTES;
        } else {
            writeByte((byte) (l >>> 56));
            writeByte((byte) (l >>> 48));
            writeByte((byte) (l >>> 40));
            writeByte((byte) (l >>> 32));
            writeByte((byte) (l >>> 24));
            writeByte((byte) (l >>> 16));
            writeByte((byte) (l >>> 8));
            writeByte((byte) (l >>> 0));
        }
    }

}
