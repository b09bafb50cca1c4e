#!/usr/bin/env bash
# Starts MainActivity under Robolectric in real time; its log and screen text go to stdout.
# Usage: bash start-app.sh [seconds] [bootstrap]   (seconds 0 or none: until stopped; "bootstrap" launches
# it as the PC does for a PC-started pairing). Type up/down/left/right/ok/back + Enter, or pad A RT=0.5.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/launcher.classpath
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
  -Dcom.ixvetia.receiver.posthog.host=http://127.0.0.1:9 -Dlauncher.seconds="${1:-0}" \
  -Dlauncher.initialBootstrap="$([ "${2:-}" = bootstrap ] && echo true || echo false)" \
  -cp "target/test-classes:target/classes:target/androidx-test-monitor/classes.jar:$(cat target/launcher.classpath)" \
  org.junit.runner.JUnitCore com.ixvetia.receiver.AppLauncher
