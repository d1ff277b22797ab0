/*
 * Base for the message classes: holds an int type fixed at construction, or 0 when none is given.
 */
package com.zalnolio.cchelper.sdk.offerhelp.message;

public class BaseMessage {
    private int type;

    public BaseMessage() {

    }

    public BaseMessage(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

}
