#!/bin/sh
# STAND-IN for the app's outside audio servers: serves the static files of stubs/server/ on
# http://localhost:8765/ (the address the playlists in src/main/res/values/tracks.xml name):
# the live stream live.ogg with its SHOUTcast status page 7.html, the podcast feeds
# podcast_28.xml / podcast_32.xml and the downloadable tones in audio/.
# Usage: sh stubs/serve.sh   (Ctrl-C stops it)
cd "$(dirname "$0")" || exit 1
exec python3 -m http.server 8765 --bind 127.0.0.1 --directory server
