import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The purchase and licence client. It keeps the lock state in its own record store, asks the
 * purchase server (the MIDlet attribute SW-Server) for the buy details and for the payment of the
 * licence code, and pays by SMS. Each request runs on its own connectThread; the game polls
 * isConnect and uploadDone and then reads errorCode, 0 meaning success.
 */
class SW implements Runnable {
	/** The running request. Set to null, or to a newer request, its result is dropped. */
	static Thread connectThread;
	static StringBuffer[] bufCountry = new StringBuffer[0];
	static StringBuffer[] price = new StringBuffer[0];
	static int selectedCountry;
	private static String[] smsNumber = new String[0];

	private static final int GET_BUY_INFO = 1, SEND_SMS = 2, VALIDATE_PAYMENT = 3;
	private static final String STORE = "SWLIC";

	public boolean unlocked = false;
	public boolean paymentPending = false;
	public boolean showPayScreen = false;
	public int licCode;

	public volatile boolean isConnect = false;
	public volatile boolean uploadDone = false;
	/** The request under way (1 buy info, 2 SMS, 3 validation), or 0 once the game has read it. */
	public volatile int status = 0;
	public volatile int errorCode = 0;

	private final int product;
	private final int timeout;
	private final String server;
	private final Timer timer = new Timer();

	SW(DHMidlet midlet, int product, int timeout) {
		this.product = product;
		this.timeout = timeout;
		server = midlet.getAppProperty("SW-Server");
	}

	/**
	 * Reads the lock state: unlocked, a payment left pending and the licence code, which is made
	 * once at random and then kept.
	 */
	void init() {
		showPayScreen = server != null;
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			if (rs.getNumRecords() > 0) {
				DataInputStream din = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				unlocked = din.readBoolean();
				paymentPending = din.readBoolean();
				licCode = din.readInt();
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		if (licCode == 0) {
			licCode = 100000 + (new Random().nextInt() & 0x7fffffff) % 900000;
			store(false);
		}
	}

	private void store(boolean pending) {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			dout.writeBoolean(unlocked);
			dout.writeBoolean(pending);
			dout.writeInt(licCode);
			byte[] data = bout.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	void getBuyInfo() {
		start(GET_BUY_INFO);
	}

	void sendSMS() {
		start(SEND_SMS);
	}

	void validatePayment() {
		start(VALIDATE_PAYMENT);
	}

	private synchronized void start(int request) {
		status = request;
		isConnect = true;
		uploadDone = false;
		final Thread thread = new Thread(this);
		connectThread = thread;
		thread.start();
		// A request still running after the time-out ends as failed, and its late result is dropped.
		timer.schedule(new TimerTask() {
			public void run() {
				finish(thread, -1, null);
			}
		}, timeout);
	}

	public void run() {
		int request = status;
		String reply = null;
		int error = 0;
		try {
			if (request == SEND_SMS) {
				Sms.send(smsNumber[selectedCountry], "DH " + product + " " + licCode);
			} else {
				reply = get(server + "?p=" + product + (request == VALIDATE_PAYMENT ? "&c=" + licCode : ""));
			}
		} catch (Exception e) {
			error = 1;
		}
		finish(Thread.currentThread(), error, reply);
	}

	/** The messaging lines alone, loaded by the SMS request only: SW loads on a phone without them. */
	private static class Sms {
		static void send(String number, String text) throws IOException {
			MessageConnection mc = (MessageConnection) Connector.open("sms://" + number);
			try {
				TextMessage msg = (TextMessage) mc.newMessage(MessageConnection.TEXT_MESSAGE);
				msg.setPayloadText(text);
				mc.send(msg);
			} finally {
				mc.close();
			}
		}
	}

	/**
	 * Keeps the result of the request run by thread, unless it is no longer connectThread.
	 */
	private synchronized void finish(Thread thread, int error, String reply) {
		if (thread != connectThread)
			return;
		connectThread = null;
		if (error == 0) {
			if (status == GET_BUY_INFO) {
				error = keepBuyInfo(reply);
			} else if (status == SEND_SMS) {
				store(true);
			} else if (reply.trim().equals("1")) {
				// only the server's yes unlocks
				unlocked = true;
				store(false);
			}
		}
		errorCode = error;
		uploadDone = true;
		isConnect = false;
	}

	/**
	 * The buy info holds one line per country: name;price;SMS number. No country is an error.
	 */
	private static int keepBuyInfo(String reply) {
		Vector lines = new Vector();
		int start = 0;
		while (start < reply.length()) {
			int end = reply.indexOf('\n', start);
			if (end < 0)
				end = reply.length();
			String line = reply.substring(start, end).trim();
			int a = line.indexOf(';');
			int b = line.indexOf(';', a + 1);
			if (a > 0 && b > a)
				lines.addElement(new String[] { line.substring(0, a), line.substring(a + 1, b), line.substring(b + 1) });
			start = end + 1;
		}
		if (lines.size() == 0)
			return 2;
		bufCountry = new StringBuffer[lines.size()];
		price = new StringBuffer[lines.size()];
		smsNumber = new String[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			String[] field = (String[]) lines.elementAt(i);
			bufCountry[i] = new StringBuffer(field[0]);
			price[i] = new StringBuffer(field[1]);
			smsNumber[i] = field[2];
		}
		selectedCountry = 0;
		return 0;
	}

	private static String get(String url) throws IOException {
		HttpConnection c = (HttpConnection) Connector.open(url);
		InputStream in = null;
		try {
			if (c.getResponseCode() != HttpConnection.HTTP_OK)
				throw new IOException("HTTP " + c.getResponseCode());
			in = c.openInputStream();
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			int ch;
			while ((ch = in.read()) != -1)
				bout.write(ch);
			return new String(bout.toByteArray(), "UTF-8");
		} finally {
			if (in != null)
				in.close();
			c.close();
		}
	}
}
