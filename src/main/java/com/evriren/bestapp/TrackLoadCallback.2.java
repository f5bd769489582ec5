package com.evriren.bestapp;

/**
 * Forwards track lookup results for one item to its Audio51993 owner.
 */
final class TrackLoadCallback implements TrackInfoDownloader.Callback {
    final Audio51993 owner;
    final AudioItem item;

    TrackLoadCallback(Audio51993 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onItemLoaded(DownloadResult result) {
        Audio51993.showTrackInfo(owner, item, result);
    }

    @Override
    public final void onPathResult(String path, int error) {
        // only error codes -3 and -1 keep the path
        switch (error) {
            case -3:
            case -1:
                // Other codes leave any previously kept path unchanged.
                owner.lastBadHtml = path;
                break;
        }
    }
}
