#!/usr/bin/env bash
# Starts the app under Robolectric, its host here (see README): builds, then runs StartApp,
# which prints the screen, writes target/screen.png and takes commands from standard input.
# Extra arguments go to the JVM, e.g. -Dgroq.endpoint=http://127.0.0.1:8765/v1/audio/transcriptions
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt < /dev/null
exec java -Xmx2g -Drobolectric.usePreinstrumentedJars=false \
  -Dmaven.repo.local="${MAVEN_REPO:-$HOME/.m2/repository}" "$@" \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  org.junit.runner.JUnitCore com.calbetix.pad.stubs.StartApp
