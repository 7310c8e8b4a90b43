#!/usr/bin/env bash
# Builds the library, starts memcached, and runs the example webapp in Jetty on http://localhost:8080/
set -e
cd "$(dirname "$0")"
bash servers.sh
mvn -B -q -f ../pom.xml install -DskipTests
exec mvn -B -f pom.xml jetty:run
