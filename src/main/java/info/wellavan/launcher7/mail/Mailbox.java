package info.wellavan.launcher7.mail;

import android.content.Context;
import android.util.Log;

import info.wellavan.launcher7.prefs.MailTileSettings;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.Semaphore;

public abstract class Mailbox {

    public int id;
    public boolean mUsePush;

    public int mUnreadCount = 0;
    public String mLatestSender, mLatestSubject;
    public MailTileSettings.BoxTypes actualMailboxType;
    public IMAPServer mServer;
    Context mContext;
    Semaphore mDbLock;

    public Mailbox(Context context) {
        mDbLock = new Semaphore(1);
        mContext = context;
        mServer = new IMAPServer();
    }

    public abstract void checkMail() throws Exception;

    public abstract boolean validate();

    public void savedb() {
        ObjectOutputStream oos = null;
        try {
            mDbLock.acquire();
            oos = new ObjectOutputStream(mContext.openFileOutput("mailbox.file", Context.MODE_PRIVATE));
            oos.writeInt(mUnreadCount);
            oos.close();
        } catch (InterruptedException ie) {
            Log.i("mailservice", "savedb() got interrupted.");
        } catch (Exception ex) {
            Log.e("mailservice", "savedb() failed to write mailbox.", ex);
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception ex) {
                }
            }
            mDbLock.release();
        }
    }

    public void loaddb() {
        ObjectInputStream in = null;
        try {
            mDbLock.acquire();
            in = new ObjectInputStream(mContext.openFileInput("mailbox.file"));
            mUnreadCount = in.readInt();
            in.close();
        } catch (InterruptedException ie) {
            Log.i("mailservice", "loaddb() got interrupted.");
        } catch (Exception ex) {
            Log.e("mailservice", "loaddb() failed to load mailbox.", ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }
            mDbLock.release();
        }
    }

    public void killSockets() {

    }

    public static class IMAPServer {

        public String serviceUrl;
        public String serverName;
        public int pollInterval;
        public int serverPort;
        public String userName;
        public String password;
        public String domain;
        public String imapPath;
        public boolean useSSL;
        public boolean validated;

    }

}
