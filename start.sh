#!/usr/bin/env bash
# The start: runs the app under Robolectric (src/test/java/.../Start.java), with
# stubs/QuoteSite.java standing in for the quote site and the analytics server, reached through
# the JVM's HTTP proxy settings.
set -e
cd "$(dirname "$0")"
PORT=${PORT:-18642}
java stubs/QuoteSite.java "$PORT" stubs &
STUB=$!
trap 'kill $STUB' EXIT
for i in $(seq 100); do
    (echo > /dev/tcp/127.0.0.1/$PORT) 2>/dev/null && break
    sleep 0.2
done
mvn -B -q test -Pstart -Dstart.args="-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$PORT"
