package com.belrebex.android.bluriver;

/** LiveConnectorDelegate
 *  @remarks 
 *      CCTV 장비에 접속시 발생하는 이벤트를 처리하는 인터페이스
 */
public interface LiveConnectorDelegate
{
    //===============================================================================
    // 함수들 - 이벤트가 발생했을 때 호출되는 함수들
    //===============================================================================

    void onError(LiveConnector lc, String message);
    /**
     * connection is one of LiveConnector's state constants, from DISCONNECTED (0) to READY (6).
     */
    void onConnection(LiveConnector lc, int connection, String message);
    void onRequest(LiveConnector lc, String request);    
    void onResponse(LiveConnector lc, String response);
    /**
     * May run on a channel's decoding thread as well as on the handler thread.
     */
    void onVideo(LiveConnector lc, int ch, VideoData ld);
    void onAudio(LiveConnector lc, int ch, AudioData ld);
    void onEvent(LiveConnector lc, int ch, EventData ld);
}
