// Stand-in for myTarget SDK (com.my.target:mytarget-sdk), not served here: its minified class c,
// written from its callers (ads/core/NapTask holds one as an ad's slot and reads no member of it).
package com.my.target;

/** An ad's slot, as the ad models hold it. */
public class c_2 {
}
