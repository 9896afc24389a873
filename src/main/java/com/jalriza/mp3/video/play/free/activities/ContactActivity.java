/*
 * Contact form screen. It checks that name, message and email are filled in, then posts them as
 * form fields to the address from ApiUrls.getContactUrl() with AsyncHttpClient. submitMessage does
 * the checking and calls sendFeedback only when every field has text. sendFeedback opens a
 * progress dialog kept in a field, and the response handlers turn that same dialog into a success
 * or error alert. As a LocalizedActivity subclass it gets the saved language applied before its
 * layout loads, and onResume reports a screen view tagged with that language.
 */
package com.jalriza.mp3.video.play.free.activities;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jalriza.mp3.video.play.free.Application;
import com.jalriza.mp3.video.play.free.R;
import com.jalriza.mp3.video.play.free.utils.ApiUrls;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

public class ContactActivity extends LocalizedActivity {

    private EditText nameInput;
    private EditText emailInput;
    private EditText messageInput;
    /**
     * Built anew by each sendFeedback call. The response handlers reach the dialog through this
     * field and change it in place instead of opening a second one.
     */
    private SweetAlertDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        // Shows the up arrow. Its press arrives as android.R.id.home in onOptionsItemSelected,
        // which closes this screen.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.contact_us);

        nameInput = (EditText) findViewById(R.id.edittext_name);
        emailInput = (EditText) findViewById(R.id.edittext_email);
        messageInput = (EditText) findViewById(R.id.edittext_message);

        Button submitButton = (Button) findViewById(R.id.button_submit_message);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitMessage();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Tracker tracker = ((Application) getApplication()).getTracker();
        // The saved language code is appended to the screen name, so with "ru" saved the hit is
        // recorded as "ContactActivity ru". It is sent on every resume, including returns from
        // other screens.
        tracker.setScreenName("ContactActivity " + PreferenceManager.getDefaultSharedPreferences(this).getString("changeLanguage", ""));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Clears earlier error marks first so a field the user has since filled no longer shows one.
     * TextUtils.isEmpty rejects only zero-length text, so a message of a single space passes.
     */
    private void submitMessage() {
        emailInput.setError(null);
        nameInput.setError(null);
        messageInput.setError(null);

        boolean error = false;
        View focusView = null;
        String email = emailInput.getText().toString();
        String name = nameInput.getText().toString();
        String message = messageInput.getText().toString();

        // The checks run name, message, email, and each failing one overwrites focusView, so focus
        // goes to the last empty field in that order. With name and email both empty, both show
        // the error but the cursor lands on email.
        if (TextUtils.isEmpty(name)) {
            nameInput.setError(getString(R.string.required_field));
            focusView = nameInput;
            error = true;
        }

        if (TextUtils.isEmpty(message)) {
            messageInput.setError(getString(R.string.required_field));
            focusView = messageInput;
            error = true;
        }

        if (TextUtils.isEmpty(email)) {
            emailInput.setError(getString(R.string.required_field));
            focusView = emailInput;
            error = true;
        }

        // focusView is set in every branch that sets error, so it is not null here.
        if (error) {
            focusView.requestFocus();
        } else {
            sendFeedback(name, email, message);
        }
    }

    private void sendFeedback(String name, String email, String message) {
        RequestParams params = new RequestParams();
        params.put("name", name);
        params.put("email", email);
        params.put("message", message);

        progressDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        progressDialog.setTitleText(getString(R.string.please_wait));
        // Not cancelable while waiting, so the back key cannot dismiss the spinner before the
        // server answers.
        progressDialog.setCancelable(false);
        progressDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();
        client.post(ApiUrls.getContactUrl(), params, new AsyncHttpResponseHandler() {
            // Reuses the spinner dialog: it becomes a success alert with an OK button and only now
            // can be dismissed.
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressDialog.setTitleText(getString(R.string.thank_you_for_feedback))
                        .setConfirmText(getString(R.string.dialog_ok))
                        .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                progressDialog.setCancelable(true);
            }

            // Reached for a non-success status or a network error. The fields are never cleared,
            // so pressing submit again resends the same text.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressDialog.setTitleText(getString(R.string.server_error))
                        .setConfirmText(getString(R.string.dialog_ok))
                        .changeAlertType(SweetAlertDialog.ERROR_TYPE);
                progressDialog.setCancelable(true);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this activity, but the item is still passed to the superclass,
        // whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
