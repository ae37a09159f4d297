/*
 * Supplies a MailServiceClient, the object that polls mailboxes for tiles.
 */
package info.wellavan.launcher7.db;

import info.wellavan.launcher7.mail.MailServiceClient;

public interface IMailServiceProvider {
  MailServiceClient getMailServiceClient();
}
