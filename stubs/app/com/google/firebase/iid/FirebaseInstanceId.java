// Stand-in for com.google.firebase:firebase-iid (the real one registers with Google's push server):
// a push token made once for this installation and kept in the app's preferences. Task and
// OnSuccessListener come from the served play-services-tasks, which needs no AndroidX for them.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

import evvito.adoniashop.ch.evvito.AppController;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** Completes on the main thread with this installation's token, made on first use. */
    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences preferences = AppController.sharedInstance().getSharedPreferences("push", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).apply();
        }
        final InstanceIdResult result = new InstanceIdResult(token);
        final TaskCompletionSource<InstanceIdResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                source.setResult(result);
            }
        });
        return source.getTask();
    }
}
