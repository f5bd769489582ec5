package com.evriren.bestapp;

/**
 * Callback bound to one AudioItem; a result is passed to the outer class together with that item.
 */
final class Audio51945StreamInfoCallback
    implements StreamInfoTask.Callback
{

    final Audio51945 this$0;
    final AudioItem val$item;

    @Override
    public final void onError(String url, int errorCode)
    {
        // Only these two error codes record the failing URL
        switch (errorCode)
        {
        case -3: 
        case -1: 
            this$0.lastBadHtml = url;
            // fall through

        default:
            // Any other code is ignored.
            return;
        }
    }

    @Override
    public final void onResult(LoadResult loadResult)
    {
        this$0.showTrackInfo(val$item, loadResult);
    }

    Audio51945StreamInfoCallback(Audio51945 audio51945, AudioItem item)
    {
        this$0 = audio51945;
        val$item = item;
    }
}
