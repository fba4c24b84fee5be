#!/bin/sh
# Starts the module inside this server folder, as it is deployed: its archive in bin/ (the client whitelist is looked up
# from the archive's folder) and bin/ as the working directory (the rest of the server folder is read from its parent).
cd "$(dirname "$0")" && cp ../../target/ncc.jar ncc.jar && exec java $JAVA_OPTS -jar ncc.jar "$@"
