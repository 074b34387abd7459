#!/bin/sh
# Starts the services the app talks to (filled in by the services issue), runs a command, stops them.
# Usage: stubs/services.sh run CMD...
set -e
[ "$1" = run ] && shift
exec "$@"
