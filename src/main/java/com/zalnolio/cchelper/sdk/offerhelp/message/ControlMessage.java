package com.zalnolio.cchelper.sdk.offerhelp.message;

/**
 * Control message that adds nothing to BaseMessage beyond passing its type through.
 */
public class ControlMessage extends BaseMessage{

    public ControlMessage() {

    }

    public ControlMessage(int type) {
        super(type);
    }

}
