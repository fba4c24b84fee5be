#!/bin/sh
# Starts the module inside this server folder: the module takes the parent of its working directory as the server path.
cd "$(dirname "$0")" && exec java $JAVA_OPTS -jar ../../target/ncc.jar "$@"
