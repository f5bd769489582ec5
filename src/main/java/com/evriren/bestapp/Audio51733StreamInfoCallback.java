/*
 * Passes a stream-info task's result to Audio51733.showTrackInfo for the captured item; on error
 * code -3 or -1 it keeps the error text in lastBadHtml and ignores other codes.
 */
package com.evriren.bestapp;

final class Audio51733StreamInfoCallback  implements StreamInfoTask.Callback {
    
	    private final Audio51733 outer;
	    private final AudioItem item;
	    
	    Audio51733StreamInfoCallback(Audio51733 audio51733, AudioItem audioitem)
	    {
	        outer = audio51733;
	        item = audioitem;

	    }

	    @Override
	    public final void onResult(LoadResult loadresult)
	    {
	        outer.showTrackInfo(item, loadresult);
	    }

	    @Override
	    public final void onError(String s, int i)
	    {
	        switch(i)
	        {
	        default:
	            return;

	        case -3: 
	        case -1: 
	            outer.lastBadHtml = s;
	            break;
	        }
	    }
	}
