#!/usr/bin/env bash
# Starts the back-office replacement server (stubs/server), then the app under Robolectric in this
# console (src/test/java/pt/aldalor/mafra_experience/ConsoleHost.java reads commands from stdin).
set -e
cd "$(dirname "$0")/.."
python3 stubs/server/server.py > "${TMPDIR:-/tmp}/backoffice-server.log" 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
mvn -q -B test -Dtest=ConsoleHost -DforkCount=0 -Dsurefire.failIfNoSpecifiedTests=false \
  -Drobolectric.usePreinstrumentedJars=false "$@"
