package backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.sasl.SASLErrorException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;

/**
 * The server side together, as the app meets it: a number signed up on the backend stand-in logs
 * in to Prosody with the user_id and user_pw it was given, its message gets the server ack, and
 * once the stand-in marks it banned its login gets the SASL failure. Needs Prosody running
 * (stubs/prosody/start.sh).
 */
public class StandInsTest {
	static JsonObject call(String file, String... pairs) throws Exception {
		StringBuilder form = new StringBuilder("client=android&language=en");
		for (int i = 0; i < pairs.length; i += 2)
			form.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		HttpURLConnection c = (HttpURLConnection) URI.create("https://dardashaphp.foochat.example/dardacha/v1/self/" + file).toURL().openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
		return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	static XMPPTCPConnection login(String jid, String pw) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("xmpp.chat.example", 82, "chat.example");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPTCPConnection x = new XMPPTCPConnection(config);
		x.connect();
		x.login(jid.split("@")[0], pw);
		return x;
	}

	@Test
	public void signedUpUserChatsWithAcksUntilBanned() throws Exception {
		Backend.start();
		String local = "75" + (10000000 + ThreadLocalRandom.current().nextInt(80000000)), number = "964" + local;
		JsonObject registration = call("userregister.php", "countrycode", "964", "mobilenumber", "0" + local, "operator", "-1")
				.getAsJsonObject("registration");
		assertEquals(number, registration.get("internationalnumber").getAsString());
		JsonObject verified = call("userverify.php", "activationcode", Backend.control("sms", "number", number),
				"registrationid", registration.get("registration_request").getAsString(), "mobilenumber", number);
		JsonObject user = verified.getAsJsonObject("user"), session = verified.getAsJsonObject("session");
		String jid = user.get("user_id").getAsString(), pw = user.get("user_pw").getAsString();
		String secret = session.get("secret").getAsString(), id = session.get("id").getAsString();
		JsonObject created = call("usernewaccount.php", "session", id, "sessionsecret", secret, "sessionid", id,
				"secret", Backend.md5(secret), "username", jid.split("@")[0], "password", pw, "nickname", "Nour " + local,
				"gender", "Female", "birthday", "1995-3-4", "region", "11");
		assertEquals("success", created.getAsJsonObject("response").get("status").getAsString());

		String peer = JsonParser.parseString(Backend.control("adduser", "number", "964" + (Long.parseLong(local) + 1),
				"nickname", "Sami " + local)).getAsJsonObject().get("user_id").getAsString();
		XMPPTCPConnection x = login(jid, pw);
		BlockingQueue<Packet> acks = new LinkedBlockingQueue<Packet>();
		x.addPacketListener(acks::add, p -> p.getExtension("ack", "serverack") != null);
		Message message = new Message(peer, Message.Type.chat);
		message.setBody("hello");
		x.sendPacket(message);
		DefaultPacketExtension ack = (DefaultPacketExtension) acks.poll(10, TimeUnit.SECONDS).getExtension("ack", "serverack");
		assertEquals(message.getPacketID(), ack.getValue("messageid"));
		assertEquals(peer, ack.getValue("to"));
		x.disconnect();

		Backend.control("mark", "number", number, "state", "banned");
		try {
			login(jid, pw);
			fail("a banned account logged in");
		} catch (SASLErrorException e) {
			assertEquals("banned", e.getSASLFailure().getSASLErrorString());
		}
	}
}
