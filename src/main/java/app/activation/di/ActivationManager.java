/*
 * Starts account activation from a user string and password and reports the outcome to the app
 * through local broadcasts. activate either calls SolleVel.suspend() or splits the user into name
 * and domain, wraps them in ProfileCredentials and an Activation, and starts it only while
 * SolleVel reports not activated. ActivationCallback turns each listener event into an
 * "Activation.result" intent whose "result" extra is -1 on failure, 1 on success and 2 while in
 * progress.
 */
package app.activation.di;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.fendatro.smartconnect.SMCException;
import com.fendatro.smartconnect.SolleVel;
import com.fendatro.smartconnect.activation.Activation;
import com.fendatro.smartconnect.profile.ProfileCredentials;

import javax.inject.Inject;

public class ActivationManager {
    /**
     * Kept only to hand to each ActivationCallback, which needs it for LocalBroadcastManager.
     */
    private Context context = null;

    @Inject
    ActivationManager(Context context) {
        this.context = context;
    }

    /**
     * activates via credentials.  Broadcast result.
     */
    public void activate(String user, String password) throws SMCException {
        Log.i("ActManagService", "activate via credentials");
        // An empty user, or a user without separator and without password, suspends activation
        // instead of starting it.
        if (TextUtils.isEmpty(user) || (user.split("[@._]").length <= 1 && TextUtils.isEmpty(password))) {
            SolleVel.suspend();
        } else {
            // Example: "bob@corp" gives user "bob" and domain "corp"; "bob" gives user "bob" and
            // an empty domain.
            String[] tname = user.split("[@]");
            user = tname[0];
            String domain = tname.length > 1 ? tname[1] : "";
            ProfileCredentials pc = new ProfileCredentials(user, password, domain);
            Activation activation = new Activation(pc);
            // When already activated no callback is registered, so this call sends no result
            // broadcast.
            if (!SolleVel.isActivated()) {
                activation.activate(new ActivationCallback(context));
            }
        }
    }

    /**
     * Static, so it holds only the Context and no reference to the manager.
     */
    private static class ActivationCallback implements Activation.ActivationListener {

        private final Context context;

        ActivationCallback(Context context) {
            this.context = context;
        }

        private void broadcastResult(int result, int error, String msg) {
            // Receivers registered for action "Activation.result" read "result", "error" (0 unless
            // failed) and "error_msg".
            Intent intent = new Intent("Activation.result").putExtra("result", result).putExtra("error", error).putExtra("error_msg", msg);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public void onFail(int code, String errMsg) {
            Log.i("ActManagService", "Activation onFail received  code:" + code + " Error:" + (errMsg != null ? errMsg : ""));
            // The log guards a null errMsg but the broadcast passes it unchanged, so "error_msg"
            // may be null.
            broadcastResult(-1, code, errMsg); // Failed
        }

        @Override
        public void onPostProgress() {
            Log.i("ActManagService", "Activation onPostProgress received");
            broadcastResult(2, 0, ""); // InProgress
        }

        @Override
        public void onSuccess() {
            Log.i("ActManagService", "Activation onSuccess received");
            broadcastResult(1, 0, ""); // Success
        }
    }


}
