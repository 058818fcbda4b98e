/*
 * Stand-in for a WISPr 1.0 hotspot gateway (a smart-client captive portal), on 127.0.0.1. While
 * the client is not logged in, every page (/amion, the internet check) answers with a 302 to
 * /portal, whose page holds the WISPr Redirect message (100/0) naming the login URL. The login
 * (POST /login, form UserName and Password) checks the account it was given, in plain or, once
 * setIseelKey gives the profile's iSEEL key, as its iSEEL NAI and encrypted password (undone as
 * DataCollectorServer.iseelMatches does); lastLogin is the UserName of the last one accepted:
 * <ul>
 * <li>right credentials: AuthenticationReply 120/50 with the logoff URL, and the portal opens;
 * with pending set, 120/201 first, and /results answers 140/201 that many times before 140/50;</li>
 * <li>wrong credentials: 120/100;</li>
 * <li>with a gateway captcha (GC), the reply is 120/201 with the captcha page as RedirectionURL;
 * /results then answers CaptchaPollReply 140/201 until the captcha is solved (POST /captcha,
 * form answer), then 140/50, and the login completes;</li>
 * <li>with a pre-login captcha (CG), /portal answers a PreLogin message (200/201) naming the
 * captcha page and /prelogin/results, whose PreLoginStatusReply (201) says 201 until the captcha is
 * solved, then 50;
 * after that /portal serves the ordinary Redirect message.</li>
 * </ul>
 * An in-flight portal with its own captcha (FLT2) gives a session cookie (JSESSIONID) with /portal;
 * once the captcha is solved in the app, POST /validate (form UserName, Password, with that
 * cookie) answers 120/201 with /results as the login results URL, or 120/100 for wrong
 * credentials or an unknown session.
 * GET /logoff answers LogoffReply 130/150 and closes the portal. A login delay makes /login wait
 * before it answers (for timeouts).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

public class WisprPortalServer extends LocalHttpServer {

    public enum Captcha { NONE, GATEWAY, PRELOGIN }

    private final String user;
    private final String password;
    private final String marker;
    private final Captcha captcha;
    private final String captchaAnswer;
    private volatile int pending;
    private volatile long loginDelayMs;
    private volatile boolean open;
    private volatile boolean loginAccepted;
    private volatile boolean captchaSolved;
    private volatile String session;
    private volatile int preLoginPolls;
    private volatile String[] iseelKey;
    private volatile String lastLogin;

    public WisprPortalServer(String user, String password, String marker, Captcha captcha, String captchaAnswer) {
        this.user = user;
        this.password = password;
        this.marker = marker;
        this.captcha = captcha;
        this.captchaAnswer = captchaAnswer;
        route("/amion", new Handler() {
            @Override
            public void handle(HttpExchange exchange) throws Exception {
                if (open) {
                    send(exchange, 200, "text/html", "<html><body>" + WisprPortalServer.this.marker + "</body></html>");
                } else {
                    exchange.getResponseHeaders().set("Location", baseUrl() + "/portal");
                    send(exchange, 302, "text/html", "");
                }
            }
        });
        route("/portal", new Handler() {
            @Override
            public void handle(HttpExchange exchange) throws Exception {
                if (WisprPortalServer.this.captcha == Captcha.PRELOGIN && !captchaSolved) {
                    send(exchange, 200, "text/html", page("<PreLogin><MessageType>200</MessageType><ResponseCode>201</ResponseCode>"
                            + "<PreLoginURL>" + baseUrl() + "/captcha</PreLoginURL>"
                            + "<PreLoginResultsURL>" + baseUrl() + "/prelogin/results</PreLoginResultsURL>"
                            + "<RetryLimit>10</RetryLimit></PreLogin>"));
                } else {
                    session = Long.toHexString(System.nanoTime());
                    exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
                    send(exchange, 200, "text/html", page("<Redirect><AccessProcedure>1.0</AccessProcedure>"
                            + "<AccessLocation>standin</AccessLocation><LocationName>Stand-in hotspot</LocationName>"
                            + "<LoginURL>" + baseUrl() + "/login</LoginURL><AbortLoginURL>" + baseUrl() + "/abort</AbortLoginURL>"
                            + "<MessageType>100</MessageType><ResponseCode>0</ResponseCode></Redirect>"));
                }
            }
        });
        route("/login", new Handler() {
            @Override
            public void handle(HttpExchange exchange) throws Exception {
                Map<String, String> form = params(new String(readBody(exchange), "UTF-8"));
                if (loginDelayMs > 0) {
                    Thread.sleep(loginDelayMs);
                }
                String[] key = iseelKey;
                if (!(WisprPortalServer.this.user.equals(form.get("UserName")) && WisprPortalServer.this.password.equals(form.get("Password")))
                        && !(key != null && DataCollectorServer.iseelMatches(key[0], key[1], WisprPortalServer.this.user,
                                WisprPortalServer.this.password, form.get("UserName"), form.get("Password")))) {
                    send(exchange, 200, "text/html", page(reply("AuthenticationReply", 120, 100, "")));
                    return;
                }
                loginAccepted = true;
                lastLogin = form.get("UserName");
                if (WisprPortalServer.this.captcha == Captcha.GATEWAY) {
                    send(exchange, 200, "text/html", page(reply("AuthenticationReply", 120, 201,
                            "<RedirectionURL>" + baseUrl() + "/captcha</RedirectionURL><Delay>0</Delay>"
                            + "<LoginResultsURL>" + baseUrl() + "/results</LoginResultsURL>")));
                } else if (pending > 0) {
                    send(exchange, 200, "text/html", page(reply("AuthenticationReply", 120, 201,
                            "<Delay>0</Delay><LoginResultsURL>" + baseUrl() + "/results</LoginResultsURL>")));
                } else {
                    send(exchange, 200, "text/html", page(success("AuthenticationReply", 120)));
                }
            }
        });
        route("/validate", new Handler() {
            @Override
            public void handle(HttpExchange exchange) throws Exception {
                Map<String, String> form = params(new String(readBody(exchange), "UTF-8"));
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                if (session == null || cookie == null || !cookie.contains("JSESSIONID=" + session)
                        || !WisprPortalServer.this.user.equals(form.get("UserName"))
                        || !WisprPortalServer.this.password.equals(form.get("Password"))) {
                    send(exchange, 200, "text/html", page(reply("AuthenticationReply", 120, 100, "")));
                    return;
                }
                loginAccepted = true;
                send(exchange, 200, "text/html", page(reply("AuthenticationReply", 120, 201,
                        "<Delay>0</Delay><LoginResultsURL>" + baseUrl() + "/results</LoginResultsURL>")));
            }
        });
        route("/results", new Handler() {
            @Override
            public void handle(HttpExchange exchange) throws Exception {
                if (!loginAccepted) {
                    send(exchange, 200, "text/html", page(reply("AuthenticationPollReply", 140, 100, "")));
                } else if (WisprPortalServer.this.captcha == Captcha.GATEWAY) {
                    String captchaReply = "<CaptchaPollReply><MessageType>140</MessageType><ResponseCode>"
                            + (captchaSolved ? 50 : 201) + "</ResponseCode></CaptchaPollReply>";
                    send(exchange, 200, "text/html", (captchaSolved ? page(success("AuthenticationPollReply", 140))
                            : page(reply("AuthenticationPollReply", 140, 201, "<Delay>0</Delay><LoginResultsURL>"
                                    + baseUrl() + "/results</LoginResultsURL>"))) + captchaReply);
                } else if (pending > 0) {
                    pending--;
                    send(exchange, 200, "text/html", page(reply("AuthenticationPollReply", 140, 201,
                            "<Delay>0</Delay><LoginResultsURL>" + baseUrl() + "/results</LoginResultsURL>")));
                } else {
                    send(exchange, 200, "text/html", page(success("AuthenticationPollReply", 140)));
                }
            }
        });
        route("/captcha", new Handler() {
            @Override
            public void handle(HttpExchange exchange) throws Exception {
                if ("POST".equals(exchange.getRequestMethod())) {
                    Map<String, String> form = params(new String(readBody(exchange), "UTF-8"));
                    captchaSolved = WisprPortalServer.this.captchaAnswer.equals(form.get("answer"));
                    send(exchange, 200, "text/plain", captchaSolved ? "solved" : "wrong");
                } else {
                    send(exchange, 200, "text/html", "<html><body><form method=\"post\" action=\"/captcha\">"
                            + "<input name=\"answer\"/><input type=\"submit\"/></form></body></html>");
                }
            }
        });
        route("/prelogin/results", new Handler() {
            @Override
            public void handle(HttpExchange exchange) throws Exception {
                send(exchange, 200, "text/html", page("<PreLoginStatusReply><MessageType>201</MessageType><ResponseCode>"
                        + (captchaSolved ? 50 : 201) + "</ResponseCode><RetryCount>" + (++preLoginPolls)
                        + "</RetryCount></PreLoginStatusReply>"));
            }
        });
        route("/logoff", new Handler() {
            @Override
            public void handle(HttpExchange exchange) throws Exception {
                open = false;
                loginAccepted = false;
                send(exchange, 200, "text/html", page(reply("LogoffReply", 130, 150, "")));
            }
        });
    }

    /** The login succeeds only after this many polls answered "pending". */
    public void setPending(int polls) {
        pending = polls;
    }

    public void setLoginDelayMs(long ms) {
        loginDelayMs = ms;
    }

    /** Lets the account log in by iSEEL too, under this key. */
    public void setIseelKey(String keyVersion, String publicKey) {
        iseelKey = new String[] {keyVersion, publicKey};
    }

    public String lastLogin() {
        return lastLogin;
    }

    public String checkUrl() {
        return baseUrl() + "/amion";
    }

    public boolean isOpen() {
        return open;
    }

    private String success(String element, int messageType) {
        open = true;
        return reply(element, messageType, 50, "<LogoffURL>" + baseUrl() + "/logoff</LogoffURL>"
                + "<RedirectionURL>" + baseUrl() + "/welcome</RedirectionURL>");
    }

    private static String reply(String element, int messageType, int responseCode, String more) {
        return "<" + element + "><MessageType>" + messageType + "</MessageType><ResponseCode>" + responseCode
                + "</ResponseCode>" + more + "</" + element + ">";
    }

    private static String page(String message) {
        return "<html><head><title>Hotspot</title></head><body>Welcome<!--\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<WISPAccessGatewayParam>" + message
                + "</WISPAccessGatewayParam>\n--></body></html>";
    }
}
