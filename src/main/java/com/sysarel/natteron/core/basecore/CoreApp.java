package com.sysarel.natteron.core.basecore;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * The application. Sign-in is not part of this app, so the signed-in user's id is read from the
 * "settings" preferences (key user_id), as is the server address (key server_url).
 */
public class CoreApp extends Application {

    public static CoreApp instance;
    public Utility utility;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        utility = new Utility(this);
    }

    public static class Utility {
        final Context context;
        public long userId;

        Utility(Context context) {
            this.context = context;
            userId = context.getSharedPreferences("settings", Context.MODE_PRIVATE).getLong("user_id", 0);
        }

        public boolean isNetworkAvailable() {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }

        public void showToast(String message, int duration) {
            Toast.makeText(context, message, duration).show();
        }
    }
}
