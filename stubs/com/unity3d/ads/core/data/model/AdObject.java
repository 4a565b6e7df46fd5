// Stand-in for Unity Ads SDK (com.unity3d.ads), not served here.
// Only the members the project's code calls.
package com.unity3d.ads.core.data.model;

/** An ad the Unity SDK holds; only passed around as a type here. */
public class AdObject {
}
