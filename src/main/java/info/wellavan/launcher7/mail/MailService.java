/*
 * Rebuilds a mail tile's mailbox from the private file tile_<id>.mailbox. The first string names
 * the box type and picks an Exchange or an IMAP mailbox. The user name and the length-prefixed
 * encrypted password follow, then the fields of that type in a fixed order.
 */
package info.wellavan.launcher7.mail;

import android.content.Context;
import android.util.Log;

import info.wellavan.launcher7.db.IRandomBuffer;
import info.wellavan.launcher7.db.Secrets;
import info.wellavan.launcher7.prefs.MailTileSettings;

import java.io.ObjectInputStream;

public class MailService {

    /** Reads tile_<id>.mailbox as MailTile.createMailbox writes it; null if there is none. */
    public static Mailbox openMailbox(Context context, int tileId) {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(context.openFileInput("tile_" + tileId + ".mailbox"));
            // An unknown type name makes valueOf throw, and the catch below turns that into a null
            // mailbox.
            final MailTileSettings.BoxTypes type = MailTileSettings.BoxTypes.valueOf(in.readUTF());
            // Any type other than EXCHANGE gets an IMAP mailbox.
            final Mailbox box = type == MailTileSettings.BoxTypes.EXCHANGE ? new ExchangeMailbox(context) : new IMAPMailbox(context);
            box.id = tileId;
            box.actualMailboxType = type;
            final Mailbox.IMAPServer server = box.mServer;
            server.userName = in.readUTF();
            // The int read here is the byte count of the encrypted password. A negative count
            // throws, which also ends in null.
            final byte[] encrypted = new byte[in.readInt()];
            in.readFully(encrypted);
            // The application object must implement IRandomBuffer; otherwise the cast throws and
            // no mailbox is returned.
            server.password = Secrets.decrypt((IRandomBuffer) context.getApplicationContext(), encrypted);
            // The stream carries no field names, so these reads must match the writer's order for
            // each type exactly.
            if (type != MailTileSettings.BoxTypes.EXCHANGE) {
                server.imapPath = in.readUTF();
                server.serverName = in.readUTF();
                server.serverPort = in.readInt();
                server.useSSL = in.readBoolean();
                server.pollInterval = in.readInt();
            } else {
                server.serverName = in.readUTF();
                server.domain = in.readUTF();
                server.pollInterval = in.readInt();
                server.serviceUrl = in.readUTF();
            }
            return box;
        } catch (Exception ex) {
            Log.w("gllauncher", "No mailbox for tile " + tileId, ex);
            return null;
        } finally {
            // Errors on close are ignored, so they cannot replace the result already returned.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }
        }
    }

}
