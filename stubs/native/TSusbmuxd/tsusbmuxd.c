/* Stand-in for the iPhone's USB multiplexer library (TSusbmuxd): loaded before Android2Ios; the
 * iPhone stand-in's functions all live in Android2Ios. */
int tsusbmuxd_loaded = 1;
