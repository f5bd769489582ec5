/*
 * Passes the stream-info result for one Audio51670 track, with that track, to the activity's
 * showTrackInfo.
 */
package com.evriren.bestapp;

final class Audio51670StreamInfoCallback implements StreamInfoTask.Callback
{
  final Audio51670 activity;
  final AudioItem item;

  Audio51670StreamInfoCallback(Audio51670 paramAudio, AudioItem paramAudioItem)
  {
    this.activity = paramAudio;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(LoadResult paramDownloadResult)
  {
    this.activity.showTrackInfo(this.item, paramDownloadResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Codes -3 and -1 store the text in lastBadHtml; all other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }
}
