/*
 * Runs one Poller thread per tile id and keeps the threads in a map guarded by the client's lock.
 * Each Poller opens the tile's mailbox, calls loaddb, checkMail and savedb, posts the result to
 * the main thread for the listener, then sleeps for the configured interval unless woken. Starting
 * a live poller only wakes it for an immediate check. Stopping removes the poller, ends its loop
 * and aborts any network call in progress.
 */
package info.wellavan.launcher7.mail;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

/** Polls each started mailbox on its own thread and reports to the listener on the main thread. */
public class MailServiceClient {

    final Context mContext;
    final Handler mHandler = new Handler(Looper.getMainLooper());
    final HashMap<Integer, Poller> mPollers = new HashMap<Integer, Poller>();
    volatile INotifyMailCount mListener;

    public MailServiceClient(Context context) {
        mContext = context;
    }

    public void setMailCountListener(INotifyMailCount listener) {
        mListener = listener;
    }

    public synchronized void doStartMailbox(int tileId) {
        Poller p = mPollers.get(tileId);
        // A live poller is woken for an immediate recheck rather than starting a second thread for
        // the same tile.
        if (p != null && p.isAlive()) {
            p.wake();
            return;
        }
        p = new Poller(tileId);
        mPollers.put(tileId, p);
        p.start();
    }

    public synchronized void doStopMailbox(int tileId) {
        final Poller p = mPollers.remove(tileId);
        if (p != null) {
            p.kill();
        }
    }

    public synchronized void doKillAllThreads() {
        for (Poller p : mPollers.values()) {
            p.kill();
        }
        mPollers.clear();
    }

    class Poller extends Thread {
        final int mTileId;
        volatile boolean mRunning = true;
        volatile Mailbox mBox;
        /**
         * Guarded by the poller's own monitor; it records a wake that comes while the loop is
         * busy, so the next wait is skipped instead of missing the notify.
         */
        boolean mWoken;

        Poller(int tileId) {
            super("mailbox-" + tileId);
            mTileId = tileId;
        }

        @Override
        public void run() {
            while (mRunning) {
                final Mailbox box = MailService.openMailbox(mContext, mTileId);
                // When no mailbox opens for the tile, the thread ends; a later doStartMailbox sees
                // it dead and starts a new one.
                if (box == null) {
                    break;
                }
                mBox = box;
                box.loaddb();
                try {
                    box.checkMail();
                    // A result that arrives after kill is dropped.
                    if (mRunning) {
                        report(box.mUnreadCount, box.mLatestSender, box.mLatestSubject);
                    }
                } catch (Exception ex) {
                    Log.w("gllauncher", "Mail check of tile " + mTileId + " failed: " + ex);
                }
                box.savedb();
                synchronized (this) {
                    try {
                        if (!mWoken && mRunning) {
                            // pollInterval is in minutes: 15 gives a wait of 900000 ms, and 0
                            // makes wait block until wake or kill.
                            wait(box.mServer.pollInterval * 60000L);
                        }
                    } catch (InterruptedException ie) {
                    }
                    mWoken = false;
                }
            }
            Log.i("gllauncher", "Mailbox poller " + mTileId + " ended.");
        }

        void report(final int count, final String sender, final String subject) {
            mHandler.post(new Runnable() {
                public void run() {
                    // The listener is read when the runnable runs on the main thread, so a
                    // listener cleared in between gets nothing.
                    final INotifyMailCount l = mListener;
                    if (l != null) {
                        l.onMailArrived(mTileId, count);
                        l.onLatestMailDetails(mTileId, sender, subject);
                    }
                }
            });
        }

        synchronized void wake() {
            mWoken = true;
            notify();
        }

        void kill() {
            mRunning = false;
            wake();
            final Mailbox box = mBox;
            if (box != null) {
                box.killSockets();
            }
        }
    }

}
