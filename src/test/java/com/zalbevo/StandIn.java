/*
 * Starts the local offer server once per test JVM and lets tests wait on the main looper. start
 * runs stubs/OfferServer.java in a child JVM on a free port, passing it greeting=hello and
 * update_code=2. It waits until the server accepts connections, then records its base URL in
 * system properties: zalbevo.server for ServerUrls, and zalbevo.standin so that later calls reuse
 * the same server. Answer collects whatever an SDK listener received as one string, and balance
 * reads a balance through the SDK itself.
 */
package com.zalbevo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/** Starts the stand-in of stubs/ once for the test JVM, as the README does, and waits on listeners. */
final class StandIn {

    static String start() throws Exception {
        String server = System.getProperty("zalbevo.standin");
        // Already started in this JVM, so the same server is reused; ServerUrls reads its base
        // only once anyway.
        if (server != null) {
            return server;
        }
        int port;
        // Binding port 0 makes the OS pick a free port, which is released for the child process to
        // take.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/OfferServer.java", String.valueOf(port), "greeting=hello", "update_code=2")
                .redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();
        // Stops the server when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Tries to connect every 100 ms, and fails once the process has died or 60 s have passed.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(100)) {
            try (Socket socket = new Socket("localhost", port)) {
                break;
            } catch (Exception e) {
                assertTrue("the stand-in did not start: see target/stand-in.log",
                        process.isAlive() && System.currentTimeMillis() < end);
            }
        }
        server = "http://localhost:" + port + "/";
        // This must happen before ServerUrls loads, which is why the tests call start first in
        // @Before.
        System.setProperty("zalbevo.server", server);
        System.setProperty("zalbevo.standin", server);
        return server;
    }

    /** runs the main looper until done holds, 20 s at most */
    static void await(String what, BooleanSupplier done) {
        // done is checked before the deadline, so a condition that already holds returns at once;
        // on a timeout the failure names what was awaited.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); ) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Rethrown unchecked, because await declares no checked exceptions and is called
                // from lambdas.
                throw new IllegalStateException(e);
            }
        }
    }

    /** what a listener of the SDK received: "AMOUNT NAME", "AMOUNT", the value, or "failed: ERROR" */
    static final class Answer implements GetTotalMoneyListener, GetADAcountListener, SpendMoneyListener,
            GiveMoneyListener, SetTotalMoneyListener, GetOnlineParamsListener, GetUpdateMessageListener {
        /**
         * Volatile, because listeners may set the value on a thread other than the one polling it.
         */
        private volatile String value;

        String await() {
            // Returns the first value set; a later callback would overwrite it.
            StandIn.await("an answer", () -> value != null);
            return value;
        }

        public void getTotalMoneySuccessed(String name, long amount) { value = amount + " " + name; }
        public void getTotalMoneyFailed(String error) { value = "failed: " + error; }
        public void getADAcountSuccessed(String name, long amount) { value = amount + " " + name; }
        public void getADAcountFailed(String error) { value = "failed: " + error; }
        public void spendMoneySuccess(long amount) { value = String.valueOf(amount); }
        public void spendMoneyFailed(String error) { value = "failed: " + error; }
        public void giveMoneySuccess(long amount) { value = String.valueOf(amount); }
        public void giveMoneyFailed(String error) { value = "failed: " + error; }
        public void setTotalMoneySuccessed(String name, long amount) { value = amount + " " + name; }
        public void setTotalMoneyFailed(String error) { value = "failed: " + error; }
        public void getOnlineParamsSuccess(String params) { value = params; }
        public void getOnlineParamsFailed(String error) { value = "failed: " + error; }
        /**
         * Only the version is kept, so an update answer is the update's path or URL.
         */
        public void getGetUpdateMessageSuccessed(String version, String message) { value = version; }
        public void getGetUpdateMessageFailed(String error) { value = "failed: " + error; }
    }

    /** the balance, or with adAccount the ad account, as the SDK reads it */
    static long balance(boolean adAccount) {
        Answer answer = new Answer();
        if (adAccount) {
            Zalbevo.getAdAmount(answer);
        } else {
            Zalbevo.getTotalMoney(answer);
        }
        // Takes the first space-separated token, so "150 coins" gives 150; answers from both
        // listeners are "AMOUNT NAME".
        return Long.parseLong(answer.await().split(" ")[0]);
    }
}
