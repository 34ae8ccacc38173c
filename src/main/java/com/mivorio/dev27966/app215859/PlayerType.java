package com.mivorio.dev27966.app215859;

/** How a screen's tracks are played. */
enum PlayerType {
    STREAM
}
