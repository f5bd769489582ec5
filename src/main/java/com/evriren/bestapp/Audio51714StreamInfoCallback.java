package com.evriren.bestapp;

/**
 * Shows the lookup result for the item this callback was created with.
 */
final class Audio51714StreamInfoCallback implements StreamInfoTask.Callback {
    final AudioItem val$item;
    final Audio51714 this$0;

    Audio51714StreamInfoCallback(final Audio51714 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onResult(final LoadResult loadResult) {
        this.this$0.showTrackInfo(this.val$item, loadResult);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only failure codes -3 and -1 keep the returned HTML; any other code leaves lastBadHtml
        // as it was.
        if (n != -3 && n != -1) {
            return;
        }
        this.this$0.lastBadHtml = lastBadHtml;
    }
}
