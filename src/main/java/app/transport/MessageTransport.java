/*
 * Defines the request/reply cycle for a device link. Subclasses supply send and receive, and
 * sendAndReceive pairs them, repeating the pair until a reply arrives or the retry budget runs
 * out, and then throws NoResponseException. The retry count and the size and mode settings are
 * plain fields that callers set before an exchange.
 */
package app.transport;

import android.util.Log;

import java.util.Arrays;
import java.util.List;

import exception.NoResponseException;

import app.channel.Channel;

/**
 * Base communication transport used to exchange protocol messages with a peripheral.
 */
public abstract class MessageTransport {

    protected int timeoutMs = 0;

    private int mode;

    private int writeSize;

    private int readSize;

    public List<Byte> buffer;

    protected Channel channel;

    public volatile boolean connected;

    protected int lastError = 0;
    protected int lastStatus = 0;
    protected int attempts = 0;

    protected boolean enabled = true;

    private int retryCount;

    /**
     * Returns the field readSize, which is the value setMode stores, so getMode and setMode stay a
     * matching pair.
     */
    public int getMode() {
        return readSize;
    }
    public int getWriteSize() {
        return writeSize;
    }
    /**
     * Returns the field mode, which is the field setReadSize writes.
     */
    public int getReadSize() {
        return mode;
    }
    /**
     * Sends data and expects a reply of the same length.
     * @param data Data
     * @return Data received
     */
    public int[] exchange(int[] data) {
        // Asks for exactly data.length values back, so a 4-value request expects a 4-value reply.
        return sendAndReceive(data, data.length);
    }
    /**
     * Send to and receive answer from device.
     * @param data Data
     * @return Data
     */
    public int[] sendAndReceive(int[] data, int rsize) {
        int[] reply = null;
        // The bound is inclusive, so retryCount 0 gives one attempt and retryCount 2 gives three;
        // a negative count makes no attempt and ends in NoResponseException.
        for (int i = 0; i <= retryCount; i++) {
            // send command
            send(data);
            Log.e("aaa111", "sendAndReceive send=" + Arrays.toString(data));
            // receive data
            reply = receive(rsize);
            Log.e("aaa111", reply == null ? "sendAndReceive receive=null" : "sendAndReceive receive=" + Arrays.toString(reply));
            // exit loop if no error
            if (reply != null) {
                break;
            }
        }
        // Null here means every attempt returned null, so callers never get null from this method.
        if (reply == null) {
            throw new NoResponseException();
        }
        return reply;
    }

    /**
     * Receive data from the transport instance.
     * @param count Number of bytes to receive
     * @return Bytes received or {@code null} in case of error or timeout
     */
    public abstract int[] receive(int count);

    /**
     * Send data.
     * @param data Data
     */
    public abstract void send(int[] data);

    /**
     * Set the number of retries in case of communication error.
     * @param count Number of retries
     */
    public void setRetryCount(int count) {
        retryCount = count;
    }


    public void setMode(int mode) {
        this.readSize = mode;
    }

    public void setWriteSize(int writeSize) {
        this.writeSize = writeSize;
    }

    public void setReadSize(int readSize) {
        this.mode = readSize;
    }
}
