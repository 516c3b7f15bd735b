#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (exec-maven-plugin), from the project's root.
# 1. Unpacks the AARs that maven-dependency-plugin copied into target/aars: their classes go
#    into target/classes, their resources and assets into the resource package.
# 2. Runs Debian's aapt over the app's resources and the AARs' to make the R classes
#    (the app's package, the two other packages the code reads, and one small R per AAR
#    package) and target/resources.ap_, which Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."

target=target
framework=/usr/share/android-framework-res/framework-res.apk
app_package=uk.co.dorvifen.fabricmobile.devapp
extra_packages=com.alrefen.triathlon:com.alrefen.imcreader

# 1. AARs.
unpacked="$target/aar-unpacked"
stamp="$unpacked/.stamp"
wanted=$(ls "$target/aars" | sort | md5sum | cut -d' ' -f1)
if [ ! -f "$stamp" ] || [ "$(cat "$stamp")" != "$wanted" ] || [ ! -d "$target/classes/androidx" ]; then
    rm -rf "$unpacked"
    mkdir -p "$unpacked" "$target/classes"
    for aar in "$target"/aars/*.aar; do
        name=$(basename "$aar" .aar)
        dir="$unpacked/$name"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -q -o "$dir/classes.jar" -d "$target/classes"
        fi
        for jar in "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
        done
        # aapt 1 rejects some newer resource forms: rewrite them in the unpacked copy.
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<id name="([^"]*)">[^<]*</id>#<item type="id" name="\1"/>#g' \
                -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
                -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' \
                {} +
            find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        fi
    done
    echo "$wanted" > "$stamp"
fi

# 2. Resources and R classes.
res_args=(-S src/main/res)
asset_dir="$target/merged-assets"
rm -rf "$asset_dir"
mkdir -p "$asset_dir"
[ -d src/main/assets ] && cp -r src/main/assets/. "$asset_dir/"
packages=()
for dir in "$unpacked"/*/; do
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    [ -d "$dir/assets" ] && cp -rn "$dir/assets/." "$asset_dir/"
    if [ -f "$dir/AndroidManifest.xml" ]; then
        pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done

r_dir="$target/generated-sources/r"
rm -rf "$r_dir"
mkdir -p "$r_dir"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$asset_dir" \
    -I "$framework" --extra-packages "$extra_packages" \
    -J "$r_dir" -F "$target/resources.ap_"

# The app's R classes are made open so that each AAR package's R can extend them.
app_r="$r_dir/${app_package//.//}/R.java"
sed -i 's/public static final class /public static class /' "$app_r"
types=$(grep -o 'public static class [a-z_]*' "$app_r" | awk '{print $4}')
for pkg in $(printf '%s\n' "${packages[@]}" | sort -u); do
    case ":$app_package:$extra_packages:" in *":$pkg:"*) continue ;; esac
    out="$r_dir/${pkg//.//}/R.java"
    mkdir -p "$(dirname "$out")"
    {
        echo "package $pkg;"
        echo "public final class R {"
        for t in $types; do
            echo "    public static class $t extends $app_package.R.$t {}"
        done
        echo "}"
    } > "$out"
done
