/*
 * Logs the user out. Logmeout stores the snackbar view in a static field and starts LogoutTask.
 * The task shows a non-cancellable progress dialog, deletes the Firebase instance ID off the main
 * thread, and then clears the saved session and shows a snackbar. A short-lived thread then opens
 * LoginActivity on a fresh task and finishes the calling screen. The context passed in must be an
 * Activity, because it is cast to one at the end.
 */
package com.dravodor.friendsapp.utill;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.dravodor.friendsapp.Activity.LoginActivity;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

public class Logout {
    /**
     * Static and set to false after the first logout, with nothing shown here setting it back to
     * true. Later logouts in the same process therefore skip the wait.
     */
    static boolean _active = true;
    Context context;
    /**
     * Static, so showSnackbar uses whichever layout the latest Logmeout call stored.
     */
    static View snackbarLayout;

    private static void showSnackbar(String message, String buttonTitle) {
        Snackbar snackbar = Snackbar.make(snackbarLayout, "" + message, Snackbar.LENGTH_LONG);
        // The action has no effect when tapped; it only supplies the button label.
        snackbar.setAction(buttonTitle, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        snackbar.show();
    }
    public void Logmeout(Context context,View layout){
        this.context = context;
        snackbarLayout = layout;
        // Starts the task; the dialog appears before the background work runs.
        new Logout.LogoutTask(this.context).execute();

    }

    private static class LogoutTask extends AsyncTask<Void,Void,Void>{
        Context context;
        ProgressDialog progressDialog;
        LogoutTask(Context context){this.context=context;}
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
        @Override
        protected Void doInBackground(Void... voids) {
            try{
                // This call blocks on the network, which is why it runs in doInBackground. A
                // failure is only logged, and the logout still goes ahead.
                FirebaseInstanceId.getInstance().deleteInstanceId();
            }catch(IOException e){e.printStackTrace();}
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread once the Firebase call returns, so the session is cleared
            // only after the instance ID step has finished.
            if(progressDialog!=null && progressDialog.isShowing())progressDialog.dismiss();
            PrefManager prefManager=new PrefManager(context);
            prefManager.clearSession();
            showSnackbar("Logged out Successfully","");
            Thread splashTread = new Thread() {
                @Override
                public void run() {
                    int waited = 0;
                    try {
                        // short pause before opening the login screen
                        while (_active && (waited < 1)) {
                            sleep(500);
                            waited ++;
                        }
                    } catch (InterruptedException e) {
                        // do nothing
                    } finally {
                        // Placed in finally so the login screen opens even if the sleep is
                        // interrupted.
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.putExtra("finish", true);
                        // CLEAR_TASK together with NEW_TASK removes every existing screen, so Back
                        // cannot return to logged-in content.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(intent);
                        ((Activity)context ).finish();
                        // Clearing the flag here stops the pause on any later logout in the same
                        // process.
                        _active = false;
                    }
                }
            };
            splashTread.start();
        }
    }
}
