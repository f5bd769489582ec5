// Stand-in for the ad service's settings: where on a screen an ad goes.
package com.evriren.bestapp;

public class AdConfig
{
    public enum AdPlacement
    {
        CONTENT
    }
}
