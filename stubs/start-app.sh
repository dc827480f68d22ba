#!/bin/bash
# Starts the app in its host with the stub update server, after the README's build command
# (`mvn -B test`, which also builds target/app-v2.apk, the app as versionCode 2, and
# target/test.classpath).
# 1. The stub update server serves the newer APK on the port that the manifest's
#    UPDATESELF_UPDATEURL names.
# 2. device.StartApp runs the app under Robolectric as a device would and prints what it shows.
# 3. The server is stopped.
set -euo pipefail
cd "$(dirname "$0")/.."
cp="$(cat target/test.classpath):target/aar/monitor/classes.jar"

java -cp "$cp" updateserver.UpdateServer target/app-v2.apk 2 1 24 "Faster, resumable downloads" 3051 &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 50); do
    (echo > /dev/tcp/127.0.0.1/3051) 2>/dev/null && break
    sleep 0.2
done

java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
    -cp "$cp" org.junit.runner.JUnitCore device.StartApp
