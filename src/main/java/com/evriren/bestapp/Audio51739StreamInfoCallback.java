/*
 * Passes a stream-info load result for one audio item to its Audio51739 for display. On failure,
 * it keeps the HTML only for error codes -3 and -1.
 */
package com.evriren.bestapp;

final class Audio51739StreamInfoCallback implements StreamInfoTask.Callback
{
    final Audio51739 outer;
    final AudioItem item;

    Audio51739StreamInfoCallback(Audio51739 audio, AudioItem item)
    {
        super();
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result)
    {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Both branches store the HTML. Every other code leaves lastBadHtml unchanged.
        if (errorCode != -3)
        {
            if (errorCode == -1)
            {
                this.outer.lastBadHtml = html;
            }
        }
        else
        {
            this.outer.lastBadHtml = html;
        }
    }
}
