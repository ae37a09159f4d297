package info.wellavan.launcher7.mail;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class POP3Mailbox extends Mailbox {
    final static String TAG = "POP3Mailbox";

    public POP3Mailbox(Context context) {
        super(context);
    }

    @Override
    public void checkMail() throws Exception {
    }

    @Override
    public boolean validate() {
        Socket s = null;
        try {
            final SocketFactory factory = SSLSocketFactory.getDefault();
            s = factory.createSocket(mServer.serverName, mServer.serverPort);
            s.setSoTimeout(60000);
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(mServer.serverName, ((SSLSocket) s).getSession())) {
                return false;
            }
            final BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream()));
            final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));
            String line = reader.readLine();//banner
            if (failed(line)) {
                return false;
            }
            writer.write("USER " + mServer.userName + "\r\n");
            writer.flush();
            line = reader.readLine();
            if (failed(line)) {
                return false;
            }
            writer.write("PASS " + mServer.password + "\r\n");
            writer.flush();
            line = reader.readLine();
            if (failed(line)) {
                return false;
            }
            writer.write("LIST\r\n");
            writer.flush();
            ArrayList<String> messageIds = new ArrayList<String>();
            line = reader.readLine();
            while (null != line && !line.startsWith(".") && !line.startsWith("-ERR")) {
                String[] parts = line.split(" ", 2);
                messageIds.add(parts[0]);
                line = reader.readLine();
            }
            for(String id : messageIds){
                Log.d(TAG, "TOP message "+id);
                writer.write("TOP " + id + " 1\r\n");
                writer.flush();
                line = reader.readLine();
                while (null != line && !line.startsWith(".") && !line.startsWith("-ERR")) {
                    Log.d(TAG, "Banner:" + line);
                    line = reader.readLine();
                }
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (null != s) {
                try {
                    s.close();
                } catch (Exception e) {
                }
            }
        }
        return true;
    }

    boolean failed(String banner) {
        Log.d(TAG, "Checking banner: " + banner);
        return null == banner || !banner.startsWith("+OK ");
    }

}
