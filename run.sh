#!/usr/bin/env bash
# Builds the game and opens it in MicroEmulator's phone window, with the stand-ins from stubs/:
# the billing server on port 8642 (the jar's SW-Server), the sms:// connection and messaging API,
# and the ALSA null audio device. Extra arguments go to MicroEmulator (e.g. --resizableDevice 128 160).
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
# The jar's manifest carries the MIDlet attributes (SW-Server among them) to the MIDlet.
(cd target && jar xf darkhorde.jar META-INF/MANIFEST.MF)
java -cp target/darkhorde-stubs.jar billing.BillingServer 8642 &
server=$!
trap 'kill $server' EXIT
ALSA_CONFIG_PATH=/usr/share/alsa/alsa.conf:$PWD/stubs/asound.conf \
  java -cp "target/darkhorde-stubs.jar:$(cat target/host.classpath)" org.microemu.app.Main "$@" \
  --appclasspath target/darkhorde.jar --propertiesjad target/META-INF/MANIFEST.MF DHMidlet
