#!/bin/bash
# Build step run by Maven (exec-maven-plugin, generate-sources): Maven puts no AAR on a class path,
# so this unpacks the support library AARs that maven-dependency-plugin copied, adds their classes
# to the build's classes, and has Debian's aapt make R (for the app and for each AAR that carries
# resources) and the resources apk that Robolectric loads through test_config.properties.
set -e
target=$1
base=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r" "$target/test-config/com/android/tools"
res=()
packages=()
for aar in "$target"/aars/*.aar; do
	dir="$target/aar/$(basename "$aar" .aar)"
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir"
		unzip -q -o "$aar" -d "$dir"
	fi
	if [ -f "$dir/classes.jar" ]; then
		unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
	fi
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -I "$framework" -M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" "${res[@]}" --extra-packages "$extra" \
	-J "$target/generated-sources/r" -F "$target/resources.apk"
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=net.sevstar.fcam
PROPERTIES
