// Stand-in for AppRatingDialog (com.stepstone.apprating, not served by any registry): a star
// rating dialog built on an AlertDialog. One star per note description, the note of the chosen
// star shown below, an optional comment field; the buttons call back the host activity when it
// is a RatingDialogListener. Only the members the app calls.
package com.stepstone.apprating;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.stepstone.apprating.listener.RatingDialogListener;

import java.util.ArrayList;
import java.util.List;

public class AppRatingDialog {

    public static class Builder {
        String positiveText, negativeText, neutralText, title, description, defaultComment, hint;
        List<String> notes = new ArrayList<>();
        int defaultRating, windowAnimation;
        int starColor, noteColor, titleColor, descriptionColor, hintColor, commentColor, commentBackground;
        boolean commentInputEnabled = true, cancelable = true, canceledOnTouchOutside = true;

        public Builder setPositiveButtonText(String text) { positiveText = text; return this; }
        public Builder setNegativeButtonText(String text) { negativeText = text; return this; }
        public Builder setNeutralButtonText(String text) { neutralText = text; return this; }
        public Builder setNoteDescriptions(List<String> notes) { this.notes = notes; return this; }
        public Builder setDefaultRating(int rating) { defaultRating = rating; return this; }
        public Builder setTitle(String text) { title = text; return this; }
        public Builder setDescription(String text) { description = text; return this; }
        public Builder setCommentInputEnabled(boolean enabled) { commentInputEnabled = enabled; return this; }
        public Builder setDefaultComment(String text) { defaultComment = text; return this; }
        public Builder setStarColor(int colorRes) { starColor = colorRes; return this; }
        public Builder setNoteDescriptionTextColor(int colorRes) { noteColor = colorRes; return this; }
        public Builder setTitleTextColor(int colorRes) { titleColor = colorRes; return this; }
        public Builder setDescriptionTextColor(int colorRes) { descriptionColor = colorRes; return this; }
        public Builder setHint(String text) { hint = text; return this; }
        public Builder setHintTextColor(int colorRes) { hintColor = colorRes; return this; }
        public Builder setCommentTextColor(int colorRes) { commentColor = colorRes; return this; }
        public Builder setCommentBackgroundColor(int colorRes) { commentBackground = colorRes; return this; }
        public Builder setWindowAnimation(int styleRes) { windowAnimation = styleRes; return this; }
        public Builder setCancelable(boolean value) { cancelable = value; return this; }
        public Builder setCanceledOnTouchOutside(boolean value) { canceledOnTouchOutside = value; return this; }

        public AppRatingDialog create(FragmentActivity activity) {
            return new AppRatingDialog(activity, this);
        }
    }

    private final FragmentActivity activity;
    private final Builder b;

    AppRatingDialog(FragmentActivity activity, Builder builder) {
        this.activity = activity;
        this.b = builder;
    }

    private int color(int colorRes, int fallback) {
        return colorRes == 0 ? fallback : ContextCompat.getColor(activity, colorRes);
    }

    private TextView text(String value, int colorRes, float sp) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color(colorRes, Color.BLACK));
        return view;
    }

    /**
     * Builds and shows a plain AlertDialog straight away, with no DialogFragment behind it, so
     * this dialog is not restored when the activity is recreated, unlike the library, which shows
     * its rating dialog as a DialogFragment.
     */
    public void show() {
        int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad, pad, 0);
        if (b.title != null) content.addView(text(b.title, b.titleColor, 20));
        if (b.description != null) content.addView(text(b.description, b.descriptionColor, 14));
        final RatingBar stars = new RatingBar(activity);
        stars.setNumStars(Math.max(1, b.notes.size()));
        stars.setStepSize(1);
        stars.setRating(b.defaultRating);
        stars.setProgressTintList(ColorStateList.valueOf(color(b.starColor, Color.YELLOW)));
        LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        content.addView(stars, wrap);
        final TextView note = text("", b.noteColor, 14);
        content.addView(note);
        stars.setOnRatingBarChangeListener((bar, rating, fromUser) -> {
            int i = (int) rating - 1;
            note.setText(i >= 0 && i < b.notes.size() ? b.notes.get(i) : "");
        });
        stars.getOnRatingBarChangeListener().onRatingChanged(stars, stars.getRating(), false);
        final EditText comment = new EditText(activity);
        if (b.commentInputEnabled) {
            comment.setText(b.defaultComment);
            comment.setHint(b.hint);
            comment.setHintTextColor(color(b.hintColor, Color.GRAY));
            comment.setTextColor(color(b.commentColor, Color.BLACK));
            if (b.commentBackground != 0) comment.setBackground(new ColorDrawable(color(b.commentBackground, 0)));
            content.addView(comment);
        }
        final RatingDialogListener listener = activity instanceof RatingDialogListener ? (RatingDialogListener) activity : null;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setView(content).setCancelable(b.cancelable);
        if (b.positiveText != null) builder.setPositiveButton(b.positiveText, (d, w) -> {
            if (listener != null) listener.onPositiveButtonClicked((int) stars.getRating(), b.commentInputEnabled ? comment.getText().toString() : "");
        });
        if (b.negativeText != null) builder.setNegativeButton(b.negativeText, (d, w) -> {
            if (listener != null) listener.onNegativeButtonClicked();
        });
        if (b.neutralText != null) builder.setNeutralButton(b.neutralText, (d, w) -> {
            if (listener != null) listener.onNeutralButtonClicked();
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(b.canceledOnTouchOutside);
        if (b.windowAnimation != 0 && dialog.getWindow() != null) dialog.getWindow().getAttributes().windowAnimations = b.windowAnimation;
        dialog.show();
    }
}
