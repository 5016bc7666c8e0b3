package com.belrebex.android.bluriver;

class PNPKT_SETPERMIT{
	byte[]serverName=new byte [15]; // 접속 서버 이름 
	byte[]dummy=new byte [5]; 
	int   product=0; // product code 
	int   verProduct=0; // product 버전 
	int   permit=0; //permit의 상위 16비트에 버전 정보가 있다. 
	int   subPermit=0; 
	byte  ptzPriv=0; 
	byte  regUser=0; 
	int   verFile;	// file 버전
	int   channel;

	public PNPKT_SETPERMIT(){
		// dummy is filled with 0 to 4, not zeros. serverName holds at most 15 bytes.
		for(int i=0; i<5; i++) dummy[i]=(byte)i;
		for(int i=0; i<15; i++) serverName[i]=0;
		
		verFile = 0;
		channel = 0;
	}	
}
