/*
 * Checks an inbox through EWS SOAP requests over HTTP. validate sends the inbox folder request and
 * reports only whether it succeeded. checkMail reads the inbox unread count; when that count is
 * above zero, it fetches the single newest unread message for its sender and subject, then stores
 * all three in the inherited fields. Every request goes through call, which opens one connection
 * and publishes it in mConnection so killSockets can abort it from another thread. call throws
 * unless both the HTTP status and the EWS response code report success.
 */
package info.wellavan.launcher7.mail;

import android.content.Context;
import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

/** Exchange Web Services (SOAP over HTTP(S), Basic auth as domain\\user). */
public class ExchangeMailbox extends Mailbox {
    final static String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";
    final static String MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";
    final static String GET_INBOX = "<m:GetFolder><m:FolderShape><t:BaseShape>Default</t:BaseShape></m:FolderShape>"
            + "<m:FolderIds><t:DistinguishedFolderId Id=\"inbox\"/></m:FolderIds></m:GetFolder>";
    /**
     * Asks for at most one unread inbox item, newest first by receive time, with only its sender
     * and subject besides the id.
     */
    final static String FIND_NEWEST_UNREAD = "<m:FindItem Traversal=\"Shallow\"><m:ItemShape><t:BaseShape>IdOnly</t:BaseShape>"
            + "<t:AdditionalProperties><t:FieldURI FieldURI=\"message:From\"/><t:FieldURI FieldURI=\"item:Subject\"/></t:AdditionalProperties></m:ItemShape>"
            + "<m:IndexedPageItemView MaxEntriesReturned=\"1\" Offset=\"0\" BasePoint=\"Beginning\"/>"
            + "<m:Restriction><t:IsEqualTo><t:FieldURI FieldURI=\"message:IsRead\"/><t:FieldURIOrConstant><t:Constant Value=\"false\"/></t:FieldURIOrConstant></t:IsEqualTo></m:Restriction>"
            + "<m:SortOrder><t:FieldOrder Order=\"Descending\"><t:FieldURI FieldURI=\"item:DateTimeReceived\"/></t:FieldOrder></m:SortOrder>"
            + "<m:ParentFolderIds><t:DistinguishedFolderId Id=\"inbox\"/></m:ParentFolderIds></m:FindItem>";

    /**
     * Written by the polling thread in call and read by killSockets, hence volatile; it still
     * holds the last connection after call ends.
     */
    volatile HttpURLConnection mConnection;

    public ExchangeMailbox(Context context) {
        super(context);
    }

    @Override
    public boolean validate() {
        try {
            call(GET_INBOX);
            return true;
        } catch (Exception e) {
            Log.i("gllauncher", "Exchange validation failed: " + e);
            return false;
        }
    }

    @Override
    public void checkMail() throws Exception {
        // A missing UnreadCount makes text return null and parseInt throw, so the check fails and
        // the previous values stay.
        final int count = Integer.parseInt(text(call(GET_INBOX), "UnreadCount"));
        String sender = null, subject = null;
        if (count > 0) {
            final Document items = call(FIND_NEWEST_UNREAD);
            sender = text(items, "Name");
            // The display name is preferred; an empty or absent name falls back to the address.
            if (sender == null || sender.length() == 0) {
                sender = text(items, "EmailAddress");
            }
            subject = text(items, "Subject");
        }
        // The three fields are set together only after both requests succeed, so a failure leaves
        // the earlier result whole.
        mUnreadCount = count;
        mLatestSender = sender;
        mLatestSubject = subject;
    }

    @Override
    public void killSockets() {
        final HttpURLConnection c = mConnection;
        if (c != null) {
            c.disconnect();
        }
    }

    /** Posts one EWS request; returns the response document, or throws unless HTTP and EWS both report success. */
    Document call(String request) throws Exception {
        // With domain CORP and user ann the login becomes CORP\ann; with no domain it is the bare
        // user name.
        final String user = mServer.domain == null || mServer.domain.length() == 0 ? mServer.userName : mServer.domain + "\\" + mServer.userName;
        final HttpURLConnection c = (HttpURLConnection) new URL(mServer.serviceUrl).openConnection();
        mConnection = c;
        try {
            c.setConnectTimeout(60000);
            c.setReadTimeout(60000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            c.setRequestProperty("Authorization", "Basic " + jcifs.util.Base64.encode((user + ":" + mServer.password).getBytes("UTF-8")));
            final OutputStream out = c.getOutputStream();
            out.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                    + " xmlns:t=\"" + TYPES + "\" xmlns:m=\"" + MESSAGES + "\">"
                    + "<soap:Body>" + request + "</soap:Body></soap:Envelope>").getBytes("UTF-8"));
            out.close();
            // A non-200 status fails before any body is read or parsed.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("EWS HTTP " + c.getResponseCode());
            }
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            final InputStream in = c.getInputStream();
            final Document doc = factory.newDocumentBuilder().parse(in);
            in.close();
            final NodeList codes = doc.getElementsByTagNameNS(MESSAGES, "ResponseCode");
            // Only the first ResponseCode in the messages namespace decides success.
            if (codes.getLength() == 0 || !"NoError".equals(codes.item(0).getTextContent())) {
                throw new IOException("EWS response " + (codes.getLength() == 0 ? "without code" : codes.item(0).getTextContent()));
            }
            return doc;
        } finally {
            // The connection is dropped on success too, since the parsed document no longer needs
            // it.
            c.disconnect();
        }
    }

    /**
     * Returns the text of the first element with this tag in the types namespace, or null when
     * there is none.
     */
    static String text(Document doc, String tag) {
        final NodeList nodes = doc.getElementsByTagNameNS(TYPES, tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
    }

}
