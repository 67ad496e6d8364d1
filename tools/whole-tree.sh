#!/usr/bin/env bash
# Compiles every source file of the tree (the A.N.java pieces of split classes aside), in the build or not,
# with the stand-ins and R, and prints every error, the errors per file and their count. Run from the project's root.
# OUT (default target/whole-tree) is where the classes and the log go.
set -u
out=${OUT:-target/whole-tree}
[ -s target/classpath.txt ] && [ -f target/generated-sources/r/com/elrarix/flashcardslite/R.java ] ||
	mvn -q -B generate-sources dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null || exit 2
rm -rf "$out" && mkdir -p "$out/classes"
find src/main/java stubs/java target/generated-sources/r -name '*.java' ! -name '*.[0-9]*.java' > "$out/sources.txt"
javac -proc:none -nowarn -encoding UTF-8 -Xmaxerrs 1000000 -d "$out/classes" -cp "$(cat target/classpath.txt)" \
	@"$out/sources.txt" > "$out/log" 2>&1
cat "$out/log"
echo "== errors per file =="
grep -oE '^[^ ]+\.java:[0-9]+: error:' "$out/log" | cut -d: -f1 | sort | uniq -c | sort -rn
echo "whole-tree errors: $(grep -cE '^[^ ]+\.java:[0-9]+: error:' "$out/log")"
