/*
 * Delivers a deferred activity result, with the kind choosing how and all state living in the
 * owner. Kind 0 gives a result to the callback registered for the request code, or parks it as
 * pending. Kind 1 turns a failed IntentSender launch into a result Intent for dispatchResult. Any
 * other kind forwards the payload to the owner's receiver.
 */
package app.tasks;

import android.content.Intent;
import android.content.IntentSender;

import java.io.Serializable;

import app.forwarding.ResultForwarder;
import app.results.CallbackEntry;
import app.results.ResultCallback;

public final class CallbackTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final int requestCode;
    public final Object payload;

    public CallbackTask(Object owner, int requestCode, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.requestCode = requestCode;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ResultRegistry dispatcher = (ResultRegistry) owner;
                Serializable result = (Serializable) ((androidx.emoji2.text.p_2) payload).b;
                // The request code maps to a key; an unknown code gives null and the result is
                // dropped.
                String key = (String) dispatcher.keysByRequestCode.get(requestCode);
                if (key != null) {
                    CallbackEntry info = (CallbackEntry) dispatcher.callbacksByKey.get(key);
                    ResultCallback callback = info != null ? info.callback : null;
                    // With no callback registered, the result is stored in pendingResults under
                    // the key, replacing any earlier value, and the key's stale parsed entry is
                    // discarded.
                    if (callback == null) {
                        dispatcher.parsedPendingResults.remove(key);
                        dispatcher.pendingResults.put(key, result);
                    } else if (dispatcher.launchedKeys.remove(key)) {
                        callback.onResult(result);
                    }
                }
                return;
            }
            case 1: {
                ResultRegistry dispatcher = (ResultRegistry) owner;
                IntentSender.SendIntentException exception = (IntentSender.SendIntentException) payload;
                Intent intent = new Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST").putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", exception);
                // Result code 0 is Activity.RESULT_CANCELED; the exception travels as an extra on
                // the Intent.
                dispatcher.dispatchResult(requestCode, 0, intent);
                return;
            }
            default: {
                ResultForwarder fragmentManager = (ResultForwarder) owner;
                Object result = payload;
                fragmentManager.receiver.deliver(requestCode, result);
            }
        }
    }
}
