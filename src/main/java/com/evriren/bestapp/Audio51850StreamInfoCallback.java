/*
 * Delivers the outcome of a stream info lookup for one item to an Audio51850: results go to
 * showTrackInfo, and some failures update lastUrl.
 */
package com.evriren.bestapp;

final class Audio51850StreamInfoCallback
    implements StreamInfoTask.Callback {

    Audio51850StreamInfoCallback(Audio51850 playstreamactivity, AudioItem audioitem) {
        outer = playstreamactivity;
        item = audioitem;
    }

    @Override
    public final void onError(String fileName, int status) {

        {
            // Only statuses -3 and -1 keep the received name
            if (status != -3 && status != -1) {
                return;
            }
            // Other statuses return above, leaving lastUrl as it was.
            outer.lastUrl = fileName;
        }
    }

    @Override
    public final void onResult(LoadResult results) {

        outer.showTrackInfo(item, results);
    }

    final Audio51850 outer;
    final AudioItem item;
}
