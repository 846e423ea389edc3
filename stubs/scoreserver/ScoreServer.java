package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the score server, reached through the gateway that the JAD attribute
 * Score-Gateway names. It keeps, in memory, each player's best score by mc (the phone's first-run
 * time) and game, with the player's name, from the text messages that the SMS stand-in posts to
 * /sms, and answers the board's requests from what it keeps:
 * /scorewithprize/FreeSMSInfo.txt and PaySMSInfo.txt with "code|number", and
 * /scorewithprize/download.aspx (mc, score, gameid) with the player's best score and best rank,
 * the posted score's rank and the five best rows as rank|name|score|.
 * Start: java scoreserver.ScoreServer PORT (it listens on 127.0.0.1).
 */
public final class ScoreServer implements HttpHandler {

	static final String SMS_NUMBER = "10661234";
	static final int TOP_ROWS = 5;

	/** "mc/gameid" to {name, score} */
	private final Hashtable best = new Hashtable();
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		int port = new ScoreServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("score server on 127.0.0.1:" + port);
	}

	/** Starts listening on the port (0: any free one) and returns the port */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
		String answer;
		int status = 200;
		if (path.equals("/scorewithprize/FreeSMSInfo.txt")) {
			answer = "FREE|" + SMS_NUMBER;
		} else if (path.equals("/scorewithprize/PaySMSInfo.txt")) {
			answer = "PAY|" + SMS_NUMBER;
		} else if (path.equals("/sms")) {
			answer = receiveSms(body);
			if (answer == null) {
				status = 400;
				answer = "not a score message";
			}
		} else if (path.equals("/scorewithprize/download.aspx")) {
			answer = download(parameter(body, "mc"), parameter(body, "gameid"), Integer.parseInt(parameter(body, "score")));
		} else {
			status = 404;
			answer = "not found";
		}
		byte[] bytes = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/**
	 * Takes "CODE 0*SCO_mc_gameid_gamecode_score_name_auth", the name percent-encoded as UTF-8.
	 * A score of 0 (the board's query) keeps nothing.
	 */
	public synchronized String receiveSms(String text) throws IOException {
		int start = text.indexOf("0*SCO_");
		int last = text.lastIndexOf('_');
		if (start < 0 || last < 0) {
			return null;
		}
		String[] fields = split(text.substring(start + 6, last), 5);
		if (fields == null) {
			return null;
		}
		int score = Integer.parseInt(fields[3]);
		String key = fields[0] + "/" + fields[1];
		Object[] kept = (Object[]) best.get(key);
		if (score > 0 && (kept == null || score > ((Integer) kept[1]).intValue())) {
			best.put(key, new Object[] { URLDecoder.decode(fields[4], "UTF-8"), new Integer(score) });
		}
		return "OK";
	}

	/** "T:|best\r\nT:bestRank|rank|\r\nT:\r\n" then the rows; a rank counts the higher scores */
	synchronized String download(String mc, String gameId, int score) {
		Vector rows = new Vector();
		for (Enumeration keys = best.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			if (key.endsWith("/" + gameId)) {
				Object[] entry = (Object[]) best.get(key);
				int i = 0;
				while (i < rows.size() && ((Integer) ((Object[]) rows.elementAt(i))[1]).intValue() >= ((Integer) entry[1]).intValue()) {
					i++;
				}
				rows.insertElementAt(entry, i);
			}
		}
		Object[] own = (Object[]) best.get(mc + "/" + gameId);
		int bestScore = own == null ? 0 : ((Integer) own[1]).intValue();
		StringBuffer answer = new StringBuffer("T:|").append(bestScore);
		answer.append("\r\nT:").append(rank(rows, bestScore)).append('|').append(rank(rows, score)).append("|\r\nT:\r\n");
		for (int i = 0; i < rows.size() && i < TOP_ROWS; i++) {
			Object[] entry = (Object[]) rows.elementAt(i);
			answer.append(rank(rows, ((Integer) entry[1]).intValue())).append('|').append(entry[0]).append('|').append(entry[1]).append('|');
		}
		return answer.toString();
	}

	private static int rank(Vector rows, int score) {
		int higher = 0;
		for (int i = 0; i < rows.size(); i++) {
			if (((Integer) ((Object[]) rows.elementAt(i))[1]).intValue() > score) {
				higher++;
			}
		}
		return higher + 1;
	}

	/** The first count - 1 fields split at '_', the rest as the last field */
	private static String[] split(String text, int count) {
		String[] fields = new String[count];
		for (int i = 0; i < count - 1; i++) {
			int end = text.indexOf('_');
			if (end < 0) {
				return null;
			}
			fields[i] = text.substring(0, end);
			text = text.substring(end + 1);
		}
		fields[count - 1] = text;
		return fields;
	}

	private static String parameter(String body, String name) {
		String[] pairs = body.split("&");
		for (int i = 0; i < pairs.length; i++) {
			if (pairs[i].startsWith(name + "=")) {
				return pairs[i].substring(name.length() + 1);
			}
		}
		return "0";
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}
