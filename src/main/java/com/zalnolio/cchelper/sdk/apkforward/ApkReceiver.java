/*
 * Receives a file pushed by a provider over a socket, writes it to external storage and reports
 * the outcome to a callback. connect checks the address, tears down any earlier session and opens
 * a fresh ApkProviderClient, whose callbacks start a receive thread and arm a timeout.
 * onProviderData matches each chunk to the session id, checks storage state and appends the chunk
 * to the file. It then either re-arms the data timeout or, when length is 0, completes the
 * transfer. Failures found inside onProviderData are posted to mHandler, and most outcomes end
 * with release, which also drops the callback.
 */
package com.zalnolio.cchelper.sdk.apkforward;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;

import com.zalnolio.cchelper.sdk.Logger;
import com.zalnolio.cchelper.sdk.SocketClient;
import com.zalnolio.cchelper.sdk.download.PeriodicCallThread;

import java.io.File;
import java.io.IOException;

public class ApkReceiver implements ApkProviderClient.ProviderListener
{
    private Logger mLogger = Logger.getInstance();

    private ApkReceiveCallback listener;
    
    private static ApkReceiver instance = null;
    
    private PeriodicCallThread receiveThread;
    
    private ApkFileWriter apkFile;
    
    private SocketClient connection;

    /**
     * Guards connect, stop and onProviderData, so a chunk cannot be written while the session is
     * being torn down or replaced.
     */
    private Object lock = new Object();
    
    /**
     * Identifier of the current session; chunks and cancels carrying any other id are ignored.
     */
    private String sessionUuid;
    
    /**
     * Milliseconds after connecting within which the first matching chunk must arrive, or
     * MSG_CONNECT_TIMEOUT fires.
     */
    private final int CONNECT_TIMEOUT = 5000;
    
    /**
     * Milliseconds allowed between chunks, re-armed after each non-final chunk.
     */
    private final int DATA_TIMEOUT = 10000;
    
    /**
     * Message codes for mHandler; every case reports to the callback and then tears the session
     * down.
     */
    private final int MSG_CONNECT_FAILED = 0;
    
    private final int MSG_CONNECT_TIMEOUT = 1;
    
    private final int MSG_SD_UNMOUNTED = 2;
    
    private final int MSG_NO_SPACE = 3;
    
    private final int MSG_CREATE_FILE_FAILED = 4;
    
    private final int MSG_WRITE_FAILED = 5;
    
    private final int MSG_DATA_TIMEOUT = 6;
    
    private final int MSG_TRANSFER_DONE = 7;
    
    private ApkReceiver()
    {
    }
    
    /**
     * Posts to mHandler, so the callback runs on the handler's thread rather than on the caller's.
     */
    private void sendMessage(int what)
    {
        mHandler.sendEmptyMessage(what);
    }
    
    public static ApkReceiver getInstance()
    {
        synchronized (ApkReceiver.class)
        {
            if (null == instance)
            {
                instance = new ApkReceiver();
            }
            
            return instance;
        }
    }

    public void setListener(ApkReceiveCallback listener)
    {
        if (this.listener == listener)
        {
            return;
        }
        
        this.listener = listener;
    }

    /**
     * Builds a fresh client for each session and registers this receiver for its callbacks;
     * connect calls it right after stop has discarded the previous client.
     */
    private void init()
    {
        connection = new ApkProviderClient();
        ((ApkProviderClient) connection).setListener(this);
    }

    /**
     * Tears down the current session but keeps the callback, so a later connect can reuse it. The
     * file writer is released but not deleted, and the field is left set; connect clears it.
     */
    public void stop()
    {
        synchronized (lock)
        {
            // Pending timeouts are removed first, so neither can fire against a torn-down session.
            cancelConnectTimeout();
            cancelDataTimeout();

            stopReceiveThread();

            if (null != connection)
            {
                ((ApkProviderClient) connection).setListener(null);
                connection.release();
                connection = null;
            }

            if (null != apkFile)
            {
                apkFile.release();
            }
        }
    }
    
    /**
     * stop plus dropping the callback; no outcome is reported again until setListener is called.
     */
    public void release()
    {
        stop();

        listener = null;
    }

    /**
     * Bad input is reported through MSG_CONNECT_FAILED, whose handler also calls release. Example:
     * port 70000 fails the range check and no socket is opened.
     */
    public void connect(String host, int port, String uuid)
    {
        synchronized (lock)
        {
            if (TextUtils.isEmpty(host) || port < 0 || port > 65535)
            {
                sendMessage(MSG_CONNECT_FAILED);
                return;
            }

            // The old client and receive thread are shut down before their replacements exist.
            // Java locks are reentrant, so calling stop while holding lock does not deadlock.
            stop();
            init();

            // Cleared so that the first chunk of this session creates a new file instead of
            // appending to the previous one.
            apkFile = null;
            sessionUuid = uuid;

            if (null != connection)
            {
                connection.connect(host, port);
            }
        }
    }

    /**
     * Used when space runs out: removes the partial file, reports a generic transfer failure and
     * ends the session.
     */
    private void handleTransferFailed()
    {
        deleteApkFile();

        if (listener != null)
        {
            listener.onTransferFailed();
        }

        release();
    }

    private void deleteApkFile()
    {
        if (null != apkFile)
        {
            apkFile.deleteFile();
        }
    }

    private void startReceiveThread()
    {
        // Any earlier receive thread is asked to stop before a new one is started on the current
        // client.
        stopReceiveThread();

        if (null != connection)
        {
            receiveThread = new ApkReceiveThread(connection);
            receiveThread.start();
        }
    }

    /**
     * Only requests a stop and does not wait for the thread to end; the field is cleared in every
     * case.
     */
    private void stopReceiveThread()
    {
        if (null != receiveThread)
        {
            if (receiveThread.isAlive() && !receiveThread.isStopped())
            {
                receiveThread.requestStop();
            }

        }

        receiveThread = null;
    }
    
    private void handleConnectTimeout()
    {
        if (null != listener)
        {
            listener.onConnectTimeout();
        }

        release();
    }

    /**
     * Fires when no chunk arrived within DATA_TIMEOUT of the previous one; the partial file is
     * deleted before the callback hears of it.
     */
    private void handleDataTimeout()
    {
        mLogger.d("waitDataTimeout");

        deleteApkFile();

        if (null != listener)
        {
            listener.onDataTimeout();
        }

        release();
    }

    private void cancelConnectTimeout()
    {
        if (mHandler.hasMessages(MSG_CONNECT_TIMEOUT))
        {
            mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
        }
    }
    
    private void cancelDataTimeout()
    {
        if (mHandler.hasMessages(MSG_DATA_TIMEOUT))
        {
            mHandler.removeMessages(MSG_DATA_TIMEOUT);
        }
    }
    
    private void resetDataTimeout()
    {
        // Removing before sending keeps a single pending timeout, so each chunk moves the deadline
        // to 10 s after its own arrival.
        mHandler.removeMessages(MSG_DATA_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(MSG_DATA_TIMEOUT, DATA_TIMEOUT);
    }

    private boolean isSdcardMounted()
    {
        String state = Environment.getExternalStorageState();

        if (state.equals(Environment.MEDIA_MOUNTED))
        {
            return true;
        }

        return false;
    }

    private String getSdcardPath()
    {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, so a name such as
     * "../x.apk" resolves outside the base and returns false. The trailing separator in the prefix
     * stops "/base2/f" from matching base "/base".
     */
    private boolean isInsideDirectory(File baseDir, File file) throws IOException
    {
        String basePath = baseDir.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;

        return file.getCanonicalPath().startsWith(prefix);
    }

    /**
     * Free bytes computed as block size times available blocks, e.g. 4096 * 1000 = 4,096,000
     * bytes.
     */
    private long getAvailableSpace()
    {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());

        long blockSize = statFs.getBlockSize();
        long avaiCount = statFs.getAvailableBlocks();

        return blockSize * avaiCount;
    }

    /**
     * Created during construction, so it binds to the Looper of the thread that first calls
     * getInstance, and that thread must have one; posted outcomes run there in order.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_CONNECT_FAILED:
                {
                    if (listener != null)
                    {
                        listener.onConnectError();
                    }
                    
                    release();
                    break;
                }
                
                case MSG_CONNECT_TIMEOUT:
                {
                    handleConnectTimeout();
                    break;
                }

                case MSG_SD_UNMOUNTED:
                {
                    if (listener != null)
                    {
                        listener.onSdcardUnmounted();
                    }
                    
                    release();
                    break;
                }
                
                case MSG_NO_SPACE:
                {
                    handleTransferFailed();
                    break;
                }
                
                case MSG_CREATE_FILE_FAILED:
                {
                    if (listener != null)
                    {
                        listener.onCreateFileFailed();
                    }
                    
                    release();

                    break;
                }
                
                case MSG_WRITE_FAILED:
                {
                    deleteApkFile();
                    
                    if (null != listener)
                    {
                        listener.onWriteError();
                    }

                    release();
                    
                    break;
                }
                
                case MSG_TRANSFER_DONE:
                {
                    // The name in msg.obj was set by onProviderData from the file writer.
                    String fileName = (String) msg.obj;

                    handleFileReceived(fileName);

                    break;
                }
                
                case MSG_DATA_TIMEOUT:
                {
                    handleDataTimeout();
                    break;
                }
            }
        }
    };

    /**
     * Starts reading and arms MSG_CONNECT_TIMEOUT. The first matching chunk cancels it, so a
     * connection that delivers no data within 5 s is reported as a connect timeout.
     */
    @Override
    public void onConnected()
    {
        startReceiveThread();

        mHandler.removeMessages(MSG_CONNECT_TIMEOUT);
        mHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, CONNECT_TIMEOUT);
    }

    @Override
    public void onConnectFailed()
    {
        sendMessage(MSG_CONNECT_FAILED);
    }

    /**
     * Reports on the calling thread rather than through mHandler, and the partial file is released
     * but not deleted.
     */
    @Override
    public void onConnectionLost()
    {
        if (listener != null)
        {
            listener.onDisconnected();
        }

        release();
    }

    /**
     * A length of 0 marks the final chunk; its data is still written before completion is posted.
     */
    @Override
    public void onProviderData(String fileName, long length, byte[] data, String sessionUuid)
    {
        synchronized (lock)
        {
            // Chunks from another session return before touching any timeout, so they cannot keep
            // a dead session alive.
            if (!sessionUuid.equals(this.sessionUuid))
            {
                mLogger.d("onReceiveApkData session uuid is different");
                return;
            }

            // Both timeouts stay cleared while the chunk is handled. Only the non-final path arms
            // a new one, so no timeout fires after a reported failure.
            cancelConnectTimeout();
            cancelDataTimeout();

            if (!isSdcardMounted())
            {
                mLogger.d("Apk File Install Sdcard is unmount!");
                sendMessage(MSG_SD_UNMOUNTED);
            }
            else if (getAvailableSpace() < data.length)
            {
                // Only this chunk's size is compared; e.g. a 65,536-byte chunk passes if at least
                // 65,536 bytes are free.
                mLogger.d("Apk File Install sdcard available space is not enough.");
                sendMessage(MSG_NO_SPACE);
            }
            else
            {
                if (null == apkFile)
                {
                    // The file takes the name the sender gave, and is created only once per
                    // session, on the first chunk.
                    String dirPath = getSdcardPath();
                    String filePath = dirPath + File.separator + fileName;

                    try
                    {
                        // A name that resolves outside the storage directory raises an
                        // IOException, which the catch below reports like any other creation
                        // failure.
                        if (!isInsideDirectory(new File(dirPath), new File(filePath)))
                        {
                            throw new IOException("File path outside of storage directory: " + fileName);
                        }

                        apkFile = new ApkFileWriter(filePath);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();

                        sendMessage(MSG_CREATE_FILE_FAILED);

                        return;
                    }
                }

                if (apkFile != null)
                {
                    try
                    {
                        // A write error ends the session through MSG_WRITE_FAILED, whose handler
                        // deletes the partial file.
                        apkFile.write(data);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();

                        sendMessage(MSG_WRITE_FAILED);

                        return;
                    }
                }
                else
                {
                    mLogger.d("ApkFile is null");
                }
                
                // A non-zero length means more chunks follow, so the deadline restarts. Zero
                // completes the transfer; apkFile is non-null here because a failed creation
                // returned earlier.
                if (length != 0)
                {
                	resetDataTimeout();
                }
                else
                {
                    Message msg = Message.obtain(mHandler, MSG_TRANSFER_DONE);
                    msg.obj = apkFile.getName();
                    msg.sendToTarget();
                }
            }
        }
    }

    /**
     * Unlike onConnectionLost, a cancel deletes the partial file; it runs on the caller's thread
     * without taking the lock.
     */
    @Override
    public void onTransferCancel(String sessionUuid)
    {
        if (!sessionUuid.equals(this.sessionUuid))
        {
            mLogger.d("onFileTransferCancel session uuid is different");
            return;
        }

        deleteApkFile();

        if (null != listener)
        {
            listener.onCancelled();
        }

        release();
    }

    /**
     * Runs on the handler thread after the final chunk: acknowledges the session, reports the file
     * name, then tears down without deleting the file.
     */
    private void handleFileReceived(String fileName)
    {
        if (null != connection)
        {
        	((ApkProviderClient)connection).sendSessionAck(this.sessionUuid);
        	// it closes itself once the ack is out
        	connection = null;
        }

        if (null != listener)
        {
            listener.onFileReceived(fileName);
        }

        // stop rather than release, so the callback stays registered for the next connect, and the
        // cleared connection field keeps the client from being released here.
        stop();
    }

}
