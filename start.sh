#!/usr/bin/env bash
# Starts the backend stand-in on port 8089, then the app under Robolectric with its http hosts
# pointed at it; the stand-in's data is kept in target/backend-data between starts.
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile
[ -d target/backend-data ] || cp -r stubs/backend-data target/backend-data
java -cp target/classes com.talnonix.backend.BackendServer 8089 target/backend-data src/main/assets &
server=$!
trap 'kill $server' EXIT
sleep 1
mvn -B surefire:test -Dtest=Start -Dapp.jvm="-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8089"
