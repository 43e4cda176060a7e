#!/usr/bin/env bash
# Unpacks the AARs into the class folders, makes R and the resources apk with Debian's aapt,
# writes Robolectric's test config, and makes the wallpaper host's certificate and hosts file.
set -euo pipefail
T=target
mkdir -p $T/aars $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res_dirs=() packages=()
unpack() { # $1 = AAR list file, $2 = class folder, $3 = AARs to skip
    while read -r aar; do
        [ -n "$aar" ] || continue
        case " $3 " in *" $aar "*) continue ;; esac
        dir=$T/aars/$(basename "$aar" .aar)
        [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
        done
        if [ "$2" = $T/classes ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            res_dirs+=(-S "$dir/res")
            packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
        fi
    done < <(tr ':' '\n' < "$1"; echo)
}
unpack $T/aars.txt $T/classes ""
unpack $T/test-aars.txt $T/test-classes "$(tr ':' ' ' < $T/aars.txt)"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res_dirs[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.prisanex.propix
PROPS
if [ ! -f $T/truststore.p12 ]; then
    hosts="wallpaper-host.example site.example www.site.example wallpapers.example"
    keytool -genkeypair -alias host -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
        -keystore $T/wallpaperhost.p12 -storepass propixstub -dname CN=wallpaper-host.example \
        -ext "SAN=$(printf 'dns:%s,' $hosts | sed 's/,$//')" 2>/dev/null
    keytool -exportcert -alias host -keystore $T/wallpaperhost.p12 -storepass propixstub -file $T/host.cer 2>/dev/null
    keytool -importcert -noprompt -alias host -file $T/host.cer -storetype PKCS12 \
        -keystore $T/truststore.p12 -storepass propixstub 2>/dev/null
    echo "127.0.0.1 localhost $hosts" > $T/hosts
fi
