/*
 * Start command of the device stand-in; not the project's code. It starts the parent's server
 * stand-in and the push stand-in, points the app at them (the JVM's http proxy for the server's
 * absolute URLs, the "ws_server" property for push), then boots the app on standin.Device under
 * Robolectric. Options: --data FILE (the parent server's data file), --port N, --push-port N.
 */
package standin;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.File;

public class Start {

    public static void main(String[] args) throws Exception {
        File data = new File("target/parent/parent-data.json");
        int port = 8800;
        int pushPort = 8801;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--data")) {
                data = new File(args[i + 1]);
            } else if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--push-port")) {
                pushPort = Integer.parseInt(args[i + 1]);
            }
        }
        ParentServer parent = ParentServer.start(port, data);
        PushServer push = PushServer.start(pushPort);
        parent.setPushSink(push::send);
        ParentServer.proxyTo(parent.port());
        System.setProperty("ws_server", "ws://127.0.0.1:" + push.port());
        System.out.println("parent server: http proxy 127.0.0.1:" + parent.port() + ", data " + data
                + "; push server: ws://127.0.0.1:" + push.port() + "; booting the app...");
        Result result = JUnitCore.runClasses(Device.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        parent.stop();
        push.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
