/*
 * Receives the stream-info result for one Audio51651 track and passes it, with that track, to the
 * activity's showTrackInfo.
 */
package com.evriren.bestapp;

final class Audio51651StreamInfoCallback
  implements StreamInfoTask.Callback
{
  final Audio51651 outer;
  final AudioItem item;

  Audio51651StreamInfoCallback(Audio51651 activity, AudioItem selected)
  {
    this.outer = activity;
    this.item = selected;
  }
  
  @Override
  public final void onResult(LoadResult result)
  {
    this.outer.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String url, int reason)
  {
    // Only error codes -3 and -1 store the URL in lastBadUrl; every other code is ignored.
    if ((reason == -3) || (reason == -1)) {
      this.outer.lastBadUrl = url;
    }
  }
}
