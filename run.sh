#!/usr/bin/env bash
# Builds the program, then starts the payment server stand-in and the program in MicroEmulator:
# in a window when DISPLAY is set, else headless. PORT (default 8085) is the stand-in's port, which
# the program reaches as its HTTP proxy. Extra arguments go to MicroEmulator.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
PORT=${PORT:-8085}
JAVA=(java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "target/classes:$(cat target/classpath.txt)")
if [ -n "${DISPLAY:-}" ]; then
    exec "${JAVA[@]}" server.PaymentServer "$PORT" org.microemu.app.Main --appclassloader system \
        "$@" platform.Qiwi --propertiesjad wallet.jad
else
    exec "${JAVA[@]}" -Djava.awt.headless=true server.PaymentServer "$PORT" org.microemu.app.Headless \
        --rms memory --appclassloader system "$@" platform.Qiwi --propertiesjad wallet.jad
fi
