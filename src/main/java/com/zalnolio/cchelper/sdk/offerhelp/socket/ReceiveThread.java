package com.zalnolio.cchelper.sdk.offerhelp.socket;

import com.zalnolio.cchelper.sdk.Logger;

import java.io.IOException;

public class ReceiveThread extends Thread {

    protected volatile boolean stopped = false;
    protected Logger mLogger = Logger.getInstance();
    private SocketClient session;

    public ReceiveThread(SocketClient session) {
        this.session = session;
        // daemon thread with a fixed name
        setDaemon(true);
        setName("OfferHelpLocalServerReceiveThread");
    }

    public void requestStop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    @Override
    public void run() {
        mLogger.d(Thread.currentThread().getName() + " start");
        while (!stopped) {
            try {
                receiveOnce();
            } catch (IOException e) {
                e.printStackTrace();
                requestStop();
            }
        }

        mLogger.d(Thread.currentThread().getName() + " stop");
    }

    /**
     * receive one thing from client
     */
    public void receiveOnce() throws IOException {
        synchronized (this) {
            if (session != null) {
                session.receiveCommand();
            }

        }

    }


}
