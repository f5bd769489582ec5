/*
 * Forwards a stream-info load result for one audio item to its Audio51714 for display, and keeps
 * the returned HTML only for some errors.
 */
package com.evriren.bestapp;

final class Audio51714StreamInfoCallback implements StreamInfoTask.Callback {
    final AudioItem item;
    final Audio51714 outer;

    Audio51714StreamInfoCallback(final Audio51714 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(final LoadResult loadResult) {
        this.outer.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 are stored. Any other error code is ignored and leaves lastBadHtml
        // as it was.
        if (n != -3 && n != -1) {
            return;
        }
        this.outer.lastBadHtml = lastBadHtml;
    }
}
