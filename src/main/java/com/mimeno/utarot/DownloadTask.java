/*
 * Downloads one file on a background thread, trying each mirror URL in turn until one succeeds or
 * a result rules out further tries. Each attempt streams the HTTP body into a file in the app's
 * download directory, computing an MD5 digest as it goes and posting progress to the listener
 * through a Handler, then checks the length and the checksum. The outcome is a single integer
 * status: setStatus writes it only while it is still 1001, so the first code of an attempt wins
 * and a cancel (-1) is never overwritten. cancel() may run on another thread; the lock serializes
 * access to the output stream and the final delivery, which happens once on the Handler's thread.
 */
package com.mimeno.utarot;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;

import util.AppLog;

public class DownloadTask extends Thread {

    /**
     * Set by cancel() to 1500 ms after the cancel call.
     */
    public volatile long abortDeadline = 0;

    public interface DownloadListener {
        void onProgress(DownloadTask task, float progress);
        void onFinished(DownloadTask task, int resultCode);
    }

    private volatile OutputStream output;
    private volatile HttpGet request;
    private volatile DownloadListener listener;

    private String fileName;
    private String[] mirrors;
    private byte[] expectedMd5;

    /**
     * 1001 means no outcome yet, 0 success, -1 cancelled, 1 to 999 an HTTP status, and other
     * values the error codes set below; volatile because the cancel thread and the Handler's
     * thread read it.
     */
    private volatile int status = 1001;
    /**
     * Becomes true once deliverResult's runnable has run, so the listener hears onFinished at most
     * once.
     */
    private volatile boolean finished = false;
    private volatile File outputFile;

    private Object lock = new Object();

    /**
     * Built during construction, so it binds to the Looper of the thread calling startDownload;
     * every listener callback runs on that thread, which must have a Looper.
     */
    private Handler handler = new Handler();

    private DownloadTask(String fileName, String[] mirrors, byte[] md5, DownloadListener listener) {
        this.fileName = fileName;
        this.mirrors = mirrors;
        this.expectedMd5 = md5;
        this.listener = listener;
    }

    /**
     * Clears the previous mirror's error so setStatus accepts this attempt's outcome, but keeps -1
     * so a cancel carries across mirrors.
     */
    private void resetStatus() {
        if(status != -1) {
            status = 1001;
        }
    }

    private void downloadFromMirrors() {
        File downloadDir = UApp.instance.getDownloadDir();
        // With no download directory, no mirror is tried and 1010 is the final result.
        if(downloadDir == null) {
            AppLog.log("file storage not accessible");
            setStatus(1010);
            return;
        }

        outputFile = new File(downloadDir, fileName);
        for(int i = 0; i < mirrors.length; i++) {
            String mirrorUrl = mirrors[i];
            AppLog.log("use mirror: " + i);

            downloadFile(outputFile, mirrorUrl);
            AppLog.log("dwl result: " + status);

            // Cancel, success, a local write failure (1012) or no network (1015) cannot be helped
            // by another mirror; HTTP, size, checksum and socket errors move on, and the last
            // mirror's status is the final result. With an empty mirror array the status stays
            // 1001.
            if(isCancelled() || status == 0 || status == 1012 || status == 1015) {
                break;
            } else {
                if(i != mirrors.length - 1) {
                    UApp.instance.logEvent("dwl_failed", "mirror_" + i + "_" + status);
                    AppLog.log("mirror failed, try next: " + i + " - " + status);
                }
            }
        }
    }

    private void downloadFile(File outputFile, String url) {
        resetStatus();
        DefaultHttpClient client = null;
        InputStream in = null;

        try {
            if (UApp.instance.isNetworkConnected()) {
                client = new DefaultHttpClient();
            } else {
                setStatus(1015);
                return;
            }

            client.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);

            long fileSize;
            request = new HttpGet(url);

            // Asks for the raw body, so that Content-Length matches the bytes that are written and
            // hashed.
            request.setHeader("Accept-Encoding", "identity");
            if(isCancelled()) {
                return;
            }

            // Blocks until headers arrive; cancel() aborts the request from another thread, which
            // ends this call with an exception whose code setStatus then ignores because status is
            // already -1.
            HttpResponse response = client.execute(request);

            if(isCancelled()) {
                return;
            }

            int responseCode = response.getStatusLine().getStatusCode();

            if (responseCode == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();

                AppLog.log("response: type: " + entity.getContentType() + " enc: " + entity.getContentEncoding() + " len: " + entity.getContentLength() + " chunk: " + entity.isChunked() + " streaming: " + entity.isStreaming());

                fileSize = entity.getContentLength();

                // need to know file size
                if(fileSize <= 0) {
                    AppLog.log("invalid size: " + fileSize);
                    setStatus(1002);
                    return;
                }

                in = entity.getContent();
            } else {
                AppLog.log("http response: " + responseCode + " msg: " + response.getStatusLine());
                // Keeps the HTTP code as the status, for example 404 stays 404; anything outside 1
                // to 999 becomes 999.
                setStatus(responseCode > 0 && responseCode <= 999 ? responseCode : 999);
                return;
            }

            // Checking for cancel under the lock means a stream is never opened after the cancel
            // thread has already closed output.
            synchronized (lock) {
                if(isCancelled()) {
                    return;
                }

                try {
                    output = new FileOutputStream(outputFile);
                } catch (IOException e) {
                    setStatus(1012);
                    return;
                }
            }

            byte[] buffer = new byte[8192];
            int len;
            int total = 0;
            float lastProgress = 0;

            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new DigestInputStream(in, digest);

            while ((len = in.read(buffer)) != -1) {

                // The cancel thread may close and null output under this lock; status is set to -1
                // before that, so checking isCancelled here first keeps this write off a closed
                // stream.
                synchronized (lock) {
                    if(isCancelled()) {
                        return;
                    }

                    try {
                        output.write(buffer, 0, len);
                    } catch (IOException e) {
                        setStatus(1012);
                        return;
                    }
                }

                total += len;
                if(fileSize > 0 && listener != null) {
                    final float progress = total / (float)fileSize;
                    // Throttles posts to steps of 2.5%: with fileSize 1,000,000 the first
                    // 8192-byte read gives 0.0082 and posts, the next threshold is 0.0332, so the
                    // next post waits until about 33,200 bytes.
                    if(progress > lastProgress) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(listener != null) {
                                    listener.onProgress(DownloadTask.this, progress);
                                }
                            }
                        });
                        lastProgress = progress + .025f;
                    }
                }
            }

            synchronized (lock) {
                if(isCancelled()) {
                    return;
                }

                output.close();
                output = null;
            }

            // Catches a body that ended early, which read() reports as a normal end of stream;
            // code 1003.
            if(fileSize > 0 && total != fileSize) {
                AppLog.log("download incomplete: " + total + "/" + fileSize);
                setStatus(1003);
                return;
            }

            // The digest covers exactly the bytes written; a mismatch is 1009 and deliverResult
            // then deletes the file.
            if(!Arrays.equals(digest.digest(), expectedMd5)) {
                AppLog.log("checksum mismatch");
                setStatus(1009);
                return;
            }

            setStatus(0);
            return;

        } catch (ConnectException e) {
            e.printStackTrace();
            setStatus(1103);

        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            setStatus(1101);

        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            setStatus(1106);

        } catch (UnknownHostException e) {
            e.printStackTrace();
            setStatus(1102);

        } catch (SocketException e) {
            e.printStackTrace();
            setStatus(1104);

        } catch(SSLException e) {
            e.printStackTrace();
            setStatus(1105);

        } catch (IOException e) {
            e.printStackTrace();
            // Not reported when cancelled, because aborting the request itself raises an
            // IOException here.
            if(!isCancelled()) UApp.instance.reportError(e, false);
            setStatus(1100);

        } catch (Exception e) {
            // An InterruptedException after cancel is the expected result of interrupt() and is
            // dropped silently.
            if(!(e instanceof InterruptedException && status == -1)) {
                e.printStackTrace();
                if (!isCancelled()) {
                    UApp.instance.reportError(e, false);
                }
                setStatus(1005);
            }

        } finally {
            AppLog.log("finally close");
            // Under the lock, so this close and the cancel thread's close never both act on the
            // same stream.
            synchronized (lock) {
                if(output != null) {
                    try {
                        output.close();
                    } catch (Exception e) {}
                    output = null;
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {}
            }

            try {
                if (client != null) {
                    client.getConnectionManager().shutdown();
                }
            } catch (Exception e) {}

            // Cleared so a later cancel() does not start an abort thread for a finished request.
            request = null;
        }
    }

    /**
     * Starts the download at once; the result arrives only through the listener, on the calling
     * thread's Looper.
     */
    public static DownloadTask startDownload(String fileName, String[] mirrors, byte[] md5, DownloadListener listener) {
        DownloadTask task = new DownloadTask(fileName, mirrors, md5, listener);
        task.start();
        return task;
    }

    private boolean isCancelled() {
        return status == -1;
    }

    /**
     * True only for no network (1015) and the 1100 to 1199 exception codes; 0, HTTP codes, -1,
     * 1002, 1003, 1009, 1010 and 1012 all return false.
     */
    public static boolean isFailureCode(int resultCode) {
        return resultCode == 1015 || resultCode >= 1100 && resultCode <= 1199;
    }

    /**
     * Both run() and the cancel thread may call this; the unlocked check is a shortcut, and the
     * check under the lock on the Handler's thread guarantees only the first posted runnable
     * delivers.
     */
    private void deliverResult() {
        if(finished) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if(finished) {
                        return;
                    }

                    // Any status but 0, including cancel, removes the partial or unverified file.
                    if(outputFile != null) {
                        if(status != 0) {
                            // delete incomplete file
                            outputFile.delete();
                        }
                        outputFile = null;
                    }

                    if(listener != null) {
                        listener.onFinished(DownloadTask.this, status);
                        // Nulling the listener also stops progress runnables still queued from
                        // calling it.
                        listener = null;
                        AppLog.log("result delivered: " + status);
                    }

                    finished = true;
                }
            }
        });
    }

    /**
     * The first outcome of an attempt wins; later codes, and any code after a cancel, are ignored.
     */
    private void setStatus(int status) {
        // do not override cancel code
        if(this.status == 1001) {
            this.status = status;
        }
    }

    /**
     * Any status but a success (0) becomes -1, so an error code recorded by a failed mirror does
     * not keep the next mirror from seeing the cancel. A task that has already succeeded is not
     * marked cancelled.
     */
    public void cancel() {
        if(isCancelled()) {
            return;
        }

        if(status != 0) {
            status = -1;
        }
        abortDeadline = System.currentTimeMillis() + 1000 + 500;
        // Interrupts the download thread; checks inside downloadFile then stop it at the next
        // step.
        interrupt();
        // If a request is in flight, a helper thread aborts it, waits one second, closes the file
        // and delivers the result itself, so the listener hears back even when the download thread
        // is stuck.
        if(request != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(request != null) {
                        request.abort();
                        AppLog.log("abort called");
                    }

                    try {
                        Thread.sleep(1000);

                    } catch (InterruptedException e) {}
                    finally {
                        // Records whether the download thread had not yet delivered, only to log
                        // that it is being left behind.
                        boolean force = !finished;
                        synchronized (lock) {
                            if(output != null) {
                                try {
                                    output.close();
                                } catch (Exception e) { }
                                output = null;
                            }
                        }

                        deliverResult();

                        if(force) {
                            AppLog.log("thread discarded");
                        }
                    }
                }
            }).start();
        }
    }

    @Override
    public void run() {
        // Delivery must follow the mirror loop so the status it reports is final.
        downloadFromMirrors();
        deliverResult();
        AppLog.log("dwl thread done");
    }
}
