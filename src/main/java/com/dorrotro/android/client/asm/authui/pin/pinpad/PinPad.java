package com.dorrotro.android.client.asm.authui.pin.pinpad;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrotro.android.client.asm.authui.pin.R;
import com.dorrotro.android.client.asm.pinmanagement.PinDatabase;

/**
 * The pad the user types a PIN on, shown as the activity's content: a title for what to enter,
 * the prompt, a dot per digit entered, an info text, a key per digit, enter and cancel. In
 * landscape the keys stand beside the texts. Its input and info text are saved and restored
 * across a rotation.
 */
public class PinPad {
    /**
     * What the pad asks for.
     */
    public enum TYPE {
        CREATE_PIN(R.string.nnl_asm_pin_create_pin),
        CONFIRM_PIN(R.string.nnl_asm_pin_confirm_pin),
        ENTER_PIN(R.string.nnl_asm_pin_enter_pin),
        OLD_PIN(R.string.nnl_asm_pin_old_pin),
        NEW_PIN_1(R.string.nnl_asm_pin_new_pin_1),
        NEW_PIN_2(R.string.nnl_asm_pin_new_pin_2),
        INVALID_TYPE(0);

        private final int title;

        TYPE(int title) {
            this.title = title;
        }
    }

    /** The fewest digits a PIN has: enter takes no shorter input. */
    private static final int MIN_LENGTH = 4;
    private static final int MAX_LENGTH = 16;
    /** The key of the input in the saved state; a bundle the system keeps leaves it out. */
    public static final String KEY_INPUT = "PINPAD_INPUT";
    private static final String KEY_INFO = "PINPAD_INFO";
    private static final int[] DIGIT_KEYS = {R.id.nnl_asm_pin_key_0, R.id.nnl_asm_pin_key_1, R.id.nnl_asm_pin_key_2,
            R.id.nnl_asm_pin_key_3, R.id.nnl_asm_pin_key_4, R.id.nnl_asm_pin_key_5, R.id.nnl_asm_pin_key_6,
            R.id.nnl_asm_pin_key_7, R.id.nnl_asm_pin_key_8, R.id.nnl_asm_pin_key_9};

    private final PinManageProcess process;
    private final int maxLength;
    private final StringBuilder input = new StringBuilder();
    private final TextView entry;
    private final TextView info;
    private final View enter;

    /**
     * @param pinLength the enrolled PIN's digits, which bound the input when a PIN is verified;
     *                  0 when there is none
     */
    public PinPad(Activity activity, PinManageProcess process, TYPE type, int orientation,
                  PinDatabase.PinConfig config, int pinLength, String prompt) {
        this.process = process;
        boolean verifying = type == TYPE.ENTER_PIN || type == TYPE.OLD_PIN;
        this.maxLength = verifying && pinLength >= MIN_LENGTH ? pinLength : MAX_LENGTH;

        activity.setContentView(R.layout.nnl_asm_pin_pad);
        LinearLayout pad = activity.findViewById(R.id.nnl_asm_pin_pad);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            pad.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < pad.getChildCount(); i++)
                pad.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        ((TextView) activity.findViewById(R.id.nnl_asm_pin_title)).setText(type.title);
        ((TextView) activity.findViewById(R.id.nnl_asm_pin_prompt)).setText(prompt);
        entry = activity.findViewById(R.id.nnl_asm_pin_entry);
        info = activity.findViewById(R.id.nnl_asm_pin_info);
        if (type == TYPE.CREATE_PIN || type == TYPE.NEW_PIN_1)
            info.setText(activity.getString(R.string.nnl_asm_pin_rules, MIN_LENGTH, config.maxRepeatDigits, config.maxSequentialDigits));

        for (int digit = 0; digit < DIGIT_KEYS.length; digit++) {
            final char key = (char) ('0' + digit);
            activity.findViewById(DIGIT_KEYS[digit]).setOnClickListener(v -> onDigit(key));
        }
        enter = activity.findViewById(R.id.nnl_asm_pin_key_enter);
        enter.setOnClickListener(v -> {
            if (input.length() >= MIN_LENGTH)
                process.onEnter(input.toString());
        });
        activity.findViewById(R.id.nnl_asm_pin_key_cancel).setOnClickListener(v -> process.onCancel());
        show();
    }

    private void onDigit(char digit) {
        process.onKeyDown();
        if (input.length() < maxLength) {
            input.append(digit);
            show();
        }
    }

    private void show() {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < input.length(); i++)
            dots.append('\u25CF');
        entry.setText(dots);
        enter.setEnabled(input.length() >= MIN_LENGTH);
    }

    /**
     * Clears the input.
     */
    public void reset() {
        input.setLength(0);
        show();
    }

    /**
     * Shows a message under the input; null clears it.
     */
    public void setInfoText(Context context, String text) {
        info.setText(text);
    }

    public void onSaveState(Bundle outState) {
        outState.putString(KEY_INPUT, input.toString());
        outState.putCharSequence(KEY_INFO, info.getText());
    }

    /**
     * @param savedState what onSaveState saved, or null
     */
    public void onRestoreState(Bundle savedState) {
        if (savedState == null)
            return;
        String saved = savedState.getString(KEY_INPUT);
        if (saved != null) {
            input.setLength(0);
            input.append(saved, 0, Math.min(saved.length(), maxLength));
        }
        if (savedState.containsKey(KEY_INFO))
            info.setText(savedState.getCharSequence(KEY_INFO));
        show();
    }
}
