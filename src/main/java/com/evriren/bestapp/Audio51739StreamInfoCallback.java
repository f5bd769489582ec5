package com.evriren.bestapp;

/**
 * Passes the stream info result for one item back to Audio51739.
 */
final class Audio51739StreamInfoCallback implements StreamInfoTask.Callback
{
    final Audio51739 this$0;
    final AudioItem val$item;

    Audio51739StreamInfoCallback(Audio51739 audio, AudioItem item)
    {
        super();
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onResult(LoadResult result)
    {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only error codes -3 and -1 store the returned HTML in lastBadHtml. Any other code keeps
        // the earlier value.
        if (errorCode != -3)
        {
            if (errorCode == -1)
            {
                this.this$0.lastBadHtml = html;
            }
        }
        else
        {
            this.this$0.lastBadHtml = html;
        }
    }
}
