/*
 * Shows a crash report screen. Its report button runs a background AsyncTask that dumps the logcat
 * lines containing the pid passed in the launching Intent and posts them as a form field to the
 * URL in R.string.log_url. On HTTP 200 the task closes the screen and schedules an alarm
 * broadcast. A progress dialog tracks the task, and a 3000 ms timer posted on the button cancels
 * the task if it has not finished by then. readAllOf, getVersion and tryEmailAuthor are static
 * helpers; tryEmailAuthor builds a mail intent with device details and the given stack trace.
 */
package com.ci123.happybaby;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.ci123.happybaby.components.alarm.Alarm;
import com.lansalix.happybaby.R;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class CrashHandler extends Activity {

    public static final String TAG = "CrashHandler";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.app_name);

        setContentView(R.layout.crashhandler);

        final Button reportButton = (Button) findViewById(R.id.report);
        Button cancelButton = (Button) findViewById(R.id.cancel);

        reportButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                final ProgressDialog pd = new ProgressDialog(CrashHandler.this);
                pd.setMessage(getString(R.string.getting_log));
                pd.setIndeterminate(true);
                // Not cancelable, so only onPostExecute or the timeout below closes it.
                pd.setCancelable(false);
                pd.show();

                final AsyncTask<Void, Integer, Boolean> task = new AsyncTask<Void, Integer, Boolean>() {

                    // The logcat process, kept so onCancelled can destroy it.
                    Process p;
                    String log;

                    @Override
                    protected Boolean doInBackground(Void... params) {

                        try {

                            // slurp the logcat
                            Intent i = getIntent();
                            // Bundle.getInt returns 0 when no pid extra was given.
                            String pid = "" + i.getExtras().getInt("pid");

                            Log.v("main", pid);

                            // Runs through sh -c because exec alone does not interpret the pipe.
                            // The -d option makes logcat dump and exit, so the stream ends and
                            // readAllOf returns. grep keeps every line containing the pid text.
                            String[] cmds = {"/system/bin/sh", "-c", "logcat -d -v threadtime | grep " + pid};

                            p = Runtime.getRuntime().exec(cmds);
                            log = readAllOf(CrashHandler.this, p.getInputStream());

                            // 50 is only a marker that onProgressUpdate recognises to change the
                            // dialog text on the UI thread.
                            publishProgress(50);
                            HttpPost httpRequest = new HttpPost(getString(R.string.log_url));

                            List<NameValuePair> formParams= new ArrayList<NameValuePair>();
                            // The whole log goes in one UTF-8 form-encoded field named log.
                            formParams.add(new BasicNameValuePair("log", log));

                            try
                            {
                                HttpEntity httpentity = new UrlEncodedFormEntity(formParams, "UTF-8");
                                httpRequest.setEntity(httpentity);
                                HttpClient httpclient = new DefaultHttpClient();

                                //取得HttpResponse
                                HttpResponse httpResponse = httpclient.execute(httpRequest);

                                //若状态码为200 ok
                                if(httpResponse.getStatusLine().getStatusCode() == 200)
                                {
                                    // Only status 200 counts as sent; any other status or
                                    // exception returns false and keeps the screen open.
                                    return true;
                                }
                                else
                                {
                                    return false;
                                }
                            }catch(Exception e) {

                                e.printStackTrace();
                                return false;
                            }
                        } catch (IOException e) {

                            e.printStackTrace();

                            return false;
                        }
                    }

                    @Override
                    protected void onProgressUpdate(Integer... progress) {

                        int percent = progress[0];

                        if (percent == 50) {

                            pd.setMessage("开始发送");
                        }
                    }

                    @Override
                    protected void onCancelled() {

                        // Runs instead of onPostExecute after task.cancel, stopping the logcat
                        // process.
                        p.destroy();
                    }
                    
                    @Override
                    protected void onPostExecute(Boolean success) {

                        // On success the screen finishes and set_alarm schedules the broadcast; on
                        // failure only the dialog closes, so the user can press report again.
                        if (success)  {
                            pd.setMessage("发送成功");
                            pd.dismiss();
                            CrashHandler.this.finish();
                            CrashHandler.set_alarm(CrashHandler.this);
                        } else {
                            pd.setMessage("发送失败");
                            pd.dismiss();
                        }
                    }
                }.execute();

                // 3秒后仍未完成则视为发送失败
                reportButton.postDelayed(new Runnable() {
                    
                    public void run() {
                        
                        // A task that finished within 3000 ms makes this a no-op. Otherwise
                        // cancel(true) interrupts the background thread and onPostExecute will not
                        // run, so this alert is the only failure notice.
                        if (task.getStatus() != AsyncTask.Status.FINISHED) {

                            pd.dismiss();
                            task.cancel(true);

                            new AlertDialog.Builder(CrashHandler.this)
                                .setMessage("发送失败")
                                .setCancelable(true)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                        }
                    }
                }, 3000);    
            }
        });        

        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // Cancel just closes the screen without sending or scheduling anything.
                CrashHandler.this.finish();
            }
        });
    }

    @Override
    public void onResume() {

        super.onResume();

        // Paired with MobclickAgent.onPause below so the analytics library records this screen's
        // session.
        MobclickAgent.onResume(this);
    }
        
    @Override
    public void onPause() {

        super.onPause();

        MobclickAgent.onPause(this);
    }

    // 在crash报告发送完后1秒发送alarm
    static void set_alarm(Context context) {

        Intent intent = new Intent();
        intent.setAction("com.lansalix.happybabby.ALARM_ALERT");
        intent.setClass(context, Alarm.class);
        intent.putExtra("idx", -1);

        // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent matching
        // this one, so repeated reports leave a single alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am;
        am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP fires at wall-clock time now plus 1000 ms even if the device is asleep.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, sender);
    }

    static String readAllOf(Context context, InputStream is) throws IOException {
        BufferedReader bufferedReader =
                new BufferedReader(new InputStreamReader(is), 8096);
        String line;
        StringBuilder contents = new StringBuilder();
        // readLine strips line endings, so one newline is added per line; an empty stream returns
        // an empty string.
        while ((line = bufferedReader.readLine()) != null) {
            contents.append(line);
            contents.append("\n");
        }

        return contents.toString();
    }

    static boolean tryEmailAuthor(Context context, String stacktrace) {

        String                 authorEmail = context.getString(R.string.author_email);
        Intent                 i           = new Intent(android.content.Intent.ACTION_SEND);
        String                 modVersion  = "";
        Process                p           = null;

        // The getprop output is trimmed; any failure leaves modVersion empty, which becomes the
        // fixed label below.
        try {
            String[] cmds = { "getprop", "ro.modversion" };
            p = Runtime.getRuntime().exec(cmds);
            modVersion = readAllOf(context, p.getInputStream()).trim();
        } catch (Exception e) {
        }
        if (modVersion.length() == 0) {
            modVersion = "original";
        }

        i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {authorEmail, ""});
        // The subject pattern from resources receives app version, device model, mod version and
        // build fingerprint as arguments 0 to 3.
        i.putExtra(android.content.Intent.EXTRA_SUBJECT,
                   MessageFormat.format(context.getString(R.string.crash_subject),
                                        getVersion(context), Build.MODEL,
                                        modVersion, Build.FINGERPRINT));

        i.setType("message/rfc822");
        i.putExtra(android.content.Intent.EXTRA_TEXT,
                   stacktrace == null ? "" : stacktrace);
        // Returns true only when the direct send starts. When no activity handles it a chooser is
        // tried, but the method still returns false.
        try {
            context.startActivity(i);
            return true;
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(Intent.createChooser(i, null));
            } catch (Exception e2) {
                e2.printStackTrace();
                Log.v("main", e2.toString());
            }
        }

        return false;
    }

    static String getVersion(Context context) {
        String version = null;
        // Any exception, including an unknown package name, falls back to the unknown_version
        // resource string.
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (Exception e1) {
            version = context.getString(R.string.unknown_version);
        }
        return version;
    }
}
