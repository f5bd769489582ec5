package com.evriren.bestapp;

public enum PlayerType { STREAM }
