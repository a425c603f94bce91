#!/usr/bin/env bash
# Runs before javac. The dependency plugin copies the support-library AARs to target/aar; here each is unpacked,
# its classes go into target/classes (as an Android build bundles them into the app), and aapt makes R for the app
# and the support-library packages, and the resource apk that Robolectric loads. The base configuration that a first
# start installs (R.raw.baseconfiguration) is zipped from its text files in src/main/baseconfiguration.
set -euo pipefail
cd "$(dirname "$0")/.."
aar=target/aar
out=target/generated-sources/r
mkdir -p "$out" target/classes
for f in $aar/*.aar; do
  d=${f%.aar}
  unzip -qo "$f" classes.jar 'res/*' -d "$d" 2>/dev/null || [ $? = 11 ]
  [ "$d" = $aar/test-monitor ] || unzip -qo "$d/classes.jar" -d target/classes
done
rm -rf target/generated-res && mkdir -p target/generated-res/raw
(cd src/main/baseconfiguration && zip -qrX ../../../target/generated-res/raw/baseconfiguration.zip .)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml \
  -S src/main/res -S target/generated-res \
  -S $aar/appcompat-v7/res -S $aar/support-compat/res -S $aar/coordinatorlayout/res -S $aar/support-media-compat/res \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out" -F target/resources.ap_ \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat
