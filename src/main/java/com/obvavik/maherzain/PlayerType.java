package com.obvavik.maherzain;

// How the screens play their tracks.
public enum PlayerType {
    STREAM
}
