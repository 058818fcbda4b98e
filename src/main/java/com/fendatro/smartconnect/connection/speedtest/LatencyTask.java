/*
 * Measures latency to a URL's host by running the system ping command with 10 requests. Each
 * reply's time= value goes to the listener, and the lines after ping's "---" statistics header are
 * collected as the result text. If ping exits nonzero, a static flag is set, and this task and
 * every later one switch to LatencyMeasurer's TCP connect timing. onPostExecute hands the server
 * URL, result text and status to the listener.
 */
package com.fendatro.smartconnect.connection.speedtest;

import com.sollevel.util.Logger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;

class LatencyTask extends ConnectionQualityTask<URL, Integer, SpeedTestResult> {
    private static String TAG3 = "OM.LatencyTask";
    /**
     * Shared by all LatencyTask instances and only ever set to true here, so one failed ping
     * switches the rest of the process to the TCP fallback.
     */
    private static volatile boolean useFallback;
    private LatencyProgressListener listener;

    public LatencyTask(LatencyProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Marks the result successful whatever the text holds, so a fallback string such as an error
     * or "Timed out" also carries status true.
     */
    private SpeedTestResult buildResult(String result, URL url) {
        SpeedTestResult p = new SpeedTestResult(result, true);
        p.setServer(url);
        return p;
    }

    private String measureLatency(String host) throws IOException, InterruptedException {
        LatencyMeasurer measurer = new LatencyMeasurer();
        String latency = measurer.getLatency(host);
        return latency;
    }

    /**
     * For "64 bytes from h: icmp_seq=1 ttl=57 time=12.3 ms" the text from icmp_seq is split on
     * spaces, and only "time=12.3" yields a two-part key/value with key time, so 12.3 is reported;
     * "ms" has no '=' and is skipped.
     */
    private void parsePingLine(String line) {
        Logger.info(TAG3, line);
        int icmp_seq = line.indexOf("icmp_seq");
        String Value = "";
        if (icmp_seq != -1) {
            try {
                Value = line.substring(icmp_seq, line.length());
                for (String kvStr : Value.split(" ")) {
                    if (kvStr != null) {
                        String[] kv = kvStr.split("=");
                        if (kv.length == 2) {
                            if (kv[0].compareToIgnoreCase("time") == 0) {
                                listener.onLatencyProgress(Float.valueOf(kv[1]));
                            }
                        }
                    }
                }
            } catch (IndexOutOfBoundsException ex) {
                Logger.error(TAG3, "IndexOutOfBoundsException:", ex.getMessage());
                Logger.info(TAG3, Value);
            } catch (NumberFormatException ex) {
                Logger.error(TAG3, "NumberFormatException:", ex.getMessage());
            }
        }
    }

    @Override
    protected SpeedTestResult doInBackground(URL... urls) {
        // assume we have failed unless we are successful
        SpeedTestResult result = new SpeedTestResult("", false);

        // if we have previously tried to use ICMP and failed
        // then use the fallback latency measure which executes a TCP connect to the host
        if (useFallback) {
            try {
                SpeedTestResult rttResult = buildResult(measureLatency(urls[0].getHost().toString()), urls[0]);
                return rttResult;
            } catch (IOException e) {
                Logger.error(TAG3, "IOException:", e.getMessage());
            } catch (InterruptedException e) {
                Logger.error(TAG3, "InterruptedException:", e.getMessage());
            } catch (IllegalArgumentException e) {
                Logger.error(TAG3, "IllegalArgumentException:", e.getMessage());
            }

        } else {
            Process process = null;
            try {
                // Sends 10 echo requests one second apart, waiting up to one second for each
                // reply.
                process = Runtime.getRuntime().exec("ping -c 10 -i 1 -W 1 " + urls[0].getHost());
                InputStreamReader inputStreamReader = new InputStreamReader(process.getInputStream());
                LineNumberReader lineNumberReader = new LineNumberReader(inputStreamReader);
                String line;
                String output = new String();
                // Turns on after the line starting with "---", so only the summary lines that
                // follow it are kept; the "---" line itself is not added.
                boolean gzipAdded = false;
                while ((line = lineNumberReader.readLine()) != null) {
                    if (line.contains("icmp_seq")) {
                        parsePingLine(line);
                    }
                    if (gzipAdded) {
                        output += line + "\n";
                    }
                    if (line.startsWith("---")) {
                        gzipAdded = true;
                    }
                }

                // Cancellation is only checked after ping's output has been read to the end.
                if (isCancelled()) {
                    Logger.info(TAG3, "cancelled latency task");
                    return null;
                }
                // A nonzero exit code switches to the TCP fallback, both for this call and for
                // every later task.
                int outcome = process.waitFor();
                if (outcome != 0) {
                    Logger.info(TAG3, "ping test failed", output.trim());
                    // the ping test didnt work, so lets give the fallback test a go...
                    useFallback = true;
                    Logger.info(TAG3, "retrying ping test");
                    // retry with the fallback method
                    return buildResult(measureLatency(urls[0].getHost().toString()), urls[0]);
                } else {
                    Logger.info(TAG3, "LatencyTask: ", output.trim());
                }
                return buildResult(output, urls[0]);
            } catch (IOException e) {
                Logger.error(TAG3, "IOException:", e.getMessage());
            } catch (InterruptedException e) {
                Logger.error(TAG3, "InterruptedException:", e.getMessage());
            } catch (IllegalArgumentException e) {
                Logger.error(TAG3, "IllegalArgumentException:", e.getMessage());
            } finally {
                // Runs after success, fallback or failure, so the ping process never outlives the
                // task.
                if (process != null) process.destroy();
            }
        }

        // Reached only after a caught exception: empty text and status false.
        return result;
    }

    @Override
    protected void onPostExecute(SpeedTestResult result) {
        LatencyProgressListener listener = this.listener;
        // A null result from cancellation skips the listener, so no completion callback is sent.
        if (listener != null && result != null) {
            listener.onLatencyTestComplete(result.getServer(), result.getPingOutput(), result.getStatus());
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
