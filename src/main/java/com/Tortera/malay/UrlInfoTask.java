/*
 * Adds only a constructor; the source is set as StreamInfoTask does it.
 */
package com.Tortera.malay;

/**
 * A StreamInfoTask for a listener that reads the retriever itself.
 */
class UrlInfoTask extends StreamInfoTask
{
	UrlInfoTask(AssetInfoTask.OnInfoTaskFinishedListener listener)
	{
		super(listener);
	}
}
