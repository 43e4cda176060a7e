// Stand-in for the rating-dialog library: stars, store link or feedback form, shown once per `session` openings.
package com.codemybrainsout.ratingdialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

public class RatingDialog extends AppCompatDialog {
    private static final String KEY_COUNT = "rating_dialog_session_count";
    private static final String KEY_NEVER = "rating_dialog_never_show";

    private final Builder builder;
    private final SharedPreferences prefs;
    private final LinearLayout root;
    private final TextView title;

    /**
     * The stub builds a plain view tree in code with fixed English texts, where the library
     * inflates its own dialog layout.
     */
    private RatingDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        Context context = builder.context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int pad = Math.round(24 * context.getResources().getDisplayMetrics().density);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        title = new TextView(context);
        title.setText("How was your experience with us?");
        title.setTextSize(18);
        root.addView(title);

        final RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        if (builder.ratingBarColor != 0) {
            ratingBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(context, builder.ratingBarColor)));
        }
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                if (!fromUser) return;
                if (rating >= RatingDialog.this.builder.threshold) {
                    openStore();
                    dismiss();
                } else {
                    showForm();
                }
            }
        });
        root.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        Button notNow = button("Not Now", builder.positiveButtonTextColor);
        notNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button never = button("Never", builder.negativeButtonTextColor);
        never.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putBoolean(KEY_NEVER, true).apply();
                dismiss();
            }
        });
        buttons.addView(notNow);
        buttons.addView(never);
        root.addView(buttons);
        setContentView(root);
    }

    private Button button(String text, int colorRes) {
        Button button = new Button(builder.context, null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        if (colorRes != 0) button.setTextColor(ContextCompat.getColor(builder.context, colorRes));
        return button;
    }

    private void openStore() {
        String id = builder.context.getPackageName();
        try {
            builder.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            builder.context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }

    private void showForm() {
        root.removeAllViews();
        title.setText("Tell us what went wrong");
        root.addView(title);
        final EditText feedback = new EditText(builder.context);
        feedback.setHint("Your feedback");
        root.addView(feedback);
        Button submit = button("Submit", builder.positiveButtonTextColor);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = feedback.getText().toString().trim();
                if (text.isEmpty()) {
                    feedback.setError("Please write your feedback");
                    return;
                }
                if (builder.formListener != null) builder.formListener.onFormSubmitted(text);
                dismiss();
            }
        });
        root.addView(submit);
    }

    // Shows the dialog only on every `session`-th call, and never after "Never".
    @Override
    public void show() {
        if (prefs.getBoolean(KEY_NEVER, false)) return;
        int count = prefs.getInt(KEY_COUNT, 0) + 1;
        if (count < builder.session) {
            prefs.edit().putInt(KEY_COUNT, count).apply();
            return;
        }
        prefs.edit().putInt(KEY_COUNT, 0).apply();
        super.show();
    }

    public static class Builder {
        private final Context context;
        private float threshold = 3;
        private int session = 1;
        private int negativeButtonTextColor, positiveButtonTextColor, ratingBarColor;
        private RatingDialogFormListener formListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder threshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder session(int session) {
            this.session = session;
            return this;
        }

        public Builder negativeButtonTextColor(int colorRes) {
            negativeButtonTextColor = colorRes;
            return this;
        }

        public Builder positiveButtonTextColor(int colorRes) {
            positiveButtonTextColor = colorRes;
            return this;
        }

        public Builder ratingBarColor(int colorRes) {
            ratingBarColor = colorRes;
            return this;
        }

        public Builder onRatingBarFormSumbit(RatingDialogFormListener formListener) {
            this.formListener = formListener;
            return this;
        }

        public RatingDialog build() {
            return new RatingDialog(this);
        }

        public interface RatingDialogFormListener {
            void onFormSubmitted(String feedback);
        }
    }
}
