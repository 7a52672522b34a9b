// Stand-in for the partner HTTP APIs the program calls: the web and MMS push controls, the auto-reply
// send API, the alarm SMS gateway, the WeChat Work and DingTalk robots, the four number-portability
// lookups, the null-number check vendors, the two AIM ability filters and the carrier sign upload.
// One JDK HttpServer (default 127.0.0.1:18080). Each endpoint checks the request as its partner would
// (account, sign or token from the shared secret) and computes its answer from the request: carriers,
// porting, null numbers and AIM support come from stubs/partner-numbers.txt and the number-segment
// rules of system.properties, push controls count the lines of the batch file they are told to send.
// Secrets: src/main/resources/system.properties for the partners the program configures there,
// stubs/partner-stub.properties for those it reads from database rows or task messages.
// Every request is kept: GET /_requests[?path=<prefix>] gives them as JSON lines
// {seq, method, path, query, headers, body, answer}.
// Run from the project root: java -cp "<test classpath>" stubs/PartnerStub.java [host] [port]
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PartnerStub {
    static final Properties sys = load("src/main/resources/system.properties");
    static final Properties own = load("stubs/partner-stub.properties");
    /** number -> {carrier-now, state, aim} */
    static final Map<String, String[]> numbers = new LinkedHashMap<>();
    static final List<String> requests = new ArrayList<>();
    static final Map<String, String> gecTokens = new ConcurrentHashMap<>();
    static KeyPair gecKeys;

    /** One received request. */
    static class Req {
        String method, path, rawQuery, body;
        HttpExchange ex;
        Map<String, String> params = new LinkedHashMap<>();

        String p(String k) { return params.get(k); }
        String h(String k) { return ex.getRequestHeaders().getFirst(k); }
        JSONObject json() { return JSON.parseObject(body, Feature.OrderedField); }
    }

    interface Api { String answer(Req r) throws Exception; }

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(new File("stubs/partner-numbers.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 4 && !f[0].startsWith("#")) numbers.put(f[0], new String[] {f[1], f[2], f[3]});
        }
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        gecKeys = gen.generateKeyPair();

        HttpServer server = HttpServer.create(new InetSocketAddress(args.length > 0 ? args[0] : "127.0.0.1",
                args.length > 1 ? Integer.parseInt(args[1]) : 18080), 0);
        route(server, "/webpc/pushControl/SendControl.do", PartnerStub::pushControl);
        route(server, "/mmspc/pushControl/SendControl.do", PartnerStub::pushControl);
        route(server, "/reply/send", PartnerStub::replySend);
        route(server, "/sms/send", PartnerStub::alarmSms);
        route(server, "/wechat/webhook/send", PartnerStub::wechat);
        route(server, "/dingtalk/robot/send", PartnerStub::dingTalk);
        route(server, "/netcheck/api/netCheck", PartnerStub::netCheck);
        route(server, "/erxiang/x", PartnerStub::erXiang);
        route(server, "/lingjing/mobile/switch/json", PartnerStub::lingJing);
        route(server, "/luhuan/sms/Api/PhoneNumberTransfer", PartnerStub::luhuanTransfer);
        route(server, "/nullcheck/", PartnerStub::nullCheck);
        route(server, "/aim/montnets/queryAimAbility", PartnerStub::aimMontnets);
        route(server, "/aim/yuexin/queryPhone", PartnerStub::aimYuexin);
        route(server, "/gec/", PartnerStub::gec);
        server.createContext("/_requests", ex -> {
            String q = ex.getRequestURI().getQuery();
            String prefix = q != null && q.startsWith("path=") ? q.substring(5) : "";
            StringBuilder out = new StringBuilder();
            synchronized (requests) {
                for (String line : requests) {
                    if (JSON.parseObject(line).getString("path").startsWith(prefix)) out.append(line).append('\n');
                }
            }
            reply(ex, 200, out.toString());
        });
        server.setExecutor(Executors.newFixedThreadPool(16));
        server.start();
        System.out.println("partner stand-in listening on " + server.getAddress());
    }

    static void route(HttpServer server, String path, Api api) {
        server.createContext(path, ex -> {
            Req r = new Req();
            r.ex = ex;
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath();
            r.rawQuery = ex.getRequestURI().getRawQuery();
            r.body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            parseForm(r.rawQuery, r.params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) parseForm(r.body, r.params);
            String answer;
            int status = 200;
            try {
                answer = api.answer(r);
                if (answer == null) {
                    status = 404;
                    answer = "not found";
                }
            } catch (Exception e) {
                status = 500;
                answer = String.valueOf(e);
            }
            JSONObject entry = new JSONObject(true);
            JSONObject headers = new JSONObject(true);
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k, v.get(0)));
            synchronized (requests) {
                entry.put("seq", requests.size() + 1);
                entry.put("method", r.method);
                entry.put("path", r.path);
                entry.put("query", r.rawQuery);
                entry.put("params", r.params);
                entry.put("headers", headers);
                entry.put("body", r.body);
                entry.put("status", status);
                entry.put("answer", answer);
                requests.add(entry.toJSONString());
            }
            reply(ex, status, answer);
        });
    }

    // ---- push control (sendPc / sendMmsPc): pushes the batch file <sendobject_path>/<sp>/task_<sp>_<task>_<otype>.<part>;
    // answers the number of messages in it, -1 when the request or the file is wrong.
    static String pushControl(Req r) throws Exception {
        String taskId = r.p("taskid"), otype = r.p("otype"), suffix = r.p("suffixName");
        if (!"POST".equals(r.method) || isBlank(taskId) || otype == null || !otype.matches("[123]")
                || suffix == null || !suffix.matches("clp_auditPart\\d+")) return "-1";
        File[] spDirs = new File(sys.getProperty("sendobject_path", "/data/sms/sendObject")).listFiles(File::isDirectory);
        for (File dir : spDirs == null ? new File[0] : spDirs) {
            File batch = new File(dir, "task_" + dir.getName() + "_" + taskId + "_" + otype + "." + suffix.substring(4));
            if (batch.isFile()) {
                int count = 0;
                for (String line : Files.readAllLines(batch.toPath(), StandardCharsets.UTF_8)) if (!line.isEmpty()) count++;
                return String.valueOf(count);
            }
        }
        return "-1";
    }

    // ---- auto-reply send (SEND_URL): token = MD5(insideToken + yyyy-MM-dd)
    static String replySend(Req r) throws Exception {
        String token = md5(sys.getProperty("insideToken") + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        JSONObject out = new JSONObject(true);
        if (!token.equalsIgnoreCase(r.p("token"))) return out.fluentPut("code", "-1").fluentPut("msg", "token error").toJSONString();
        if (isBlank(r.p("spId")) || isBlank(r.p("content")) || isBlank(r.p("mobiles")))
            return out.fluentPut("code", "-2").fluentPut("msg", "missing parameter").toJSONString();
        JSONArray sent = new JSONArray(), failed = new JSONArray();
        for (String m : r.p("mobiles").split(",")) (carrier(m) == null ? failed : sent).add(m);
        return out.fluentPut("code", "0").fluentPut("msg", "ok").fluentPut("spId", r.p("spId"))
                .fluentPut("sent", sent).fluentPut("failed", failed).toJSONString();
    }

    // ---- alarm SMS gateway (send_sms_url): account from send_sms_spcode / send_sms_name / send_sms_password
    static String alarmSms(Req r) {
        if (!eq(r.p("SpCode"), sys.getProperty("send_sms_spcode")) || !eq(r.p("LoginName"), sys.getProperty("send_sms_name"))
                || !eq(r.p("Password"), sys.getProperty("send_sms_password"))) return "result=1&description=invalid account";
        if (isBlank(r.p("MessageContent")) || isBlank(r.p("UserNumber")) || isBlank(r.p("SerialNumber")))
            return "result=2&description=missing parameter";
        StringBuilder fail = new StringBuilder();
        for (String m : r.p("UserNumber").split(",")) if (carrier(m) == null) fail.append(fail.length() > 0 ? "," : "").append(m);
        return "result=0&description=ok&taskid=" + r.p("SerialNumber") + "&faillist=" + fail;
    }

    // ---- WeChat Work robot: ...?key=<wechat.key>, markdown message
    static String wechat(Req r) {
        JSONObject out = new JSONObject(true);
        if (!eq(r.p("key"), own.getProperty("wechat.key"))) return out.fluentPut("errcode", 93000).fluentPut("errmsg", "invalid webhook url").toJSONString();
        JSONObject msg = r.json();
        // Only a markdown message with non-blank content passes here. Any other msgtype gets
        // errcode 40008. The WeChat Work group robot also accepts other message types, such as
        // text, image and news, so a text message that the real robot would take is refused by
        // this endpoint.
        if (msg == null || !"markdown".equals(msg.getString("msgtype")) || msg.getJSONObject("markdown") == null
                || isBlank(msg.getJSONObject("markdown").getString("content")))
            return out.fluentPut("errcode", 40008).fluentPut("errmsg", "invalid message type").toJSONString();
        return out.fluentPut("errcode", 0).fluentPut("errmsg", "ok").toJSONString();
    }

    // ---- DingTalk robot: ...?access_token=..&timestamp=..&sign=Base64(HmacSHA256(secret, timestamp\nsecret))
    static String dingTalk(Req r) throws Exception {
        JSONObject out = new JSONObject(true);
        if (!eq(r.p("access_token"), own.getProperty("dingtalk.token"))) return out.fluentPut("errcode", 300001).fluentPut("errmsg", "token is not exist").toJSONString();
        String secret = own.getProperty("dingtalk.secret");
        long ts = Long.parseLong(r.p("timestamp") == null ? "0" : r.p("timestamp"));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String sign = Base64.getEncoder().encodeToString(mac.doFinal((ts + "\n" + secret).getBytes(StandardCharsets.UTF_8)));
        if (Math.abs(System.currentTimeMillis() - ts) > 3600_000L || !sign.equals(r.p("sign")))
            return out.fluentPut("errcode", 310000).fluentPut("errmsg", "sign not match").toJSONString();
        JSONObject msg = r.json();
        JSONObject md = msg == null ? null : msg.getJSONObject("markdown");
        // Only a markdown message with a non-blank title and text passes here. Any other msgtype
        // gets errcode 40035. The DingTalk custom robot also accepts other message types, such as
        // text, link and actionCard, so a text message that the real robot would deliver is
        // refused by this endpoint.
        if (!"markdown".equals(msg == null ? null : msg.getString("msgtype")) || md == null || isBlank(md.getString("title")) || isBlank(md.getString("text")))
            return out.fluentPut("errcode", 40035).fluentPut("errmsg", "missing parameter").toJSONString();
        return out.fluentPut("errcode", 0).fluentPut("errmsg", "ok").toJSONString();
    }

    // ---- number portability. Carrier codes of these vendors: 1 mobile, 2 unicom, 3 telecom.
    static String netCheck(Req r) {
        String appId = r.h("appId"), ts = r.h("timestamp");
        JSONObject out = new JSONObject(true);
        if (!eq(appId, sys.getProperty("netCheckAppId")) || ts == null
                || !md5(appId + sys.getProperty("netCheckAppSecret") + ts).equalsIgnoreCase(String.valueOf(r.h("sign"))))
            return out.fluentPut("code", "401").fluentPut("msg", "sign error").toJSONString();
        JSONArray data = new JSONArray();
        for (String m : String.valueOf(r.p("phones")).split(",")) {
            if (carrier(m) == null) return out.fluentPut("code", "1").fluentPut("msg", "invalid phone " + m).toJSONString();
            data.add(code(carrier(m)));
        }
        return out.fluentPut("code", "0").fluentPut("data", data).toJSONString();
    }

    static String erXiang(Req r) {
        JSONObject in = r.json(), out = new JSONObject(true);
        if (!eq(in.getString("user"), sys.getProperty("user")) || !eq(in.getString("pwd"), sys.getProperty("pwd")))
            return out.fluentPut("code", "-1").fluentPut("msg", "auth failed").toJSONString();
        String c = carrier(in.getString("mobile"));
        if (c == null) return out.fluentPut("code", "1").fluentPut("msg", "invalid mobile").toJSONString();
        return out.fluentPut("code", "0").fluentPut("result", code(c)).toJSONString();
    }

    static String lingJing(Req r) {
        JSONObject in = r.json(), out = new JSONObject(true);
        String appId = in.getString("appId");
        if (!eq(appId, sys.getProperty("appId"))
                || !md5(appId + sys.getProperty("secretkey") + in.getString("timestamp")).equalsIgnoreCase(String.valueOf(in.getString("sign"))))
            return out.fluentPut("Code", "401").fluentPut("Message", "sign error").toJSONString();
        JSONArray cmcc = new JSONArray(), cuq = new JSONArray(), ctc = new JSONArray();
        for (String m : String.valueOf(in.getString("phones")).split(",")) {
            String c = carrier(m);
            if (c != null) ("mobile".equals(c) ? cmcc : "unicom".equals(c) ? cuq : ctc).add(m);
        }
        JSONObject data = new JSONObject(true).fluentPut("Cmcc", cmcc).fluentPut("Cuq", cuq).fluentPut("Ctc", ctc);
        return out.fluentPut("Code", "200").fluentPut("Data", data).toJSONString();
    }

    static String luhuanTransfer(Req r) {
        JSONObject in = r.json(), out = new JSONObject(true);
        if (!eq(in.getString("SpCode"), sys.getProperty("luhuan_spcode")) || !eq(in.getString("LoginName"), sys.getProperty("luhuan_loginname"))
                || !eq(in.getString("Password"), sys.getProperty("luhuan_password")))
            return out.fluentPut("code", "-1").fluentPut("msg", "auth failed").toJSONString();
        JSONObject data = new JSONObject(true);
        for (String m : String.valueOf(in.getString("Phone")).split(",")) {
            if (carrier(m) != null) data.put(m, new JSONObject().fluentPut("transfer", code(carrier(m))));
        }
        return out.fluentPut("code", "0").fluentPut("data", data).toJSONString();
    }

    // ---- null-number check vendors, /nullcheck/<type> (type as in sms_null_mobile_check_api)
    static String nullCheck(Req r) {
        String type = r.path.substring("/nullcheck/".length());
        String ak = own.getProperty("nullcheck." + type + ".ak"), sk = own.getProperty("nullcheck." + type + ".sk");
        JSONObject out = new JSONObject(true);
        switch (type) {
            case "borui": {
                String tick = String.valueOf(r.p("tick"));
                if (!eq(r.p("user"), ak) || !md5(ak + tick + sk).substring(0, 16).equalsIgnoreCase(String.valueOf(r.p("key"))))
                    return out.fluentPut("result", 1002).fluentPut("msg", "key error").toJSONString();
                return out.fluentPut("result", 0).fluentPut("mobile", r.p("mobile")).fluentPut("resp_code", isNull(r.p("mobile")) ? 0 : 1).toJSONString();
            }
            case "yuanma":
                if (!eq(r.p("ak"), ak) || !eq(r.p("sk"), sk)) return out.fluentPut("code", 401).fluentPut("msg", "ak/sk error").toJSONString();
                return out.fluentPut("code", 0).fluentPut("phone", r.p("phone")).fluentPut("state", isNull(r.p("phone")) ? 1 : 0).toJSONString();
            case "anquan": {
                JSONObject in = r.json();
                if (!eq(in.getString("appId"), ak) || !md5(ak + sk + in.getString("timestamp")).equals(in.getString("sign")))
                    return out.fluentPut("Code", 401).fluentPut("Message", "sign error").toJSONString();
                JSONArray data = new JSONArray();
                for (String m : String.valueOf(in.getString("phones")).split(","))
                    data.add(new JSONObject(true).fluentPut("Mobile", m).fluentPut("State", isNull(m) ? "1" : "0"));
                return out.fluentPut("Code", 200).fluentPut("Data", data).toJSONString();
            }
            case "voidNull": {
                JSONObject in = r.json();
                String user = sys.getProperty("KongHaoAK");
                if (!eq(in.getString("userName"), user)
                        || !md5(user + in.getString("timestamp") + md5(sys.getProperty("KongHaoSK"))).equalsIgnoreCase(String.valueOf(in.getString("sign"))))
                    return out.fluentPut("code", 401).fluentPut("msg", "sign error").toJSONString();
                JSONArray data = new JSONArray();
                for (Object m : in.getJSONArray("phoneList"))
                    data.add(new JSONObject(true).fluentPut("phone", m).fluentPut("data", isNull(String.valueOf(m)) ? 1 : 0));
                return out.fluentPut("code", 0).fluentPut("data", data).toJSONString();
            }
            case "nullCheck_yd":
            case "nullCheck_dx": {
                JSONObject in = r.json();
                if (!eq(in.getString("user_id"), ak) || !md5(in.getString("timestamp") + sk + ak).equalsIgnoreCase(String.valueOf(in.getString("token"))))
                    return out.fluentPut("code", "401").fluentPut("message", "token error").toJSONString();
                String m = in.getString("phone_number");
                return out.fluentPut("code", "0").fluentPut("phone_number", m).fluentPut("message", isNull(m) ? "DELIVRD" : "NORMAL").toJSONString();
            }
            case "wos_mobile": {
                String[] t = String.valueOf(r.h("Authorization")).split("-");
                if (t.length != 4 || !eq(t[0], ak) || !md5(ak + sk + t[2] + t[3]).equalsIgnoreCase(t[1]))
                    return out.fluentPut("code", "401").fluentPut("message", "unauthorized").toJSONString();
                String m = r.p("phoneNumber");
                JSONArray result = new JSONArray();
                result.add(new JSONObject(true).fluentPut("phoneNumber", m).fluentPut("status", isNull(m) ? "1" : "0"));
                return out.fluentPut("code", "0").fluentPut("message", "success").fluentPut("result", result).toJSONString();
            }
            case "wl_null_check": {
                if (!eq(r.p("sid"), ak) || !md5(ak + r.p("timestamp")).equalsIgnoreCase(String.valueOf(r.p("sign"))))
                    return out.fluentPut("code", "401").fluentPut("msg", "sign error").toJSONString();
                String m = r.p("mobiles");
                JSONObject data = new JSONObject(true);
                if (!isNull(m)) data.fluentPut("mobile", m).fluentPut("carrier", carrier(m));
                return out.fluentPut("code", "0").fluentPut("msg", "ok").fluentPut("data", data).toJSONString();
            }
            case "luhuan_null_check": {
                if (!eq(r.p("SpCode"), own.getProperty("nullcheck.luhuan_null_check.id")) || !eq(r.p("LoginName"), ak)
                        || !md5(ak + sk).toUpperCase().equals(r.p("Password")))
                    return out.fluentPut("code", "-1").fluentPut("msg", "auth failed").toJSONString();
                JSONArray data = new JSONArray();
                data.add(new JSONObject(true).fluentPut("phone", r.p("Phone")).fluentPut("result", isNull(r.p("Phone")) ? "1" : "0"));
                return out.fluentPut("code", "0").fluentPut("msg", "ok").fluentPut("data", data).toJSONString();
            }
            default:
                return null;
        }
    }

    // ---- AIM ability filters: headers account, timestamp, pwd = MD5(ACCOUNT + "00000000" + password + timestamp)
    static String aimAuth(Req r, String vendor) {
        String account = own.getProperty("aim." + vendor + ".account"), ts = String.valueOf(r.h("timestamp"));
        if (!eq(r.h("account"), account)
                || !md5(account.toUpperCase() + "00000000" + own.getProperty("aim." + vendor + ".password") + ts).equalsIgnoreCase(String.valueOf(r.h("pwd"))))
            return new JSONObject(true).fluentPut("subCode", 1001).fluentPut("message", "authentication failed").toJSONString();
        if (isBlank(r.json().getString("tplId"))) return new JSONObject(true).fluentPut("subCode", 1003).fluentPut("message", "tplId required").toJSONString();
        return null;
    }

    /** Montnets: numbers come as SHA-1 of 86+number; receiveState 1 for a hash of a number that takes AIM messages. */
    static String aimMontnets(Req r) throws Exception {
        String fail = aimAuth(r, "montnets");
        if (fail != null) return fail;
        Map<String, String> aimHashes = new ConcurrentHashMap<>();
        for (Map.Entry<String, String[]> n : numbers.entrySet()) if ("1".equals(n.getValue()[2])) aimHashes.put(sha1("86" + n.getKey()), n.getKey());
        JSONArray mobiles = new JSONArray();
        for (Object o : r.json().getJSONArray("mobiles")) {
            JSONObject item = (JSONObject) o;
            mobiles.add(new JSONObject(true).fluentPut("custId", item.getString("custId"))
                    .fluentPut("receiveState", aimHashes.containsKey(String.valueOf(item.getString("mobile")).toLowerCase()) ? 1 : 0));
        }
        return new JSONObject(true).fluentPut("subCode", 0).fluentPut("message", "success")
                .fluentPut("data", new JSONObject().fluentPut("mobiles", mobiles)).toJSONString();
    }

    /** YueXin: numbers come AES-encrypted with the account password; answers the encrypted list of those that take AIM messages. */
    static String aimYuexin(Req r) throws Exception {
        String fail = aimAuth(r, "yuexin");
        if (fail != null) return fail;
        String key = own.getProperty("aim.yuexin.password");
        String plain;
        try {
            plain = aes(Cipher.DECRYPT_MODE, key, r.json().getString("mobiles"));
        } catch (Exception e) {
            return new JSONObject(true).fluentPut("subCode", 1002).fluentPut("message", "mobiles decrypt failed").toJSONString();
        }
        StringBuilder ok = new StringBuilder();
        for (String m : plain.split(",")) {
            String[] n = numbers.get(m.startsWith("86") ? m.substring(2) : m);
            if (n != null && "1".equals(n[2])) ok.append(ok.length() > 0 ? "," : "").append(m);
        }
        return new JSONObject(true).fluentPut("subCode", 0).fluentPut("message", "success")
                .fluentPut("data", ok.length() == 0 ? "" : aes(Cipher.ENCRYPT_MODE, key, ok.toString())).toJSONString();
    }

    // ---- carrier sign upload: /gec/sso/pubKey, /gec/generalCenter/{loginByPassword,refreshToken,upload}
    static String gec(Req r) throws Exception {
        JSONObject out = new JSONObject(true);
        if (!"POST".equals(r.method)) return null;
        switch (r.path) {
            case "/gec/sso/pubKey":
                return out.fluentPut("resultCode", "0")
                        .fluentPut("resultObject", Base64.getEncoder().encodeToString(gecKeys.getPublic().getEncoded())).toJSONString();
            case "/gec/generalCenter/loginByPassword": {
                // the program puts the Base64 cipher texts into the URL unescaped: read them raw
                Map<String, String> raw = new LinkedHashMap<>();
                for (String pair : String.valueOf(r.rawQuery).split("&")) {
                    int i = pair.indexOf('=');
                    if (i > 0) raw.put(pair.substring(0, i), pair.substring(i + 1));
                }
                String account, password;
                try {
                    account = rsaDecrypt(raw.get("username"));
                    password = rsaDecrypt(raw.get("password"));
                } catch (Exception e) {
                    return out.fluentPut("resultCode", "2").fluentPut("resultMsg", "decrypt failed").toJSONString();
                }
                if (!eq(account, own.getProperty("gec.account")) || !eq(password, own.getProperty("gec.password"))
                        || !md5(account + password + own.getProperty("gec.salt")).equalsIgnoreCase(String.valueOf(raw.get("sign"))))
                    return out.fluentPut("resultCode", "1").fluentPut("resultMsg", "wrong account, password or sign").toJSONString();
                String token = UUID.randomUUID().toString().replace("-", "");
                gecTokens.put(token, account);
                return out.fluentPut("resultCode", "0").fluentPut("resultObject", token).toJSONString();
            }
            case "/gec/generalCenter/refreshToken": {
                String account = r.h("token") == null ? null : gecTokens.remove(r.h("token"));
                if (account == null) return out.fluentPut("resultCode", "1").fluentPut("resultMsg", "未获取到登录信息").toJSONString();
                String token = UUID.randomUUID().toString().replace("-", "");
                gecTokens.put(token, account);
                return out.fluentPut("resultCode", "0").fluentPut("resultObject", token).toJSONString();
            }
            case "/gec/generalCenter/upload": {
                String account = r.h("token") == null ? null : gecTokens.get(r.h("token"));
                if (account == null) return out.fluentPut("code", "1").fluentPut("resultMsg", "未获取到登录信息").toJSONString();
                JSONObject in = r.json();
                JSONArray data = in.getJSONArray("data");
                String md5 = md5(JSON.toJSONString(data, SerializerFeature.SortField, SerializerFeature.WriteMapNullValue));
                if (!eq(in.getString("agencyPhone"), account) || data.size() != in.getIntValue("total") || !md5.equalsIgnoreCase(in.getString("md5")))
                    return out.fluentPut("code", "2").fluentPut("resultMsg", "agencyPhone, total or md5 does not match").toJSONString();
                return out.fluentPut("code", "0").fluentPut("resultMsg", "success").fluentPut("resultObject", data.size()).toJSONString();
            }
            default:
                return null;
        }
    }

    // ---- numbers
    /** Carrier the number belongs to now (mobile / unicom / telecom), null when it is no mobile number. */
    static String carrier(String mdn) {
        if (mdn == null) return null;
        String[] n = numbers.get(mdn);
        if (n != null) return n[0];
        if (matches("yd_reg", mdn)) return "mobile";
        if (matches("lt_reg", mdn)) return "unicom";
        if (matches("dx_reg", mdn)) return "telecom";
        return null;
    }

    static boolean isNull(String mdn) {
        String[] n = numbers.get(mdn);
        return n != null && "null".equals(n[1]);
    }

    static String code(String carrier) {
        return "mobile".equals(carrier) ? "1" : "unicom".equals(carrier) ? "2" : "3";
    }

    static boolean matches(String key, String mdn) {
        String reg = sys.getProperty(key);
        return reg != null && Pattern.compile(reg).matcher(mdn).matches();
    }

    // ---- helpers
    static String rsaDecrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, gecKeys.getPrivate());
        return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    static String aes(int mode, String key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        if (mode == Cipher.ENCRYPT_MODE) return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    static String md5(String s) {
        return hex("MD5", s);
    }

    static String sha1(String s) {
        return hex("SHA-1", s);
    }

    static String hex(String alg, String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(alg).digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean eq(String a, String b) {
        return a != null && a.equals(b);
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            if (i <= 0) continue;
            try {
                into.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            } catch (Exception e) {
                into.put(pair.substring(0, i), pair.substring(i + 1));
            }
        }
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void reply(HttpExchange ex, int status, String text) throws java.io.IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (text.startsWith("{") ? "application/json" : "text/plain") + ";charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Properties load(String path) {
        Properties p = new Properties();
        try (InputStreamReader in = new InputStreamReader(Files.newInputStream(new File(path).toPath()), StandardCharsets.UTF_8)) {
            p.load(in);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
        return p;
    }
}
