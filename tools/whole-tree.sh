#!/usr/bin/env bash
# Compiles every source file of the tree (the A.N.java pieces of split classes aside), in the build or not,
# with the stand-ins and R, and prints every error, the errors per file and their count. Run from the project's root.
set -u
mvn -q -B generate-sources dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >/dev/null || exit 2
find src/main/java stubs/java target/generated-sources/r -name '*.java' ! -name '*.[0-9]*.java' > target/whole-tree-sources.txt
rm -rf target/whole-tree && mkdir -p target/whole-tree
javac -proc:none -nowarn -encoding UTF-8 -Xmaxerrs 1000000 -d target/whole-tree -cp "$(cat target/classpath.txt)" \
	@target/whole-tree-sources.txt > target/whole-tree.log 2>&1
cat target/whole-tree.log
echo "== errors per file =="
grep -oE '^[^ ]+\.java:[0-9]+: error:' target/whole-tree.log | cut -d: -f1 | sort | uniq -c | sort -rn
echo "whole-tree errors: $(grep -cE '^[^ ]+\.java:[0-9]+: error:' target/whole-tree.log)"
