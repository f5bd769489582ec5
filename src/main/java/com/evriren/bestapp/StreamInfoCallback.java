/*
 * Passes a stream-info task's outcome for one AudioItem back to its outer object.
 */
package com.evriren.bestapp;

final class StreamInfoCallback implements StreamInfoTask.Callback
{
    final Audio51695 outer;

    final AudioItem item;

    StreamInfoCallback(Audio51695 audio51695, AudioItem audioitem)
    {
        outer = audio51695;
        item = audioitem;
    }

    @Override
    public final void onResult(LoadResult loadresult)
    {
        outer.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String response, int code)
    {
        // Only codes -3 and -1 keep the response text; other errors are dropped.
        if(code == -3 || code == -1)
            outer.lastBadHtml = response;
    }
}
