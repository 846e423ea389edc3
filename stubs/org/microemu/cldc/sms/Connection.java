package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS network. MicroEmulator opens "sms://NUMBER" through this class,
 * found by its name (it takes the place of microemu-jsr-120's, which opens nothing). Each text
 * message sent is handed to the score server stand-in: posted to the URL that the system property
 * sms.network names, with the number as the parameter "to". Without that property, or when the
 * server does not take the message, sending fails as it would without a network.
 */
public class Connection implements MessageConnection, ClosedConnection {

	private String address;

	public javax.microedition.io.Connection open(String name) throws IOException {
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String address) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("only text messages: " + type);
		}
		Text message = new Text();
		message.setAddress(address);
		return message;
	}

	public int numberOfSegments(Message message) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("this network delivers no messages to the phone");
	}

	public void send(Message message) throws IOException {
		String network = System.getProperty("sms.network");
		if (network == null) {
			throw new IOException("no SMS network: the system property sms.network is not set");
		}
		String number = message.getAddress().substring(message.getAddress().indexOf("//") + 2);
		HttpURLConnection post = (HttpURLConnection) new URL(network + "?to=" + URLEncoder.encode(number, "UTF-8")).openConnection();
		post.setDoOutput(true);
		OutputStream out = post.getOutputStream();
		out.write(((TextMessage) message).getPayloadText().getBytes("UTF-8"));
		out.close();
		int code = post.getResponseCode();
		post.disconnect();
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IOException("message refused: " + code);
		}
	}

	public void setMessageListener(MessageListener listener) throws IOException {
		throw new IOException("this network delivers no messages to the phone");
	}

	public void close() {
	}

	static final class Text implements TextMessage {
		private String address;
		private String payload;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return payload;
		}

		public void setPayloadText(String payload) {
			this.payload = payload;
		}
	}
}
