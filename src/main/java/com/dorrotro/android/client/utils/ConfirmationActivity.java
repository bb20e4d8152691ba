/*
 * Shows one confirmation request started through ActivityStarter. onCreate binds the screen to the
 * request or closes it at once, and user input pushes back the request's inactivity timeout. Every
 * close goes through answer, which reports an Outcome and finishes the screen.
 */
package com.dorrotro.android.client.utils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.dorrotro.android.common.databinding.NnlAsmsdkCorConfConfirmationLayoutBinding;

/**
 * Asks the user to authorize or decline: shows KEY_PROMPT_TEXT, or else KEY_TRANSACTION_CONTENT,
 * and answers its ActivityStarter caller with an Outcome: SUCCESS for Authorize, CANCELED for
 * Decline or leaving the screen, USER_NOT_RESPONSIVE when the inactivity timeout closed it.
 */
public class ConfirmationActivity extends AppCompatActivity {
    public static final String KEY_PROMPT_TEXT = "KEY_PROMPT_TEXT";
    public static final String KEY_TRANSACTION_CONTENT = "KEY_TRANSACTION_CONTENT";
    private static final String TAG = ConfirmationActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Only a request that is still New or Started is shown; any other state closes the screen
        // without binding it.
        switch (ActivityStarter.getState(intent)) {
            case New:
            case Started:
                // A recreated screen binds to the same request and shows it again.
                ActivityStarter.setActivity(this, intent);
                break;
            default:
                Logger.i(TAG, "Request already answered or timed out; closing.");
                finish();
                return;
        }

        NnlAsmsdkCorConfConfirmationLayoutBinding binding = NnlAsmsdkCorConfConfirmationLayoutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        String text = intent.getStringExtra(KEY_PROMPT_TEXT);
        // The prompt text wins. Without KEY_PROMPT_TEXT the transaction content fills the same
        // view, and the separate transactionContent view stays hidden in both cases.
        binding.asmPresenceTextView.setText(text != null ? text : intent.getStringExtra(KEY_TRANSACTION_CONTENT));
        binding.transactionContent.setVisibility(View.GONE);
        binding.asmPresenceAuthorizeButton.setOnClickListener(v -> answer(Outcome.SUCCESS));
        binding.asmPresenceDeclineButton.setOnClickListener(v -> answer(Outcome.CANCELED));
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key press on this screen goes to ActivityStarter, so the request's
        // inactivity timeout starts over.
        ActivityStarter.resetTimeout(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a screen that is really going away answers; ActivityStarter ignores a second answer.
        if (isFinishing()) {
            // A rotation gives isFinishing false, so nothing is sent and the recreated screen
            // rebinds in onCreate. At a real close, state Inactive gives USER_NOT_RESPONSIVE, and
            // any other state, such as after Back, gives CANCELED.
            answer(ActivityStarter.getState(getIntent()) == ActivityStarter.State.Inactive
                    ? Outcome.USER_NOT_RESPONSIVE : Outcome.CANCELED);
        }
    }

    /**
     * Both buttons end here, and after a button press onDestroy calls this again because
     * isFinishing is then true.
     */
    private void answer(Outcome outcome) {
        ActivityStarter.setResult(getIntent(), outcome);
        finish();
    }
}
