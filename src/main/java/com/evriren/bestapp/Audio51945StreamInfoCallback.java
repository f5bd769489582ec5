/*
 * Routes the outcome of a stream info lookup for one item back to an Audio51945: results go to
 * showTrackInfo, and some failures go to lastBadHtml.
 */
package com.evriren.bestapp;

final class Audio51945StreamInfoCallback
    implements StreamInfoTask.Callback
{

    final Audio51945 outer;
    final AudioItem item;

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only these two error codes record the failing URL
        switch (errorCode)
        {
        case -3: 
        case -1: 
            outer.lastBadHtml = url;
            // fall through

        default:
            return;
        }
    }

    @Override
    public final void onResult(LoadResult loadResult)
    {
        // The item given at construction tells showTrackInfo which track the result belongs to.
        outer.showTrackInfo(item, loadResult);
    }

    Audio51945StreamInfoCallback(Audio51945 audio51945, AudioItem item)
    {
        this.outer = audio51945;
        this.item = item;
    }
}
