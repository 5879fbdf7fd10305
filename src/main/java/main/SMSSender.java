/*
 * A single shared instance holds one byte of send state, which the game and the activity read and
 * set through getSendSms and setSendSms.
 */
package main;

/**
 * The game's billing send state, shared by the game and the activity. -1 means nothing pending.
 */
public class SMSSender {
    private static final SMSSender instance = new SMSSender();
    private byte sendSms = -1;

    public static SMSSender getInstance() {
        return instance;
    }

    public byte getSendSms() {
        return sendSms;
    }

    public void setSendSms(byte sendSms) {
        this.sendSms = sendSms;
    }
}
