package app.channel;

/**
 * The byte link a MessageTransport writes its frames to and reads replies from.
 */
public interface Channel {
}
