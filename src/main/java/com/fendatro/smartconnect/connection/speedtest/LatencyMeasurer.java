package com.fendatro.smartconnect.connection.speedtest;

import com.sollevel.util.NamedThread;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * estimates the latency by performing a TCP connect to port 80 of the remote host
 * if ICMP is not available, as a fallback.
 */
class LatencyMeasurer {

    /**
     * The connect uses this port on every host.
     */
    static int PORT = 80;

    /**
     * @param host remote host to perform a latency test
     * @return a string which is the round trip time of the TCP connect or the error encountered
     */
    public String getLatency(String host) throws IOException, InterruptedException {
        // start up a single thread to perform all trials
        ConnectorThread connector = new ConnectorThread();
        connector.start();

        // create a trial for this connect and pass it to the thread
        ConnectAttempt attempt = new ConnectAttempt(host);
        if (attempt.address != null) {
            connector.startConnect(attempt);
        }

        // sleep 2 seconds and collect results
        Thread.sleep(2000);
        connector.requestStop();
        connector.join();
        return attempt.getLatency();
    }

    /**
     * A thread that continuously loops processing connects using a NonBlocking Selector
     */
    static class ConnectorThread extends NamedThread {
        Selector selector;

        // keep a list of channels not yet registered
        LinkedList pendingTargets = new LinkedList();

        // the thread runs continuously processing connects using the selector
        // until its told to stop
        volatile boolean shutdown = false;

        ConnectorThread() throws IOException {
            super("OM.Connector");
            selector = Selector.open();
        }

        /**
         * If there are channels waiting for the selector to request connect on
         * register them.
         * NOTE: The registered channels are in OP_CONNECT mode
         */
        void registerPending() throws IOException {
            synchronized (pendingTargets) {
                while (pendingTargets.size() > 0) {
                    ConnectAttempt attempt = (ConnectAttempt) pendingTargets.removeFirst();

                    try {
                        // The attempt is attached to the key so finishConnects can stamp its end
                        // time.
                        attempt.channel.register(selector, SelectionKey.OP_CONNECT, attempt);
                    } catch (IOException e) {
                        // failed to register
                        attempt.channel.close();
                        // Recording the error makes getLatency report it instead of a time.
                        attempt.error = e;
                    }
                }
            }
        }

        /**
         * Request that a channel for the specified host be opened and connect request issued.
         * Add the channel to the queue of waiting channels.
         */
        void startConnect(ConnectAttempt attempt) {
            SocketChannel s = null;

            try {
                s = SocketChannel.open();
                s.configureBlocking(false);
                boolean finished = s.connect(attempt.address);
                attempt.channel = s;
                attempt.startMillis = System.currentTimeMillis();
                // A non-blocking connect can complete at once, as to a local address; latency then
                // reads as 0ms.
                if (finished) {
                    attempt.endMillis = attempt.startMillis;
                    s.close();
                } else {
                    synchronized (pendingTargets) {
                        pendingTargets.add(attempt);
                    }

                    // wake up the select by generating an event.
                    selector.wakeup();
                }
            } catch (IOException e) {
                if (s != null) try {
                    s.close();
                } catch (IOException ioe) {
                }
                attempt.error = e;
            }
        }


        /**
         * some connects may have terminated, deal with them
         */
        void finishConnects() throws IOException {
            // all selected keys are pending connects, iterate them
            for (Iterator it = selector.selectedKeys().iterator(); it.hasNext(); ) {
                SelectionKey key = (SelectionKey) it.next();
                // Removed by hand, because the selector never clears its selected-key set.
                it.remove();
                ConnectAttempt attempt = (ConnectAttempt) key.attachment();
                SocketChannel channel = (SocketChannel) key.channel();
                try {
                    // For non blocking connects we must check that the connect is complete for each channel
                    if (channel.finishConnect()) {
                        key.cancel();
                        attempt.endMillis = System.currentTimeMillis();
                        // don't forget to close the channel
                        channel.close();
                    }
                } catch (IOException e) {
                    channel.close();
                    attempt.error = e;
                }
            }
        }

        void requestStop() {
            shutdown = true;
            selector.wakeup();
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // Pending channels are registered after select returns, which only the wakeup
                    // from startConnect or requestStop triggers.
                    if (selector.select() > 0) {
                        finishConnects();
                    }
                    registerPending();
                    if (shutdown) {
                        // Checked after one more pass, so connects finishing at stop time are
                        // still recorded.
                        selector.close();
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * defines a connect attempt
     */
    static class ConnectAttempt {
        InetSocketAddress address;
        long startMillis;
        long endMillis = 0L;

        Exception error;

        SocketChannel channel;

        ConnectAttempt(String host) {
            try {
                address = new InetSocketAddress(InetAddress.getByName(host), PORT);
            } catch (IOException e) {
                error = e;
            }
        }

        public String getLatency() {
            String lat;
            // A zero end time means the connect never finished; an error then takes precedence
            // over the timeout text.
            if (endMillis != 0L) {
                lat = Long.toString(endMillis - startMillis) + "ms";
            } else if (error != null) {
                lat = error.toString();
            } else {
                lat = "Timed out";
            }
            return lat;
        }
    }
}
