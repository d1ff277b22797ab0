package com.zalnolio.cchelper.sdk;

/**
 * 全局连接状态，重连登录时以2字节状态值发给服务器
 */
public class ConnectionStates {
    public enum State {
        IDLE(0);

        private final int value;

        State(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public static State currentState = State.IDLE;
    public static State lastState = State.IDLE;
}
