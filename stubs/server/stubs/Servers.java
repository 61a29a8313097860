/*
 * Starts the stand-in servers (ApiServer, XmppServer) once per JVM on loopback, and points the
 * settings at them: the system property masks.api (read by BaseApplication.IP_API) and the trust
 * store that lets the app's TLS accept the stand-ins' key. Globals.openfireServe/openfirePort
 * are set by pointApp() once the Application has loaded its saved settings.
 */
package stubs;

import me.ixvera.masks.BaseApplication;
import me.ixvera.masks.Globals;
import me.ixvera.masks.utils.HttpUtil;

public class Servers {
    public static ApiServer api;
    public static XmppServer xmpp;

    public static synchronized void start() throws Exception {
        if (api != null) {
            return;
        }
        api = new ApiServer(0);
        api.start();
        xmpp = new XmppServer(0, api.authenticator());
        xmpp.start();
        api.setXmpp(xmpp);
        System.setProperty("masks.api", "localhost:" + api.getPort());
        System.setProperty("javax.net.ssl.trustStore", xmpp.trustStorePath());
        System.setProperty("javax.net.ssl.trustStorePassword", XmppServer.TRUST_STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", XmppServer.TRUST_STORE_TYPE);
    }

    /** Points the app's XMPP settings at the stand-in, and its API hosts, read from masks.api when
     *  BaseApplication loaded (maybe earlier, by a test without the stand-ins). */
    public static void pointApp() {
        Globals.openfireServe = "127.0.0.1";
        Globals.openfirePort = xmpp.getPort();
        BaseApplication.IP_API = new String[] {"localhost:" + api.getPort()};
        BaseApplication.URL_UPDATE = "https://" + BaseApplication.IP_API[0] + "/api/update.xml";
        HttpUtil.ip_api = BaseApplication.IP_API[0];
    }
}
