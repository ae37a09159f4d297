/*
 * Receives, per mailbox id, its unread count and its latest sender and subject.
 */
package info.wellavan.launcher7.mail;

public interface INotifyMailCount {

    void onMailArrived(int mailboxId, int count);

    void onLatestMailDetails(int mailboxId, String sender, String subject);

}
