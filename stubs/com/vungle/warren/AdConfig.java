// Stand-in for the Vungle ad network SDK's play options; the plug-in passes none.
package com.vungle.warren;

public class AdConfig
{
}
