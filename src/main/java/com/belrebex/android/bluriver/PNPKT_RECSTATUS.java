package com.belrebex.android.bluriver;

/**
 * Four int status slots. The loop repeats Java's default zeroing.
 */
class PNPKT_RECSTATUS{
	int[]status=new int [4]; // 0:풀파일의 채널 On/Off 상태(1/0) 1:채널  녹화 상태 1:녹화, 0:녹화 중지  2:디스크 상태 3:디스크상태 

	public PNPKT_RECSTATUS(){
		for(int i=0; i<status.length; i++) status[i]=0;
	}
}
