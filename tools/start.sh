#!/bin/sh
# Starts the app as a phone does, under Robolectric (host.PhoneHost), and reads commands from standard input.
# Usage: tools/start.sh [--link URL] [--server [PORT]] < commands
#   --link URL     start from a deep link instead of the launcher
#   --server PORT  start the stand-in backend (stubs/standin/BackendServer) on 127.0.0.1 and point the app at it;
#                  its mails (login codes) go to target/outbox.txt
# Screenshots go to target/screens/. Needs a C compiler (cc) for the wall clock that the clock command moves on.
set -e
cd "$(dirname "$0")/.."
LINK=""
PORT=""
while [ $# -gt 0 ]; do
  case $1 in
    --link) LINK=$2; shift 2 ;;
    --server) PORT=8787; case $2 in [0-9]*) PORT=$2; shift ;; esac; shift ;;
    *) echo "usage: tools/start.sh [--link URL] [--server [PORT]]" >&2; exit 2 ;;
  esac
done
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null >&2
rm -rf target/screens target/outbox.txt
# the phone's wall clock (tools/wallclock.c), preloaded into both JVMs; the clock command moves it on
cc -shared -fPIC -O2 -o target/wallclock.so tools/wallclock.c -ldl
head -c 8 /dev/zero > target/clock
export HOST_CLOCK=target/clock
SERVER_OPTS=""
if [ -n "$PORT" ]; then
  LD_PRELOAD=$PWD/target/wallclock.so java -Dstandin.outbox=target/outbox.txt -cp target/classes standin.BackendServer "$PORT" </dev/null >target/standin.log 2>&1 &
  SERVER=$!
  trap 'kill $SERVER 2>/dev/null' EXIT
  for i in 1 2 3 4 5 6 7 8 9 10; do grep -q . target/standin.log 2>/dev/null && break; sleep 1; done
  SERVER_OPTS="-Dpireminder.api.base=http://127.0.0.1:$PORT/v1/index.php -Dpireminder.google.base=http://127.0.0.1:$PORT"
fi
LD_PRELOAD=$PWD/target/wallclock.so java -Drobolectric.usePreinstrumentedJars=false -Dhost.link="$LINK" -Dhost.shots=target/screens $SERVER_OPTS \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" org.junit.runner.JUnitCore host.PhoneHost
