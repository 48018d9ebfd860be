#!/usr/bin/env bash
# Run by Maven (generate-sources): the Android steps that Maven has no plugin for here.
# Unpacks the library aars onto the classpath, renames the androidx.lifecycle/arch.core jars back
# to the android.arch names that support 28.0.0 calls, builds the database assets from their SQL,
# and runs Debian's aapt for R and the resource apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aars $T/generated-sources/r

unpack() { # aar, classes dir
	local dir=$T/aars/$(basename "$1" .aar)
	[ -d "$dir" ] || unzip -q -o "$1" -d "$dir"
	[ ! -f "$dir/classes.jar" ] || unzip -q -o "$dir/classes.jar" -d "$2"
	rm -f "$2/META-INF/MANIFEST.MF"
}

res_args=()
packages=()
compile_aars=$(tr ':' '\n' < $T/aars-compile.txt | awk 'NF && !seen[$0]++')
for aar in $compile_aars; do
	unpack "$aar" $T/classes
	dir=$T/aars/$(basename "$aar" .aar)
	if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
		[ ! -d "$dir/res" ] || res_args+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
# Aars that only the tests use (Robolectric's androidx.test) go to the test classes.
for aar in $(tr ':' '\n' < $T/aars-test.txt | awk 'NF' | grep -vxF "$compile_aars"); do
	unpack "$aar" $T/test-classes
done

cat > $T/arch-rules.txt <<'EOF'
rule androidx.lifecycle.** android.arch.lifecycle.@1
rule androidx.arch.core.** android.arch.core.@1
rule androidx.annotation.** android.support.annotation.@1
EOF
mkdir -p $T/arch-renamed
for f in $T/arch/*.jar $T/arch/*.aar; do
	jar=$f
	if [[ $f == *.aar ]]; then
		unzip -q -o "$f" classes.jar -d "$T/arch-renamed/$(basename "$f" .aar)"
		jar=$T/arch-renamed/$(basename "$f" .aar)/classes.jar
	fi
	renamed=$T/arch-renamed/$(basename "$f").jar
	java -cp "$T/tools/*" org.pantsbuild.jarjar.Main process $T/arch-rules.txt "$jar" "$renamed"
	unzip -q -o "$renamed" -d $T/classes
done
rm -f $T/classes/META-INF/MANIFEST.MF

# Assets: the SQL files as they are, the databases built from their SQL source.
rm -rf $T/assets
mkdir -p $T/assets/databases
cp -r src/main/assets/. $T/assets/
for sql in src/main/db/*.sql; do
	sqlite3 "$T/assets/databases/$(basename "$sql" .sql).db" < "$sql"
done

aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml -I $FRAMEWORK \
	-S src/main/res "${res_args[@]}" -A $T/assets \
	-J $T/generated-sources/r \
	--custom-package com.talvatra.cantoneasy.mobile \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" \
	-F $T/resources.ap_

# The tests' apk: the same, with the tests' own assets beside the app's.
aapt package -f --auto-add-overlay \
	-M src/main/AndroidManifest.xml -I $FRAMEWORK \
	-S src/main/res "${res_args[@]}" -A $T/assets -A src/test/assets \
	-F $T/test-resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/test-resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.talvatra.cantoneasy.mobile
EOF
