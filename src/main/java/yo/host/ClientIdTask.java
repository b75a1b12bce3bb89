/*
 * Makes sure a client id is stored under the "client_id" preference, then completes the task. If
 * an id is already stored, the task finishes at once. On the Huawei store, or when Google services
 * are unavailable, it stores the MD5 hex of a random UUID. Otherwise it asks Firebase
 * Installations for the installation id asynchronously and stores that id's MD5 hex, falling back
 * to a random id if the request fails. Every path that produces an id goes through saveClientId,
 * which writes the preference before calling done.
 */
package yo.host;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;

import java.util.UUID;

import util.MemoryInfo;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.task.Task2;

import rs.lib.util.HashUtil;

import yo.host.startup.HostModel;
import yo.host.startup.StoreConfig;
import yo.host.options.GeneralOptions;

public final class ClientIdTask extends Task2 {
    @Override
    protected void doStart() {
        if (GeneralOptions.getStringPref("client_id") != null) {
            done();
            return;
        }
        boolean isHuaweiStore = StoreConfig.store == HostModel.Store.HUAWEI;
        boolean useDeviceSpecificApi = isHuaweiStore || MemoryInfo.isGmsUnavailable();

        if (useDeviceSpecificApi) {
            saveClientId(generateClientId());
            return;
        }

        FirebaseInstallations firebaseInstallations = FirebaseInstallations.getInstance();
        Intrinsics.checkNotNullExpressionValue(firebaseInstallations, "FirebaseInstallations.getInstance()");
        firebaseInstallations.getId()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public final void onComplete(Task<String> task) {
                        Intrinsics.checkNotNullParameter(task, "task");
                        // The callback may arrive after the task is already finished, so a late
                        // result is dropped instead of overwriting the stored id or calling done a
                        // second time.
                        if (ClientIdTask.this.isFinished()) {
                            return;
                        }
                        if (!task.isSuccessful()) {
                            ClientIdTask.this.saveClientId(ClientIdTask.this.generateClientId());
                            return;
                        }
                        String result = task.getResult();
                        if (result == null) {
                            throw new IllegalStateException("Required value was null.");
                        }

                        // Hashing the installation id gives a 32-character hex string, the same
                        // form as the random fallback, so stored ids look alike whichever path
                        // made them.
                        String clientId = HashUtil.instance.md5Hex(result);
                        ClientIdTask.this.saveClientId(clientId);
                    }
                });
    }

    private final String generateClientId() {
        String source = UUID.randomUUID().toString();
        Intrinsics.checkNotNullExpressionValue(source, "UUID.randomUUID().toString()");
        return HashUtil.instance.md5Hex(source);
    }

    private final void saveClientId(String clientId) {
        GeneralOptions.setStringPref("client_id", clientId);
        done();
    }
}
