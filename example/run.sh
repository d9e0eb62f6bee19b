#!/usr/bin/env bash
# The example as a build tool runs it: compile the program, weave its classes with recompile,
# then run the woven main with java. Needs the library installed first: mvn install (see README).
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package
rm -rf target/woven
java -cp "target/weaver:target/lib/*" io.cso.example.build.Weave target/classes target/woven target/lib/*.jar
java -cp "target/woven:target/lib/*" io.cso.example.Demo
