#!/usr/bin/env bash
# The start: runs the app under Robolectric with the stand-ins of stubs/ and carries out the steps.
#   ./run.sh [STEP...]   link:URI  tap:TEXT  type:LABEL=TEXT  back  wait:N  shot:NAME
# Builds first when a source is newer than the last build; Robolectric's own output goes to
# target/start.log. STUBS_BUILD names another build folder, MVN another Maven command.
set -euo pipefail
here="$PWD"
cd "$(dirname "$0")"
build="${STUBS_BUILD:-$PWD/target}"
mvn=(${MVN:-mvn -o -q -B -Dstyle.color=never})
stamp="$build/start.stamp"
if [ ! -f "$stamp" ] || [ -n "$(find src stubs/host stubs/java pom.xml aapt.sh -newer "$stamp" -print -quit)" ]; then
  "${mvn[@]}" test-compile -Dbuild.dir="$build"
  "${mvn[@]}" dependency:build-classpath -Dbuild.dir="$build" -Dmdep.outputFile="$build/start.cp"
  touch "$stamp"
fi
# One start at a time on a machine: the stand-ins listen on fixed loopback ports.
exec 9>/tmp/fendetro-start.lock
flock 9
exec java -Xmx3g -Drobolectric.usePreinstrumentedJars=false -Drobolectric.conscryptMode=OFF -Drobolectric.graphicsMode=NATIVE \
  -Djdk.net.hosts.file="$PWD/stubs/data/hosts" -Dstubs.dir="$PWD/stubs" -Dstubs.shots="$here" \
  -cp "$build/test-classes:$build/classes:$(cat "$build/start.cp")" \
  site.fendetro.stubs.Start "$@" 2>"$build/start.log"
