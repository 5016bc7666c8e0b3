/*
 * Stand-in for the native "dra" library, which Module loads first. The Java code calls none of
 * its functions, so the stand-in only has to load.
 */
int dra_loaded = 1;
