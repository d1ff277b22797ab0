package com.zalnolio.cchelper.sdk.offerhelp.message;

/**
 * Holds a key, a value and a free text string on top of the message type. The text is read and
 * written through getString and setString rather than through accessors named after the field.
 */
public class TextMessage extends BaseMessage {
    private String key;
    private String value;
    private String text;

    public String getString() {
        return text;
    }

    public void setString(String string) {
        this.text = string;
    }


    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The no-argument form leaves the type at 0 and all three strings null.
     */
    public TextMessage() {
    }

    public TextMessage(int type) {
        super(type);
    }

}
