package com.evriren.bestapp;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType
{
    STREAM
}
