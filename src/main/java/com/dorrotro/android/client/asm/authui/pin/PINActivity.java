/*
 * Runs a PIN pad screen that enrolls, verifies or changes a PIN and reports the outcome to the
 * caller through ActivityStarter. onCreate reads the action and incoming parameters from the
 * intent, picks the first step in processorState and builds a PinPad whose submissions reach the
 * inner PinProcessor. onEnter moves processorState from step to step, rebuilding the pad through
 * updatePinpad, and calls PinManager to enroll, verify or change the PIN. After setup, results go
 * through finishWithResult, which clears pinProcessor so later lifecycle callbacks post nothing
 * more.
 */
package com.dorrotro.android.client.asm.authui.pin;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.authui.pin.pinpad.PinManageProcess;
import com.dorrotro.android.client.asm.authui.pin.pinpad.PinPad;
import com.dorrotro.android.client.asm.pinmanagement.PinDatabase;
import com.dorrotro.android.client.asm.pinmanagement.PinManager;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.UVTMatcherInParams;
import com.dorrotro.android.client.asm.sdk.UVTMatcherOutParams;
import com.dorrotro.android.client.utils.ActivityStarter;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.client.utils.ShowWhenLocked;
import com.dorrotro.android.uaf.UVTHelper;

/**
 * Default PIN Authenticator UI
 */
public class PINActivity extends FragmentActivity {
    private static final String LOG_TAG = PINActivity.class.getSimpleName();

    /**
     * An optional boolean extra that indicates to show over lock screen
     */
    public static final String KEY_SHOW_WHEN_LOCKED = "KEY_SHOW_WHEN_LOCKED";

    /**
     * An optional String prompt message
     */
    public static final String KEY_PROMPT_TEXT = "KEY_PROMPT_TEXT";

    /**
     * Steps of the PIN flow, each tied to the pad type it shows; UI_ID_MAX maps to INVALID_TYPE
     * and means no step is active, so updatePinpad cancels when asked to show it.
     */
    enum PINProcessorState {
        UI_ID_CREATEPIN (PinPad.TYPE.CREATE_PIN),
        UI_ID_CREATEPIN_CONF (PinPad.TYPE.CONFIRM_PIN),
        UI_ID_CHECKPIN (PinPad.TYPE.ENTER_PIN),
        UI_ID_CHANGEPIN (PinPad.TYPE.OLD_PIN),
        UI_ID_CHANGEPIN_NEW1 (PinPad.TYPE.NEW_PIN_1),
        UI_ID_CHANGEPIN_NEW2 (PinPad.TYPE.NEW_PIN_2),
        UI_ID_MAX   (PinPad.TYPE.INVALID_TYPE);

        private final PinPad.TYPE pinPadType;

        PINProcessorState(PinPad.TYPE pinPadType) {
            this.pinPadType = pinPadType;
        }

        public PinPad.TYPE getPinPadType() {
            return pinPadType;
        }
    };

    /**
     * Starts at UI_ID_MAX and gets a real step only in onCreate; it is also parked at UI_ID_MAX
     * while a PIN is being enrolled or verified.
     */
    private PINProcessorState processorState = PINProcessorState.UI_ID_MAX;
    private UVTMatcherInParams matcherInParams;

    /**
     * Supplies the failed attempt count after each failed verification; it is read from whichever
     * incoming parameters onCreate accepted.
     */
    private IMatcher.IAntiHammeringCallback antiHammeringCallback;
    /**
     * First entry of a new PIN, held until the confirmation entry is compared with it.
     */
    private String newPin;
    /**
     * Old PIN, stored only after it verified in the UI_ID_CHANGEPIN step, and passed to changePin.
     */
    private String currentPin;
    /**
     * Set once the window is attached; onPause posts a cancel result only after this.
     */
    private boolean attached = false;
    /**
     * Receives pad events and owns the finish logic; set to null once a result is posted, which
     * stops further posts from onPause, onDestroy and onBackPressed.
     */
    private PinProcessor pinProcessor = null;
    private PinPad pinPad = null;

    private PinManager pinManager;
    private PinDatabase.PinConfig pinConfig;
    private PINMatcher.ACTION action;
    /**
     * True when the incoming data was settings parameters, which selects MatcherSettingsOutParams
     * as the result type.
     */
    private boolean settingsMode = false;
    /**
     * -1 until onCreate reads the callback; refreshed after each failed verify and used by
     * showInvalidPinInfo.
     */
    private int failedCount = -1;
    /**
     * Caller prompt from KEY_PROMPT_TEXT; when null or empty, updatePinpad picks a default by
     * action.
     */
    private String promptText = null;

    @Override
    public void onAttachedToWindow() {
        Logger.v(LOG_TAG, "onAttachedToWindow");
        this.attached = true;
        super.onAttachedToWindow();
    }

    /**
     * Back does not close the screen directly: with a live processor it posts CANCEL and finishes
     * through finishWithResult, and super is not called.
     */
    @Override
    public void onBackPressed() {
        Logger.v(LOG_TAG, "onBackPressed");
        if (this.pinProcessor != null){
            this.pinProcessor.onCancel();
        }
    }

    /**
     * The pad is rebuilt so it uses the new orientation; its state is copied into a scratch bundle
     * first and restored into the new pad so the entry in progress survives.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Bundle outState = new Bundle();
        this.pinPad.onSaveState(outState);
        updatePinpad();
        this.pinPad.onRestoreState(outState);
    }

    /**
     * On a fresh start the action picks the first step, the incoming data decides between matcher
     * and settings mode, and PinManager and pinConfig are set up; a recreated instance only
     * rebinds to ActivityStarter before the pad is built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        try {
            if (getIntent().getBooleanExtra(KEY_SHOW_WHEN_LOCKED, false)) {
                ShowWhenLocked.enable(this);
            }

            promptText = getIntent().getStringExtra(KEY_PROMPT_TEXT);

            Intent intent = getIntent();
            // Defaults to true when the extra is absent.
            boolean isGlobal = intent.getBooleanExtra("GLOBAL_ENROLLMENT", true);
            int actionNum = intent.getIntExtra("ACTION", PINMatcher.ACTION.NONE.ordinal());
            // The action travels as an ordinal, so the extra must match PINMatcher.ACTION's
            // declaration order; a missing extra yields NONE.
            this.action = PINMatcher.ACTION.values()[actionNum];

            ActivityStarter.State state = ActivityStarter.getState(intent);
            switch (state) {
                case New:
                    // starting for the first time
                    ActivityStarter.setActivity(this, intent);
                    try {
                        // If the data is not UVTMatcherInParams the cast throws and the catch
                        // below retries it as settings parameters.
                        matcherInParams = (UVTMatcherInParams) ActivityStarter.getIncomingData(getIntent());
                        if (action == PINMatcher.ACTION.ENROLL) {
                            processorState = PINProcessorState.UI_ID_CREATEPIN;
                        } else if (action == PINMatcher.ACTION.IDENTIFY || action == PINMatcher.ACTION.REGISTER) {
                            processorState = PINProcessorState.UI_ID_CHECKPIN;
                        } else if (action == PINMatcher.ACTION.MANAGE) {
                            processorState = PINProcessorState.UI_ID_CHANGEPIN;
                        } else {
                            Logger.e(LOG_TAG, "Unexpected state");
                            ActivityStarter.setResult(getIntent(), new IMatcher.MatcherOutParams(IMatcher.RESULT.ERRORAUTH));
                            finish();
                            return;
                        }

                        // save antiHammeringCallback and initial failedCount
                        this.antiHammeringCallback = this.matcherInParams.getAntiHammeringCallback();
                        this.failedCount = this.antiHammeringCallback.getFailedCount();
                        pinManager = new PinManager(matcherInParams.getAAID(), this, antiHammeringCallback)
                                .setCallerId(matcherInParams.getCallerId())
                                .setAppId(matcherInParams.getAppId())
                                .setKeyId(matcherInParams.getKeyId())
                                .setGlobalEnrollment(isGlobal);
                    } catch (ClassCastException e) {
                        // Settings parameters allow only MANAGE, and they carry no caller, app or
                        // key id, so PinManager gets only the AAID and the global flag.
                        Logger.i(LOG_TAG, "Failed to get MatcherInParams, check for PINChangeInParams");
                        IMatcher.MatcherSettingsInParams settingsInParams = (IMatcher.MatcherSettingsInParams) ActivityStarter.getIncomingData(getIntent());
                        settingsMode = true;
                        if (action == PINMatcher.ACTION.MANAGE) {
                            processorState = PINProcessorState.UI_ID_CHANGEPIN;
                        } else {
                            Logger.e(LOG_TAG, "Unexpected state, expected MANAGE state");
                            ActivityStarter.setResult(getIntent(), new IMatcher.MatcherSettingsOutParams(IMatcher.RESULT.ERRORAUTH));
                            finish();
                            return;
                        }
                        // save antiHammeringCallback and initial failedCount
                        this.antiHammeringCallback = settingsInParams.getAntiHammeringCallback();
                        this.failedCount = this.antiHammeringCallback.getFailedCount();
                        pinManager = new PinManager(settingsInParams.getAAID(), this, antiHammeringCallback)
                                .setGlobalEnrollment(isGlobal);
                    }
                    // Read once here; criteria checks and failed attempt messages rely on it.
                    pinConfig = pinManager.getPinConfig();
                    break;

                // Started means a previous instance already registered this request, so only the
                // new activity is bound and no incoming data is read again.
                case Started:
                    // Bind to existing UI instance
                    ActivityStarter.setActivity(this, intent);
                    break;

                // The result was already delivered before the recreation, so this instance closes
                // without posting another.
                case Completed:
                    Logger.e(LOG_TAG, "Activity had been recreated in Completed state and will be finished");
                    finish();
                    return;

                case Inactive:
                    break;
            }
            // Saved state overrides the state chosen above. It holds no PIN, so a flow resumes at
            // the first entry of its step (see onSaveInstanceState).
            if (savedInstanceState != null) {
                processorState = (PINProcessorState) savedInstanceState.getSerializable("STATE");
            }

            // Built after processorState is final, since updatePinpad reads it to choose the pad
            // type.
            this.pinProcessor = new PinProcessor();
            updatePinpad();
            // A null bundle on a first start is passed as is.
            this.pinPad.onRestoreState(savedInstanceState);

        } catch (AsmException e) {
            Logger.e(LOG_TAG, "Unexpected condition. This may indicate a programming issue", e);
            ActivityStarter.setResult(getIntent(), new IMatcher.MatcherOutParams(IMatcher.RESULT.ERRORAUTH));
            finish();
        }
    }

    /**
     * Posts SYSTEM_CANCELED if no result was posted yet; after finishWithResult has run,
     * pinProcessor is null and nothing happens.
     */
    @Override
    public void onDestroy() {
        Logger.v(LOG_TAG, "onDestroy");
        if (this.pinProcessor != null){
            this.pinProcessor.finishWithResult(IMatcher.RESULT.SYSTEM_CANCELED);
        }
        super.onDestroy();
    }

    /**
     * Leaving the screen after it was shown, for example to another app or the lock screen, ends
     * the request with SYSTEM_CANCELED.
     */
    @Override
    public void onPause() {
        Logger.v(LOG_TAG, "onPause");
        if (this.pinProcessor != null && this.attached){
            this.pinProcessor.finishWithResult(IMatcher.RESULT.SYSTEM_CANCELED);
        }
        super.onPause();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // No PIN is saved, as the system may keep the bundle outside the process: a step that
        // needs the current or the new PIN is saved as the entry that asks for it again, and the
        // pad's input is left out.
        outState.putSerializable("STATE", processorState == PINProcessorState.UI_ID_CREATEPIN_CONF ? PINProcessorState.UI_ID_CREATEPIN
                : processorState == PINProcessorState.UI_ID_CHANGEPIN_NEW1 || processorState == PINProcessorState.UI_ID_CHANGEPIN_NEW2
                ? PINProcessorState.UI_ID_CHANGEPIN : processorState);
        pinPad.onSaveState(outState);
        outState.remove(PinPad.KEY_INPUT);
    }

    /**
     * Each touch restarts the ActivityStarter timeout, just as each key press does through
     * onKeyDown.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ActivityStarter.resetTimeout(getIntent());
        return super.onTouchEvent(event);
    }

    /**
     * Bridge between the pad and the activity: the pad reports cancel, key presses and submitted
     * PINs here, and each submission is handled according to the current processorState.
     */
    private class PinProcessor implements PinManageProcess {
        @Override
        public void onCancel() {
            finishWithResult(IMatcher.RESULT.CANCEL);
        }

        @Override
        public void onKeyDown() {
            ActivityStarter.resetTimeout(getIntent());
        }

        @Override
        public void onEnter(String pin) {
            // States not listed, such as UI_ID_MAX while a PIN is processed, ignore the
            // submission.
            switch (processorState) {
                case UI_ID_CREATEPIN:

                    // user has enter pin the first time, request confirmation
                    Logger.i(LOG_TAG, "Begin to confirm pin");
                    // A new PIN that fails the repeat or sequence limits keeps the user on the
                    // same step with a cleared pad.
                    if (meetsPinCriteria(PINActivity.this, pin, pinConfig.maxRepeatDigits, pinConfig.maxSequentialDigits)) {
                        newPin = pin;
                        processorState = PINProcessorState.UI_ID_CREATEPIN_CONF;
                        updatePinpad();
                    } else {
                        pinPad.setInfoText(PINActivity.this, getString(R.string.nnl_asm_pin_not_meet_criteria));
                        pinPad.reset();
                    }
                    break;
                case UI_ID_CREATEPIN_CONF: {
                    // On mismatch the flow goes back to the first entry rather than asking for the
                    // confirmation again, and the stored newPin is replaced by the next accepted
                    // entry.
                    if (newPin.equals(pin)) {
                        Logger.i(LOG_TAG, "Create new pin succeeded");
                        // Parked before enrolling so a second submission during enroll falls
                        // through; a failed enroll is reported as CANCEL.
                        processorState = PINProcessorState.UI_ID_MAX;
                        try {
                            pinManager.enroll(pin);
                            finishWithResult(IMatcher.RESULT.SUCCESS);
                        } catch (AsmException e) {
                            Logger.e(LOG_TAG, "PIN enrollment failed");
                            finishWithResult(IMatcher.RESULT.CANCEL);
                        }
                      } else {
                        Logger.i(LOG_TAG, "Confirm pin failed");
                        processorState = PINProcessorState.UI_ID_CREATEPIN;
                        updatePinpad();
                        pinPad.setInfoText(PINActivity.this, getString(R.string.nnl_asm_pin_pins_dont_match));
                    }
                    break;
                }
                case UI_ID_CHECKPIN:
                case UI_ID_CHANGEPIN:
                    verifyPin(PINActivity.this, pin);
                    break;

                case UI_ID_CHANGEPIN_NEW1: {
                    Logger.i(LOG_TAG, "Begin to confirm new pin 2");
                    String message = null;
                    // The criteria check runs first, so a PIN that fails both checks shows only
                    // the criteria message.
                    if (!meetsPinCriteria(PINActivity.this, pin, pinConfig.maxRepeatDigits, pinConfig.maxSequentialDigits))
                        message = getString(R.string.nnl_asm_pin_not_meet_criteria);
                    else if (pinManager.hasPinBeenUsed(pin))
                        message = getString(R.string.nnl_asm_pin_used_before);

                    if (message == null) {
                        newPin = pin;
                        processorState = PINProcessorState.UI_ID_CHANGEPIN_NEW2;
                        updatePinpad();
                    } else {
                        pinPad.setInfoText(PINActivity.this, message);
                        pinPad.reset();
                    }
                    break;
                }
                case UI_ID_CHANGEPIN_NEW2: {
                    if (newPin.equals(pin)) {
                        // Any status other than SUCCESS from changePin is reported to the caller
                        // as CANCEL.
                        if (pinManager.changePin(currentPin, pin).equals(PinManager.VerifyStatus.SUCCESS)) {
                            Logger.i(LOG_TAG, "Change pin succeeded");
                            finishWithResult(IMatcher.RESULT.SUCCESS);
                        } else {
                            Logger.i(LOG_TAG, "Change pin failed");
                            finishWithResult(IMatcher.RESULT.CANCEL);
                        }
                    } else {
                        // failed, show info and return to UI_ID_CHANGEPIN_NEW1
                        Logger.i(LOG_TAG, "Change pin failed");
                        // A mismatch returns to the first new PIN entry; currentPin is kept, so
                        // the old PIN is not asked for again.
                        processorState = PINProcessorState.UI_ID_CHANGEPIN_NEW1;
                        updatePinpad();
                        pinPad.setInfoText(PINActivity.this, getString(R.string.nnl_asm_pin_pins_dont_match));
                    }
                    break;
                }
            }
        }

        /**
         * Build result information and finish activity
         * @param result Result code
         */
        private void finishWithResult(IMatcher.RESULT result) {
            // The ActivityStarter state decides what is posted: New throws because setActivity has
            // not run, Inactive turns the result into TIMEOUT, Started posts the result, and
            // Completed posts nothing.
            Intent intent = getIntent();
            ActivityStarter.State state = ActivityStarter.getState(intent);
            if (state == ActivityStarter.State.New)
                throw new IllegalStateException("Illegal ActivityStarter state, should call ActivityStarter.setActivity first");
            if (state == ActivityStarter.State.Inactive) {
                result = IMatcher.RESULT.TIMEOUT;
                state = ActivityStarter.State.Started;
            }

            if (state == ActivityStarter.State.Started) {
                // In matcher mode the result always carries a UVT built from the AAID and final
                // challenge, whatever the result code.
                if (settingsMode)
                    ActivityStarter.setResult(getIntent(), new IMatcher.MatcherSettingsOutParams(result));
                else
                    ActivityStarter.setResult(getIntent(), new UVTMatcherOutParams(result,
                            null,
                            null,
                            new UVTHelper(matcherInParams.getAAID(), matcherInParams.getFinalChallenge()).createUVT())
                    );
            }

            // Cleared before finishing so the onPause and onDestroy that follow do not post
            // SYSTEM_CANCELED over this result.
            pinProcessor = null;
            PINActivity.this.finish();
        }
    }

    /**
     * Picks the failure message from failedCount and pinConfig. With maxFalseAttempts 10: count 3
     * shows the plain message, 6 shows it with the count, 5 shows the counted message as an alert,
     * 7 the anti-hammering alert, 9 the last attempt alert, and 10 clears the text.
     */
    private void showInvalidPinInfo() {
        String message = getString(R.string.nnl_asm_pin_msg_invalid_pin);
        // With a lockout period configured, only the plain message is shown and no alerts appear.
        if (pinConfig.lockoutPeriod != 0){
            pinPad.setInfoText(this,message);
            return;
        }
        if (failedCount >= pinConfig.maxFalseAttempts / 2)
            message = String.format(getResources().getString(R.string.nnl_asm_pin_invalid_pin_with_number), failedCount);
        // The last attempt check comes first, so with maxFalseAttempts 4 a count of 3 warns of the
        // last attempt while 4 matches 4 / 2 + 2 and shows the anti-hammering alert.
        if (failedCount == pinConfig.maxFalseAttempts - 1) {
            showAlert(getString(R.string.nnl_asm_pin_alert_message_before_last_attempt));
            message = null;
        } else if (failedCount == pinConfig.maxFalseAttempts / 2 + 2) {
            showAlert(String.format(getString(R.string.nnl_asm_pin_antihammering_alert_message), pinConfig.maxFalseAttempts));
            message = null;
        } else if (failedCount == pinConfig.maxFalseAttempts / 2) {
            showAlert(message);
            message = null;
        } else if (failedCount == pinConfig.maxFalseAttempts) {
            message = null;
        }
        pinPad.setInfoText(this, message);
    }

    /**
     * Update currently shown Pinpad in accordance with currently used processorState
     */
    private void updatePinpad() {
        Logger.i(LOG_TAG, "updatePinpad. State: " + processorState);
        // A null or UI_ID_MAX state cancels the flow; before pinProcessor exists in onCreate
        // nothing happens.
        if (processorState == null || processorState.getPinPadType() == PinPad.TYPE.INVALID_TYPE) {
            //fail
            if (pinProcessor != null)
            pinProcessor.onCancel();
        } else {
            PinPad.TYPE pintype = processorState.getPinPadType();
            // Read on every rebuild, which is what lets onConfigurationChanged switch the layout.
            int orientation = getResources().getConfiguration().orientation;
            int pinLength = pinManager.getPinLength();
            String prompt = promptText;
            // Default prompt: ENROLL and REGISTER use the registration text, IDENTIFY uses the
            // transaction text when a transaction is present and the authentication text
            // otherwise, and any other action gets the authentication text.
            if (null == prompt || prompt.isEmpty()) {
                prompt = action == PINMatcher.ACTION.ENROLL || action == PINMatcher.ACTION.REGISTER ?
                        getString(R.string.nnl_asmsdk_uaf_reg_default_prompt) : action == PINMatcher.ACTION.IDENTIFY ?
                        matcherInParams.getTransText() != null ? getString(R.string.nnl_asmsdk_uaf_trans_default_prompt) : getString(R.string.nnl_asmsdk_uaf_auth_default_prompt) : getString(R.string.nnl_asmsdk_uaf_auth_default_prompt);
            }
            // A new pad replaces the old one on each call, so input, info text and state live only
            // in the current instance.
            pinPad = new PinPad(this, pinProcessor, pintype, orientation, pinConfig, pinLength, prompt);
        }
    }

    /**
     * Verifies the PIN and finishes with success or shows the failure info
     */
    static void verifyPin(PINActivity pinActivity, String pin) {
        // The state is parked at UI_ID_MAX while verifying, so a second submission during
        // verification falls through onEnter. It is put back only on the mismatch paths below; a
        // lockout or an erased PIN leaves it parked.
        PINProcessorState state = pinActivity.processorState;
        pinActivity.processorState = PINProcessorState.UI_ID_MAX;

        // failedCount is refreshed only on failure; a success leaves the last read value.
        PinManager.VerifyStatus status = pinActivity.pinManager.verify(pin);
        boolean matchOperationIsSuccessful = status.equals(PinManager.VerifyStatus.SUCCESS);
        if (!matchOperationIsSuccessful) {
            Logger.e(LOG_TAG, "PIN Match operation failed, state: " + state);
            // update failed counter
            pinActivity.failedCount = pinActivity.antiHammeringCallback.getFailedCount();
            if (status.equals(PinManager.VerifyStatus.PIN_LOCKOUT)) {
                pinActivity.pinProcessor.finishWithResult(IMatcher.RESULT.USER_LOCKOUT);
                return;
            }
            if (status.equals(PinManager.VerifyStatus.PIN_ERASED)) {
                Logger.e(LOG_TAG, "Anti-hammering test failed");
                pinActivity.pinProcessor.finishWithResult(IMatcher.RESULT.KEY_DISAPPEARED_PERMANENTLY);
                return;
            }
        }
        // Only the check and change steps reach here; a mismatch shows the failure info and
        // returns to the same step with a cleared pad.
        switch (state) {
            case UI_ID_CHECKPIN:
                if (matchOperationIsSuccessful) pinActivity.pinProcessor.finishWithResult(IMatcher.RESULT.SUCCESS);
                else {
                    Logger.i(LOG_TAG, "Auth pin failed");
                    pinActivity.showInvalidPinInfo();
                    pinActivity.processorState = PINProcessorState.UI_ID_CHECKPIN;
                    pinActivity.pinPad.reset();
                }
                break;

            case UI_ID_CHANGEPIN:
                if (matchOperationIsSuccessful) {
                    Logger.i(LOG_TAG, "Begin to confirm new pin 1");
                    // Kept for changePin in UI_ID_CHANGEPIN_NEW2.
                    pinActivity.currentPin = pin;
                    pinActivity.processorState = PINProcessorState.UI_ID_CHANGEPIN_NEW1;
                    pinActivity.updatePinpad();
                } else {
                    pinActivity.showInvalidPinInfo();
                    pinActivity.processorState = PINProcessorState.UI_ID_CHANGEPIN;
                    Logger.i(LOG_TAG, "Confirm pin failed");
                    pinActivity.pinPad.reset();
                }
                break;
        }
    }

    /**
     * Validates user pin for PIN criteria and returns true if criteria is met
     * @return true if all criteria are met
     */
    static boolean meetsPinCriteria(PINActivity pinActivity, String userPIN, int maxRepeats, int maxSequence) {

        // Scans neighbouring digit pairs and keeps three run lengths: equal digits, ascending by
        // one, descending by one. A step that matches one run resets the other two; any other step
        // resets all three. It fails as soon as a run passes its limit.
        boolean rc = true;
        int sequential;
        int descending_sequential;
        int repeats;
        int firstNum, secNum;

        // Runs start at 1 because a single digit is a run of one; a PIN shorter than two
        // characters skips the loop and passes.
        sequential = descending_sequential = repeats = 1;

        for (int i = 0; i < userPIN.length() - 1; i++) {
            firstNum = Character.getNumericValue(userPIN.charAt(i));
            secNum = Character.getNumericValue(userPIN.charAt(i + 1));

            // With maxRepeats 2, "1112" gives repeats 2 at the first pair and 3 at the second,
            // which fails.
            if (firstNum == secNum) {
                repeats++;
                sequential = descending_sequential = 1;
            } else if (firstNum == (secNum - 1)) {
                sequential++;
                descending_sequential = repeats = 1;
            } else if (firstNum == (secNum + 1)) {
                descending_sequential++;
                sequential = repeats = 1;
            } else
                sequential = descending_sequential = repeats = 1;

            // The same maxSequence limit applies to ascending and descending runs; a run equal to
            // the limit is allowed.
            if (repeats > maxRepeats || sequential > maxSequence || descending_sequential > maxSequence) {
                rc = false;
                break;
            }
        }
        return rc;
    }

    /**
     * Modal alert with one OK button that only closes it; it cannot be dismissed by back or an
     * outside tap.
     */
    private void showAlert(String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.nnl_asm_pin_alert);

        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.nnl_asm_pin_ok), null);
        final AlertDialog alert = builder.create();
        alert.show();
    }
}
