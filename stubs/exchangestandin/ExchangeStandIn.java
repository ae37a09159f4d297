/*
 * A stand-in for a Microsoft Exchange server's Web Services endpoint (EWS), for tests only: no Exchange server can be
 * had here. It is a tiny HTTP server on loopback that answers exactly the two SOAP calls ExchangeMailbox makes
 * (GetFolder of the inbox, FindItem of the newest unread inbox message), from mail its caller adds, and answers 401 to
 * wrong Basic credentials.
 */
package exchangestandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;

public class ExchangeStandIn {
	static final String PATH = "/ews/Exchange.asmx";
	static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>";
	static final String NS = " xmlns:m=\"http://schemas.microsoft.com/exchange/services/2006/messages\""
			+ " xmlns:t=\"http://schemas.microsoft.com/exchange/services/2006/types\"";

	final HttpServer server;
	final String auth;
	final ArrayList<String[]> messages = new ArrayList<String[]>(); // sender, subject, "unread"/"read"; newest last

	/** Starts serving on a free loopback port; user as the client sends it (domain\\user). */
	public ExchangeStandIn(String user, String password) throws IOException {
		auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext(PATH, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				answer(ex);
			}
		});
		server.start();
	}

	public String getServiceUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	/** Adds a message to the inbox, newer than all added before. */
	public synchronized void addMessage(String sender, String subject, boolean unread) {
		messages.add(new String[] { sender, subject, unread ? "unread" : "read" });
	}

	public void stop() {
		server.stop(0);
	}

	synchronized void answer(HttpExchange ex) throws IOException {
		final String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"EWS\"");
			send(ex, 401, "");
			return;
		}
		int unread = 0;
		String[] newest = null;
		for (String[] m : messages) {
			if (m[2].equals("unread")) {
				unread++;
				newest = m;
			}
		}
		final boolean inbox = body.contains("<t:DistinguishedFolderId Id=\"inbox\"/>");
		if (inbox && body.contains("<m:GetFolder>")) {
			send(ex, 200, HEAD + "<m:GetFolderResponse" + NS + "><m:ResponseMessages><m:GetFolderResponseMessage ResponseClass=\"Success\">"
					+ "<m:ResponseCode>NoError</m:ResponseCode><m:Folders><t:Folder><t:FolderId Id=\"inbox\"/><t:DisplayName>Inbox</t:DisplayName>"
					+ "<t:TotalCount>" + messages.size() + "</t:TotalCount><t:ChildFolderCount>0</t:ChildFolderCount>"
					+ "<t:UnreadCount>" + unread + "</t:UnreadCount></t:Folder></m:Folders></m:GetFolderResponseMessage>"
					+ "</m:ResponseMessages></m:GetFolderResponse></s:Body></s:Envelope>");
		} else if (inbox && body.contains("<m:FindItem ") && body.contains("FieldURI=\"message:IsRead\"")) {
			final String item = newest == null ? "" : "<t:Message><t:ItemId Id=\"" + messages.indexOf(newest) + "\"/><t:Subject>" + esc(newest[1])
					+ "</t:Subject><t:From><t:Mailbox><t:Name>" + esc(newest[0]) + "</t:Name></t:Mailbox></t:From></t:Message>";
			send(ex, 200, HEAD + "<m:FindItemResponse" + NS + "><m:ResponseMessages><m:FindItemResponseMessage ResponseClass=\"Success\">"
					+ "<m:ResponseCode>NoError</m:ResponseCode><m:RootFolder TotalItemsInView=\"" + unread + "\" IncludesLastItemInRange=\""
					+ (unread <= 1) + "\"><t:Items>" + item + "</t:Items></m:RootFolder></m:FindItemResponseMessage>"
					+ "</m:ResponseMessages></m:FindItemResponse></s:Body></s:Envelope>");
		} else {
			send(ex, 500, HEAD + "<s:Fault><faultcode>s:Client</faultcode><faultstring>Request not supported by the stand-in</faultstring>"
					+ "</s:Fault></s:Body></s:Envelope>");
		}
	}

	static void send(HttpExchange ex, int code, String xml) throws IOException {
		final byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		final OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
