package com.zalnolio.cchelper.sdk.offerhelp.message;

/**
 * Carries key, value and label strings plus an X and Y position. The positions are shorts, so only
 * −32768 to 32767 can be held, and a larger value cast down wraps around.
 */
public class PointerMessage extends BaseMessage {
    private String value;
    private String key;
    private String label;

    /**
     * Both coordinates default to 0 until their setters run.
     */
    private short posX;
    private short posY;

    public PointerMessage() {
    }

    public PointerMessage(int type) {
        super(type);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public short getPosX() {
        return posX;
    }

    public void setPosX(short posX) {
        this.posX = posX;
    }

    public short getPosY() {
        return posY;
    }

    public void setPosY(short posY) {
        this.posY = posY;
    }
}
