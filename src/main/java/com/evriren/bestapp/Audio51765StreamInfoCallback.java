/*
 * Hands a successful stream-info load for one audio item to its Audio51765, and on failure keeps
 * the HTML for error codes -3 and -1.
 */
package com.evriren.bestapp;

final class Audio51765StreamInfoCallback implements StreamInfoTask.Callback {

    final Audio51765 audio;
    final AudioItem item;

    Audio51765StreamInfoCallback(final Audio51765 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult loadResult) {
        audio.showTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String badHtml, int status) {
        // Codes -3 and -1 fall through to one store, and the default case drops the error.
        switch (status) {
            case -3:
            case -1:
                audio.lastBadHtml = badHtml;
                break;
            default:
                break;
        }
    }

}
