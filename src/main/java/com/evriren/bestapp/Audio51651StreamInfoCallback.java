package com.evriren.bestapp;

final class Audio51651StreamInfoCallback
  implements StreamInfoTask.Callback
{
  final Audio51651 this$0;
  final AudioItem val$selected;

  Audio51651StreamInfoCallback(Audio51651 activity, AudioItem selected)
  {
    this.this$0 = activity;
    this.val$selected = selected;
  }
  
  @Override
  public final void onResult(LoadResult result)
  {
    this.this$0.showTrackInfo(this.val$selected, result);
  }
  
  @Override
  public final void onError(String url, int reason)
  {
    // Only reasons -3 and -1 record the URL in lastBadUrl. Other errors leave it unchanged and
    // show nothing.
    if ((reason == -3) || (reason == -1)) {
      this.this$0.lastBadUrl = url;
    }
  }
}
