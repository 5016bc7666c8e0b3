/*
 * Stand-in for the lily device SDK (library "lily"), bound by com.belrebex.catcheye.jni.lily.Live
 * and Search.
 */
int lily_loaded = 1;
