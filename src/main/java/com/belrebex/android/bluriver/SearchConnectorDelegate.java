/*
 * Callbacks through which a SearchConnector reports state, text and media. Calls routed through
 * its Handler arrive on that Handler's thread, and onConnection's state is one of the
 * SearchConnector codes from DISCONNECTED to READY.
 */
package com.belrebex.android.bluriver;

public interface SearchConnectorDelegate
{
    public void onRequest(SearchConnector connector, String xml);
    public void onResponse(SearchConnector connector, String xml);
    public void onError(SearchConnector connector, String text);

    public void onConnection(SearchConnector connector, int state, String text);

    public void onEvent(SearchConnector connector, int channel, EventData data);
    public void onVideo(SearchConnector connector, int channel, VideoData data);
    public void onAudio(SearchConnector connector, int channel, AudioData data);
}
