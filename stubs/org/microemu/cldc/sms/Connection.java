/*
 * Stand-in for the host's sms:// connection, which MicroEmulator 2.0.4 lacks (its messaging
 * module is not served). Connector.open("sms://NUMBER") loads this class; send prints the number
 * and the text on standard output instead of sending a message.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
	private String number;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		Connection c = new Connection();
		c.number = name.substring(name.indexOf("//") + 2);
		if (c.number.length() == 0)
			throw new IllegalArgumentException("no number in " + name);
		return c;
	}

	public Message newMessage(String type) {
		if (!TEXT_MESSAGE.equals(type))
			throw new IllegalArgumentException(type);
		return new Text();
	}

	public void send(Message msg) throws IOException {
		System.out.println("SMS to " + number + ": " + ((Text) msg).text);
	}

	public void close() {
	}

	private static class Text implements TextMessage {
		String text;

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
