#!/usr/bin/env bash
# Stops the stand-in servers that start.sh started.
cd "$(dirname "$0")/server" || exit 1
[ -f server.pid ] && kill "$(cat server.pid)" 2>/dev/null
rm -f server.pid
