#!/usr/bin/env bash
# Starts the back-office replacement server (stubs/server), then the app under Robolectric in this
# console (src/test/java/pt/aldalor/mafra_experience/ConsoleHost.java reads commands from stdin).
set -e
cd "$(dirname "$0")/.."
python3 stubs/server/server.py > "${TMPDIR:-/tmp}/backoffice-server.log" 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
# The console's input goes on file descriptor 3, so that Maven and Surefire leave it alone.
mvn -q -B test -Dtest=ConsoleHost -DforkCount=0 -Dsurefire.failIfNoSpecifiedTests=false \
  -Drobolectric.usePreinstrumentedJars=false -Dconsole.in=/dev/fd/3 "$@" 3<&0 </dev/null
