#!/usr/bin/env bash
# The start: builds, starts the stand-in server (panel, IPTV server and TMDb, stubs/tv/java/stubs/server)
# and runs the app on the TV stand-in (stubs/tv/java/stubs/tv), which plays the remote-control
# lines of the file given (standard input when none) and prints the screen after each.
# Usage: bash stubs/start.sh [lines-file]     e.g. bash stubs/start.sh stubs/sample.tv
set -euo pipefail
cd "$(dirname "$0")/.."
lines=${1:+$(realpath "$1")}

mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
cp="target/test-classes:target/classes:$(cat target/cp.txt)"
jvm=(-Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/tmdb-trust.p12
     -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12)

java -cp "$cp" stubs.server.StandInServer 0 stubs/data 443 target/tmdb.p12 changeit > target/server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 100); do grep -q '^http' target/server.log && break; sleep 0.1; done
panel=$(grep -m1 '^http' target/server.log)
echo "stand-in server: $panel"

java "${jvm[@]}" -Drobolectric.usePreinstrumentedJars=false -Dtv.panel="$panel" -Dtv.lines="$lines" \
    -cp "$cp" stubs.tv.TvStart
echo
echo "server log:"
grep -v '^http' target/server.log
