/*
 * Passes the stream-info result for one Audio51693 track to showTrackInfo, along with that track.
 */
package com.evriren.bestapp;

final class Audio51693StreamInfoCallback implements StreamInfoTask.Callback
{
  final Audio51693 owner;
  final AudioItem item;

  Audio51693StreamInfoCallback(Audio51693 owner,  AudioItem item)
  {
	super();
	this.owner = owner;
	this.item = item;
  }

  @Override
  public final void onResult(LoadResult result)
  {
	this.owner.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
	// Only codes -3 and -1 store the text in lastBadHtml; any other code is ignored.
	switch (errorCode) {
	case -3:
	case -1:
		this.owner.lastBadHtml = html;
		break;
	}
  }
}
