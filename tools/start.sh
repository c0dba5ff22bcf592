#!/bin/sh
# Starts the app as a phone does, under Robolectric (host.PhoneHost), and reads commands from standard input.
# Usage: tools/start.sh [--link URL] < commands      Screenshots go to target/screens/.
set -e
cd "$(dirname "$0")/.."
LINK=""
while [ $# -gt 0 ]; do
  case $1 in
    --link) LINK=$2; shift 2 ;;
    *) echo "usage: tools/start.sh [--link URL]" >&2; exit 2 ;;
  esac
done
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
rm -rf target/screens
exec java -Drobolectric.usePreinstrumentedJars=false -Dhost.link="$LINK" -Dhost.shots=target/screens \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore host.PhoneHost
