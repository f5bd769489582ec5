/*
 * Passes the stream info result for one item to the activity's showTrackInfo. On failure it keeps
 * the returned HTML only for codes -3 and -1.
 */
package com.evriren.bestapp;

final class Audio51752StreamInfoCallback implements StreamInfoTask.Callback {
    private final Audio51752 activity;
    private final AudioItem item;

    Audio51752StreamInfoCallback(Audio51752 audio51752, AudioItem audioItem) {
        this.activity = audio51752;
        this.item = audioItem;
    }

    @Override
    public final void onResult(LoadResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    // Keeps the text reported with these two error codes.
    @Override
    public final void onError(String badHtml, int errorType) {
        switch (errorType) {
        // Case -3 falls through to -1. Any other code leaves lastBadHtml unchanged.
        case -3:
        case -1:
            activity.lastBadHtml = badHtml;
            break;
        }
    }
}
