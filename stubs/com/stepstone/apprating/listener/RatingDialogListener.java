// Stand-in for RatingDialogListener of AppRatingDialog (com.stepstone.apprating, not served by
// any registry): the host activity gets the dialog's button presses through it.
package com.stepstone.apprating.listener;

public interface RatingDialogListener {
    void onPositiveButtonClicked(int rate, String comment);

    void onNegativeButtonClicked();

    void onNeutralButtonClicked();
}
