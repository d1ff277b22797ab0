package com.zalnolio.cchelper.sdk.offerhelp.message;

/**
 * Status message that adds nothing to BaseMessage beyond forwarding its type.
 */
public class StatusMessage extends BaseMessage{

    public StatusMessage() {

    }

    public StatusMessage(int type) {
        super(type);
    }

}
