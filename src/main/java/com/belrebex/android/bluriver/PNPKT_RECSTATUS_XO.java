package com.belrebex.android.bluriver;

/**
 * The same four slots as PNPKT_RECSTATUS, but short-sized.
 */
class PNPKT_RECSTATUS_XO{
	short[]status=new short [4]; // 0:풀파일의 채널 On/Off 상태(1/0) 1:채널  녹화 상태 1:녹화, 0:녹화 중지  2:디스크 상태 3:디스크상태 

	public PNPKT_RECSTATUS_XO(){
		for(int i=0; i<status.length; i++) 
			status[i]=0;
	}
}
