package cn.com.talrolor;

import cn.com.talrolor.util.HttpUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

/**
 * Reads back what reached the partner stand-in (stubs/PartnerStub.java, started by .ci/stubs) and the
 * accounts it checks (stubs/partner-stub.properties), and the mails GreenMail received.
 */
public class StubSupport {
	public static final String BASE = "http://127.0.0.1:18080";
	public static final Properties ACCOUNTS = new Properties();

	static {
		try (InputStreamReader in = new InputStreamReader(new FileInputStream("stubs/partner-stub.properties"), StandardCharsets.UTF_8)) {
			ACCOUNTS.load(in);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The requests the stand-in received on paths starting with pathPrefix, oldest first. */
	public static List<JSONObject> requests(String pathPrefix) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		try {
			for (String line : HttpUtil.get(BASE + "/_requests?path=" + pathPrefix).split("\n")) {
				if (!line.isEmpty()) {
					list.add(JSONObject.parseObject(line));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("partner stand-in not reachable; run .ci/stubs", e);
		}
		return list;
	}

	/** Waits up to millis for a request on pathPrefix that matches, and returns it (null if none came). */
	public static JSONObject awaitRequest(String pathPrefix, Predicate<JSONObject> match, long millis) {
		JSONObject[] found = new JSONObject[1];
		TestSupport.await(() -> {
			for (JSONObject r : requests(pathPrefix)) {
				if (match.test(r)) {
					found[0] = r;
					return true;
				}
			}
			return false;
		}, millis);
		return found[0];
	}

	/** Waits up to millis for mail to receiver (its GreenMail login too) and returns its inbox, read over IMAPS. */
	public static List<MimeMessage> awaitMails(String receiver, long millis) {
		List<MimeMessage> mails = new ArrayList<MimeMessage>();
		Properties props = new Properties();
		props.setProperty("mail.imaps.ssl.protocols", "TLSv1.2");
		TestSupport.await(() -> {
			try {
				Store store = Session.getInstance(props).getStore("imaps");
				store.connect("127.0.0.1", 3993, receiver, receiver);
				try {
					Folder inbox = store.getFolder("INBOX");
					inbox.open(Folder.READ_ONLY);
					for (Message m : inbox.getMessages()) {
						mails.add(new MimeMessage((MimeMessage) m));
					}
				} finally {
					store.close();
				}
			} catch (AuthenticationFailedException e) {
				return false; // GreenMail makes the receiver's account with its first mail
			} catch (MessagingException e) {
				throw new IllegalStateException("GreenMail not reachable; run .ci/stubs", e);
			}
			return !mails.isEmpty();
		}, millis);
		return mails;
	}
}
