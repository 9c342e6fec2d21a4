#!/usr/bin/env bash
# Arranca la app en su anfitrión (Robolectric): compila y abre la actividad MAIN/LAUNCHER.
# Luego acepta órdenes por la entrada estándar (ver, toca, escribe, espera, atras, salir).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile
mkdir -p target/tmp
exec java -Drobolectric.usePreinstrumentedJars=false -Djava.io.tmpdir=target/tmp \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
    com.tellatro.solvex_commerce.ArranqueApp
