#!/bin/bash
# Starts the game-server stand-in with its scenario, then the app under Robolectric, driven from the
# keyboard (README, "Start"). Arguments go to the stand-in (default: stubs/server/scenario.txt).
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile < /dev/null
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test < /dev/null
[ $# -gt 0 ] || set -- stubs/server/scenario.txt
rm -f target/server.up
# The stand-in serves the first client that connects, so its own "listening" line tells that it is up.
java stubs/server/GameServer.java "$@" > >(while IFS= read -r line; do
  echo "[server] $line"
  [[ $line != *listening* ]] || : > target/server.up
done) 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true; wait $server 2>/dev/null || true' EXIT
trap 'exit 130' INT TERM
until [ -e target/server.up ]; do
  kill -0 $server 2>/dev/null || { echo "the stand-in did not start"; exit 1; }
  sleep 0.2
done
java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/cp.txt)" com.talbevan.uclient.AppHost
