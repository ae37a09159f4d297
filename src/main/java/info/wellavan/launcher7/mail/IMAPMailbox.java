package info.wellavan.launcher7.mail;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class IMAPMailbox extends Mailbox {
    final static String CHARSET = "ISO-8859-1";
    final static Pattern ENCODED_WORD = Pattern.compile("=\\?([^?]+)\\?([bBqQ])\\?([^?]*)\\?=(?:\\s+(?==\\?))?");
    final static Pattern LITERAL = Pattern.compile("\\{(\\d+)\\}$");

    volatile Socket mSocket;
    BufferedReader mReader;
    Writer mWriter;
    int mTag;

    public IMAPMailbox(Context context) {
        super(context);
    }

    @Override
    public boolean validate() {
        try {
            open();
            return true;
        } catch (Exception e) {
            Log.i("gllauncher", "IMAP validation failed: " + e);
            return false;
        } finally {
            close();
        }
    }

    @Override
    public void checkMail() throws Exception {
        try {
            open();
            int newest = 0, count = 0;
            for (String line : command("SEARCH UNSEEN")) {
                if (line.startsWith("* SEARCH")) {
                    for (String n : line.substring(8).trim().split(" +")) {
                        if (n.length() > 0) {
                            count++;
                            newest = Math.max(newest, Integer.parseInt(n));
                        }
                    }
                }
            }
            String sender = null, subject = null;
            if (newest > 0) {
                for (String line : command("FETCH " + newest + " BODY.PEEK[HEADER.FIELDS (FROM SUBJECT)]")) {
                    for (String header : line.replaceAll("\r\n[ \t]+", " ").split("\r\n")) {
                        if (header.regionMatches(true, 0, "From:", 0, 5)) {
                            sender = decode(header.substring(5)).replaceAll("^\"?([^<\"]+?)\"?\\s*<.*>$", "$1");
                        } else if (header.regionMatches(true, 0, "Subject:", 0, 8)) {
                            subject = decode(header.substring(8));
                        }
                    }
                }
            }
            mUnreadCount = count;
            mLatestSender = sender;
            mLatestSubject = subject;
        } finally {
            close();
        }
    }

    @Override
    public void killSockets() {
        close();
    }

    /** Connects, logs in and opens imapPath read-only; throws if any step fails. */
    void open() throws IOException {
        final SocketFactory factory = mServer.useSSL ? SSLSocketFactory.getDefault() : SocketFactory.getDefault();
        mSocket = factory.createSocket(mServer.serverName, mServer.serverPort);
        mSocket.setSoTimeout(60000);
        if (mServer.useSSL && !HttpsURLConnection.getDefaultHostnameVerifier().verify(mServer.serverName, ((SSLSocket) mSocket).getSession())) {
            throw new IOException("IMAP certificate does not name " + mServer.serverName);
        }
        mReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), CHARSET));
        mWriter = new OutputStreamWriter(mSocket.getOutputStream(), CHARSET);
        final String banner = mReader.readLine();
        if (banner == null || !banner.startsWith("* OK")) {
            throw new IOException("IMAP banner: " + banner);
        }
        command("LOGIN " + quote(mServer.userName) + " " + quote(mServer.password));
        command("EXAMINE " + quote(mServer.imapPath));
    }

    /** Sends a tagged command; returns its untagged responses (literals inlined) or throws unless the server says OK. */
    ArrayList<String> command(String cmd) throws IOException {
        final String tag = "L" + (++mTag) + " ";
        mWriter.write(tag + cmd + "\r\n");
        mWriter.flush();
        final ArrayList<String> responses = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        while (true) {
            final String line = mReader.readLine();
            if (line == null) {
                throw new IOException("IMAP connection closed");
            }
            sb.append(line);
            final Matcher m = LITERAL.matcher(line);
            if (m.find()) {
                final char[] literal = new char[Integer.parseInt(m.group(1))];
                for (int n = 0; n < literal.length; ) {
                    final int r = mReader.read(literal, n, literal.length - n);
                    if (r < 0) {
                        throw new IOException("IMAP connection closed");
                    }
                    n += r;
                }
                sb.append("\r\n").append(literal);
                continue;
            }
            if (line.startsWith(tag)) {
                if (!line.startsWith(tag + "OK")) {
                    throw new IOException("IMAP " + cmd.split(" ")[0] + ": " + line);
                }
                return responses;
            }
            responses.add(sb.toString());
            sb = new StringBuilder();
        }
    }

    void close() {
        final Socket s = mSocket;
        if (s != null) {
            try {
                s.close();
            } catch (Exception e) {
            }
        }
    }

    static String quote(String s) {
        return "\"" + (s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
    }

    /** Decodes RFC 2047 encoded words (=?charset?B|Q?text?=). */
    static String decode(String s) {
        final Matcher m = ENCODED_WORD.matcher(s.trim());
        final StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String word;
            try {
                byte[] bytes;
                if (m.group(2).equalsIgnoreCase("B")) {
                    bytes = jcifs.util.Base64.decode(m.group(3));
                } else {
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    final String q = m.group(3).replace('_', ' ');
                    for (int i = 0; i < q.length(); i++) {
                        if (q.charAt(i) == '=' && i + 2 < q.length()) {
                            out.write(Integer.parseInt(q.substring(i + 1, i + 3), 16));
                            i += 2;
                        } else {
                            out.write(q.charAt(i));
                        }
                    }
                    bytes = out.toByteArray();
                }
                word = new String(bytes, m.group(1));
            } catch (Exception e) {
                word = m.group();
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(word));
        }
        m.appendTail(sb);
        return sb.toString();
    }

}
