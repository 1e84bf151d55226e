#!/usr/bin/env bash
# Starts the citizen-card environment: with no arguments the responder and its window (WebClient),
# else the entry point CLASS [args] through the launcher; arguments starting with - go to WebClient, which then
# reads the launcher's menu commands from standard input. Build first with `mvn -B verify`; needs a display.
# OBVITOR_CARD names the simulated card in stubs/card (ec or rsa; default ec).
cd "$(dirname "$0")"
case "$1" in ""|-*) set -- at.obviTor.secsign.responder.WebClient "$@" ;; esac
exec java -agentpath:"$PWD/target/libobvitor.so" -cp "target/classes:$(cat target/classpath.txt)" \
  -Dobvitor.installdir="$PWD" -Dobvitor.accessdata=obvitor -Dobvitor.card="$PWD/stubs/card/${OBVITOR_CARD:-ec}" \
  stubs.Launcher "$@"
