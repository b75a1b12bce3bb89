/*
 * Posts the JPEG bytes as the raw request body to the server's sky detection path and reads the
 * whole reply into maskBytes. A reply other than 200, or an IO failure, ends the task through
 * errorFinish and leaves maskBytes null. Once opened, the connection is disconnected in every
 * case.
 */
package app.crop;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.core.lib.model.server.ServerConfig;
import rs.lib.mp.RsError;
import rs.lib.mp.task.ThreadedTask;
import yo.lib.utils.IoUtils;

/**
 * Sends a JPEG photo to the content server's sky detection and keeps the mask PNG it answers.
 */
public class ServerDetectTask extends ThreadedTask {
    private final byte[] photoBytes;
    private byte[] maskBytes;

    public ServerDetectTask(byte[] photoBytes) {
        this.photoBytes = photoBytes;
    }

    @Override
    public void doRun() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(ServerConfig.serverUrl + "/api/sky/detect").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "image/jpeg");
            OutputStream out = connection.getOutputStream();
            out.write(photoBytes);
            // Closing the stream ends the body. getResponseCode then waits for the server's
            // answer.
            out.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorFinish(new RsError("error", "Sky detection failed, code " + connection.getResponseCode()));
                return;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reads 8 KB at a time until read returns -1 at the end of the stream, so a reply of
            // any length is collected.
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            IoUtils.closeSilently(in);
            maskBytes = bytes.toByteArray();
        } catch (IOException e) {
            errorFinish(new RsError("error", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public byte[] getMaskBytes() {
        return maskBytes;
    }
}
